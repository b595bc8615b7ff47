package engine;

/**
 * A resource that is in use, and whether it may be kept in the cache.
 *
 * @param <R> The type of the resource.
 */
interface ActiveResource<R> {
  /**
   * False means the resource must not be put into the cache.
   */
  boolean isCacheable();
}
