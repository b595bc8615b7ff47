package app.capture;

import app.config.Config;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The third-party rules of the "thirdParty" config section, each matched against request URLs by
 * its urlMatcher (a regular expression). The section lists them under "rules":
 * {"urlMatcher": ..., "type": ..., "requests": [spec...], "responses": [spec...]}, where a spec is
 * {"id": ..., "attributes": [names...], "path": [keys...]}.
 */
public class RuleRegistry {

    public static final Logger LOG = LoggerFactory.getLogger(RuleRegistry.class);

    public volatile List<ThirdPartyRule> rules = Collections.emptyList();
    public volatile List<Pattern> patterns = Collections.emptyList();

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * The first rule whose pattern is found in the URL, or null.
     */
    public ThirdPartyRule findRule(String url) {
        // Each list is read once into a local, so the loop sees one fixed list of each even if
        // load runs meanwhile.
        List<ThirdPartyRule> currentRules = rules;
        List<Pattern> currentPatterns = patterns;
        // Index i pairs a rule with its pattern; load keeps both lists the same length and order.
        for (int i = 0; i < currentRules.size(); i++) {
            // find, not matches: the pattern may hit anywhere in the URL unless it is anchored
            // with ^ and $. A null URL matches no rule.
            if (url != null && currentPatterns.get(i).matcher(url).find()) {
                // First match wins, so rule order in the config decides precedence.
                return currentRules.get(i);
            }
        }
        return null;
    }

    /**
     * Replaces the rules with those of the section; a rule whose urlMatcher does not compile is
     * skipped.
     */
    public void load(Config section) {
        List<ThirdPartyRule> newRules = new ArrayList<>();
        List<Pattern> newPatterns = new ArrayList<>();
        for (Config rule : section.getChildren("rules")) {
            String urlMatcher = rule.getString("urlMatcher", null);
            // A rule without a urlMatcher is dropped without a log entry, unlike a bad pattern.
            if (urlMatcher == null) {
                continue;
            }
            try {
                // The pattern is added before the rule, so a compile failure leaves both lists
                // unchanged and still aligned.
                newPatterns.add(Pattern.compile(urlMatcher));
            } catch (PatternSyntaxException e) {
                LOG.logException('w', "Skipping third party rule with bad urlMatcher %s", e, urlMatcher);
                continue;
            }
            newRules.add(new ThirdPartyRule(urlMatcher, rule.getString("type", null),
                    readSpecs(rule.getChildren("requests")), readSpecs(rule.getChildren("responses"))));
        }
        // Both lists are built in full before being published through the volatile fields.
        patterns = newPatterns;
        rules = newRules;
    }

    public static Collection<ThirdPartyRule.RuleSpec> readSpecs(Collection<Config> specs) {
        List<ThirdPartyRule.RuleSpec> result = new ArrayList<>();
        for (Config spec : specs) {
            // Missing attributes default to an empty list; a missing path comes through as null,
            // which RuleSpec treats as an empty path.
            result.add(new ThirdPartyRule.RuleSpec(spec.getString("id", null),
                    spec.<String>getCollection("attributes", Collections.<String>emptyList()),
                    spec.<String>getCollection("path", null)));
        }
        return result;
    }
}
