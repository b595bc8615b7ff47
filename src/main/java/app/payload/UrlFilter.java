package app.payload;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A raw-capture masking rule: the URLs it applies to and the body rules of the request and of
 * the response.
 */
public class UrlFilter {
    public final Pattern pattern;
    public final Collection<ByteKey> requestActions;
    public final Collection<ByteKey> responseActions;

    /**
     * The action collections are kept as passed, not copied, so later changes by the caller show
     * through the getters.
     */
    public UrlFilter(Pattern pattern, Collection<ByteKey> requestActions, Collection<ByteKey> responseActions) {
        this.pattern = pattern;
        this.requestActions = requestActions;
        this.responseActions = responseActions;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Collection<ByteKey> getRequestActions() {
        return requestActions;
    }

    public Collection<ByteKey> getResponseActions() {
        return responseActions;
    }
}
