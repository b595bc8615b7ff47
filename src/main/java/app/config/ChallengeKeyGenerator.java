package app.config;

import android.content.Context;

import app.reporting.ServiceContract;

/**
 * The challenge comes from the server in the "challengeKey" config value and is sent back as
 * given. It is never stored with the config, so it exists only once a config was fetched in this
 * process.
 */
public class ChallengeKeyGenerator implements ChallengeKeySource {
    public final Config config;

    public ChallengeKeyGenerator(Config config, Context context, ServiceContract.ReportPayload payload) {
        this.config = config;
    }

    @Override
    public String getChallengeKey() {
        // This is null until a config carrying "challengeKey" is set. It is read from the config
        // on every call.
        return config.getString("challengeKey", null);
    }
}
