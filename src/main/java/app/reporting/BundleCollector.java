package app.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.clarisite.mobile.ClarisiteService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the reporting service's work in this process: each request's extras are handled in order
 * on one worker thread.
 */
public class BundleCollector implements ReportService.Transport<Intent> {
    /**
     * This is static and single-threaded, so requests from every instance are handled one at a
     * time, in the order sent. The daemon flag lets the process exit with work still queued.
     */
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ReportingService.Worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void send(final Context context, ReportService.RequestBuilder<Intent> request) {
        // The extras are taken on the caller's thread now. The worker handles them later.
        final Bundle extras = request.getTransport().getExtras();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                ClarisiteService.handle(context, extras);
            }
        });
    }

    @Override
    public ReportService.RequestBuilder<Intent> createRequest(Context context) {
        // Each request starts from an empty Intent that the builder fills.
        return new IntentTransport.IntentRequestBuilder(new Intent());
    }
}
