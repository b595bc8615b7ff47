package app.reporting;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.clarisite.mobile.ClarisiteService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the reporting service's work in this process: each request is a Bundle, handled in order
 * on one worker thread.
 */
public class BundleCollector implements ReportService.Transport<Bundle> {
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ReportingService.Worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void send(final Context context, ReportService.RequestBuilder<Bundle> request) {
        final Bundle extras = request.getTransport();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                ClarisiteService.handle(context, extras);
            }
        });
    }

    @Override
    public ReportService.RequestBuilder<Bundle> createRequest(Context context) {
        return new BundleRequestBuilder(new Bundle());
    }

    public static class BundleRequestBuilder implements ReportService.RequestBuilder<Bundle> {
        public final Bundle bundle;

        public BundleRequestBuilder(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void putInt(String key, int value) {
            bundle.putInt(key, value);
        }

        @Override
        public void putString(String key, String value) {
            bundle.putString(key, value);
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            bundle.putParcelable(key, value);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> list) {
            bundle.putParcelableArrayList(key, list);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> arrayList) {
            bundle.putIntegerArrayList(key, arrayList);
        }

        @Override
        public Bundle getTransport() {
            return bundle;
        }
    }
}
