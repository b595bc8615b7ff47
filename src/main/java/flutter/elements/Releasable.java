package flutter.elements;

/**
 * Something that drops its cached references when the agent stops.
 */
public interface Releasable {
    /**
     * After this call the implementation keeps no cached references of its own.
     */
    void release();
}
