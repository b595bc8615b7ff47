package app.handler;

/**
 * A request handler that a registry hands out by request type.
 */
public interface ConfigurableHandler extends RequestHandler {
}
