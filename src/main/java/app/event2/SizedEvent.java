package app.event2;

public interface SizedEvent {
    /**
     * @return estimated size bytes representation of the event data
     */
    int getSizeBytes();
}
