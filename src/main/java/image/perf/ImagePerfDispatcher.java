/*
 * Turns image request lifecycle callbacks into timestamped PerfData updates and forwards each to a
 * PerfListener. Start, intermediate, success, cancel and failure send primary codes 0, 2, 3, 4 and
 * 5. Start also opens sampling with secondary code 1, and cancel and failure close it with
 * secondary code 2. When the enabled supplier returns true, delivery is queued as messages on a
 * lazily started handler thread; otherwise the listener is called directly on the caller's thread.
 * The sampling supplier chooses between a new PerfData for every call and the single instance
 * passed to the constructor.
 */
package image.perf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.Closeable;

import image.model.CloseableImage;

import image.perf.state.PerfData;
import image.perf.state.PerfListener;

import util.Preconditions;
import common.util.Supplier;

import clock.Clock;

import image.controller.BaseController;
import image.controller.ControllerParams;

public class ImagePerfDispatcher extends BaseController<CloseableImage> implements Closeable {

  private final Clock clock;
  private final PerfData perfData;

  private Handler handler;

  private final Supplier<Boolean> enabledSupplier;
  private final Supplier<Boolean> samplingSupplier;

  private final PerfListener listener;

  public ImagePerfDispatcher(Clock clock, PerfData perfData, PerfListener listener,
                             Supplier<Boolean> enabledSupplier,
                             Supplier<Boolean> samplingSupplier) {
    this.clock = clock;
    this.perfData = perfData;
    this.listener = listener;
    this.enabledSupplier = enabledSupplier;
    this.samplingSupplier = samplingSupplier;
  }

  /**
   * Used by cancel and failure: clears the sampling flag, stamps the end time and sends secondary
   * action 2, the counterpart of action 1 sent by beginSampling.
   */
  private void endAndDispatch(PerfData perfData, long now) {
    perfData.setSampling(false);
    perfData.setEndTime(now);
    dispatchSecondary(perfData, 2);
  }

  /**
   * The enabled flag is read again on every dispatch, so changing it switches later calls between
   * queued and direct delivery.
   */
  private boolean ensureHandler() {
    boolean enabled = enabledSupplier.get();
    if (enabled && handler == null) {
      startHandlerThread();
    }
    return enabled;
  }

  private void dispatchPrimary(PerfData perfData, int action) {
    if (ensureHandler()) {
      // Only a reference is queued, so changes made to this PerfData before the handler thread
      // handles the message are visible to the listener.
      Message m = Preconditions.checkNotNull(handler).obtainMessage();
      m.what = 1;
      m.arg1 = action;
      m.obj = perfData;
      handler.sendMessage(m);
    } else {
      // When not enabled, the listener runs synchronously on the calling thread.
      listener.onPrimary(perfData, action);
    }
  }

  private void dispatchSecondary(PerfData perfData, int action) {
   if (ensureHandler()) {
      Message m = Preconditions.checkNotNull(handler).obtainMessage();
      m.what = 2;
      m.arg1 = action;
      m.obj = perfData;
      handler.sendMessage(m);
   } else {
    listener.onSecondary(perfData, action);
   }
  }

  private synchronized void startHandlerThread() {
    // The re-check under the lock means two first dispatches racing here start only one thread.
    if (handler != null) return;

    HandlerThread listener2Thread = new HandlerThread("ImagePerfControllerListener2Thread");
    listener2Thread.start();
    // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the handler
    // is bound to a live loop.
    Looper looper = Preconditions.checkNotNull(listener2Thread.getLooper());
    handler = new PerfHandler(looper, this.listener);
  }

  static class PerfHandler extends Handler {

    private final PerfListener listener;

    public PerfHandler(Looper looper, PerfListener listener) {
      super(looper);
      this.listener = listener;
    }

    // what 1 goes to onPrimary, what 2 to onSecondary.
    @Override
    public void handleMessage(Message msg) {
      // Messages with any other what value fall through the switch and are dropped.
      PerfData perfData = (PerfData) Preconditions.checkNotNull(msg.obj);
      switch (msg.what) {
        case 1:
          listener.onPrimary(perfData, msg.arg1);
          break;

        case 2:
          listener.onSecondary(perfData, msg.arg1);
          break;
      }
    }
  }

  private PerfData createPerfData() {
    // With sampling on, each callback gets a fresh object, so values set by one callback are not
    // seen by the next. Otherwise all callbacks share the constructor's instance.
    if (samplingSupplier.get()) {
      return new PerfData();
    } else {
      return perfData;
    }
  }

  public void beginSampling(PerfData perfData, long now) {
    perfData.setSampling(true);
    perfData.setStartTime(now);
    dispatchSecondary(perfData, 1);
  }

  public void releaseCurrent() {
    // Resets whatever createPerfData returns: the shared instance, or a new one while sampling is
    // on.
    PerfData perfData = createPerfData();
    perfData.reset();
  }

  @Override
  public void close() {
    releaseCurrent();
  }

  @Override
  public void onRequestStart(String requestId, Object callerContext,
                             ControllerParams.Context controllerContext) {
    long now = clock.now();
    PerfData perfData = createPerfData();
    // Earlier timestamps are cleared before the new request time is written. Then primary 0 and
    // secondary 1 go out, both carrying the same now value.
    perfData.resetTimestamps();
    perfData.setRequestStartTime(now);
    perfData.setRequestId(requestId);
    perfData.setCallerContext(callerContext);
    perfData.setControllerContext(controllerContext);

    dispatchPrimary(perfData, 0);
    beginSampling(perfData, now);
  }

  @Override
  public void onRequestCancel(String requestId, ControllerParams.Context controllerContext) {
    long now = clock.now();

    PerfData perfData = createPerfData();
    perfData.setControllerContext(controllerContext);
    perfData.setRequestId(requestId);

    // Only report a cancel while the request has not reached status 3, 5 or 6.
    int status = perfData.getStatus();
    // For example, at status 3 no cancel time or primary 4 is sent, but endAndDispatch still
    // closes sampling.
    if (status != 3
            && status != 5
            && status != 6) {
      perfData.setCancelTime(now);
      dispatchPrimary(perfData, 4);
    }
    endAndDispatch(perfData, now);

  }

  @Override
  public void onRequestFailure(String requestId, Throwable t,
                               ControllerParams.Context controllerContext) {
    long now = clock.now();
    PerfData perfData = createPerfData();

    perfData.setControllerContext(controllerContext);
    perfData.setFailureTime(now);
    perfData.setRequestId(requestId);
    perfData.setError(t);

    dispatchPrimary(perfData, 5);
    endAndDispatch(perfData, now);
  }

  @Override
  public void onRequestSuccess(String requestId, CloseableImage image,
          ControllerParams.Context controllerContext) {
    long now = clock.now();
    PerfData perfData = createPerfData();

    perfData.setControllerContext(controllerContext);
    perfData.setSuccessTime(now);
    perfData.setFinishTime(now);
    perfData.setRequestId(requestId);
    perfData.setImage(image);

    // Success does not call endAndDispatch, so no secondary action follows and the sampling flag
    // is left as it was.
    dispatchPrimary(perfData, 3);
  }

  @Override
  public void onIntermediateImageSet(String requestId, CloseableImage image) {
    long now = clock.now();
    PerfData perfData = createPerfData();
    // Only the intermediate time is stamped; the finish time is left unchanged.
    perfData.setIntermediateTime(now);
    perfData.setRequestId(requestId);
    perfData.setImage(image);

    dispatchPrimary(perfData, 2);
  }
}
