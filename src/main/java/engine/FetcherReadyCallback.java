package engine;

import com.bumptech.glide.load.data.DataFetcher;
import load.DataSource;
import load.Key;

/**
 * Hears of a {@link DataFetcherGenerator}'s fetcher that has loaded its data or failed.
 */
interface FetcherReadyCallback {
  void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> fetcher,
      DataSource dataSource, Key attemptedKey);

  /**
   * Receives the key that was tried, the failure, and the fetcher that failed.
   */
  void onDataFetcherFailed(Key attemptedKey, Exception e, DataFetcher<?> fetcher,
      DataSource dataSource);
}
