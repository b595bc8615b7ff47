// Stand-in for androidx.work.ListenableWorker with its Result (androidx.work is not served as a
// plain jar); only the members this project calls.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    /**
     * Keeps neither argument; androidx keeps both and throws for a null one.
     */
    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
    }

    public abstract static class Result {
        Result() {
        }

        public static Result success() {
            return new Success();
        }

        static final class Success extends Result {
        }
    }
}
