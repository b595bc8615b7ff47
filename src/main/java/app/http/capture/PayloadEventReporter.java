package app.http.capture;

import app.config.Config;
import app.event.EventBus;
import app.event.EventData;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.TaskScheduler;
import app.service.TaskScheduler.TaskGroup;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Wraps request and response streams for capture and sends finished exchanges to the event bus.
 */
public class PayloadEventReporter extends RequestInterceptorBase {
    public static final Logger LOG = LoggerFactory.getLogger(PayloadEventReporter.class);
    public final EventBus          eventBus;
    public final TaskScheduler scheduler;

    public PayloadEventReporter(final EventBus eventBus, final Config config, final TaskScheduler taskScheduler) {
        super(config);
        this.eventBus = eventBus;
        this.scheduler = taskScheduler;
    }

    /**
     * Creates new wrapper for the provided stream that will capture up to the given limit of bytes
     *
     * @param original
     * @param request the monitored http request
     * @param limit max captured amount of data before truncating
     * @return InputStream wrapper that will capture data, or null if the stream is null
     */
    public TrackingInputStream wrapInputStream(final InputStream original, final PayloadListener request, final int limit) {
        if (original == null) {
            return null;
        }

        // The listener is registered before the stream is returned, so it hears about every byte
        // the caller reads.
        final TrackingInputStream result = new TrackingInputStream(original, limit);
        result.addListener(request);

        return result;
    }

    /**
     * Creates new wrapper for the provided stream that will capture up to the given limit of bytes
     *
     * @param original
     * @param limit max captured amount of data before truncating
     * @return OutputStream wrapper that will capture data, or null if the stream is null
     */
    public CaptureOutputStream wrapOutputStream(final OutputStream original, final int limit) {
        if (original == null) {
            return null;
        }

        return new CaptureOutputStream(original, limit);
    }

    public void reportRawCapture(final MonitoredRequest request, final byte[] responseData, final long responseSize, final boolean truncated, final int status) throws IOException {
        final CaptureOutputStream outputStream = request.getCapturedBody();
        byte[] requestData = null;
        long requestSize = 0;
        boolean requestDataTruncated = false;
        if (outputStream != null) {
            requestData = outputStream.getCapturedBytes();
            requestSize = outputStream.getBytesWritten();
            // Stays false when no body was written, because capturedOutput is then null.
            requestDataTruncated = outputStream.isCaptureComplete();
        }

        // Filters are resolved after the request body is read, so a filtered-out request still
        // costs that read but sends no event.
        final FiltersModel filter = resolveFilters(request);
        if(filter != null){
            final EventData event = new EventData("rawCapture");
            // The request payload always carries status 0; only the response payload carries a
            // real status.
            final HttpPayload req = new HttpPayload(request.getRequestHeaders(), requestData, requestSize, requestDataTruncated, 0);
            final HttpPayload res = new HttpPayload(request.getResponseHeaders(), responseData, responseSize, truncated, status);
            final long duration = request.getEndTime() - request.getStartTime();
            event.putProperty(
                    "rawhttp",
                    new HttpEvent(
                            request.getUrl().toExternalForm(),
                            request.getRequestMethod(),
                            request.getStatusCode(),
                            req,
                            res,
                            duration,
                            request.getStartTime(),
                            1
                    )
            );
            eventBus.dispatch(EventBus.Topic.PayLoad, event);
        }

    }

    public void schedulePayloadEvent(final PayloadListener listener) {
        try {
            // The one-second delay gives the caller time to open the input stream, which reports
            // on its own and makes this task a no-op.
            scheduler.scheduleBounded(new Runnable() {
                @Override
                public void run() {
                    sendPayloadStatus(PayloadEventReporter.this, listener, 1);
                }
            }, TaskGroup.Payload, 1L, TimeUnit.SECONDS);
        } catch(Exception e){
            LOG.log('e', "Failed scheduling payload event", e);
            // If scheduling fails, the listener is told at once with status 2 instead of the
            // scheduled status 1.
            handlePayloadEvent(listener, 2);
        }
    }

    public static void sendPayloadStatus(final PayloadEventReporter payloadEventReporter, final PayloadListener listener, final int status){
        payloadEventReporter.handlePayloadEvent(listener, status);
    }

    /**
     * Listener errors are logged and swallowed so a failing listener cannot break the scheduler
     * thread or the caller.
     */
    public final void handlePayloadEvent(final PayloadListener listener, final int status){
        try {
            listener.onStatusCode(status);
        } catch(Exception e){
            LOG.log('e', "Failed handling payload event", e);
        }
    }
}
