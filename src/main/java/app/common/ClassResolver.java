package app.common;

/**
 * Finds the optional androidx classes the app may bundle; each lookup gives null when the class
 * is absent.
 */
public final class ClassResolver {
    private ClassResolver() {
    }

    public static Class<?> getAppCompatActivityClass() {
        return find("androidx.appcompat.app.AppCompatActivity");
    }

    public static Class<?> getRecyclerViewClass() {
        return find("androidx.recyclerview.widget.RecyclerView");
    }

    public static Class<?> getViewPagerClass() {
        return find("androidx.viewpager.widget.ViewPager");
    }

    public static Class<?> getPageTransformerClass() {
        return find("androidx.viewpager.widget.ViewPager$PageTransformer");
    }

    private static Class<?> find(String name) {
        try {
            // The one-argument forName also initializes the class, running its static
            // initializers.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
