package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (stored configuration, device id, opt-out, launch marks), kept in the
 * app's default shared preferences.
 */
public class ConfigPreferences {
    public final SharedPreferences preferences;

    public ConfigPreferences(Context context) {
        // packageName + "_preferences" is the file the platform's default shared preferences use,
        // so these values are the ones PreferenceManager.getDefaultSharedPreferences sees.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The stored string, or null when there is none.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Stores the value; null removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            // apply writes to disk in the background, while a read right after already sees the
            // change in memory.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * The stored flag, false when there is none.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
