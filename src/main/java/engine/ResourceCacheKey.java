package engine;

import load.Key;
import load.Options;
import load.Transformation;

/**
 * The disk cache key of a decoded and transformed resource. The array pool is taken but is
 * not part of the key.
 */
final class ResourceCacheKey implements Key {
  private final Key sourceKey;
  private final Key signature;
  private final int width;
  private final int height;
  private final Transformation<?> transformation;
  private final Class<?> decodedResourceClass;
  private final Options options;

  /**
   * arrayPool is accepted but not stored, so it never affects equality or hashing.
   */
  ResourceCacheKey(ArrayPool arrayPool, Key sourceKey, Key signature, int width, int height,
      Transformation<?> transformation, Class<?> decodedResourceClass, Options options) {
    this.sourceKey = sourceKey;
    this.signature = signature;
    this.width = width;
    this.height = height;
    this.transformation = transformation;
    this.decodedResourceClass = decodedResourceClass;
    this.options = options;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourceCacheKey)) {
      return false;
    }
    ResourceCacheKey other = (ResourceCacheKey) o;
    // The cheap int fields are compared first; signature, transformation and options may be null,
    // while sourceKey and the class may not.
    return height == other.height
        && width == other.width
        && equal(transformation, other.transformation)
        && decodedResourceClass.equals(other.decodedResourceClass)
        && sourceKey.equals(other.sourceKey)
        && equal(signature, other.signature)
        && equal(options, other.options);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal keys give equal hashes; a null field
    // counts as zero.
    int result = sourceKey.hashCode();
    result = 31 * result + (signature != null ? signature.hashCode() : 0);
    result = 31 * result + width;
    result = 31 * result + height;
    result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
    result = 31 * result + decodedResourceClass.hashCode();
    result = 31 * result + (options != null ? options.hashCode() : 0);
    return result;
  }

  private static boolean equal(Object a, Object b) {
    // Two nulls are equal; a null and a value are not.
    return a == null ? b == null : a.equals(b);
  }
}
