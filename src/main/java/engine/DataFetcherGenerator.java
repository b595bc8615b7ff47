package engine;

/**
 * Builds data fetchers one after another and starts them.
 */
interface DataFetcherGenerator {
  /**
   * Starts the next fetcher, and returns whether one was started.
   */
  boolean startNext();

  /**
   * Cancels the fetcher that was started last, if any.
   */
  void cancel();
}
