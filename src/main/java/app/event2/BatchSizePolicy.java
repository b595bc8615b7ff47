package app.event2;

import android.os.Build;

import java.util.Collection;
import java.util.Iterator;

import app.config.Config;

/**
 * Policy that limits a batch to the leading events whose total size stays below a maximum byte size.
 * @param <S> a sized event element
 */
public class BatchSizePolicy<S extends SizedEvent> implements BatchPolicy<S> {

    public final int maxSize; // in bytes

    public BatchSizePolicy(int maxSize) {
        this.maxSize = maxSize;
    }

    public static<S extends SizedEvent> BatchSizePolicy<S> create(int limit) {
        return createBounded(limit, Build.VERSION.SDK_INT);
    }

    public static<S extends SizedEvent> BatchSizePolicy<S> createBounded(int limit, int apiVersion) {

        // the upper bound depends on the API level, the lower bound always applies
        limit = Math.min(apiVersion > Build.VERSION_CODES.N_MR1 ? 424288 : 293216, limit);

        int maxPayloadSize = Math.max(limit, 121072);

        return new BatchSizePolicy<>(maxPayloadSize);
    }

    public static<S extends SizedEvent> BatchSizePolicy<S> createFromConfig(Config config) {

        final int limit = readMaxSizeBytes(config);
        return createBounded(limit, Build.VERSION.SDK_INT);
    }

    public static int readMaxSizeBytes(Config config) {

        final int maxKb = config.get("maxStoreActionSizeKB", 200);
        // The config holds kilobytes, so the default of 200 becomes 204800 bytes.
        return maxKb*1024;
    }

    @Override
    public int countFitting(Collection<S> batch) {
        if(batch == null || batch.isEmpty()) {
            return 0;
        }

        Iterator<S> iterator = batch.iterator();
        // The first event is always counted, even if it alone exceeds the limit, so callers get 0
        // only for an empty batch.
        int size = iterator.next().getSizeBytes();
        int count = 1;
        while(iterator.hasNext()){
            S ev = iterator.next();
            size+=ev.getSizeBytes();
            // A running total equal to the maximum stops the count.
            if(size < maxSize) {
                count++;
            } else {
                break;
            }
        }

        return count;
    }
}
