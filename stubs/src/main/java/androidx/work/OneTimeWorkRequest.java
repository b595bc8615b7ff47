// Stand-in for androidx.work.OneTimeWorkRequest and its Builder (androidx.work is not served as a
// plain jar); only the members this project calls. No WorkManager runs work here, so the request
// keeps nothing.
package androidx.work;

public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest() {
    }

    public static final class Builder {
        public Builder(Class<? extends ListenableWorker> workerClass) {
        }

        /**
         * The tag is dropped here; androidx stores it on the built request.
         */
        public Builder addTag(String tag) {
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest();
        }
    }
}
