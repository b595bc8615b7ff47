// Stand-in for Glide's com.bumptech.glide.load.data.DataFetcher with DataCallback (Glide is served
// only as an .aar); only the members this project calls.
package com.bumptech.glide.load.data;

import com.bumptech.glide.Priority;

public interface DataFetcher<T> {

    interface DataCallback<T> {
        void onDataReady(T data);

        void onLoadFailed(Exception e);
    }

    void loadData(Priority priority, DataCallback<? super T> callback);

    void cancel();

    Class<T> getDataClass();
}
