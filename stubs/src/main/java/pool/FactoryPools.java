// Stand-in for Glide's pool.FactoryPools with Factory and Poolable
// (com.bumptech.glide.util.pool.FactoryPools; Glide is served only as an .aar); only the members
// this project calls. acquire creates through the factory when the pool is empty.
package pool;

import androidx.core.util.Pools;

import java.util.ArrayDeque;

public final class FactoryPools {
    private FactoryPools() {
    }

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    public static <T extends Poolable> Pools.Pool<T> newPool(final int size, final Factory<T> factory) {
        return new Pools.Pool<T>() {
            private final ArrayDeque<T> pooled = new ArrayDeque<>();

            @Override
            public synchronized T acquire() {
                T instance = pooled.poll();
                if (instance == null) {
                    instance = factory.create();
                }
                instance.getStateVerifier().setRecycled(false);
                return instance;
            }

            @Override
            public synchronized boolean release(T instance) {
                instance.getStateVerifier().setRecycled(true);
                // Releasing one object twice pools it twice here; the androidx pool under Glide
                // throws instead.
                if (pooled.size() >= size) {
                    return false;
                }
                pooled.push(instance);
                return true;
            }
        };
    }
}
