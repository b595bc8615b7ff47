/*
 * Tracks active resources by key in one of two maps, chosen by the resource's isCacheable flag;
 * lookups must pass the same flag or they miss.
 */
package engine;

import java.util.HashMap;
import java.util.Map;
import load.Key;

/**
 * Keeps active resources in two maps, one for cacheable and one for uncacheable resources.
 */
final class ResourceMap {
  private final Map<Key, ActiveResource<?>> uncacheableResources = new HashMap<>();
  private final Map<Key, ActiveResource<?>> cacheableResources = new HashMap<>();
  private Map<Key, ActiveResource<?>> mapFor(boolean cacheable) {
    return cacheable ? cacheableResources : uncacheableResources;
  }
  ActiveResource<?> getResource(Key key, boolean cacheable) {
    return mapFor(cacheable).get(key);
  }

  void activate(Key key, ActiveResource<?> resource) {
    mapFor(resource.isCacheable()).put(key, resource);
  }
  void deactivate(Key key, ActiveResource<?> resource) {
    Map<Key, ActiveResource<?>> active = mapFor(resource.isCacheable());
    // Removes the entry only when it equals this resource, so a different resource stored under
    // the same key stays.
    if (resource.equals(active.get(key))) {
      active.remove(key);
    }
  }
}
