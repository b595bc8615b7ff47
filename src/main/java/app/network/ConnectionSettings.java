/*
 * Holds the user agent and timeout applied to each connection, and hands every challenge-key
 * request straight to the key source without caching the result.
 */
package app.network;

import app.config.ChallengeKeySource;

public class ConnectionSettings
{
	public final String userAgent;
	public final int timeout;
	public final ChallengeKeySource challengeProvider;

	public ConnectionSettings(String userAgent, int timeout, ChallengeKeySource challengeProvider)
	{
		this.userAgent = userAgent;
		this.timeout = timeout;
		this.challengeProvider = challengeProvider;
	}

	public String getChallengeKey()
	{
		return challengeProvider.getChallengeKey();
	}

	public int getTimeout()
	{
		return timeout;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
}
