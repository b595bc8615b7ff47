/*
 * Gives events a rendered view to describe when the platform surface is a SurfaceView, skipping
 * crash and debug events. If the event carries metadata, the view is built synchronously from it
 * and used as both target and decor view, and the event is discarded when no view results.
 * Otherwise buildFlutterTree runs through the UI executor with a one-second limit. Success sets
 * both views, while a failed build, a timeout or an interruption marks the event ended and stores
 * a distinct extra; those three paths still return Processed.
 */
package app.capture;

import android.view.SurfaceView;
import android.view.View;

import app.common.AsyncCallback;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.service.UiExecutor;
import app.service.UiThreadExecutor;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class FlutterTreeProcessor extends BaseProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(FlutterTreeProcessor.class);
    public final UiExecutor uiExecutor;
    public final ViewTreeCapture viewRenderer;

    public FlutterTreeProcessor(ViewTreeCapture viewRenderer, UiExecutor uiExecutor) {
        this.viewRenderer = viewRenderer;
        this.uiExecutor = uiExecutor;
    }

    @Override
    public ProcessResult process(final EventInfo eventInfo, EventTypes.EventType type) {
        // Crash and debug events skip tree capture entirely.
        if (type == EventTypes.EventType.Crash || type == EventTypes.EventType.Debug) {
            return ProcessResult.Processed;
        }
        // Only a SurfaceView surface triggers capture. Any other surface, including null, leaves
        // the event untouched, because instanceof is false for null.
        if (viewRenderer.findPlatformSurface() instanceof SurfaceView) {
               if (eventInfo.getMetadata() != null && !eventInfo.getMetadata().isEmpty()) {
                // The same density value is passed for both scale arguments, and the renderer's
                // screenArea is used as the bounds.
                View view = viewRenderer.buildView(eventInfo.getMetadata(), ViewTreeCapture.density, ViewTreeCapture.density, viewRenderer.screenArea);
                if (view == null) {
                    return ProcessResult.Discard;
                }
                eventInfo.setTargetView(view);
                eventInfo.setDecorView(view);
               } else {
                   try {
                       // The action is handed to the UI executor with a 1000 ms limit. run starts
                       // the asynchronous build, and cancel handles the timeout.
                       uiExecutor.executeAndWait(new UiExecutor.UiAction() {
                                                     @Override
                                                     public void run(final UiThreadExecutor.ActionCallback callback) {
                                                         viewRenderer.buildFlutterTree(new AsyncCallback<View>() {
                                                             @Override
                                                             public void onResult(View result, boolean ok, Exception error) {
                                                                 // On success the built view becomes both the decor
                                                                 // view and the target view.
                                                                 if (ok) {
                                                                     eventInfo.setDecorView(result);
                                                                     eventInfo.setTargetView(result);
                                                                 } else {
                                                                     // On failure the event is marked ended and the error
                                                                     // and its message go under a key of their own, so
                                                                     // the three failure paths can be told apart.
                                                                     eventInfo.markEnded();
                                                                     eventInfo.putExtra("Flutter_FlutterProcessor_1", "error: " + error + " " + ((error != null) ? error.getMessage() : " "));

                                                                 }
                                                                 // The callback is released only when the executor
                                                                 // supplied one.
                                                                 if (callback != null) {
                                                                     callback.release();
                                                                 }
                                                             }
                                                         }, eventInfo);
                                                     }

                                                     @Override
                                                     public void cancel() {
                                                         LOG.log('e', "timeout trying to get flutter tree");
                                                         eventInfo.markEnded();
                                                         eventInfo.putExtra("Flutter_FlutterProcessor_2", "timeout!!: ");
                                                     }
                                                 }, 1000L
                       );
                   }catch (InterruptedException e) {
                       // An interruption while waiting is treated like a failed build, recorded
                       // under its own extra key.
                       LOG.logThrowable('e', "error trying to get flutter tree", e);
                       eventInfo.markEnded();
                       eventInfo.putExtra("Flutter_FlutterProcessor_3", "error: " + e.getMessage());
                   }
               }
        }
        return ProcessResult.Processed;
    }

}
