// Stand-in for Glide's model.ModelLoader with LoadData (com.bumptech.glide.load.model.ModelLoader;
// Glide is served only as an .aar); only the members this project calls.
package model;

import com.bumptech.glide.load.data.DataFetcher;

import load.Options;

public interface ModelLoader<Model, Data> {

    class LoadData<Data> {
        public final DataFetcher<Data> fetcher;

        /**
         * Glide's LoadData also takes a source Key; this one holds only the fetcher.
         */
        public LoadData(DataFetcher<Data> fetcher) {
            this.fetcher = fetcher;
        }
    }

    LoadData<Data> buildLoadData(Model model, int width, int height, Options options);
}
