// Stand-in for Glide's load.Key (com.bumptech.glide.load.Key; Glide is served only as an .aar): an
// identity for cached data, compared with equals and hashCode.
package load;

public interface Key {
}
