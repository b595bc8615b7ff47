/*
 * Creates an HttpClient for a timeout and an optional certificate asset.
 */
package app.network;

public interface HttpClientFactory
{
	HttpClient createClient(int timeout, String certificateAsset);
}
