/*
 * Declares a send handler on a transport with a priority value.
 */
package app.reporting;

import e4.SendContext;

public interface EventFilter {
    boolean handle(Transport agent, SendContext context);

    int getPriority();
}
