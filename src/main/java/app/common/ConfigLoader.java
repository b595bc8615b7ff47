/*
 * Singleton helper for configuration. loadConfiguration reads the saved JSON text from preferences
 * and passes it through parseConfiguration into a ConfigMap, falling back to an empty config. The
 * masking helpers translate names to integer codes, and back, through the ScreenRules lookup
 * tables. For empty or unknown names they log a warning and return a fixed default. The boolean
 * helpers count only a real Boolean true as set.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import app.config.Config;
import app.config.EmptyConfig;
import app.config.ConfigMap;
import app.exception.CryptoSetupException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ScreenRules;

import agent2.AppContextHolder;

import org.json.JSONException;

public class ConfigLoader {


    public static final Logger LOG = LoggerFactory.getLogger(ConfigLoader.class);
    public static final ConfigLoader INSTANCE = new ConfigLoader() ;


    public static ConfigLoader getInstance(){
        return INSTANCE;
    }

    public double toDouble(Object value, double def) {
        if (value instanceof Double) {
            return (Double) value;
        }
        return def;
    }


    public int getMaskingMode(String maskingMode, int def) {
        if (TextUtils.isEmpty(maskingMode)) {
            LOG.log('w', "Failed to getMaskingMode with empty value");
            return def;
        }
        Integer level = ScreenRules.levelByName.get(maskingMode);
        if (level == null) {
            LOG.log('w', "Failed to getMaskingMode with %s value", maskingMode);
            return def;
        }
        return level;
    }

    /** Get DefaultMaskingMode from config */
    public int getDefaultMaskingMode(Config config) {
        Object mode = config.get("mode");

        LOG.log('d', "DefaultMaskingMode = %s", mode);

        // A missing mode becomes the text "null" through String.valueOf. It therefore passes the
        // empty check and goes to the table lookup, and it ends at level 2 when that text is not a
        // known name.
        return getMaskingMode(String.valueOf(mode), 2);
    }

    /**
     * Parse JSON configuration to a {@link Config} object
     */
    public final Config parseConfiguration(String configuration) throws JSONException {
        Map<String, Object> cfg = JsonUtils.parseMap(configuration);
        // String values that hold nested JSON objects or arrays are parsed in place before
        // wrapping, so lookups on the config see maps and lists.
        JsonUtils.unwrapNestedJson(cfg);
        return new ConfigMap(cfg, 1);
    }

    public boolean isEnabled(Object obj) {
        return isTrue(obj);
    }

    public int getMaskStrategy(String regexStrategy) {
        if (TextUtils.isEmpty(regexStrategy)) {
            LOG.log('w', "Failed to getMaskStrategy with empty value");
            return 0;
        }
        Integer code = ScreenRules.codeByName.get(regexStrategy);
        if (code == null) {
            LOG.log('w', "Failed to getMaskStrategy with %s value", regexStrategy);
            return 0;
        }
        return code;
    }


    public String getMaskingModeName(int mode) {
        Map<Integer, String> map = ScreenRules.nameByLevel;
        // Reverse of getMaskingMode: a level with no entry in the table falls back to "input".
        if (map.containsKey(mode)) {
            return map.get(mode);
        }
        return "input";
    }

    /**
     * Loads latest saved configuration
     * @return the configuration object - latest saved using local preferences
     */
    public Config loadConfiguration(){
        try{
            Context context = AppContextHolder.getContext();
            // The application context is preferred when present. A null context from the holder
            // throws inside the try and ends in the exception below.
            if (context.getApplicationContext() != null){
                context = context.getApplicationContext();
            }
            LOG.log('i', "Creating user configuration from storage");
            ConfigPreferences preferences = new ConfigPreferences(context);
            String stringConfig = preferences.getString("clarisite_configuration");
            if(!TextUtils.isEmpty(stringConfig)){
                return parseConfiguration(stringConfig);
            }
            LOG.log('w', "No Configuration on preference storage");
        }catch (Exception e){
			LOG.log('w', "Context not found");
            // Any failure in the block is rethrown as CryptoSetupException with this message,
            // including a parse error in the stored text.
            throw new CryptoSetupException("Load configuration from storage - Context not found");
        }
        // Reached only when nothing is stored under the key.
        return EmptyConfig.getEmpty();
    }


    public final boolean isTrue(Object obj) {
        // Boolean.TRUE.equals accepts only a Boolean true, so the string "true", 1 and null all
        // give false; isEnabled and isSet both rely on this.
        return Boolean.TRUE.equals(obj);
    }

    public boolean isSet(Object obj){
        return isTrue(obj);
    }
}
