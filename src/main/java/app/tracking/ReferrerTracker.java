/*
 * Stores the URI of a VIEW intent that created an activity as referrer info on the shared
 * DeviceInfo, cut to a configurable maximum length. onActivityCreated is the only callback that
 * reads the intent; the other callbacks only log.
 */
package app.tracking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigListener;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityListener;
import app.payload.DeviceInfo;

import java.util.Collection;

public class ReferrerTracker implements ActivityListener, ConfigListener {
    public static final Logger LOGGER = LoggerFactory.getLogger(ReferrerTracker.class);
    public final DeviceInfo deviceInfo;
    /**
     * Defaults to 4096 characters; volatile, so a value set by configure is seen by activity
     * callbacks on other threads.
     */
    public volatile int maxReferrerUrlLength = 4096;

    public ReferrerTracker(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }


    public final void trackAppLink(final Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();

        // An intent with any other action, or with no data, leaves the stored referrer unchanged.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            LOGGER.log('i', "received appLinkData");
            String appLinkData = data.toString();
            // Example: with a limit of 10, a 25-character URI keeps only its first 10 characters.
            if (!TextUtils.isEmpty(appLinkData) && appLinkData.length() > maxReferrerUrlLength) {
                LOGGER.log('w', "cut referrer url:" + appLinkData);
                appLinkData = appLinkData.substring(0, maxReferrerUrlLength);
            }
            LOGGER.log('i', "send referrer " + "event, appLinkData =" + appLinkData);
            // Each qualifying intent overwrites the referrer stored before it.
            deviceInfo.setReferrerInfo(appLinkData);
        }
    }


    @Override
    public void onActivityCreated(Object service, Activity activity, String screenName) {
        if (activity != null) {
            final Intent intent = activity.getIntent();
            if (intent != null) {
                trackAppLink(intent);
            }
        }
    }

    @Override
    public void onActivityAppear(Object service, Activity activity, String screenName) {
        LOGGER.log('d', "onActivityAppear");
    }


    @Override
    public void onActivityStarted(Object service, Activity activity, String screenName) {
        LOGGER.log('d', "onActivityStarted");
    }


    @Override
    public void onActivityResumed(Object service, Activity activity, String screenName) {
        LOGGER.log('d', "onActivityResumed");
    }


    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // If the referrerMonitor section has no maxReferrerUrlLength, the limit falls back to
        // 4096.
        maxReferrerUrlLength = config.getSection("referrerMonitor").getInteger("maxReferrerUrlLength", 4096).intValue();
    }
}
