package app.network;

/**
 * What a request got back: the status (-1 when none was received), the body, and the request's
 * duration and size.
 */
public class DefaultHttpResponse implements HttpClient.HttpResponse
{
	/**
	 * -1 when no response arrived, which isSuccessful reports as a failure.
	 */
	public final int statusCode;
	public final String body;
	public final long duration;
	public final long packageSize;

	public DefaultHttpResponse(int statusCode, String body, long duration, long packageSize)
	{
		this.statusCode = statusCode;
		this.body = body;
		this.duration = duration;
		this.packageSize = packageSize;
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Any 2xx status is a success.
	 */
	@Override
	public boolean isSuccessful()
	{
		// For example, 204 succeeds, while 304 and -1 do not.
		return statusCode >= 200 && statusCode < 300;
	}

	@Override
	public String getBody()
	{
		return body;
	}
}
