/*
 * Makes HTTPS connections trust exactly one CA certificate read from an app asset. configure
 * builds a TLSv1.2 SSLContext from that certificate on first use, keeps its socket factory for
 * later calls and installs it on each HttpsURLConnection; plain HTTP connections are left
 * unchanged. For hosts whose name contains "localhost", the hostname check is replaced by one that
 * accepts the URL's own host.
 */
package app.network;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.connection.ConnectionConfigurer;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class CustomCertificateSslConfigurer implements ConnectionConfigurer
{
	public static final Logger logger = LoggerFactory.getLogger(CustomCertificateSslConfigurer.class);

	public final String certificateAsset;
	public final Context context;

	/**
	 * Created by the first configure call and reused for every later connection made through this
	 * instance.
	 */
	public SSLSocketFactory socketFactory;

	public CustomCertificateSslConfigurer(Context context, String certificateAsset)
	{
		this.certificateAsset = certificateAsset;
		this.context = context;
	}

	@Override
	public void configure(HttpURLConnection connection)
	{
		// Built even for non-HTTPS connections, so a missing or bad asset makes the first call
		// fail either way.
		if (socketFactory == null)
		{
			socketFactory = createSslContext().getSocketFactory();
		}

		if (connection instanceof HttpsURLConnection)
		{
			HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
			sslConnection.setSSLSocketFactory(socketFactory);
			// Only these hosts get a new verifier; every other host keeps whatever verifier the
			// connection already has.
			if (connection.getURL().getHost().contains("localhost"))
			{
				sslConnection.setHostnameVerifier
						(new AcceptSpecificHostVerifier(connection.getURL().getHost()));
			}
		}
	}

	public final SSLContext createSslContext()
	{
		try
		{
			final CertificateFactory ctf = CertificateFactory.getInstance("X.509");
			final InputStream caInput = new BufferedInputStream(context.getAssets().open(certificateAsset));
			final Certificate ca;

			try
			{
				ca = ctf.generateCertificate(caInput);
			}
			finally
			{
				caInput.close();
			}

			final String alias = "ca";

			final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before entries can be set; loading from null creates an
			// empty store.
			ks.load(null, null);
			// The trust store holds only this certificate, so a server must present a chain that
			// ends at it.
			ks.setCertificateEntry(alias, ca);

			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// With no key managers, no client certificate is offered; a null random source means
			// the default one is used.
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext;
		}
		catch (CertificateException e)
		{
			logger.logException('e', "Failed validating certificate", e);
		}
		catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e)
		{
			logger.log('e', "could not generate ssl context for certificate %s due to exception", certificateAsset, e);
		}
		catch (FileNotFoundException e)
		{
			// Reached when the asset does not exist. This handler has to stay ahead of the
			// IOException one, because IOException is its superclass.
			logger.log('e', "Can't locate certificate %s", certificateAsset);
		}
		catch (IOException e)
		{
			logger.logException('e', "Exception when trying to create ssl context", e);
		}

		// Each handled failure falls through to here after logging, so callers get an unchecked
		// exception instead of a null context.
		throw new RuntimeException("e");
	}
}
