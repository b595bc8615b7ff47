package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import load.DataSource;
import load.Key;
import load.Options;
import load.Transformation;
import model.ModelLoader;
import org.junit.Test;

public class EngineTest {
  private final Key first = new Key() {};
  private final Key second = new Key() {};
  private final Key signature = new Key() {};
  private final Options options = new Options();
  private final Map<Key, File> diskFiles = new HashMap<>();
  private final RecordingFetcher fetcher = new RecordingFetcher();
  private final RecordingCallback callback = new RecordingCallback();

  /**
   * Does no loading: it records the priority and callback, so a test finishes the load by calling
   * the callback itself.
   */
  static class RecordingFetcher implements DataFetcher<File> {
    Priority priority;
    DataCallback<? super File> callback;
    boolean cancelled;

    @Override
    public void loadData(Priority priority, DataCallback<? super File> callback) {
      this.priority = priority;
      this.callback = callback;
    }

    @Override
    public void cancel() {
      cancelled = true;
    }

    @Override
    public Class<File> getDataClass() {
      return File.class;
    }
  }

  /**
   * Flattens each call's arguments into one list, so a test compares them with a single asList.
   */
  static class RecordingCallback implements FetcherReadyCallback {
    final List<Object> ready = new ArrayList<>();
    final List<Object> failed = new ArrayList<>();

    @Override
    public void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> fetcher,
        DataSource dataSource, Key attemptedKey) {
      ready.addAll(Arrays.asList(sourceKey, data, fetcher, dataSource, attemptedKey));
    }

    @Override
    public void onDataFetcherFailed(Key attemptedKey, Exception e, DataFetcher<?> fetcher,
        DataSource dataSource) {
      failed.addAll(Arrays.asList(attemptedKey, e, fetcher, dataSource));
    }
  }

  /** A loader that builds no data, then one that loads the cached file itself. */
  private List<ModelLoader<File, ?>> loaders() {
    ModelLoader<File, File> none = new ModelLoader<File, File>() {
      @Override
      public LoadData<File> buildLoadData(File file, int width, int height, Options o) {
        // Null load data: the generator has to skip this loader and try the next.
        return null;
      }
    };
    ModelLoader<File, File> files = new ModelLoader<File, File>() {
      @Override
      public LoadData<File> buildLoadData(File file, int width, int height, Options o) {
        return new LoadData<File>(fetcher);
      }
    };
    return Arrays.<ModelLoader<File, ?>>asList(none, files);
  }

  private DecodeHelper<Object> helper(List<Class<?>> resourceClasses, Class<Object> transcode) {
    // Size 40 × 30 and this signature must match keyOf, or the disk lookups miss.
    return new DecodeHelper<Object>("model", Arrays.asList(first, second), signature, 40, 30,
        Priority.HIGH, options, resourceClasses, transcode,
        Collections.<Class<?>, Transformation<?>>emptyMap(), loaders(),
        Collections.<Class<?>>singletonList(File.class), null, new DiskCache() {
          @Override
          public File get(Key key) {
            return diskFiles.get(key);
          }
        });
  }

  /**
   * Builds a new key on every call; the assertions below pass only because ResourceCacheKey
   * compares equal by value.
   */
  private ResourceCacheKey keyOf(Key sourceKey) {
    return new ResourceCacheKey(null, sourceKey, signature, 40, 30, null, String.class, new Options());
  }

  @Test
  public void dataCacheGeneratorStartsTheFetcherOfACachedFile() {
    File cached = new File("cached");
    // Only the second key has a file, so the generator has to go past the first.
    diskFiles.put(keyOf(second), cached);
    DataCacheGenerator generator = new DataCacheGenerator(
        helper(Collections.<Class<?>>singletonList(String.class), Object.class), callback);

    assertTrue(generator.startNext());
    assertSame(Priority.HIGH, fetcher.priority);
    fetcher.callback.onDataReady(cached);
    // Source key, data, fetcher, source and attempted key, in the callback's argument order.
    assertEquals(Arrays.asList(second, cached, fetcher, DataSource.RESOURCE_DISK_CACHE, keyOf(second)),
        callback.ready);

    generator.cancel();
    assertTrue(fetcher.cancelled);
    // The only usable loader was used, and no other key has a file.
    assertFalse(generator.startNext());
  }

  @Test
  public void dataCacheGeneratorReportsAFailedLoad() {
    // Only the first key has a file here.
    diskFiles.put(keyOf(first), new File("cached"));
    DataCacheGenerator generator = new DataCacheGenerator(
        helper(Collections.<Class<?>>singletonList(String.class), Object.class), callback);
    assertTrue(generator.startNext());

    Exception e = new Exception("unreadable");
    fetcher.callback.onLoadFailed(e);
    // A failure reports the attempted cache key, never calls onDataFetcherReady.
    assertEquals(Arrays.asList(keyOf(first), e, fetcher, DataSource.RESOURCE_DISK_CACHE), callback.failed);
    assertTrue(callback.ready.isEmpty());
  }

  @Test
  public void dataCacheGeneratorWithoutResourceClasses() {
    List<Class<?>> none = Collections.emptyList();
    // The cast is needed because helper takes Class<Object>.
    @SuppressWarnings("unchecked")
    Class<Object> fileClass = (Class<Object>) (Class<?>) File.class;
    // With no resource classes, a File transcode class gives false, while Object throws
    // IllegalStateException.
    assertFalse(new DataCacheGenerator(helper(none, fileClass), callback).startNext());
    try {
      new DataCacheGenerator(helper(none, Object.class), callback).startNext();
      fail("no load path");
    } catch (IllegalStateException expected) {
    }
  }

  /**
   * Counts recycle calls, to show the pooled wrapper passes it on exactly once.
   */
  static class CountingResource implements Resource<String> {
    int recycled;

    @Override
    public Class<String> getResourceClass() {
      return String.class;
    }

    @Override
    public String get() {
      return "value";
    }

    @Override
    public int getSize() {
      return 5;
    }

    @Override
    public void recycle() {
      recycled++;
    }
  }

  @Test
  public void pooledResourceRecyclesOnlyOnceUnlocked() {
    CountingResource resource = new CountingResource();
    PooledResource<String> pooled = PooledResource.obtain(resource);
    assertEquals("value", pooled.get());
    // A recycle while still locked is held back until unlock.
    pooled.recycle();
    assertEquals(0, resource.recycled);
    pooled.unlock();
    assertEquals(1, resource.recycled);
    try {
      pooled.recycle();
      fail("recycled twice");
    } catch (IllegalStateException expected) {
    }

    CountingResource other = new CountingResource();
    PooledResource<String> unlocked = PooledResource.obtain(other);
    // Unlocked first: a second unlock throws, and recycle then reaches the resource at once.
    unlocked.unlock();
    try {
      unlocked.unlock();
      fail("unlocked twice");
    } catch (IllegalStateException expected) {
    }
    unlocked.recycle();
    assertEquals(1, other.recycled);
  }

  /**
   * Only cacheability is set; nothing else is overridden.
   */
  private static ActiveResource<String> active(final boolean cacheable) {
    return new ActiveResource<String>() {
      @Override
      public boolean isCacheable() {
        return cacheable;
      }
    };
  }

  @Test
  public void resourceMapKeepsCacheableAndUncacheableApart() {
    ResourceMap map = new ResourceMap();
    ActiveResource<String> cacheable = active(true);
    ActiveResource<String> uncacheable = active(false);
    map.activate(first, cacheable);
    // The same key holds one resource for each cacheability.
    map.activate(first, uncacheable);
    assertSame(cacheable, map.getResource(first, true));
    assertSame(uncacheable, map.getResource(first, false));

    // Another resource under the same key does not remove the live one.
    map.deactivate(first, active(true));
    assertSame(cacheable, map.getResource(first, true));
    // Removing the live one clears only the cacheable side.
    map.deactivate(first, cacheable);
    assertNull(map.getResource(first, true));
    assertSame(uncacheable, map.getResource(first, false));
  }
}
