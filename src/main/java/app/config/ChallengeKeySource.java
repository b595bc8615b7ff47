package app.config;

/**
 * Gives the challenge value sent to the report server with each request.
 */
public interface ChallengeKeySource {
    /**
     * @return the value, or null when there is none
     */
    String getChallengeKey();
}
