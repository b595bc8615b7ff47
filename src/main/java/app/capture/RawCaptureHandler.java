/*
 * Turns captured HTTP exchanges on payload events into network payloads, applying per-URL block
 * and masking rules and stripping configured headers first. process handles only PayLoad events
 * that are not third-party: it looks up a rule for the URL, rebuilds the HttpEvent with a request
 * and response rewritten by applyRules, and removes excluded headers in place. It then wraps the
 * result with the configured size cap. configure loads the size limit, the excluded header names
 * and the rewrite rules; before it runs, the defaults are 4096 and no exclusions.
 */
package app.capture;

import app.common.CollectionUtils;
import app.common.FilterPredicate;
import app.common.Transformer;
import app.config.Config;
import app.config.ConfigListener;
import app.event.EventKind;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.http.capture.HttpEvent;
import app.http.capture.HttpPayload;
import app.http.capture.RawCaptureFilter;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.ByteKey;
import app.payload.NetworkPayload;
import app.payload.UrlFilter;
import app.selector.MaskingProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * handles network requests for raw capture
 */
public class RawCaptureHandler extends BaseProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(RawCaptureHandler.class);

    public int maxPayloadSize = 4096;
    public Collection<String> headersToExclude = Collections.emptySet();
    public final RawCaptureFilter rewriteRules = new RawCaptureFilter();

    @Nullable
    @Override
    public ProcessResult process(@NotNull EventInfo eventInfo, @NotNull EventType eventType) {
        // Other event types and third-party payloads pass through unchanged as Processed.
        if (EventType.PayLoad == eventType && eventInfo.getEventType() != EventKind.thirdPartyEvent) {
            HttpEvent payLoadHttpEvent = eventInfo.getRawData();
            // An exchange without a response, or with no raw data, is discarded rather than turned
            // into a partial payload.
            if (payLoadHttpEvent != null && payLoadHttpEvent.getResponse() != null) {

                // A null rule means the URL has no rewrite actions, and the original event is used
                // as is.
                final UrlFilter rule = rewriteRules.findMaskingRule(payLoadHttpEvent.getUrl());

                if (rule != null) {
                    HttpPayload request = payLoadHttpEvent.getRequest();
                    HttpPayload response = payLoadHttpEvent.getResponse();

                    HttpPayload httpRequest = applyRules(request, rule.getRequestActions());
                    HttpPayload httpResponse = applyRules(response, rule.getResponseActions());

                    // The HttpEvent is rebuilt rather than edited: every other field is copied,
                    // and the rewritten request and response are swapped in.
                    payLoadHttpEvent = new HttpEvent(payLoadHttpEvent.getUrl(),
                            payLoadHttpEvent.getMethod(),
                            payLoadHttpEvent.getPort(),
                            httpRequest,
                            httpResponse,
                            payLoadHttpEvent.getDuration(),
                            payLoadHttpEvent.getStartTime(),
                            payLoadHttpEvent.getLibrary());
                }

                // exclude the headers marked for exclusion
                removeExcludedHeaders(payLoadHttpEvent.getRequest());
                // Header removal runs after the rules and mutates the header maps of whichever
                // payloads the event now holds.
                removeExcludedHeaders(payLoadHttpEvent.getResponse());
                // The configured cap is passed along with the event when the payload is built.
                eventInfo.setPayload(new NetworkPayload(payLoadHttpEvent, maxPayloadSize));
                return ProcessResult.Processed;
            } else {
                LOG.log('w', "unexpected state pay load data is null for pay load event");
                return ProcessResult.Discard;
            }
        }
        return ProcessResult.Processed;
    }

    public final HttpPayload applyRules(final HttpPayload payload, final Collection<ByteKey> byteKeys) {
        // An empty action list returns the payload unchanged; block actions (code 1) are checked
        // before masking ones (code 2), so a list holding both drops the body and ignores the
        // masks.
        if (!byteKeys.isEmpty()) {
            Collection<ByteKey> blockRules = CollectionUtils.filterItems(byteKeys, new FilterPredicate<ByteKey>() {
                @Override
                public boolean apply(ByteKey item) {
                    return item.getCode() == 1;
                }
            });

            // a blocking rule drops the body, no need to parse masking rules
            if (!blockRules.isEmpty()) {
                // The blocked payload keeps its headers, truncation flag and status code, but has
                // a null body and a length of 0.
                return new HttpPayload(payload.getHeaders(), null, 0L, payload.isTruncated(), payload.getStatusCode());
            }

            // masking rules processing
            Collection<ByteKey> maskingRules = CollectionUtils.filterItems(byteKeys, new FilterPredicate<ByteKey>() {
                @Override
                public boolean apply(ByteKey item) {
                    return item.getCode() == 2;
                }
            });

            if (!CollectionUtils.isNullOrEmpty(maskingRules)) { // rule for masking this URL/route
                // The data bytes of each masking action are handed to MaskingProcessor; if none
                // are left or the masker returns null, the original payload is returned.
                Collection<byte[]> processedArgs = CollectionUtils.mapNonNull(maskingRules, new Transformer<ByteKey, byte[]>() {
                    @Override
                    public byte[] apply(ByteKey input) {
                        return input.getData();
                    }
                });
                if (!CollectionUtils.isNullOrEmpty(processedArgs)) {
                    HttpPayload modifiedPayload = new MaskingProcessor().mask(payload, processedArgs);
                    if (modifiedPayload != null) {
                        return modifiedPayload;
                    }
                }
            }
        }
        return payload;
    }

    public final void removeExcludedHeaders(HttpPayload data) {
        // Null payloads, null header maps and empty maps are skipped.
        if (data == null || data.getHeaders() == null || data.getHeaders().isEmpty()) {
            return;
        }
        // Iterator.remove deletes entries during iteration without a
        // ConcurrentModificationException; entries with a null name are removed too, and names are
        // matched with contains on the configured collection.
        for (Iterator<String> it = data.getHeaders().keySet().iterator(); it.hasNext(); ) {
            final String headerName = it.next();
            if (headerName == null || headersToExclude.contains(headerName)) {
                it.remove();
                LOG.log('d', "Excluded header %s from request", headerName);
            }
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(@NotNull Config config) {
        Config rawCaptureConfig = config.getSection("rawCapture");
        // The size cap defaults to 4 * 1024 = 4096 when the key is absent.
        maxPayloadSize = rawCaptureConfig.getValue("maxPayLoadSize", 4 * 1024); // 4k
        headersToExclude = rawCaptureConfig.getValues("headersToExclude", Collections.<String>emptySet());
        // Rewrite rules are read from the full config, not from the rawCapture section.
        rewriteRules.configureMaskingRules(config);
    }

}
