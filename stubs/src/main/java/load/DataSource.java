// Stand-in for Glide's load.DataSource (com.bumptech.glide.load.DataSource; Glide is served only as
// an .aar); only the constant this project uses.
package load;

public enum DataSource {
    RESOURCE_DISK_CACHE
}
