package app.payload;

/**
 * A fragment shown on the current screen.
 */
public class FragmentInfo {
    public final String name;

    public FragmentInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A list of fragments prints as their names; a null name prints "null".
        return name;
    }
}
