package app.common;

/**
 * Maps a value to another.
 */
public interface Transformer<I, O> {
    /**
     * RemoteConfig uses this as a callback whose Void result is ignored.
     */
    O apply(I input);
}
