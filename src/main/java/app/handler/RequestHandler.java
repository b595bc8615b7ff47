package app.handler;

import app.reporting.HandlerRequest;

/**
 * Handles one request that the agent sent to the reporting service.
 */
public interface RequestHandler {
    /**
     * The result is turned into the reply for the request.
     */
    HandlerResult handle(HandlerRequest request);
}
