package app.connection;

import java.net.HttpURLConnection;

/**
 * Handle injecting custom logic into http connection (ssl config, hostname verification)
 */
public interface ConnectionConfigurer
{
	/**
	 * Perform injecting custom logic into HttpUrlConnection object (after it is opened, but before opening or posting over input / output streams)
	 * @param connection connection object
	 */
	void configure(HttpURLConnection connection);
}
