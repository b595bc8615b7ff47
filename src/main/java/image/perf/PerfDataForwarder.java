/*
 * When an image is shown, copies its origin and ultimate producer name into the shared PerfData
 * and passes that object to the sink as primary action 1. The request id and the success flag are
 * not stored.
 */
package image.perf;

import image.perf.state.ImageShownListener;
import image.perf.state.PerfData;
import image.perf.state.PerfSink;

public class PerfDataForwarder implements ImageShownListener {
  private final PerfData perfData;
  private final PerfSink listener;

  public PerfDataForwarder(PerfData perfData, PerfSink listener) {
    this.perfData = perfData;
    this.listener = listener;
  }

  @Override
  public void onImageShown(String requestId, int imageOrigin, boolean successful, String ultimateProducerName) {
    perfData.setSourceType(imageOrigin);
    perfData.setSourceName(ultimateProducerName);

    listener.onPrimary(perfData, 1);
  }

}
