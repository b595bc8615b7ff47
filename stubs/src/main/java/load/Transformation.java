// Stand-in for Glide's load.Transformation (com.bumptech.glide.load.Transformation; Glide is served
// only as an .aar); this project only passes it on as part of a cache key.
package load;

public interface Transformation<T> extends Key {
}
