/*
 * Wraps a real HttpURLConnection so one HTTP exchange is reported at most once as a payload event,
 * while each call still reaches the delegate. Calls that connect or read response data first
 * record the start time through markIntercepted. Response metadata getters then schedule a delayed
 * completion through the reporter, which later calls onStatusCode. Reading the body through
 * getInputStream or getErrorStream wraps the stream so onChunk reports the captured body, and sets
 * inputStreamCalled so the scheduled path stands down. Request headers are mirrored locally, the
 * request body is captured from getOutputStream, and the atomic reported flag blocks a second
 * report.
 */
package app.http.capture;

import app.common.HeaderParser;
import app.logging.Logger;
import app.logging.LoggerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstrumentedHttpConnection extends HttpURLConnection implements PayloadListener, MonitoredRequest {

    public final static Logger           logger = LoggerFactory.getLogger(InstrumentedHttpConnection.class);
    public final        HttpURLConnection  delegate;
    public final        PayloadEventReporter reporter;
    /**
     * Maximum number of request-body bytes captured; it is passed to wrapOutputStream.
     */
    public final        int              bufferSize;
    /**
     * Local mirror of the headers set through addRequestProperty and setRequestProperty, seeded
     * with Host. Headers set on the delegate in any other way do not appear here.
     */
    public final        Map<String, List<String>> requestHeaders;
    /**
     * Stays null until getOutputStream runs; the reporter then sends no request body.
     */
    public              CaptureOutputStream capturedOutput;
    /**
     * Zero means not yet intercepted; markIntercepted sets it only once.
     */
    public              long interceptTime;
    /**
     * Set both when completion is scheduled and when a body chunk is reported, so the later of the
     * two wins.
     */
    public              long completedTime;
    public              boolean              scheduledCompletion;
    /**
     * Once set, onStatusCode declines to report and leaves the report to the wrapped response
     * stream.
     */
    public              boolean              inputStreamCalled;
    /**
     * Compare-and-set on this flag lets only the first of the chunk and status paths report.
     */
    public AtomicBoolean reported = new AtomicBoolean();

    public InstrumentedHttpConnection(final URL url, final HttpURLConnection delegate, final PayloadEventReporter reporter, final int maxCaptureSize) {
        super(url);
        if (delegate == null) {
            throw new NullPointerException("Internal url-connection must be provided!");
        }
        this.delegate = delegate;
        this.reporter = reporter;
        bufferSize = maxCaptureSize;
        requestHeaders = new HashMap<String, List<String>>();
        // Host is added only when the URL yields a non-null host; it uses a fixed-size list.
        final String host = url.getHost();
        if(null != host){
            requestHeaders.put("Host", Arrays.asList(host));
        }
    }

    /**
     * The status here is what the reporter passes: 1 from the scheduled task, or 2 when scheduling
     * failed. It is not the HTTP code, which the reporter reads separately through getStatusCode.
     */
    public void onStatusCode(final int statusCode) throws IOException {
        if (!inputStreamCalled) {
            reportRequest(null, 0, false, statusCode);
        } else {
            logger.logFormatted('d', "Not reporting request for URL %s since getInputStreamCalled was called and will be reported later", getUrl());
        }
    }

    public void addRequestProperty(final String field, final String value) {
        delegate.addRequestProperty(field, value);
        // Mirrors the header so the reported request headers include values the caller added.
        CaptureUtils.appendHeader(requestHeaders, field, value);
    }

    @Override
    public URL getUrl() {
        return delegate.getURL();
    }

    @Override
    public long getRequestContentLength() {
        return HeaderParser.parseLong(delegate.getRequestProperty("Content-Length"));
    }

    @Override
    public void onChunk(final byte[] bodyContent, final long contentLength, final boolean truncated) throws IOException {
        completedTime = System.currentTimeMillis();
        reportRequest(bodyContent, contentLength, truncated, 0);
    }

    @Override
    public void connect() throws IOException {
        // The start is stamped before connecting, so connection setup counts toward the reported
        // duration.
        markIntercepted();
        delegate.connect();
    }

    public final void reportRequest(final byte[] bodyContent, final long contentLength, final boolean truncated, final int statusCode) throws IOException {
        // The flag is set before reporting, so if reportRawCapture throws, this request is never
        // reported again.
        if (reported.compareAndSet(false, true)) {
            reporter.reportRawCapture(this, bodyContent, contentLength, truncated, statusCode);
            logger.logFormatted('i', "Reporting HTTP request for URL %s", getUrl());
        } else {
            logger.logFormatted('d', "HTTP request for URL %s is ignored since it is already reported", getUrl());
        }
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    /**
     * Completion is scheduled once, and never after a report has happened. For example,
     * getResponseCode followed by getHeaderField schedules a single task. The end time is taken
     * now, not when the delayed task runs.
     */
    public final void scheduleCompletion() {
        if (!scheduledCompletion && !reported.get()) {
            completedTime = System.currentTimeMillis();
            reporter.schedulePayloadEvent(this);
            scheduledCompletion = true;
            logger.logFormatted('d', "Scheduled HTTP completion task for URL %s", getUrl());
        }
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode both defer to the delegate, so the two stay consistent with each
        // other.
        return delegate.equals(o);
    }

    @Override
    public CaptureOutputStream getCapturedBody() {
        return capturedOutput;
    }

    @Override
    public long getStartTime() {
        return interceptTime;
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    /**
     * Response getters follow one pattern: stamp the start, call the delegate, then schedule
     * completion. If the delegate throws, nothing is scheduled.
     */
    @Override
    public Object getContent() throws IOException {
        markIntercepted();
        final Object result = delegate.getContent();
        scheduleCompletion();
        return result;
    }

    @Override
    public Object getContent(final Class[] types) throws IOException {
        markIntercepted();
        final Object result = delegate.getContent(types);
        scheduleCompletion();
        return result;
    }

    @Override
    public String getContentEncoding() {
        markIntercepted();
        final String result = delegate.getContentEncoding();
        scheduleCompletion();
        return result;
    }

    @Override
    public int getContentLength() {
        markIntercepted();
        final int result = delegate.getContentLength();
        scheduleCompletion();
        return result;
    }

    @Override
    public long getContentLengthLong() {
        markIntercepted();
        final long result = delegate.getContentLengthLong();
        scheduleCompletion();
        return result;
    }

    @Override
    public String getContentType() {
        markIntercepted();
        final String result = delegate.getContentType();
        scheduleCompletion();
        return result;
    }

    @Override
    public long getDate() {
        markIntercepted();
        final long result = delegate.getDate();
        scheduleCompletion();
        return result;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // The flag is set first, even when the request is filtered out, so the scheduled status
        // path never reports for it.
        this.inputStreamCalled = true;
        try {
            // A null filter means the request is filtered out, and it is also not wrapped once a
            // report has already happened. An IOException from resolving filters is logged, and
            // the plain stream is returned below.
            final FiltersModel filter = reporter.resolveFilters(this);
            if(filter != null && !reported.get()) {

                markIntercepted();
                // wrapInputStream returns null when the delegate has no error stream.
                return reporter.wrapInputStream(delegate.getErrorStream(), this, filter.getMaxPayloadSize());
            }
        } catch (IOException e){
            logger.log('e', "getErrorStream getStatusCode error: " + e.getMessage(), e);
        }
        return delegate.getErrorStream();
    }

    @Override
    public long getExpiration() {
        markIntercepted();
        final long result = delegate.getExpiration();
        scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderField(final int n) {
        markIntercepted();
        final String result = delegate.getHeaderField(n);
        scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderField(final String name) {
        markIntercepted();
        final String result = delegate.getHeaderField(name);
        scheduleCompletion();
        return result;
    }

    @Override
    public long getHeaderFieldDate(final String name, final long Default) {
        markIntercepted();
        final long result = delegate.getHeaderFieldDate(name, Default);
        scheduleCompletion();
        return result;
    }

    @Override
    public int getHeaderFieldInt(final String name, final int Default) {
        markIntercepted();
        final int result = delegate.getHeaderFieldInt(name, Default);
        scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderFieldKey(final int n) {
        markIntercepted();
        final String result = delegate.getHeaderFieldKey(n);
        scheduleCompletion();
        return result;
    }

    @Override
    public long getHeaderFieldLong(final String name, final long Default) {
        markIntercepted();
        final long result = delegate.getHeaderFieldLong(name, Default);
        scheduleCompletion();
        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        markIntercepted();
        final Map<String, List<String>> result = delegate.getHeaderFields();
        scheduleCompletion();
        return result;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        this.inputStreamCalled = true;
        // Unlike getErrorStream, an IOException from resolving filters propagates to the caller
        // here.
        final FiltersModel filters = reporter.resolveFilters(this);
        if(filters != null && !reported.get()){
            markIntercepted();
            InputStream result = delegate.getInputStream();
            return reporter.wrapInputStream(result, this, filters.getMaxPayloadSize());
        } else {
            logger.logFormatted('d', "filtering out %s",this.getUrl().toString());
        }
        return delegate.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        markIntercepted();
        final long result = delegate.getLastModified();
        scheduleCompletion();
        return result;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        markIntercepted();
        final OutputStream result = delegate.getOutputStream();
        // The reporter reads the request body from this wrapper. Each call builds a new wrapper
        // and replaces the field; if the delegate returns null, the field becomes null.
        capturedOutput = reporter.wrapOutputStream(result, bufferSize);

        return capturedOutput;
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(final String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        markIntercepted();
        final int result = delegate.getResponseCode();
        scheduleCompletion();
        return result;
    }

    @Override
    public String getResponseMessage() throws IOException {
        markIntercepted();
        final String result = delegate.getResponseMessage();
        scheduleCompletion();
        return result;
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Copies into a HashMap, which accepts the null key that HttpURLConnection uses for the
        // status line. Unlike getHeaderFields, this neither stamps the start nor schedules
        // completion.
        return new HashMap<String, List<String>>(delegate.getHeaderFields());
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        // Returns the live mirror map, not a copy.
        return requestHeaders;
    }

    /**
     * Uses zero as the "not yet" marker, so only the first intercepting call sets the start time.
     */
    public final void markIntercepted() {
        if (interceptTime == 0) {
            logger.logFormatted('d', "Intercepted request: %s", getUrl());
            interceptTime = System.currentTimeMillis();
        }
    }

    @Override
    public long getEndTime() {
        return completedTime;
    }

    @Override
    public int getStatusCode() throws IOException {
        // Reads the delegate directly, without the start-stamp and scheduling steps of
        // getResponseCode.
        return delegate.getResponseCode();
    }

    @Override
    public long getResponseContentLength() {
        return HeaderParser.parseLong(delegate.getHeaderField("Content-Length"));
    }

    /**
     * Setters only forward to the delegate. Only request properties are also mirrored into
     * requestHeaders.
     */
    public void setAllowUserInteraction(final boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    public void setChunkedStreamingMode(final int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    public void setConnectTimeout(final int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    public void setDefaultUseCaches(final boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    public void setDoInput(final boolean newValue) {
        delegate.setDoInput(newValue);
    }

    public void setDoOutput(final boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    public void setFixedLengthStreamingMode(final int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    public void setFixedLengthStreamingMode(final long contentlength) {
        delegate.setFixedLengthStreamingMode(contentlength);
    }

    public void setIfModifiedSince(final long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    public void setInstanceFollowRedirects(final boolean newValue) {
        delegate.setInstanceFollowRedirects(newValue);
    }

    public void setReadTimeout(final int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    public void setRequestMethod(final String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    public void setRequestProperty(final String field, final String newValue) {
        delegate.setRequestProperty(field, newValue);
        // Replaces any mirrored values for the field, matching the delegate's set-versus-add
        // behaviour.
        CaptureUtils.setHeader(requestHeaders, field, newValue);
    }

    public void setUseCaches(final boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }
}
