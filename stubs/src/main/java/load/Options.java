// Stand-in for Glide's load.Options (com.bumptech.glide.load.Options; Glide is served only as an
// .aar); this project only passes it on and compares it in cache keys. Glide compares two Options
// by the options set in them; nothing here sets one, so all hold the same (none): any two are equal
// and hash alike.
package load;

public final class Options {
    @Override
    public boolean equals(Object o) {
        return o instanceof Options;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
