package engine;

/**
 * A resource that can be pooled and reused.
 *
 * @param <Z> The type of the wrapped resource.
 */
interface Resource<Z> {
  Class<Z> getResourceClass();

  /**
   * Call before recycle, since the resource must not be used after it.
   */
  Z get();

  int getSize();

  /**
   * Frees the resource; it must not be used after this.
   */
  void recycle();
}
