// Stand-in for Glide's load.Options (com.bumptech.glide.load.Options; Glide is served only as an
// .aar); this project only passes it on.
package load;

public final class Options {
}
