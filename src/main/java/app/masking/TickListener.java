/*
 * Receives single events, and timed ticks that carry a timestamp.
 */
package app.masking;

import app.event2.EventInfo;

public interface TickListener {
    void onEvent(EventInfo info);

    void onTick(EventInfo info, long timeStamp);
}
