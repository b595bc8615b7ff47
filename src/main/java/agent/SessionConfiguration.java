package agent;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import app.settings.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings an app starts a session with. Each setting is kept under the key of the recording
 * service's manifest meta-data that it overrides.
 */
public class SessionConfiguration implements StartConfig {
    public final Context context;
    public final Activity activity;
    public final Map<String, Object> settings;

    public SessionConfiguration(Context context, Activity activity, Map<String, Object> settings) {
        this.context = context;
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public Map<Integer, String> getAppInfo() {
        // Null, since this configuration names no Flutter or Compose host classes.
        return null;
    }

    /**
     * Falls back to the activity when no context was set.
     */
    @Override
    public Context getContext() {
        return context != null ? context : activity;
    }

    @Override
    public Class<? extends Service> getSessionInfo() {
        // Null, so the default recording service is used.
        return null;
    }

    @Override
    public AppConfig getAppConfig() {
        // Null, since there is no Compose handler.
        return null;
    }

    @Override
    public Map<String, Object> getServiceOverrides() {
        // The map given to the constructor; build() already hands it a fresh copy.
        return settings;
    }

    public static class Builder {
        /**
         * Keys are the service's manifest meta-data names. Setting the same key again replaces the
         * earlier value.
         */
        public final Map<String, Object> settings = new HashMap<>();
        public Context context;
        public Activity activity;

        public static Builder create() {
            return new Builder();
        }

        /**
         * The application id, a UUID.
         */
        public Builder setAppId(String appId) {
            settings.put("appid", appId);
            return this;
        }

        /**
         * The brand (customer) id, at least 4 characters; it is appended to the report url.
         */
        public Builder setBrandId(String brandId) {
            settings.put("CUID", brandId);
            return this;
        }

        public Builder setSdkType(String sdkType) {
            settings.put("sdkType", sdkType);
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The report server's url.
         */
        public Builder setBaseUrl(String url) {
            settings.put("url", url);
            return this;
        }

        /**
         * Hybrid mode: pages report their own touches, and a WebView found beside a platform
         * surface is tracked without a trackView call.
         */
        public Builder autoTrackWebview() {
            settings.put("isHybridMode", Boolean.TRUE);
            return this;
        }

        public Builder supportMultiDex() {
            settings.put("supportMultiDex", Boolean.TRUE);
            return this;
        }

        public Builder setTrackedSdks(List<String> trackedSdks) {
            settings.put("trackedSdks", trackedSdks);
            return this;
        }

        public Builder enablePerformanceMonitoring() {
            settings.put("enablePerformanceMonitoring", Boolean.TRUE);
            return this;
        }

        /**
         * Stored as an Integer with no range check.
         */
        public Builder setMaximumSessionTime(int maximumSessionTime) {
            settings.put("maximumSessionTime", maximumSessionTime);
            return this;
        }

        public SessionConfiguration build() {
            // Copies the settings so that builder calls made after build() leave the built
            // configuration unchanged.
            return new SessionConfiguration(context, activity, new HashMap<>(settings));
        }
    }
}
