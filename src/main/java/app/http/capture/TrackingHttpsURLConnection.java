/*
 * Wraps an HTTPS connection so that every call goes to a delegate connection while timing, request
 * headers, the request body and the response body are captured for a PayloadEventReporter. The
 * first access through connect, a response getter or a stream getter stamps the start time.
 * Metadata getters then ask the reporter to schedule a completion event, while getInputStream and
 * getErrorStream wrap the response stream so its body comes back through onChunk when it ends.
 * onStatusCode offers a status-only report unless a stream was handed out. The shared reported
 * flag makes reportOnce the single gate, so whichever path arrives first reports and later ones
 * only log.
 */
package app.http.capture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import app.common.HeaderParser;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Implements PayloadListener so the response-stream wrapper can call onChunk on it, and
 * MonitoredRequest so the reporter can read timing, headers and status from it.
 */
public class TrackingHttpsURLConnection
	extends HttpsURLConnection
	implements PayloadListener, MonitoredRequest {

    public static final Logger log = LoggerFactory.getLogger(TrackingHttpsURLConnection.class);

    /**
     * Receives the capture through reportRawCapture and schedulePayloadEvent, and also supplies
     * the filters and stream wrappers used by the stream getters.
     */
    public final PayloadEventReporter listener;
    /**
     * The real connection that does all network I/O; the overrides here read state from it, not
     * from the inherited connection set up by super(url).
     */
    public final HttpsURLConnection   delegate;

    /**
     * Byte cap applied only to the request-body wrapper; the response-body cap comes from the
     * resolved filters instead.
     */
    public final int payloadLimit;

    /**
     * Zero means not yet intercepted, which is how markIntercepted keeps only the first timestamp.
     */
    public long interceptTime;
    /**
     * Overwritten by each chunk report or completion scheduling and served as the end time, so it
     * stays zero if neither happened.
     */
    public long reportTime;

    /**
     * Mirror of headers set through this wrapper, seeded with Host; headers set directly on the
     * delegate do not appear here.
     */
    public final Map<String, List<String>> requestHeaders;

    /**
     * Request-body wrapper, null until getOutputStream is called and replaced on every later call.
     */
    public CaptureOutputStream capture;
    /**
     * Atomic so that compareAndSet in reportOnce lets only one of the status and stream-end paths
     * report, even when they run on different threads.
     */
    public final AtomicBoolean reported                        = new AtomicBoolean();
    public boolean             completionScheduled;
    /**
     * Set by either stream getter; after that, onStatusCode stands aside so the stream-end report,
     * which carries the body, is the one that gets through.
     */
    public boolean             inputStreamCalled;

    /**
     * Throws NullPointerException only for a missing internal connection; the reporter argument is
     * stored without a check.
     */
    public TrackingHttpsURLConnection(final URL url,
                                      final HttpsURLConnection internal,
                                      final PayloadEventReporter listener,
                                      final int payloadLimit) {
        super(url);
        if (internal == null) {
            throw new NullPointerException("Internal url-connection must be provided !");
        }
        this.delegate = internal;
        this.listener = listener;
        this.payloadLimit = payloadLimit;
        this.requestHeaders = new HashMap<>();

        // URL.getHost excludes the port, so a request to port 8443 still records only the host
        // name under Host.
        final String host = url.getHost();
        if (host != null) {
            this.requestHeaders.put("Host", Collections.singletonList(host));
        }
    }

    /**
     * Reports with no body, a length of 0 and the given status code, but only while no response
     * stream has been handed out.
     */
    @Override
    public void onStatusCode(final int sc)
    throws IOException {
        if (!this.inputStreamCalled) {
            this.reportOnce(null, 0, false, sc);
        } else {
            log.log('d', "Not reporting request for URL %s since getInputStreamCalled was called and will be reported later", this.getUrl());
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        this.delegate.addRequestProperty(field, newValue);
        // Appends to any existing list for this field, matching the add semantics of the delegate
        // call above.
        CaptureUtils.appendHeader(this.requestHeaders, field, newValue);
    }

    @Override
    public URL getUrl() {
        return this.delegate.getURL();
    }

    @Override
    public long getRequestContentLength() {
        // Read from the delegate's request properties, so it reflects Content-Length however it
        // was set; HeaderParser decides the result for a missing or malformed value.
        return HeaderParser.parseLong(this.delegate.getRequestProperty("Content-Length"));
    }

    /**
     * Called by the response-stream wrapper when the body ends; the end time is stamped before
     * reporting, and the status code passed on is 0, unlike the status-only path.
     */
    @Override
    public void onChunk(byte[] chunk, long count, boolean withinLimit)
    throws IOException {
        this.reportTime = System.currentTimeMillis();
        this.reportOnce(chunk, count, withinLimit, 0);
    }

    @Override
    public void connect()
    throws IOException {
        // Stamped before the delegate connects so the start time includes the connection and TLS
        // handshake.
        this.markIntercepted();
        this.delegate.connect();
    }

    // Hands the request to the reporter only the first time it is called.
    public final void reportOnce(final byte[] prefix,
                                 final long contentLength,
                                 final boolean withinLimit,
                                 final int statusCode)
    throws IOException {
        // The flag flips before reportRawCapture runs, so even if the reporter throws, the request
        // stays marked as reported and no second attempt is made.
        if (this.reported.compareAndSet(false, true)) {
            this.listener.reportRawCapture(
                    this, prefix, contentLength, withinLimit, statusCode
            );
            log.log('i', "Reporting HTTPS request for URL %s", this.getUrl());
        } else {
            log.log('d', "HTTPS request for URL %s is ignored since it is already reported", this.getUrl());
        }
    }

    @Override
    public void disconnect() {
        this.delegate.disconnect();
    }

    /**
     * Does nothing once a completion was scheduled or a report already went out; the flag is set
     * only after schedulePayloadEvent returns, so if that call throws, the next metadata getter
     * tries again.
     */
    public final void scheduleCompletion() {
        if (!this.completionScheduled && !this.reported.get()) {
            this.reportTime = System.currentTimeMillis();
            this.listener.schedulePayloadEvent(this);
            this.completionScheduled = true;
            log.log('d', "Scheduled HTTPS completion task for URL %s", this.getUrl());
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Equality and hashCode both follow the delegate, so the two stay consistent with each
        // other.
        return this.delegate.equals(other);
    }

    @Override
    public CaptureOutputStream getCapturedBody() {
        return this.capture;
    }

    @Override
    public long getStartTime() {
        // Zero when no intercepting method has been called yet.
        return this.interceptTime;
    }

    @Override
    public boolean getAllowUserInteraction() {
        return this.delegate.getAllowUserInteraction();
    }

    @Override
    public String getCipherSuite() {
        return this.delegate.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
        return this.delegate.getConnectTimeout();
    }

    /**
     * Response getters share one pattern: mark the start, call the delegate, then schedule
     * completion; if the delegate throws, nothing is scheduled and the exception propagates.
     */
    @Override
    public Object getContent()
    throws IOException {
        this.markIntercepted();
        Object result = this.delegate.getContent();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public Object getContent(final Class[] types)
    throws IOException {
        this.markIntercepted();
        Object result = this.delegate.getContent(types);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getContentEncoding() {
        this.markIntercepted();
        String result = this.delegate.getContentEncoding();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public int getContentLength() {
        this.markIntercepted();
        final int result = this.delegate.getContentLength();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public long getContentLengthLong() {
        this.markIntercepted();
        final long result = this.delegate.getContentLengthLong();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getContentType() {
        this.markIntercepted();
        final String result = this.delegate.getContentType();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public long getDate() {
        this.markIntercepted();
        final long result = this.delegate.getDate();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return this.delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return this.delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return this.delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // Set before filters are resolved, so status-only reporting is suppressed even when no
        // wrapper ends up being returned.
        this.inputStreamCalled = true;
        // getErrorStream cannot throw a checked exception, so an IOException from filter
        // resolution is logged and the unwrapped error stream is returned.
        try {
            final FiltersModel filters = this.listener.resolveFilters(this);
            if (filters != null) {
                if (!reported.get()) {
                    this.markIntercepted();
                    return this.listener.wrapInputStream(
                            this.delegate.getErrorStream(), this, filters.getMaxPayloadSize()
                    );
                }
            }
        } catch (IOException e) {
            log.logException('e', "getErrorStream statusCode error: " + e.getMessage(), e);
        }
        return this.delegate.getErrorStream();
    }

    @Override
    public long getExpiration() {
        this.markIntercepted();
        final long result = this.delegate.getExpiration();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderField(final int n) {
        this.markIntercepted();
        String result = this.delegate.getHeaderField(n);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderField(final String name) {
        this.markIntercepted();
        String result = this.delegate.getHeaderField(name);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public long getHeaderFieldDate(final String name, final long def) {
        this.markIntercepted();
        long result = this.delegate.getHeaderFieldDate(name, def);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public int getHeaderFieldInt(final String name, final int def) {
        this.markIntercepted();
        int result = this.delegate.getHeaderFieldInt(name, def);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getHeaderFieldKey(final int n) {
        this.markIntercepted();
        String result = this.delegate.getHeaderFieldKey(n);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public long getHeaderFieldLong(final String name, final long def) {
        this.markIntercepted();
        long result = this.delegate.getHeaderFieldLong(name, def);
        this.scheduleCompletion();
        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        this.markIntercepted();
        Map<String, List<String>> result = this.delegate.getHeaderFields();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return this.delegate.getHostnameVerifier();
    }

    @Override
    public long getIfModifiedSince() {
        return this.delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream()
            throws IOException {
        this.inputStreamCalled = true;
        // With null filters the raw stream is returned, and because inputStreamCalled is already
        // set, onStatusCode will not report this request either.
        final FiltersModel filters = this.listener.resolveFilters(this);
        if (filters != null) {
            if (!reported.get()) {// no wrapping once the request has already been reported
                this.markIntercepted();
                // The wrapper's size cap comes from the filters, so a response body can have a
                // different limit than the request body.
                return this.listener.wrapInputStream(
                        this.delegate.getInputStream(), this, filters.getMaxPayloadSize()
                );
            }
        }
        return this.delegate.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return this.delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        this.markIntercepted();
        final long result = this.delegate.getLastModified();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return this.delegate.getLocalCertificates();
    }

    @Override
    public Principal getLocalPrincipal() {
        return this.delegate.getLocalPrincipal();
    }

    @Override
    public OutputStream getOutputStream()
    throws IOException {
        this.markIntercepted();
        // Each call wraps a fresh delegate stream and replaces the previous capture, so
        // getCapturedBody returns only the latest wrapper.
        this.capture = this.listener.wrapOutputStream(this.delegate.getOutputStream(), this.payloadLimit);
        return this.capture;
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return this.delegate.getPeerPrincipal();
    }

    @Override
    public Permission getPermission()
    throws IOException {
        return this.delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return this.delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return this.delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return this.delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(final String field) {
        return this.delegate.getRequestProperty(field);
    }

    @Override
    public int getResponseCode()
    throws IOException {
        // Marking first means a caller that only checks the response code still gets a start time
        // and a scheduled completion.
        this.markIntercepted();
        final int result = this.delegate.getResponseCode();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public String getResponseMessage()
    throws IOException {
        this.markIntercepted();
        final String result = this.delegate.getResponseMessage();
        this.scheduleCompletion();
        return result;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return this.delegate.getSSLSocketFactory();
    }

    @Override
    public Certificate[] getServerCertificates()
    throws SSLPeerUnverifiedException {
        return this.delegate.getServerCertificates();
    }

    @Override
    public URL getURL() {
        return this.delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return this.delegate.getUseCaches();
    }


    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // A shallow copy: the map can be changed freely, but its value lists are still the
        // delegate's.
        return new HashMap<>(this.delegate.getHeaderFields());
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        // Returns the live mirror map rather than a copy, so later header changes show up in
        // anything holding it.
        return this.requestHeaders;
    }

    // Records the time of the first access to the connection.
    public final void markIntercepted() {
        // Zero is the unset marker, so only the first call stores a timestamp and later calls do
        // nothing.
        if (this.interceptTime == 0) {
            log.log('d', "Intercepted request: %s", this.getUrl());
            this.interceptTime = System.currentTimeMillis();
        }
    }

    @Override
    public long getEndTime() {
        return this.reportTime;
    }

    @Override
    public int getStatusCode() throws IOException {
        // Reads the delegate directly, without marking or scheduling, so the reporter can query
        // the status without starting a new completion cycle.
        return this.delegate.getResponseCode();
    }

    @Override
    public long getResponseContentLength() {
        // Taken from the response headers, in contrast to getRequestContentLength, which reads
        // request properties.
        return HeaderParser.parseLong(this.delegate.getHeaderField("Content-Length"));
    }

    @Override
    public void setAllowUserInteraction(final boolean newValue) {
        this.delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(final int chunkLength) {
        this.delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(final int timeoutMillis) {
        this.delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(final boolean newValue) {
        this.delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(final boolean newValue) {
        this.delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(final boolean newValue) {
        this.delegate.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(final int contentLength) {
        this.delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(final long contentLength) {
        this.delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setHostnameVerifier(final HostnameVerifier verifier) {
        this.delegate.setHostnameVerifier(verifier);
    }

    @Override
    public void setIfModifiedSince(final long newValue) {
        this.delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(final boolean followRedirects) {
        this.delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(final int timeoutMillis) {
        this.delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(final String method)
    throws ProtocolException {
        this.delegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(final String field, final String newValue) {
        this.delegate.setRequestProperty(field, newValue);
        // Replaces any earlier values for this field in the mirror, matching the set semantics of
        // the delegate.
        CaptureUtils.setHeader(this.requestHeaders, field, newValue);
    }

    @Override
    public void setSSLSocketFactory(final SSLSocketFactory socketFactory) {
        this.delegate.setSSLSocketFactory(socketFactory);
    }

    @Override
    public void setUseCaches(final boolean newValue) {
        this.delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        return this.delegate.usingProxy();
    }

}
