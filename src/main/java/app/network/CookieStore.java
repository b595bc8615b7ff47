package app.network;

import java.util.Map;

/**
 * Handle storing custom cookies
 */
public interface CookieStore
{
	/**
	 * Save cookies read from http response
	 * @param keyValues key-value pairs of cookies (<cookie name>: <cookie value> structure)
	 */
	void saveCookies(Map<String, String> keyValues, boolean savePreferences);
}
