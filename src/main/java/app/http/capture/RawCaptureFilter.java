/*
 * Decides which HTTP exchanges get their payloads captured and which masking rule applies to a
 * URL, rebuilding both rule sets from the "rawCapture" config section each time configure runs.
 * Capture filters come from "filteringRules" entries, or from top-level keys when there are none,
 * after normalizeRawCapture folds the top-level keys into one extra rule. findFilter and
 * findFilterForUrl return the first filter, in list order, whose checks pass. Masking rules pair a
 * compiled URL regex with sorted request and response actions, and findMaskingRule returns the
 * first rule whose regex is found in the URL.
 */
package app.http.capture;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.Config;
import app.config.ConfigListener;
import app.config.ConfigMap;
import app.config.RemoteConfig;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.ByteKey;
import app.payload.UrlFilter;

import static app.common.CollectionUtils.isNullOrEmpty;
import static app.common.CollectionUtils.isNullOrEmptyMap;

public class RawCaptureFilter implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(RawCaptureFilter.class);
    /**
     * Status codes a filter accepts when its config omits "statusCodes"; matchesStatusCode tests
     * membership, so codes such as 200 or 418 are rejected by default.
     */
    public static final Collection<Integer> DEFAULT_STATUS_CODES = Arrays.asList(400, 401, 402, 403, 404, 405, 406, 407
            , 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 500, 501, 502, 503, 504, 505);

    /**
     * Any URL string containing this text is rejected by matchesUrl before the host or regex
     * checks run.
     */
    public final static Pattern THICK_CLIENT_PATTERN = Pattern.compile("thickclient");
    /**
     * Maps the config "actionType" strings to the ids stored in ByteKey; getActionId returns 0 for
     * any string not present here.
     */
    public static final Map<String, Integer> ACTION_TYPES = new HashMap<>();

    public Collection<UrlFilter> maskingRules = new ArrayList<>();
    public final List<Pattern> thickClientPatterns = new ArrayList<>();

    public List<FiltersModel> filters = new ArrayList<>();

    static {
        ACTION_TYPES.put("dropPayload", 1);
        ACTION_TYPES.put("maskField", 2);
    }

    public RawCaptureFilter() {
        thickClientPatterns.add(0, Pattern.compile("thickclient"));
    }

    public final boolean hasBothUrlRegexes(FiltersModel filtersModel) {
        return !isNullOrEmpty(filtersModel.getUrlRegexesToInclude())
                && !isNullOrEmpty(filtersModel.getUrlRegexesToExclude());
    }

    /**
     * Passes when the drawn percent is strictly below the filter's rate: with rate 30, a draw of
     * 29 passes and a draw of 30 fails.
     */
    public final boolean isSampled(FiltersModel filtersModel, int sampleRatio) {
        return sampleRatio < filtersModel.getSampleRate();
    }

    /**
     * Clears the filters first, then replaces them with filters parsed from the "rawCapture"
     * section; an empty section skips normalization and is parsed as it is.
     */
    public final void loadFilters(Config rawConfig) {
        filters = new ArrayList<>();
        Config config = rawConfig.getSection("rawCapture");

        config = !config.isEmpty() ? normalizeRawCapture(config) : config;

        this.filters = parseFilters(config);
    }

    public final boolean hasNoUrlRegexes(FiltersModel filtersModel) {
        return isNullOrEmpty(filtersModel.getUrlRegexesToInclude())
                && isNullOrEmpty(filtersModel.getUrlRegexesToExclude());
    }

    public final void loadMaskingRules(Config config) {
        maskingRules = parseMaskingRules(config);
    }

    /**
     * True whenever exclude patterns exist, whether or not include patterns exist too, which is
     * how isUrlExcluded sends the both-present case to the exclude logic.
     */
    public final boolean hasExcludeUrlRegexOnly(FiltersModel filtersModel) {
        return !isNullOrEmpty(filtersModel.getUrlRegexesToExclude());
    }

    /**
     * The top-level maxPayLoadSize (4096 when absent) is the fallback that each rule may override
     * in createFilter; with no "filteringRules" sections the result is one default filter built
     * from the top-level keys.
     */
    public final List<FiltersModel> parseFilters(Config config) {
        List<FiltersModel> filters = new ArrayList<>();

        final int maxPayLoadSize = config.getOrDefault("maxPayLoadSize", 4096);
        Collection<Config> configurationSections = config.getSections("filteringRules");

        if (!isNullOrEmpty(configurationSections)) {
            for (Config section : configurationSections) {
                filters.add(createFilter(section, maxPayLoadSize));
            }
        } else {
            filters.add(createDefaultFilter(config, maxPayLoadSize));
        }
        return filters;
    }

    public final boolean hasIncludeUrlRegexOnly(FiltersModel filtersModel) {
        return !isNullOrEmpty(filtersModel.getUrlRegexesToInclude())
                && isNullOrEmpty(filtersModel.getUrlRegexesToExclude());
    }

    /**
     * Builds one UrlFilter per non-empty "masking" section, in config order; a section whose regex
     * fails to compile or whose action parsing throws is logged and skipped, and the remaining
     * sections are still parsed. Returns an empty list when "rawCapture" is empty.
     */
    public final Collection<UrlFilter> parseMaskingRules(Config config) {
        Collection<Config> maskingSections;
        final List<UrlFilter> maskingRules = new ArrayList<>();
        Config rawCapture = config.getSection("rawCapture");
        if (!rawCapture.isEmpty()) {
            maskingSections = rawCapture.getSections("masking");
            // parsing every masking rule
            for (Config section : maskingSections) {
                if (!section.isEmpty()) {
                    final String urlRegex = section.get("urlRegex");
                    try {
                        // parsing request actions
                        final Collection<ByteKey> requestFilters = parseActions("request", section);
                        // parsing response actions
                        final Collection<ByteKey> responseFilters = parseActions("response", section);
                        // create new Url Filter
                        final UrlFilter urlFilter = new UrlFilter(Pattern.compile(urlRegex), requestFilters, responseFilters);
                        maskingRules.add(urlFilter);
                    } catch (Exception e) {
                        LOG.log('e', "failed to compile regular expression=%s", urlRegex, e);
                    }
                }
            }
        }
        return maskingRules;
    }

    public final int getSampleRate(Config config) {
        // Null or out-of-range values fall back to 100 rather than being clamped: 150 and -5 both
        // become 100, while 0 stays 0, so isSampled then passes only for draws below 0.
        final Integer sampleRateTemp = config.getOrDefault("sampleRate", 100);
        final int sampleRate;
        if (sampleRateTemp == null || sampleRateTemp < 0 || sampleRateTemp > 100) {
            sampleRate = 100;
        } else {
            sampleRate = sampleRateTemp;
        }
        return sampleRate;
    }

    /*
     * Moves the top-level hosts, status codes, content type and url regex
     * into a filtering rule of their own when filtering rules are present.
     */
    public final Config normalizeRawCapture(Config config) {
        Map<String, Object> rawCapture = config.toMap();

        // Runs only when filteringRules exist: the top-level hosts, statusCodes and contentType
        // are copied into a new rule map, and the top-level urlRegex is stored under
        // urlRegexToExclude, so createFilter treats it as an exclude list.
        if (rawCapture.containsKey("filteringRules")) {
            Map<String, Object> filteringRuleMap = new HashMap<>();

            if (rawCapture.containsKey("hosts")) {
                filteringRuleMap.put("hosts", rawCapture.get("hosts"));
            }

            if (rawCapture.containsKey("statusCodes")) {
                filteringRuleMap.put("statusCodes", rawCapture.get("statusCodes"));
            }

            if (rawCapture.containsKey("contentType")) {
                filteringRuleMap.put("contentType", rawCapture.get("contentType"));
            }

            if (rawCapture.containsKey("urlRegex")) {
                filteringRuleMap.put("urlRegexToExclude", rawCapture.get("urlRegex"));
            }

            // The new rule is appended to the filteringRules collection inside the map, so it is
            // tried after every configured rule; if none of the four keys was present, the
            // original config is returned unchanged.
            if (!isNullOrEmptyMap(filteringRuleMap)) {
                ((Collection) rawCapture.get("filteringRules")).add(filteringRuleMap);

                return new ConfigMap(rawCapture, 0);
            }
        }

        return config;
    }

    /**
     * Returns the first filter, in list order, whose matchesResponse check passes, or null if none
     * does; sampling draws a fresh percent for each filter tried, so a request rejected by one
     * rule's sample can still match a later rule.
     */
    public FiltersModel findFilter(MonitoredRequest monitoredRequest) throws IOException {
        for (FiltersModel filtersModel : this.filters) {
            if (matchesResponse(filtersModel, monitoredRequest)) {
                return filtersModel;
            }
        }
        return null;
    }

    /**
     * A URL-only lookup that ignores sampling, status codes and content types, returning the first
     * filter whose host and regex checks accept the URL, or null.
     */
    public FiltersModel findFilterForUrl(final URL url) {
        for (FiltersModel filtersModel : this.filters) {
            if (matchesUrl(filtersModel, url)) {
                return filtersModel;
            }
        }
        return null;
    }

    public final FiltersModel createDefaultFilter(Config config, int maxPayLoadSize) {
        Collection<Integer> statusCodes = config.getCollection("statusCodes", DEFAULT_STATUS_CODES);
        Collection<String> hosts = config.getCollection("hosts", Collections.emptySet());
        Collection<String> contentTypes = config.getCollection("contentType", Collections.emptySet());
        List<Pattern> includeRegex = parseUrlPatterns("urlRegex", config);

        // The patterns read from "urlRegex" fill the last constructor slot, the one createFilter
        // fills with exclude patterns, which matches how normalizeRawCapture renames urlRegex to
        // urlRegexToExclude; the sample rate is fixed at 100.
        return new FiltersModel(maxPayLoadSize, 100, statusCodes, hosts, contentTypes, Collections.EMPTY_LIST,
                includeRegex);
    }

    /**
     * Regexes that fail to compile are logged and dropped one by one, so an entry such as "[a"
     * among valid entries leaves only the valid patterns; a missing key gives an empty list.
     */
    public final List<Pattern> parseUrlPatterns(String key, Config config) {
        Collection<String> urlRegexes = config.getCollection(key, Collections.emptySet());
        List<Pattern> patterns = new ArrayList<>();
        for (String urlRegex : urlRegexes) {
            try {
                Pattern pattern = Pattern.compile(urlRegex);
                patterns.add(pattern);
            } catch (Exception e) {
                LOG.log('e', "failed to compile regular expression=%s", urlRegex);
            }
        }

        if (patterns.isEmpty()) {
            LOG.log('d', "no urls in key: %s, regular expression filter received", key);
        } else {
            LOG.log('d', "received new url in key: %s filters =%s", key, patterns);
        }
        return patterns;
    }

    /**
     * Finds the masking rule whose pattern matches the given url.
     *
     * @param url the url of http request
     * @return UrlFilter, or null if none matches
     */
    public UrlFilter findMaskingRule(final String url) {
        UrlFilter urlFilter = null;
        // Null or empty URLs return null without scanning any rule.
        if (TextUtils.isEmpty(url)) {
            LOG.log('w', "filter out empty url =%s", url);
            return null;
        }
        // Rules are tried in config order, and the first whose pattern is found anywhere in the
        // URL wins; a rule whose matching throws is logged and skipped.
        for (UrlFilter tempUrlFilter : maskingRules) {
            try {
                Matcher matcher = tempUrlFilter.getPattern().matcher(url);
                if (matcher != null && matcher.find()) {
                    LOG.log('d', "filter Payload event for matcher=%s", matcher);
                    urlFilter = tempUrlFilter;
                    break;
                }
            } catch (Exception e) {
                LOG.log('e', "failed to matches for url=%s", url);
            }
        }
        return urlFilter;
    }

    public final void warnOnConflictingRegex(FiltersModel filtersModel) {
        if (hasBothUrlRegexes(filtersModel)) {
            LOG.log('s',
                    "error rawConfig contains both urlRegexToInclude and urlRegexToExclude applying urlRegexToExclude " +
                            "logic ONLY");
        }
    }

    /**
     * An empty status list accepts every code; otherwise membership in the list decides.
     */
    public final boolean matchesStatusCode(FiltersModel filtersModel, int statusCode) {
        return filtersModel.getStatusCodes().isEmpty() || filtersModel.getStatusCodes().contains(statusCode);
    }

    public final boolean matchesResponse(FiltersModel filtersModel, MonitoredRequest monitoredRequest) throws IOException {
        int sampleRatio = RemoteConfig.randomPercent();
        int statusCode = monitoredRequest.getStatusCode();
        URL url = monitoredRequest.getUrl();
        // Content-Type headers are looked up only when that side's content length is positive;
        // otherwise null is passed, which matchesContentType treats as a match, so a side without
        // a body never blocks capture.
        List<String> requestContentTypes = monitoredRequest.getRequestContentLength() > 0 ? monitoredRequest.getRequestHeaders().get("Content-Type") : null;
        List<String> responseContentTypes = monitoredRequest.getResponseContentLength() > 0 ? monitoredRequest.getResponseHeaders().get("Content-Type") : null;

        // All five checks are evaluated up front rather than short-circuited, so each failing
        // reason gets its own debug log line.
        boolean sampled = isSampled(filtersModel, sampleRatio);
        boolean matchesStatusCode = matchesStatusCode(filtersModel, statusCode);
        boolean matchesUrl = matchesUrl(filtersModel, url);
        boolean matchesRequestContentType = matchesContentType(filtersModel, requestContentTypes);
        boolean matchesResponseContentType = matchesContentType(filtersModel, responseContentTypes);

        if (!sampled) {
            LOG.log('d', "Event is filtered out due to sampleRatio:%d >= filterModelSampleRatio: %d", sampleRatio,
                    filtersModel.getSampleRate());
        }

        if (!matchesStatusCode) {
            LOG.log('d', "Event is filtered out due to response code %d", statusCode);
        }

        if (!matchesUrl) {
            LOG.log('d', "Event is filtered out due to url %s", url);
        }

        if (!matchesRequestContentType) {
            LOG.log('d', "Event is filtered out due to request content type %s", requestContentTypes);
        }

        if (!matchesResponseContentType) {
            LOG.log('d', "Event is filtered out due to response content type %s", responseContentTypes);
        }

        return sampled && matchesStatusCode && matchesUrl && matchesRequestContentType && matchesResponseContentType;
    }

    /**
     * An empty host list allows any host; otherwise a substring test decides, so host
     * "api.shop.test" passes an allowed entry "shop.test", and a null host fails.
     */
    public final boolean matchesHost(FiltersModel filtersModel, String host) {
        if (isNullOrEmpty(filtersModel.getHosts())) {
            return true;
        }

        if (host != null) {
            for (String allowed : filtersModel.getHosts()) {
                if (host.contains(allowed)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * Rejects a null URL, an empty string, or any URL containing "thickclient", then applies the
     * host check, and finally the include and exclude regexes on the full URL string.
     */
    public final boolean matchesUrl(FiltersModel filtersModel, final URL url) {
        if (url == null) {
            return false;
        }
        final String urlString = url.toString();

        if (TextUtils.isEmpty(urlString) || THICK_CLIENT_PATTERN.matcher(urlString).find()) {
            LOG.log('w', " filter out empty OR thickClient url =%s", url);
            return false;
        }

        if (!matchesHost(filtersModel, url.getHost())) {
            return false;
        }

        return !isUrlExcluded(url.toString(), filtersModel);
    }

    /**
     * Passes when either side lists no content types; otherwise any header value containing any
     * allowed entry matches, for example "application/json; charset=utf-8" against
     * "application/json".
     */
    public final boolean matchesContentType(FiltersModel filtersModel, List<String> contentTypes) {
        if (isNullOrEmpty(filtersModel.getContentTypes()) || isNullOrEmpty(contentTypes)) {
            return true;
        }

        for (String contentType : contentTypes) {
            for (String allowed : filtersModel.getContentTypes()) {
                if (contentType.contains(allowed)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isUrlExcluded(final String url, FiltersModel filtersModel) {
        if (hasNoUrlRegexes(filtersModel)) {
            return false;
        }

        if (hasIncludeUrlRegexOnly(filtersModel)) {
            return !matchesAnyPattern(url, filtersModel.getUrlRegexesToInclude());
        }

        if (hasExcludeUrlRegexOnly(filtersModel)) {
            warnOnConflictingRegex(filtersModel);
            return matchesAnyPattern(url, filtersModel.getUrlRegexesToExclude());
        }

        return false;
    }

    @Override
    public void configure(Config config) {
        loadMaskingRules(config);
        loadFilters(config);
    }

    public final boolean matchesAnyPattern(final String url, Collection<Pattern> urlPatterns) {
        for (Pattern pattern : urlPatterns) {
            try {
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    LOG.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                LOG.log('e', "failed to matches for url=%s", url);
            }

        }
        return false;
    }

    /**
     * "dropPayload" gives 1, "maskField" gives 2, and any other string, including the empty
     * default from parseActions, gives 0.
     */
    public final int getActionId(String actionType) {
        if (ACTION_TYPES.containsKey(actionType)) {
            return ACTION_TYPES.get(actionType);
        }
        return 0;
    }

    /**
     * Each setting falls back to a default: payload size to the top-level value passed in, sample
     * rate through getSampleRate, status codes to DEFAULT_STATUS_CODES, and hosts, content types
     * and both regex lists to empty.
     */
    public final FiltersModel createFilter(Config config, int maxPayloadSize) {
        int payloadSize = config.getOrDefault("maxPayLoadSize", maxPayloadSize);
        int sampleRate = getSampleRate(config);
        Collection<Integer> statusCodes =
                config.getCollection("statusCodes", DEFAULT_STATUS_CODES);
        Collection<String> hosts = config.getCollection("hosts", Collections.emptySet());
        Collection<String> contentTypes =
                config.getCollection("contentType", Collections.emptySet());
        List<Pattern> includeRegex = parseUrlPatterns("urlRegexToInclude", config);
        List<Pattern> excludeRegex = parseUrlPatterns("urlRegexToExclude", config);

        return new FiltersModel(payloadSize, sampleRate, statusCodes, hosts, contentTypes, includeRegex,
                excludeRegex);

    }

    /*
     * This method reads all the configuration within a single section. E.g.
     * reading all Request configuration. Then it will read all the single
     * actions and creates a sorted set of filters
     */
    public final Collection<ByteKey> parseActions(String section, Config config) {
        // A missing "actionType" or "pattern" defaults to an empty string, which gives action id 0
        // and an empty byte pattern. Pattern bytes come from String.getBytes with the platform
        // default charset. The TreeSet orders the keys, and drops duplicates, by ByteKey's own
        // comparison.
        Config sectionConfig = config.getSection(section);
        SortedSet<ByteKey> filters = new TreeSet<>();
        if (!sectionConfig.isEmpty()) {
            Collection<Config> actionSections = sectionConfig.getSections("actions");
            for (Config actionSection : actionSections) {
                String action = actionSection.getOrDefault("actionType", "");
                String pattern = actionSection.getOrDefault("pattern", "");
                int actionId = getActionId(action);
                filters.add(new ByteKey(actionId, pattern.getBytes()));
            }
        }
        return filters;
    }

    /**
     * Read the configuration and load the masking rules related to every single url
     *
     * @param config configuration to read.
     */
    public void configureMaskingRules(Config config) {
        // Reloads only the masking rules and leaves the capture filters as they are.
        loadMaskingRules(config);
    }
}
