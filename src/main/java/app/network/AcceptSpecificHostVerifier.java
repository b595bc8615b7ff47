package app.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verifier that always returns true unless hostname is not the same as expected host
 */
public class AcceptSpecificHostVerifier implements HostnameVerifier
{
	public final String expectedHost;

	public AcceptSpecificHostVerifier(String expectedHost)
	{
		this.expectedHost = expectedHost;
	}

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		// Only an exact, case-sensitive match with the expected host passes; a null hostname fails
		// and a null expected host throws.
		return this.expectedHost.equals(hostname);
	}
}
