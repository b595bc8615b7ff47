package engine;

import androidx.core.util.Pools;
import pool.FactoryPools;
import pool.StateVerifier;
import util.Preconditions;

/**
 * A {@link Resource} wrapper that defers {@link #recycle()} while it is locked.
 *
 * @param <Z> The type of data returned by the wrapped {@link Resource}.
 */
final class PooledResource<Z> implements Resource<Z>, FactoryPools.Poolable {
  /**
   * Wrappers are reused through this pool of size 20 instead of being allocated per resource.
   */
  private static final Pools.Pool<PooledResource<?>> POOL =
      FactoryPools.newPool(20, new FactoryPools.Factory<PooledResource<?>>() {
        @Override
        public PooledResource<?> create() {
          return new PooledResource();
        }
      });

  private final StateVerifier stateVerifier = StateVerifier.newInstance();
  private Resource<Z> resource;
  private boolean isLocked;
  private boolean isRecycled;

  static <Z> PooledResource<Z> obtain(Resource<Z> resource) {
    PooledResource<Z> result = Preconditions.checkNotNull(POOL.acquire());
    result.acquire(resource);
    return result;
  }
  /**
   * A wrapper from the pool starts locked and not recycled, so a recycle() before unlock() is only
   * recorded.
   */
  private void acquire(Resource<Z> resource){
    this.isRecycled =false;
    this.isLocked =true;
    this.resource= resource;
  }

  @SuppressWarnings("unchecked")
  private void release(){
    // Drops the wrapped resource before pooling, so an idle wrapper does not keep it reachable.
    this.resource =null;
    POOL.release(this);
  }

  @Override
  public Class<Z> getResourceClass() {
    return this.resource.getResourceClass();
  }

  @Override
  public int getSize() {
    return this.resource.getSize();
  }
  @Override
  public synchronized void recycle(){
    stateVerifier.throwIfRecycled();
    isRecycled =true;
    // Only recycles this if not lock.
    if(!isLocked){
      resource.recycle();
      // Return this wrapper to the pool
      release();
    }
  }

  /**
   * Allowed once per lock: a second call without a new obtain() throws.
   */
  synchronized void unlock(){
    stateVerifier.throwIfRecycled();
    if(!isLocked){
      throw new IllegalStateException("Already unlocked");
    }
    isLocked =false;
    if(isRecycled){
      // Recycling was requested while locked, so do it now
      recycle();
    }
  }

  @Override
  public Z get() {
    return this.resource.get();
  }


  @Override
  public StateVerifier getStateVerifier() {
    return this.stateVerifier;
  }


}
