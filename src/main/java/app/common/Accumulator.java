package app.common;

/**
 * One step of a fold: combines the result so far with the next element.
 */
public interface Accumulator<T, R> {
    /**
     * The returned value becomes previous for the next element; the last one is the fold's result.
     */
    R accumulate(R previous, T element);
}
