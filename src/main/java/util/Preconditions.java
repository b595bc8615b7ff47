package util;

/**
 * Argument checks.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the reference, or throws a NullPointerException when it is null. The result may be
     * taken as a subtype of the argument, such as a pooled PooledResource<?> as a PooledResource<Z>.
     */
    @SuppressWarnings("unchecked")
    public static <T, R extends T> R checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("Argument must not be null");
        }
        // Unchecked cast: a wrong R type fails only later, where the caller uses the result.
        return (R) reference;
    }
}
