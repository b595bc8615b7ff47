/*
 * Holds the custom event rules that configuration defines, grouped by event type, and resets them
 * when the agent stops. configure reads the "custom_events" children and checks each entry's name,
 * type, fire rate, label and first trigger rule. It turns each valid entry into an EventRule with
 * numeric rule and label codes. The rules go into a new map that replaces the old one only after
 * parsing. onAgentStop calls clearEvents, which resets every stored rule but keeps it in the map.
 * A configuration with no custom events leaves the current rules in place.
 */
package app.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.common.ByteArrays;
import app.config.Config;
import app.config.ConfigListener;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentLifecycleListener;
import flutter.elements.ServiceLocator;

public class EventRepository implements ConfigListener, AgentLifecycleListener {

    /**
     * Only "content" is accepted, so createEventMap builds exactly one bucket.
     */
    public static final Collection<String> VALID_TYPES = Collections.singletonList("content");
    public static final Collection<String> FIRE_RATES = new HashSet<>(Arrays.asList("once", "multiple"));
    public static final Collection<String> TRIGGER_RULE_KEYS = new HashSet<>(Arrays.asList("contains", "startsWith"));
    public static final Logger LOG = LoggerFactory.getLogger(EventRepository.class);

    /**
     * Maps trigger keys and labelAs values to the integer codes stored in each EventRule.
     */
    public static Map<String, Integer> RULE_CODES = new HashMap<>();
    public static Map<String, Integer> LABEL_CODES = new HashMap<>();
    static {
        RULE_CODES.put("contains", 1);
        RULE_CODES.put("startsWith", 2);

        LABEL_CODES.put("formValidationStruggle", 1);
        LABEL_CODES.put("event", 2);
    }

    @NonNull
    public final EventBus host;
    public Map<String, Collection<EventRule>> eventsByType;

    public EventRepository(@NonNull EventBus host){

        eventsByType = createEventMap();

        this.host = host;
    }

    @NonNull
    public static Map<String, Collection<EventRule>> createEventMap(){
        // Every valid type is seeded with an empty set, so later lookups by a type that passed
        // isValidType find a bucket.
        Map<String, Collection<EventRule>> eventsByType = new ConcurrentHashMap<>(VALID_TYPES.size());
        for (String s : VALID_TYPES) {
            eventsByType.put(s, new CopyOnWriteArraySet<EventRule>());
        }
        return eventsByType;
    }

    public void clearEvents(){

        LOG.log('d', "Event Repository onAgentStopped");

        // Rules are reset in place rather than removed, so the same rules apply again after a
        // restart.
        if (eventsByType!=null) {
            for (String type : VALID_TYPES) {
                final Collection<EventRule> rules = eventsByType.get(type);
                if (rules != null) {
                    for (EventRule rule : rules) {
                        LOG.log('d', "Setting event %s as not completed following clearEvents call", rule);
                        rule.reset();
                    }
                }
            }
        }
    }


    public final boolean isValidType(String type){
        return type !=null && VALID_TYPES.contains(type);
    }

    public final boolean isValidFireRate(String fr){
        return fr !=null && FIRE_RATES.contains(fr);
    }

    public final boolean isValidLabel(String label){
        // A missing labelAs (null) is rejected, because no null key is ever put into LABEL_CODES.
        return LABEL_CODES.containsKey(label);
    }

    @NonNull
    @Override
    public Collection<Integer> getRequiredIds() {
        // Subscribes to configuration from every source id.
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(@NonNull Config config) {
        final Collection<Config> events = config.getChildren("custom_events");
        // An empty or absent list returns before the map is rebuilt, so the previous rules stay
        // active.
        if (events.isEmpty()){
            return;
        }
        // Rules are rebuilt into a fresh map that is assigned once filled.
        final Map<String, Collection<EventRule>> newEventsByType = createEventMap();

        for (Config eventConfig : events){
            // for each config
            final String name = eventConfig.get("name");

            if (TextUtils.isEmpty(name)){
                LOG.log('s', "Invalid event with no name, discarding");
                continue;
            }

            final String type = eventConfig.get("type");
            if (!isValidType(type)){
                LOG.log('s', "Event type %s is illegal. origin from configuration %s", type, eventConfig);
                continue;
            }

            // An entry without fireRate counts as "once".
            final String fireRate = eventConfig.getOrDefault("fireRate", "once");
            if (!isValidFireRate(fireRate)){
                LOG.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate, eventConfig);
                continue;
            }

            final String labelAs = eventConfig.get("labelAs");

            if(!isValidLabel(labelAs)){
                LOG.log('s', "labelAs type %s is illegal. origin from configuration %s", labelAs, eventConfig);
                continue;
            }

            final Collection<Config> triggerRules =  eventConfig.getChildren("triggerRules");
            if (triggerRules.isEmpty()){
                LOG.log('s', "Event %s is illegal as it has no trigger rules", triggerRules);
                continue;
            }
            // Only the first trigger rule is read, and any further entries in triggerRules are
            // ignored.
            final Config trigger =  ByteArrays.firstOrNull(triggerRules);
            if (trigger==null){
                LOG.log('s', "event %s has to have at least 1 trigger rule", eventConfig);
                continue;
            }

            // first supported rule key present in the trigger
            String ruleKey=null;
            // The first key found wins, in HashSet iteration order, which does not follow the
            // order the keys were listed in; a trigger with neither key leaves ruleKey null.
            for (String rule: TRIGGER_RULE_KEYS){
                if (trigger.has(rule)){
                    ruleKey = rule;
                    break;
                }
            }

            // A null ruleKey or an empty value falls through to the else branch, so a trigger such
            // as {"contains": ""} is discarded.
            final String value = ruleKey!=null ? (String) trigger.get(ruleKey) : null;
            if (!TextUtils.isEmpty(value)){
                final Collection<EventRule> rules = newEventsByType.get(type);
                // Cannot be null for a type that passed isValidType, since createEventMap seeds
                // every valid type.
                if (rules==null){
                    LOG.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                    continue;
                }
                // Both map lookups succeed here: ruleKey is non-null because value is non-empty,
                // and labelAs was checked by isValidLabel.
                final EventRule event = new EventRule(name, fireRate, RULE_CODES.get(ruleKey), value, LABEL_CODES.get(labelAs));
                LOG.log('d', "Successfully parsed and created event %s", event);
                rules.add(event);
            } else {
                LOG.log('s', "Trigger %s is invalid due to unsupported rule or value", trigger);
            }
        }
        // Assigned only after the loop, so the old rules stay in use while parsing; rules from the
        // previous configuration are replaced, not merged.
        eventsByType = newEventsByType;
    }


    @Override
    public void attach(@NonNull ServiceLocator sl) {
    }

    @Override
    public void onAgentStop() {
        clearEvents();
    }

    @Override
    public void onQueueDepleted() {
    }
}
