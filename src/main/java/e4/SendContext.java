package e4;

/**
 * State of one send: how long the request took and how many bytes it carried.
 */
public class SendContext {
    /**
     * Plain mutable fields; the setters apply no check, so values are as given.
     */
    public long duration;
    public long packageSize;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }
}
