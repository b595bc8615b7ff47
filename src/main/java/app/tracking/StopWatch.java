/*
 * Measures elapsed milliseconds on the wall clock; starting again after a stop resumes from the
 * elapsed total, so paused time is left out.
 */
package app.tracking;

public class StopWatch {
    public long startOffset = 0;
    public long elapsedTime = 0;
    public volatile boolean running = false;

    public long getElapsed() {
        // While the watch is running, this returns the total as of the last stop.
        return elapsedTime;
    }

    public void stop() {
        if (running) {
            running = false;
            elapsedTime = System.currentTimeMillis() - startOffset;
        }
    }

    public void start() {
        running = true;
        startOffset = System.currentTimeMillis() - elapsedTime;
    }
}
