/*
 * Describes one third-party capture rule: a URL matcher and a type, plus the rule specs applied to
 * requests and to responses. Each RuleSpec keeps its attribute names and path both as strings and
 * as byte arrays. The byte arrays are built once in the constructor with the platform default
 * charset, so matching on bytes need not re-encode them for every event. The request and response
 * collections given to the rule are stored as given, not copied.
 */
package app.capture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class ThirdPartyRule {

    public final String urlMatcher;
    public final String type;

    public Collection<RuleSpec> getRequests() {
        return requests;
    }

    public final Collection<RuleSpec> requests;

    public Collection<RuleSpec> getResponses() {
        return responses;
    }

    public final Collection<RuleSpec> responses;

    public ThirdPartyRule(String urlMatcher, String type, Collection<RuleSpec> requests, Collection<RuleSpec> responses) {
        this.urlMatcher = urlMatcher;
        this.type = type;
        this.requests = requests;
        this.responses = responses;
    }

    public String getType() {
        return type;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "type=%s, urlMatcher=%s, requests=%s, responses=%s", type, urlMatcher, requests, responses);
    }

    public static class RuleSpec {
        public final String id;
        public final Set<String> attributes;
        public final Set<byte[]> bodies;
        public final Stack<String> path;
        public final Stack<byte[]> pathBodies;

        /**
         * Attributes are copied into a set, so duplicates collapse there. bodies, though, gets one
         * array per input element, duplicates included, because byte arrays hash by identity.
         */
        public RuleSpec(String id, Collection<String> attributes, Collection<String> path) {
            this.id = id;
            this.attributes = new HashSet<>(attributes);
            this.bodies = new HashSet<>(attributes.size());
            for (String i : attributes) {
                bodies.add(i.getBytes());
            }
            this.path = new Stack<>();
            this.pathBodies = new Stack<>();
            // A null path leaves both stacks empty. Otherwise elements are pushed in iteration
            // order, so the last path element sits on top and pathBodies lines up index for index
            // with path.
            if (path != null) {
                for (String p : path) {
                    pathBodies.add(p.getBytes());
                }
                this.path.addAll(path);
            }
        }

        public Set<String> getAttributes() {
            return attributes;
        }

        public Set<byte[]> getBodies() {
            return bodies;
        }

        public Stack<byte[]> getPathBodies() {
            return pathBodies;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "id=%s, attributes=%s, path=%s", id, attributes, path);
        }
    }

}
