package agent;

import android.app.Service;
import android.content.Context;

import app.settings.AppConfig;

import java.util.Map;

/**
 * What BaseAgent.initialize reads to start a session: the context, the settings that come before
 * the recording service's manifest meta-data, and what the Flutter and Compose plugins add.
 */
public interface StartConfig {
    /**
     * Host class names keyed 0 to 7 (Flutter activities, fragment, views, ComponentActivity and
     * ComposeView), or null when the host has none.
     */
    Map<Integer, String> getAppInfo();

    /**
     * SessionConfiguration returns its activity here when no context was set.
     */
    Context getContext();

    /**
     * The recording service to use, or null for the default one.
     */
    Class<? extends Service> getSessionInfo();

    /**
     * The Compose plugin's handler, or null.
     */
    AppConfig getAppConfig();

    /**
     * Settings keyed as in the service's manifest meta-data; each one overrides the manifest.
     */
    Map<String, Object> getServiceOverrides();
}
