// Stand-in for androidx.core.util.Pools (androidx.core is served only as an .aar); only the Pool
// interface, which is all this project uses.
package androidx.core.util;

public final class Pools {
    private Pools() {
    }

    /**
     * Only Pool is declared; androidx's Pools also has SimplePool and SynchronizedPool.
     */
    public interface Pool<T> {
        T acquire();

        boolean release(T instance);
    }
}
