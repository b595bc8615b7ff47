/*
 * Enqueues a tagged one-time WorkManager request for BackgroundWorker on each enqueueWork call.
 */
package app.service;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class WorkScheduler implements WorkEnqueuer{

    public WorkManager workManager;

    public static final Logger LOG = LoggerFactory.getLogger(WorkScheduler.class);

    public WorkScheduler(Context context){
        try {
            // If WorkManager cannot be obtained, the failure is logged, workManager stays null and
            // every enqueueWork call returns without doing anything.
            workManager = WorkManager.getInstance(context.getApplicationContext());
        } catch(Throwable e) {
            LOG.logException('s',"error initializing work manager",e);
        }
    }

    @Override
    public void enqueueWork() {
        if (workManager == null) {
            return;
        }
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(BackgroundWorker.class);
        builder.addTag("GlassboxWorkTag");

        OneTimeWorkRequest workRequest = builder.build();
        workManager.enqueue(workRequest);
    }

}
