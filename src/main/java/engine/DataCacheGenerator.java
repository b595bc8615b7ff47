/*
 * Walks each pair of cached source key and registered resource class, builds a ResourceCacheKey
 * for the pair and asks the disk cache for a file. It then tries that file's model loaders until
 * one yields a fetcher whose data class has a load path. Progress is kept in sourceIndex,
 * resourceClassIndex and modelLoaderIndex, so each startNext call resumes where the previous one
 * stopped. A started fetcher reports back through onDataReady or onLoadFailed, which forward to
 * the FetcherReadyCallback with the resource disk cache as the data source.
 */
package engine;

import java.io.File;
import java.util.List;
import com.bumptech.glide.load.data.DataFetcher;
import load.DataSource;
import load.Key;
import load.Transformation;
import model.ModelLoader;
import model.ModelLoader.LoadData;

/**
 * A {@link DataFetcherGenerator} that looks up cached files on disk for each source key and
 * resource class, and starts a {@link DataFetcher} on the first file with a usable model loader.
 */

class DataCacheGenerator implements DataFetcherGenerator, DataFetcher.DataCallback<Object> {

  private final DecodeHelper<?> helper;
  private final FetcherReadyCallback cb;
  private int sourceIndex;
  private List<ModelLoader<File, ?>> modelLoaders;
  private int modelLoaderIndex;
  private Key sourceKey;
  private volatile LoadData<?> loadData;
  /**
   * Starts at -1 so the first increment in startNext lands on class 0. Example: with 2 keys and 3
   * classes, pairs are tried as (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), then startNext returns
   * false.
   */
  private int resourceClassIndex = -1;
  private ResourceCacheKey cacheKey;
  private File cacheFile;

  DataCacheGenerator(DecodeHelper<?> helper, FetcherReadyCallback cb) {
    this.helper =helper;
    this.cb = cb;
  }


  @Override
  public boolean startNext() {
    List<Key>  cacheKeys = helper.getCacheKeys();
    // No key. exit
    if(cacheKeys.isEmpty()){
      return false;
    }

    List<Class<?>> resourceClasses = helper.getRegisteredResourceClasses();
    if(resourceClasses.isEmpty()){
      // With no resource classes, a File transcode target finds nothing here; any other target has
      // no load path at all and throws.
      if(File.class.equals(helper.getTranscodeClass())){
        return false;
      }else{
        throw new IllegalStateException("Failed to find any load path from " + helper.getModel()
            + " to " + helper.getTranscodeClass());
      }
    }

    while((modelLoaders==null) ||!hasNextModelLoader()){
      resourceClassIndex++;
      // Exceed resource Class change source key and reset resource index
      if(resourceClassIndex>=resourceClasses.size()){
        sourceIndex++;
        if(sourceIndex>=cacheKeys.size()){
          return false;
        }
        resourceClassIndex=0;
      }
      // Get the current source key and resource class at the sourceIndex and resourceClassIndex
      Key sourceKey = cacheKeys.get(sourceIndex);
      Class<?> resourceClass = resourceClasses.get(resourceClassIndex);

      Transformation<?> transformation = helper.getTransformation(resourceClass);
      cacheKey = new ResourceCacheKey(
          helper.getArrayPool(),
          sourceKey,
          helper.getSignature(),
          helper.getWidth(),
          helper.getHeight(),
          transformation,
          resourceClass,
          helper.getOptions()
      );
      cacheFile = helper.getDiskCache().get(cacheKey);
      // Cache File found, start up through the list model loader
      if(cacheFile!=null){
        this.sourceKey = sourceKey;
        // A file whose model loader list is empty keeps the loop going to the next pair.
        modelLoaders = helper.getModelLoaders(cacheFile);
        this.modelLoaderIndex = 0;
      }
    }
    boolean started =false;
    loadData =null;

    while(!started && hasNextModelLoader()){
      ModelLoader<File,?> modelLoader = modelLoaders.get(modelLoaderIndex++);
      loadData = modelLoader.buildLoadData(cacheFile,helper.getWidth(), helper.getHeight(),helper.getOptions());
      // A loader that returns null, or whose data has no load path, is skipped; its index is
      // already consumed, so it is not tried again.
      if(loadData!=null && helper.hasLoadPath(loadData.fetcher.getDataClass())){
        started =true;
        loadData.fetcher.loadData(helper.getPriority(),this);
      }

    }
    return started;
  }

  @Override
  public void onLoadFailed(Exception e) {
    cb.onDataFetcherFailed(cacheKey, e, loadData.fetcher,
        DataSource.RESOURCE_DISK_CACHE);
  }

  @Override
  public void cancel() {
    // Reads the volatile field once, so a change to it between the null check and the cancel call
    // cannot cause a null dereference.
    LoadData<?> local =loadData;
    if(local!=null){
      local.fetcher.cancel();
    }
  }

  @Override
  public void onDataReady(Object data) {
    cb.onDataFetcherReady(sourceKey, data, loadData.fetcher,
        DataSource.RESOURCE_DISK_CACHE, cacheKey);
  }
  private boolean hasNextModelLoader(){
    return modelLoaderIndex < modelLoaders.size();
  }
}
