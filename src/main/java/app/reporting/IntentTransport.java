package app.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.clarisite.mobile.ClarisiteService;

import java.util.ArrayList;

/**
 * Delivers each request as an Intent that starts the reporting service.
 */
public class IntentTransport implements ReportService.Transport<Intent> {

    @Override
    public void send(Context context, ReportService.RequestBuilder<Intent> request) {
        // The Intent already names ClarisiteService, because createRequest set it.
        context.startService(request.getTransport());
    }

    @Override
    public ReportService.RequestBuilder<Intent> createRequest(Context context) {
        // Every request gets a fresh Intent aimed at ClarisiteService, and the builder fills in
        // its extras.
        return new IntentRequestBuilder(new Intent(context, ClarisiteService.class));
    }

    /**
     * Puts each value into the Intent as an extra.
     */
    public static class IntentRequestBuilder implements ReportService.RequestBuilder<Intent> {
        /**
         * getTransport returns this same Intent, not a copy, so every put lands in the Intent that
         * send starts.
         */
        public final Intent intent;

        public IntentRequestBuilder(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void putInt(String key, int value) {
            // Putting the same key again replaces the earlier extra of that key.
            intent.putExtra(key, value);
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> list) {
            intent.putParcelableArrayListExtra(key, list);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> arrayList) {
            intent.putIntegerArrayListExtra(key, arrayList);
        }

        @Override
        public Intent getTransport() {
            return intent;
        }
    }
}
