/*
 * Pairs a fixed name with a timestamp that can be changed after construction.
 */
package app.event;

public class NamedTimestamp {

    public final String name;
    public long timestamp;

    public NamedTimestamp(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
