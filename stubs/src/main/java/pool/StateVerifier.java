// Stand-in for Glide's pool.StateVerifier (com.bumptech.glide.util.pool.StateVerifier; Glide is
// served only as an .aar). FactoryPools marks an object released when it goes back to its pool.
package pool;

public final class StateVerifier {
    private volatile boolean isReleased;

    private StateVerifier() {
    }

    public static StateVerifier newInstance() {
        return new StateVerifier();
    }

    public void throwIfRecycled() {
        if (isReleased) {
            throw new IllegalStateException("Already released");
        }
    }

    void setRecycled(boolean isRecycled) {
        this.isReleased = isRecycled;
    }
}
