/*
 * Maps integer request types to request handlers and forwards each request to the handler
 * registered for its type. The create factory registers handlers for types 0 and 5, which share
 * one non-deferred event store config, and a handler for type 1 with a deferred one. These are the
 * request types ReportService sends for events and for event ids. A lookup that finds nothing
 * yields a failed result or null instead of throwing.
 */
package app.reporting;

import android.content.Context;

import app.events.EventStoreFactory;
import app.event2.SessionEvent;
import app.handler.ConfigurableHandler;
import app.handler.RequestHandler;
import app.handler.HandlerResult;
import app.handler.ServiceRequestHandler;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultHandlerRegistry implements HandlerRegistry {

    public static final Logger LOG = LoggerFactory.getLogger(DefaultHandlerRegistry.class);
    /**
     * Holds the caller's map itself, so later changes to that map change which handlers are found.
     */
    public final Map<Integer, RequestHandler> handlers;

    public DefaultHandlerRegistry(Map<Integer, RequestHandler> handlers) {
        this.handlers = handlers;
    }

    /**
     * Creates a new registry populated with the request handlers.
     * @param context the application context.
     * @param transport passed to each request handler.
     * @return an instance of a {@link DefaultHandlerRegistry}
     */
    public static DefaultHandlerRegistry create(Context context, Transport transport) {
        Map<Integer, RequestHandler> handlers = new HashMap<>();
        LOG.log('d', "populate request handlers map");
        EventStoreConfig nonDeferred = new EventStoreConfig(context, false);
        // Types 0 and 5 are the two ways ReportService sends events, as a parcelled list or as a
        // key, so both reach handlers with the same store settings.
        handlers.put(0, new ServiceRequestHandler<>(context, transport, nonDeferred));
        handlers.put(5, new ServiceRequestHandler<>(context, transport, nonDeferred));
        //deferred
        handlers.put(1, new ServiceRequestHandler<>(context, transport, new EventStoreConfig(context, true)));
        return new DefaultHandlerRegistry(handlers);
    }

    /**
     * Processes a request with the handler registered for its type.
     *
     * @param request - the request to be handled.
     * @return the handler's result
     */
    @Override
    public HandlerResult handle(HandlerRequest request) {
        HandlerResult response;
        // An unregistered type logs a warning and returns a HandlerResult built with false rather
        // than throwing.
        RequestHandler requestHandler = handlers.get(request.getType());
        if (requestHandler != null) {
            response = requestHandler.handle(request);
        } else {
            LOG.log('w', "No handler for request handler %s", request.getType());
            response = new HandlerResult(false);
        }
        return response;
    }

    @Override
    public ConfigurableHandler getHandler(int requestHandler) {
        RequestHandler handler = findHandler(requestHandler);
        // Null is returned both for a missing type and for a handler that is not configurable.
        if (handler instanceof ConfigurableHandler) {
            return (ConfigurableHandler) handler;
        }
        return null;
    }

    public RequestHandler findHandler(int type) {
        return handlers.get(type);
    }

    public static class EventStoreConfig implements ServiceRequestHandler.Store<SessionEvent> {

        public final Context context;
        public final boolean deferred;

        public EventStoreConfig(Context context, boolean deferred) {
            this.context = context;
            this.deferred = deferred;
        }

        @Override
        public boolean isDeferred() {
            return this.deferred;
        }

        @Override
        public void store(Collection<SessionEvent> events) {
            // A new factory and store are made on every call. The deferred flag is only reported
            // through isDeferred and does not change how events are stored here.
            final EventStoreFactory factory = new EventStoreFactory(context);
            factory.createStore().store(events);
        }
    }
}
