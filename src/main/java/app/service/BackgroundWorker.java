/*
 * A WorkManager worker whose doWork does nothing and reports success; WorkScheduler enqueues it as
 * a one-time request.
 */
package app.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BackgroundWorker extends Worker {

    public BackgroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        return Result.success();
    }

}
