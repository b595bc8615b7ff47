/*
 * Records producer-level timing and request details into one shared PerfData, reading the clock on
 * each callback. Start, failure and cancel write the finish time. Success writes the producer
 * success time and the caller context instead. Every callback writes extraInfo as the producer id,
 * and all but cancel also store the request and pass needsFinalResult to setPrefetch.
 */
package image.perf;

import image.request.ImageRequest;
import image.producer.BaseProducerListener;
import image.perf.state.PerfData;
import clock.Clock;

public class ImagePerfListener extends BaseProducerListener {

  private final Clock clock;
  private final PerfData perfData;

  public ImagePerfListener(Clock clock, PerfData perfData) {
    this.clock = clock;
    this.perfData = perfData;
  }

  @Override
  public void onStart(ImageRequest request, String extraInfo, boolean needsFinalResult) {
    perfData.setFinishTime(clock.now());
    perfData.setRequest(request);
    perfData.setProducerId(extraInfo);
    perfData.setPrefetch(needsFinalResult);
  }

  @Override
  public void onSuccess(ImageRequest request, Object context, String extraInfo,
      boolean needsFinalResult) {
    perfData.setProducerSuccessTime(clock.now());
    perfData.setRequest(request);
    perfData.setCallerContext(context);
    perfData.setProducerId(extraInfo);
    perfData.setPrefetch(needsFinalResult);
  }

  @Override
  public void onFailure(ImageRequest request, String extraInfo, Throwable t,
      boolean needsFinalResult) {
    perfData.setFinishTime(clock.now());
    perfData.setRequest(request);
    perfData.setProducerId(extraInfo);
    perfData.setPrefetch(needsFinalResult);
  }

  @Override
  public void onCancel(String extraInfo) {
    perfData.setFinishTime(clock.now());
    perfData.setProducerId(extraInfo);
  }
}
