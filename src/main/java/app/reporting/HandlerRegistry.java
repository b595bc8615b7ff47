/*
 * A request handler that also exposes its configurable handlers by request type.
 */
package app.reporting;

import app.handler.ConfigurableHandler;
import app.handler.RequestHandler;

public interface HandlerRegistry extends RequestHandler {
    ConfigurableHandler getHandler(int requestHandler);
}
