/*
 * Sends GET and POST requests over HttpURLConnection and wraps the status, body and timing in a
 * DefaultHttpResponse, instead of throwing for most failures. Both methods open the connection
 * through openConnection, add caller headers and the referrer header, read a size-capped body,
 * pass Set-Cookie values to the cookie store and disconnect in a finally block. Certificate
 * failures wrapped in SSLException are rethrown as CertificateValidationException. Other I/O and
 * SSL errors are logged and leave the status at -1 unless it was already received.
 */
package app.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import app.connection.ConnectionConfigurer;
import app.exception.CertificateValidationException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import e4.SendContext;

public class DefaultHttpClient implements HttpClient
{
	public static final Logger logger = LoggerFactory.getLogger(DefaultHttpClient.class);

	public final ConnectionSettings settings;
	public final ConnectionConfigurer configurer;
	public final CookieStore cookieStore;
	public final UrlFactory urlFactory;
	/**
	 * The largest number of characters readResponse accepts. The shorter constructor sets it to 1
	 * << 20, which is 1048576.
	 */
	public final int maxResponseSize;

	/**
	 * openConnection caches this after the first non-null lookup, and every request made through
	 * this client then reuses it. While the source keeps returning null it stays null and is
	 * looked up again on each POST.
	 */
	public String challengeKey;

	public DefaultHttpClient(ConnectionConfigurer configurer, ConnectionSettings settings, CookieStore cookieStore, UrlFactory urlFactory)
	{
		this(configurer, settings, cookieStore, urlFactory, 1 << 20);
	}

	public DefaultHttpClient(ConnectionConfigurer configurer, ConnectionSettings settings, CookieStore cookieStore, UrlFactory urlFactory, int maxResponseSize)
	{
		this.configurer = configurer;
		this.settings = settings;
		this.urlFactory = urlFactory;
		this.cookieStore = cookieStore;
		this.maxResponseSize = maxResponseSize;
	}

	@Override
	public HttpResponse get(String url, RequestParams requestParams, Map<String, String> headers)
	{
		// -1 marks that no status was received, and it stays in the returned response when opening
		// or connecting fails.
		int responseCode = -1;
		long duration = 0;
		String response = null;

		HttpURLConnection urlConnection = null;

		try
		{
			urlConnection = openConnection(url, "GET", false, false, requestParams.getCookie());
			applyHeaders(urlConnection, headers);
			applyReferrerCookie(urlConnection, requestParams);

			// The measured span covers connecting and waiting for the status. It does not include
			// reading the body.
			long start = System.currentTimeMillis();
			responseCode = urlConnection.getResponseCode();
			duration = System.currentTimeMillis() - start;

			// For a status of 400 or more, getInputStream throws. The code is then kept, but the
			// body stays null.
			response = readResponse(urlConnection.getInputStream());
			// Cookies from a GET are always saved with savePreferences true, and only after the
			// body was read successfully.
			saveCookies(urlConnection, true);

			logger.log('d', "HTTP response = %d; HTTP message = %s , duartion = %s", responseCode, response, duration);
		}
		catch (SSLException e)
		{
			handleSslException(e);
		}
		catch (IOException | SecurityException e)
		{
			logger.logException('e', "Exception when trying to GET URL connection for URL %s", e, url);
			// The placeholder body is set only when no status arrived, so a failure after the
			// status line leaves the body null. A SecurityException from readResponse also lands
			// here.
			if (responseCode == -1)
			{
				response = "Network is unreachable";
			}
		}
		finally
		{
			disconnect(urlConnection);
		}

		return new DefaultHttpResponse(responseCode, response, duration, 0L);
	}


	@Override
	public HttpResponse post(String url, Object postData, Map<String, String> headers, RequestParams requestParams, SendContext context)
	{
		HttpURLConnection urlConnection = null;
		String response = null;
		int responseCode = -1;
		long packageSize = 0;
		long duration = 0;

		try
		{
			// A POST asks for keep-alive and sends the challenge key; a GET does neither.
			urlConnection = openConnection(url, "POST", true, true, requestParams.getCookie());
			// Here the referrer header is set before the caller headers, so a caller header named
			// X-Referrer-Cookie replaces it. In get the order is reversed and the referrer header
			// wins.
			applyReferrerCookie(urlConnection, requestParams);
			applyHeaders(urlConnection, headers);

			long start = System.currentTimeMillis();

			// Strings go through a character writer and anything else is cast to byte[]. Any other
			// type throws ClassCastException, which the generic catch below logs.
			if (postData instanceof String)
			{
				responseCode = writeString((String)postData, urlConnection);
			}
			else
			{
				responseCode = writeBytes((byte[])postData, urlConnection);
			}

			// The size counts chars for a String and bytes for a byte array, so a String's figure
			// can be smaller than the bytes actually sent. It stays 0 if writing failed.
			packageSize = (postData instanceof String)? ((String)postData).length() : ((byte[])postData).length;

			duration = System.currentTimeMillis() - start;

			// Cookies are stored before the body is read, so they are kept even if reading then
			// fails. The request params decide whether they are persisted.
			saveCookies(urlConnection, requestParams.isSaveCookies());
			response = readResponse(urlConnection.getInputStream());

			logger.log('d', "HTTP response = %d; package data %s; time %d", responseCode, postData, duration);
		}
		catch (SSLException e)
		{
			handleSslException(e);
		}
		catch (Exception e)
		{
			logger.logException('e', "Exception when trying to POST data to URL %s", e, url);
		}
		finally
		{
			disconnect(urlConnection);
		}

		// The context gets the duration and size even after a failure, when they may still be 0.
		if (context != null)
		{
			context.setDuration(duration);
			context.setPackageSize(packageSize);
		}

		return new DefaultHttpResponse(responseCode, response, duration, packageSize);
	}

	/**
	 * Returns the status, so sending and waiting for the response both fall inside post's timed
	 * span. The writer uses the platform default charset.
	 */
	public final int writeString(String data, HttpURLConnection urlConnection) throws IOException
	{
		OutputStreamWriter out = null;
		try
		{
			out = new OutputStreamWriter(urlConnection.getOutputStream());
			out.write(data);
			out.flush();

			return urlConnection.getResponseCode();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					logger.logException('d', "Failed closing OutputStreamWriter object", e);
				}
			}
		}
	}

	public final int writeBytes(byte[] data, HttpURLConnection urlConnection) throws IOException
	{
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(urlConnection.getOutputStream());
			out.write(data);
			return urlConnection.getResponseCode();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					logger.logException('d', "Failed closing DataOutPutStream object", e);
				}
			}
		}
	}

	/**
	 * Reads one character at a time and stops after at most maxResponseSize + 1 characters. With
	 * the default 1048576, a body of exactly 1048576 characters is returned whole. A body of
	 * 1048577 characters pushes count past the limit, and the method throws SecurityException
	 * instead of returning a truncated body.
	 */
	public final String readResponse(InputStream in) throws IOException
	{
		String response = null;
		BufferedReader b = null;
		try
		{
			b = new BufferedReader(new InputStreamReader(in));
			StringBuilder stringBuilder = new StringBuilder();
			int count = 0;

			int charInt;
			while (count <= maxResponseSize && (charInt = b.read()) != -1)
			{
				stringBuilder.append((char) charInt);
				count++;
			}
			if (count > maxResponseSize)
			{
				throw new SecurityException("Response payload exceed sdk thresholds");
			}
			response = stringBuilder.toString();
		}
		finally
		{
			if (b != null)
			{
				b.close();
			}
		}

		return response;
	}

	/**
	 * Returns a configured but not yet connected connection. Every property is set here, before
	 * any stream is opened, because request properties cannot be changed once the connection is
	 * connected.
	 */
	public final HttpURLConnection openConnection(String url, String method, boolean keepAlive, boolean sendChallenge, String cookie) throws IOException
	{
		logger.log('d', "Cookie %s", cookie != null ? "[set]" : "[none]");
		HttpURLConnection urlConnection = null;
		try
		{
			// If URL creation or opening fails, the exception is logged and thrown on to the
			// caller.
			urlConnection = (HttpURLConnection)urlFactory.createUrl(url).openConnection();
			// The same value is used for the connect and read timeouts, in milliseconds as
			// HttpURLConnection takes them.
			urlConnection.setConnectTimeout(settings.getTimeout());
			urlConnection.setReadTimeout(settings.getTimeout());
			urlConnection.setRequestProperty("User-Agent", settings.getUserAgent());

			if (keepAlive)
			{
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
			}

			if (sendChallenge)
			{
				if (challengeKey == null)
				{
					challengeKey = settings.getChallengeKey();
				}
				if (challengeKey != null)
				{
					if (logger.isEnabled())
					{
						logger.log('i', "using challenge key");
					}
					urlConnection.setRequestProperty("X-Glassbox-Challenge", challengeKey);
				}
			}

			// Any method other than POST keeps HttpURLConnection's default of GET.
			if ("POST".equals(method))
			{
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
			}

			if (cookie != null)
			{
				urlConnection.setRequestProperty("Cookie", cookie);
			}

			// Ask not to be served a cached response.
			urlConnection.addRequestProperty("Cache-Control", "no-cache");
			// addRequestProperty appends rather than replaces, so both Cache-Control values are
			// sent.
			urlConnection.addRequestProperty("Cache-Control", "max-age=0");

			// This runs last, so the configurer sees a fully set-up connection. Exceptions it
			// throws other than IOException are not caught here and reach the caller.
			configurer.configure(urlConnection);
		}
		catch (IOException e)
		{
			logger.logException('e', "Exception when trying to obtain URL connection for URL %s", e, url);
			throw e;
		}


		return urlConnection;
	}

	public final void disconnect(HttpURLConnection c)
	{
		if (c != null)
		{
			c.disconnect();
		}
	}

	/**
	 * Caller headers replace same-named properties that openConnection already set, such as
	 * User-Agent. Only the exact key Cookie is skipped.
	 */
	public final void applyHeaders(HttpURLConnection urlConnection, Map<String, String> additionalHeaders)
	{
		if ((additionalHeaders != null) && additionalHeaders.size() > 0)
		{
			for (Map.Entry<String, String> entry : additionalHeaders.entrySet())
			{
				final String header = entry.getKey();
				// the Cookie header is set from the request params when the connection is opened
				if (!"Cookie".equals(header))
				{
					final String value = entry.getValue();
					urlConnection.setRequestProperty(header, value);
				}
			}
		}
	}

	public final void applyReferrerCookie(HttpURLConnection connection, RequestParams options)
	{
		// Inject the referrer cookie header
		String referrerCookieHeader = options != null ? options.getReferrerCookie() : null;
		if ((referrerCookieHeader != null) && referrerCookieHeader.length() > 0)
		{
			// Sent as a custom header; the standard Cookie header comes from
			// RequestParams.getCookie().
			connection.setRequestProperty("X-Referrer-Cookie", options.getReferrerCookie());
		}
	}

	public final void saveCookies(HttpURLConnection connection, boolean savePreferences)
	{
		// Every Set-Cookie value is split on ';' and each segment becomes an entry, so attributes
		// are stored too. For example, 'sid=abc; Path=/; HttpOnly' yields sid=abc, Path=/ and
		// HttpOnly with an empty value. A later duplicate name overwrites an earlier one.
		Map<String, List<String>> headerFields = connection.getHeaderFields();

		if (headerFields == null)
		{
			logger.log('d', "Response headers are null, can't process");
			return;
		}

		List<String> setCookie = headerFields.get("Set-Cookie");

		if (setCookie == null || setCookie.isEmpty())
		{
			logger.log('d', "No cookie header set by reporting server");
			return;
		}

		HashMap<String, String> cookies = new HashMap<String, String>();

		for (String value : setCookie)
		{
			String[] cookieNameValue = value.split(";");

			for (String cookie : cookieNameValue)
			{
				// The limit of 2 keeps '=' inside the value, so 'a=b=c' gives the name a and the
				// value b=c.
				String[] valueNameValue = cookie.split("=", 2);

				if (valueNameValue.length == 2)
				{
					String cookieName = valueNameValue[0].trim();
					String cookieValue = valueNameValue[1].trim();

					if (!cookieName.isEmpty())
					{
						cookies.put(cookieName, cookieValue);
					}
				}
				else if (valueNameValue.length == 1)
				{
					//cookie with no value
					String cookieName = valueNameValue[0].trim();
					if (!cookieName.isEmpty())
					{
						cookies.put(cookieName, "");
					}
				}
			}
		}

		// The store is called only when at least one non-empty name was found.
		if (!cookies.isEmpty())
		{
			cookieStore.saveCookies(cookies, savePreferences);
		}
	}

	public final void handleSslException(SSLException e)
	{
		// The new exception is unchecked and escapes get and post after their finally blocks
		// disconnect. Other SSL errors are only logged, and a response is still returned.
		if (e.getCause() instanceof CertificateException)
		{
			throw new CertificateValidationException(e.getCause().getMessage());
		}
		else
		{
			logger.logException('e', "Security exception when trying to open URL connection", e);
		}
	}


	/**
	 * Lets URL construction be supplied from outside; the factory passes one that just calls new
	 * URL(url).
	 */
	public interface UrlFactory
	{
		URL createUrl(String url) throws MalformedURLException;
	}
}
