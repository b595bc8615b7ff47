/*
 * Sets the hostname verifier on HTTPS connections from the stored httpsHostVerified flag, which
 * defaults to true. While the flag is true, a FallbackHostnameVerifier checks hosts with the
 * platform default. On its first failure it logs the host and stores false, and later connections
 * then use the platform default verifier directly. Both paths give the same verdict.
 */
package app.network;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.config.Config;
import app.connection.ConnectionConfigurer;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class DefaultHostVerifierConfigurer implements ConnectionConfigurer
{
	public static final Logger logger = LoggerFactory.getLogger(DefaultHostVerifierConfigurer.class);

	public final Config preferences;

	public DefaultHostVerifierConfigurer(Config preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public void configure(HttpURLConnection connection)
	{
		if (connection instanceof HttpsURLConnection)
		{
			HostnameVerifier hostnameVerifier;

			if (this.preferences.get("httpsHostVerified", true))
			{
				hostnameVerifier = new FallbackHostnameVerifier(preferences);
			}
			else
			{
				hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			}

			((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
		}
	}

	public static class FallbackHostnameVerifier implements HostnameVerifier
	{
		public final Config preferences;

		public FallbackHostnameVerifier(Config preferences)
		{
			super();
			this.preferences = preferences;
		}

		@Override
		public boolean verify(String hostname, SSLSession sslSession)
		{
			boolean verified;
			// The result is exactly the default verifier's. This class only adds the log entry and
			// the flag change, and nothing here sets the flag back to true.
			verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
			if (!verified)
			{
				logger.log(
						'w',
						"Failed verifying host %s using DefaultHostnameVerifier",
						hostname
				);
				preferences.put("httpsHostVerified", false);
			}

			return verified;
		}
	}
}
