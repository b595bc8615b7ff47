/*
 * Declares the GET and POST calls used by the network layer, and the response and
 * request-parameter views they exchange. In DefaultHttpClient, POST content is a String or a byte
 * array.
 */
package app.network;

import java.util.Map;

import e4.SendContext;

public interface HttpClient
{
	HttpClient.HttpResponse get(String url, HttpClient.RequestParams getParams, Map<String, String> headers);

	HttpClient.HttpResponse post(String url, Object messageContent, Map<String, String> headers, HttpClient.RequestParams requestParams, SendContext context);

	interface HttpResponse
	{
		int getStatusCode();

		boolean isSuccessful();

		String getBody();
	}

	interface RequestParams
	{
		String getReferrerCookie();

		boolean isSaveCookies();

		/**
		 * Sent as the Cookie header when the connection is opened.
		 */
		String getCookie();
	}
}
