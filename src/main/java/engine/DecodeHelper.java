package engine;

import com.bumptech.glide.Priority;
import java.io.File;
import java.util.List;
import java.util.Map;
import load.Key;
import load.Options;
import load.Transformation;
import model.ModelLoader;

/**
 * Holds what a load needs to find and decode its data: the model and its cache keys, the target
 * size and classes, and the registered loaders, transformations and caches.
 *
 * @param <Transcode> The class the load is transcoded to.
 */
final class DecodeHelper<Transcode> {
  private final Object model;
  private final List<Key> cacheKeys;
  private final Key signature;
  private final int width;
  private final int height;
  private final Priority priority;
  private final Options options;
  private final List<Class<?>> resourceClasses;
  private final Class<Transcode> transcodeClass;
  private final Map<Class<?>, Transformation<?>> transformations;
  private final List<ModelLoader<File, ?>> fileLoaders;
  private final List<Class<?>> loadPathDataClasses;
  private final ArrayPool arrayPool;
  private final DiskCache diskCache;

  /**
   * Keeps every list and map as given, without copying, so later changes by the caller show here.
   */
  DecodeHelper(Object model, List<Key> cacheKeys, Key signature, int width, int height,
      Priority priority, Options options, List<Class<?>> resourceClasses,
      Class<Transcode> transcodeClass, Map<Class<?>, Transformation<?>> transformations,
      List<ModelLoader<File, ?>> fileLoaders, List<Class<?>> loadPathDataClasses,
      ArrayPool arrayPool, DiskCache diskCache) {
    this.model = model;
    this.cacheKeys = cacheKeys;
    this.signature = signature;
    this.width = width;
    this.height = height;
    this.priority = priority;
    this.options = options;
    this.resourceClasses = resourceClasses;
    this.transcodeClass = transcodeClass;
    this.transformations = transformations;
    this.fileLoaders = fileLoaders;
    this.loadPathDataClasses = loadPathDataClasses;
    this.arrayPool = arrayPool;
    this.diskCache = diskCache;
  }

  Object getModel() {
    return model;
  }

  List<Key> getCacheKeys() {
    // Returns the list itself, so callers share it with this helper.
    return cacheKeys;
  }

  Key getSignature() {
    return signature;
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  Priority getPriority() {
    return priority;
  }

  Options getOptions() {
    return options;
  }

  /**
   * The resource classes that the model can be decoded to and transcoded from.
   */
  List<Class<?>> getRegisteredResourceClasses() {
    return resourceClasses;
  }

  Class<Transcode> getTranscodeClass() {
    return transcodeClass;
  }

  /**
   * Returns the transformation registered for the resource class, or null if there is none.
   */
  @SuppressWarnings("unchecked")
  <Z> Transformation<Z> getTransformation(Class<Z> resourceClass) {
    // Looks up by exact class; a transformation registered for a superclass is not found.
    return (Transformation<Z>) transformations.get(resourceClass);
  }

  /**
   * The loaders registered for files; each may still build no data for a given file.
   */
  List<ModelLoader<File, ?>> getModelLoaders(File file) {
    // The file argument is not used; every file gets the same list.
    return fileLoaders;
  }

  /**
   * Whether data of this class can be decoded to a resource and transcoded.
   */
  boolean hasLoadPath(Class<?> dataClass) {
    // An exact class match through contains; a subclass of a listed data class gives false.
    return loadPathDataClasses.contains(dataClass);
  }

  ArrayPool getArrayPool() {
    return arrayPool;
  }

  DiskCache getDiskCache() {
    return diskCache;
  }
}
