// Stand-in for androidx.work.Worker (androidx.work is not served as a plain jar); only the members
// this project calls.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
