package app.capture;

import android.net.Uri;

import app.config.Config;
import app.http.capture.HttpEvent;
import app.http.capture.HttpPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pulls the parameters a third-party rule names out of a captured HTTP exchange. Request
 * parameters come from the URL query for methods without a body, and from the JSON body for the
 * others; response parameters always come from the JSON body. The "methods" key of the section
 * lists the HTTP methods explored (all of GET, DELETE, HEAD, POST, PUT and PATCH by default).
 */
public class ParameterExtractor {

    public static final Collection<String> QUERY_METHODS = Arrays.asList("GET", "DELETE", "HEAD");
    public static final Collection<String> BODY_METHODS = Arrays.asList("POST", "PUT", "PATCH");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Extractor queryExtractor = new Extractor(true);
    public final Extractor bodyExtractor = new Extractor(false);
    /**
     * Volatile and replaced whole by configure, so readers see either the old set or the new one,
     * never a half-filled one.
     */
    public volatile Set<String> methods = allMethods();

    public static Set<String> allMethods() {
        Set<String> all = new HashSet<>(QUERY_METHODS);
        all.addAll(BODY_METHODS);
        return all;
    }

    public void configure(Config section) {
        Set<String> configured = new HashSet<>();
        // Without a "methods" key, all six known methods stay explored.
        for (Object method : section.getCollection("methods", allMethods())) {
            // Upper-cased with Locale.US so "get" matches GET whatever the device locale.
            configured.add(String.valueOf(method).toUpperCase(Locale.US));
        }
        methods = configured;
    }

    /**
     * The extractor for the method, or null when the method is not explored.
     */
    public Extractor getExtractor(String httpMethod) {
        // A configured method outside both lists, OPTIONS for one, still gives null.
        String method = httpMethod != null ? httpMethod.toUpperCase(Locale.US) : null;
        if (method == null || !methods.contains(method)) {
            return null;
        }
        if (QUERY_METHODS.contains(method)) {
            return queryExtractor;
        }
        return BODY_METHODS.contains(method) ? bodyExtractor : null;
    }

    public static class Extractor {

        public final boolean requestFromQuery;

        public Extractor(boolean requestFromQuery) {
            this.requestFromQuery = requestFromQuery;
        }

        /**
         * One map per spec whose path leads to an object holding some of its attributes: the
         * spec id under "id", then each attribute found with its value. A path step that meets an
         * array continues in each of its elements.
         */
        public Collection<Map<String, Object>> extract(HttpEvent event, ThirdPartyRule rule) {
            List<Map<String, Object>> result = new ArrayList<>();
            // Query-method extractors read request parameters from the URL, the others from the
            // request body; responses always come from the body.
            Object request = requestFromQuery ? queryOf(event.getUrl()) : bodyOf(event.getRequest());
            collect(request, rule.getRequests(), result);
            collect(bodyOf(event.getResponse()), rule.getResponses(), result);
            return result;
        }

        public final void collect(Object source, Collection<ThirdPartyRule.RuleSpec> specs, List<Map<String, Object>> result) {
            // A missing or unparsable payload, or a rule with no specs for this side, adds
            // nothing.
            if (source == null || specs == null) {
                return;
            }
            for (ThirdPartyRule.RuleSpec spec : specs) {
                List<JSONObject> targets = new ArrayList<>();
                follow(source, spec.path, 0, targets);
                for (JSONObject target : targets) {
                    Map<String, Object> params = new HashMap<>();
                    for (String attribute : spec.getAttributes()) {
                        Object value = target.opt(attribute);
                        // Absent keys and JSON null are both left out, so a target with none of
                        // the attributes adds no map.
                        if (value != null && value != JSONObject.NULL) {
                            params.put(attribute, value);
                        }
                    }
                    if (!params.isEmpty()) {
                        // Put last, so an attribute that is itself named "id" is overwritten by
                        // the spec id.
                        params.put("id", spec.getId());
                        result.add(params);
                    }
                }
            }
        }

        public final void follow(Object node, List<String> path, int step, List<JSONObject> targets) {
            // Arrays don't consume a path step: path ["items"] on {"items":[{...},{...}]} makes
            // both elements targets, and nested arrays flatten the same way.
            if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                for (int i = 0; i < array.length(); i++) {
                    follow(array.opt(i), path, step, targets);
                }
            } else if (node instanceof JSONObject) {
                // An empty path makes the source object itself the target. Strings, numbers and
                // nulls met along the way end that branch.
                if (step == path.size()) {
                    targets.add((JSONObject) node);
                } else {
                    follow(((JSONObject) node).opt(path.get(step)), path, step + 1, targets);
                }
            }
        }

        public static Object bodyOf(HttpPayload payload) {
            if (payload == null || payload.getBody() == null) {
                return null;
            }
            try {
                // Decoded as UTF-8 whatever the payload declares; a top-level value that is
                // neither object nor array is ignored by follow.
                return new JSONTokener(new String(payload.getBody(), UTF_8)).nextValue();
            } catch (JSONException e) {
                return null;
            }
        }

        public static JSONObject queryOf(String url) {
            if (url == null) {
                return null;
            }
            Uri uri = Uri.parse(url);
            JSONObject query = new JSONObject();
            try {
                for (String name : uri.getQueryParameterNames()) {
                    // For a repeated name only the first value is kept, since getQueryParameter
                    // returns the first.
                    query.put(name, uri.getQueryParameter(name));
                }
            } catch (JSONException | UnsupportedOperationException e) {
                return null;
            }
            return query;
        }
    }
}
