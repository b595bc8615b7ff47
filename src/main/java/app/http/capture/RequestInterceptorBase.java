package app.http.capture;

import app.config.Config;
import app.logging.Logger;
import app.logging.LoggerFactory;
import java.io.IOException;
import java.net.URL;

/**
 * Base for request interceptors; all filter lookups go through the RawCaptureFilter built in the
 * constructor.
 */
public abstract class RequestInterceptorBase {
    public static final Logger logger = LoggerFactory.getLogger(RequestInterceptorBase.class);
    public RawCaptureFilter captureFilter;

    public RequestInterceptorBase(Config config){
     // The filter must exist before configure runs, because configure writes into it.
     captureFilter = new RawCaptureFilter();
     configure(config);
    }

    /**
     * Finds the filters that apply to the provided request
     * @return the matching filters, or null if the request is filtered out
     */
    public FiltersModel resolveFilters(final MonitoredRequest request) throws IOException {
        // A null result means this request is not captured, so callers must check before using it.
        return captureFilter.findFilter(request);
    }

    /**
     * Searches for filters based on the provided URL
     * @param url
     * @return the filters that matched the provided URL
     */
    public FiltersModel findFilters(final URL url){
        return captureFilter.findFilterForUrl(url);
    }

    /**
     * Loads raw capture filters from Configuration
     * @param config
     */
    public void configure(final Config config) {
        captureFilter.configure(config);
    }
}
