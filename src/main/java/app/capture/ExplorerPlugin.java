/*
 * Turns captured HTTP payload events into third-party rule events. For a payload event whose URL
 * matches a loaded rule, the extractor chosen by HTTP method pulls parameters out of the exchange,
 * and the result replaces the event's payload and kind. configure loads the rules and the
 * extractor settings from the configuration's thirdParty section, so no event is rewritten until
 * rules are loaded.
 */
package app.capture;

import app.config.Config;
import app.config.ConfigListener;
import app.event.EventKind;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.http.capture.HttpEvent;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.selector.RuleJsonPayload;

import java.util.Collection;
import java.util.Map;

public class ExplorerPlugin extends BaseProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(ExplorerPlugin.class);

    public final RuleRegistry ruleRegistry;
    public final ParameterExtractor extractor;

    public ExplorerPlugin() {
        this(new RuleRegistry(), new ParameterExtractor());
    }

    public ExplorerPlugin(RuleRegistry ruleRegistry, ParameterExtractor extractor) {
        this.ruleRegistry = ruleRegistry;
        this.extractor = extractor;
    }

    @Override
    public ProcessResult process(EventInfo info, EventTypes.EventType eventType) {
        // Non-payload events pass through untouched as Processed, and so does every event while no
        // rules are loaded.
        if (EventTypes.EventType.PayLoad == eventType && !ruleRegistry.isEmpty()) {
            HttpEvent data = info.getRawData();
            if (data != null && data.getResponse() != null) {
                // A URL with no matching rule leaves the event exactly as it was.
                ThirdPartyRule rule = ruleRegistry.findRule(data.getUrl());
                if (rule == null) return ProcessResult.Processed;

                LOG.log('d', "Start explorer data=%s", data);
                ParameterExtractor.Extractor result = extractor.getExtractor(data.getMethod());
                // An HTTP method with no extractor keeps the original payload and kind, but the
                // event still counts as processed.
                if (result != null) {
                    Collection<Map<String, Object>> params = result.extract(data, rule);
                    info.setPayload(new RuleJsonPayload(params, rule.getType(), rule.getUrlMatcher()));
                    info.setEventType(EventKind.thirdPartyEvent);
                }
                return ProcessResult.Processed;
            }
            // Reached only for a payload event that lacks raw data or a response; such an event is
            // dropped rather than passed on.
            LOG.log('w', "unexpected state pay load data is null for pay load event");
            return ProcessResult.Discard;
        }
        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        // The extractor is configured before the registry loads, and both read the same section.
        Config section = config.section("thirdParty");
        extractor.configure(section);
        ruleRegistry.load(section);
    }

}
