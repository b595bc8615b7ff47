/*
 * Builds per-type struggle detection settings from the struggles section of a config, starting
 * from built-in defaults. The constructor walks every FrustrationType and replaces fields of that
 * type's default with any values found under the type's key. It stores the result for each type,
 * so settingsByType holds an entry for every enum value once construction succeeds.
 */
package app.capture;

import app.config.Config;
import app.event2.FrustrationSignal.FrustrationType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StruggleConfig {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);

    public final Map<FrustrationType, StruggleSettings> settingsByType = new HashMap<>();

    public StruggleConfig(@NotNull Config struggles) {
        Config strugglesConfig = struggles.getSection("struggles");
        // Emptiness is checked on the outer config passed in and only logged; processing continues
        // with the defaults.
        if (struggles.size() == 0) {
            LOG.log('d', "empty struggles configuration");
        }
        final Map<FrustrationType, StruggleSettings> defaultSettings = defaultSettings();
        for (FrustrationType type : FrustrationType.values()) {
            StruggleSettings typeSettings = defaultSettings.get(type);
            if (typeSettings == null) {
                // Every enum value needs a default here, so adding a FrustrationType without one
                // makes construction fail.
                throw new NullPointerException(String.format("No default values for struggle type %s", type));
            } else if (strugglesConfig.hasKey(type.getValue())) {
                // Each property falls back to its default on its own; e.g. a RAGE_CLICK section
                // holding only percent 25 gives enabled true, trigger 3, timeframe 3000 and
                // percent 25.
                Config typeSpecificConfig = strugglesConfig.getSection(type.getValue());
                // get properties from config
                boolean enabled = typeSpecificConfig.getValue("enabled", typeSettings.isEnabled()).booleanValue();
                int repeatedActionTrigger = typeSpecificConfig.getValue("repeatedActionTrigger", typeSettings.getRepeatedActionTrigger()).intValue();
                int triggerTimeframeMs = typeSpecificConfig.getValue("triggerTimeframeMs", typeSettings.getTriggerTimeframeMs()).intValue();
                int percent = typeSpecificConfig.getValue("percent", typeSettings.getPercent()).intValue();

                typeSettings = new StruggleSettings(enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
            }
            // bake struggleType config
            LOG.log('d', "adding new struggleType configuration %s = %s", type.name(), typeSettings);
            settingsByType.put(type, typeSettings);
        }
    }

    public final Map<FrustrationType, StruggleSettings> defaultSettings() {
        HashMap<FrustrationType, StruggleSettings> settings = new HashMap<>();
        // Every default uses a trigger of 3 and a timeframe of 3000; only RAGE_CLICK has a nonzero
        // percent (10), and FORM_VALIDATION_ERROR starts disabled.
        settings.put(FrustrationType.DEAD_CLICK, new StruggleSettings(true, 3, 3000, 0));
        settings.put(FrustrationType.TOO_MANY_TILTS, new StruggleSettings(true, 3, 3000, 0));
        settings.put(FrustrationType.RAGE_CLICK, new StruggleSettings(true, 3, 3000, 10));
        settings.put(FrustrationType.ZOOM, new StruggleSettings(true, 3, 3000, 0));
        settings.put(FrustrationType.FORM_VALIDATION_ERROR, new StruggleSettings(false, 3, 3000, 0));
        return settings;
    }

    public Map<FrustrationType, StruggleSettings> getSettingsByType() {
        return settingsByType;
    }

    public static final class StruggleSettings {
        public final boolean enabled;
        public final int repeatedActionTrigger;
        public final int triggerTimeframeMs;
        public final int percent;

        public StruggleSettings(boolean enabled, int repeatedActionTrigger, int triggerTimeframeMs, int percent) {
            this.enabled = enabled;
            // The trigger is clamped to at least 2, so a configured 0 or 1 becomes 2.
            this.repeatedActionTrigger = Math.max(repeatedActionTrigger, 2);
            this.triggerTimeframeMs = triggerTimeframeMs;
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }

        public int getRepeatedActionTrigger() {
            return repeatedActionTrigger;
        }

        public int getTriggerTimeframeMs() {
            return triggerTimeframeMs;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            // Formats with the default locale; the constructor's debug log prints settings through
            // this.
            return String.format(Locale.getDefault(),
                    "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
                    enabled
                    , repeatedActionTrigger
                    , triggerTimeframeMs
                    , percent);
        }
    }
}
