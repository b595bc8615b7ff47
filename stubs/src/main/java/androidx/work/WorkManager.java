// Stand-in for androidx.work.WorkManager (androidx.work is not served as a plain jar); only the
// members this project calls. Nothing initialises it, so getInstance fails as the real one does
// when WorkManager was never initialised.
package androidx.work;

import android.content.Context;

public abstract class WorkManager {
    public static WorkManager getInstance(Context context) {
        throw new IllegalStateException("WorkManager is not initialized properly.");
    }

    public abstract void enqueue(WorkRequest request);
}
