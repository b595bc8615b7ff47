/*
 * Builds DefaultHttpClient instances that share this factory's user agent, cookie store, challenge
 * source and the static URL factory, each with its own timeout and connection configurer.
 */
package app.network;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import app.config.ChallengeKeySource;
import app.config.Config;
import app.connection.ConnectionConfigurer;

public class DefaultHttpClientFactory implements HttpClientFactory
{
	public static final DefaultHttpClient.UrlFactory urlFactory = new DefaultHttpClient.UrlFactory()
	{
		@Override
		public URL createUrl(String url) throws MalformedURLException
		{
			return new URL(url);
		}
	};

	public final CookieStore cookieStore;
	public final ChallengeKeySource challengeProvider;
	public final String userAgent;
	public final Context context;
	public final Config preferences;

	public DefaultHttpClientFactory(String userAgent, CookieStore cookieStore, Context context, ChallengeKeySource challengeProvider, Config preferences)
	{
		this.userAgent = userAgent;
		this.cookieStore = cookieStore;
		this.context = context;
		this.challengeProvider = challengeProvider;
		this.preferences = preferences;
	}

	@Override
	public HttpClient createClient(int timeout, String certificateAsset)
	{
		ConnectionSettings connectionSettings = new ConnectionSettings(userAgent, timeout, challengeProvider);
		final ConnectionConfigurer connectionConfigurer;
		// A certificate asset selects pinned trust through CustomCertificateSslConfigurer. Without
		// one, DefaultHostVerifierConfigurer and its stored host-check flag are used instead. Each
		// client gets a new configurer, so the lazily built socket factory is never shared between
		// clients.
		if (certificateAsset != null)
		{
			connectionConfigurer = new CustomCertificateSslConfigurer(context, certificateAsset);
		}
		else
		{
			connectionConfigurer = new DefaultHostVerifierConfigurer(preferences);
		}
		return new DefaultHttpClient(connectionConfigurer, connectionSettings, cookieStore, urlFactory);
	}
}
