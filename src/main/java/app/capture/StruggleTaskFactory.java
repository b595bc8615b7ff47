/*
 * Builds the tasks for each enabled frustration type and groups them by trigger type.
 * StruggleDetector.process walks these tasks in order and stops at the first one that accepts.
 * Rage click and too many tilts are FrequencyGate subclasses. Each holds the cache's Touch or Tilt
 * queue and takes its repeat count and timeframe from settings. Dead click and zoom keep no queue;
 * they only inspect the touched view. Tasks are added in FrustrationType.values() order, so that
 * order decides which Touch task is asked first.
 */
package app.capture;

import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.capture.StruggleConfig.StruggleSettings;
import app.capture.StruggleDetector.Task;
import app.common.FilterPredicate;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.event2.FrustrationSignal;
import app.event2.FrustrationSignal.FrustrationType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import agent2.StringBuilders;
import app.views.ViewUtils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StruggleTaskFactory {

    public static final Logger log = LoggerFactory.getLogger(StruggleDetector.class);
    /**
     * The LinkedHashSet values keep the order in which tasks were added, and process relies on
     * that order.
     */
    public final Map<EventType, Collection<Task>> tasksByTrigger = new HashMap<EventType, Collection<Task>>();
    public final EventCache eventCache;

    public StruggleTaskFactory(Map<FrustrationType, StruggleSettings> enabledStruggles, EventCache eventCache) {
        this.eventCache = eventCache;
        Map<FrustrationType, EventType> triggerMapping = StruggleDetector.triggerMapping();
        for (FrustrationType frustrationType : FrustrationType.values()) {
            // Every FrustrationType is looked up here, so the map is expected to hold an entry for
            // each type.
            StruggleSettings settings = enabledStruggles.get(frustrationType);
            if (!settings.isEnabled()) {
                continue;
            }
            EventType trigger = triggerMapping.get(frustrationType);
            if (!tasksByTrigger.containsKey(trigger)) {
                Set<Task> newTriggerTasks = new LinkedHashSet<Task>();
                tasksByTrigger.put(trigger, newTriggerTasks);
            }
            Task task = createTask(enabledStruggles, frustrationType);
            // Tasks that share a trigger go into one set; the three Touch types all land in the
            // Touch set.
            tasksByTrigger.get(triggerMapping.get(frustrationType)).add(task);
        }
    }

    public static Logger getLog() {
        return log;
    }

    public final Task createRageClickTask(final Map<FrustrationType, StruggleSettings> settings) {
        // The queue reference is fixed at creation, which is why the EventCache must be built
        // before this factory.
        return new FrequencyGate(eventCache.getQueue(EventType.Touch), settings.get(FrustrationType.RAGE_CLICK)
                                                                                      .getRepeatedActionTrigger(), settings.get(FrustrationType.RAGE_CLICK)
                                                                                                                           .getTriggerTimeframeMs()) {
            @Override
            public boolean accept(EventInfo event) {
                // Only a tap or long press whose parent view is present and not a WebView reaches
                // the gate logic; anything else is rejected at once.
                if (isNonWebView(event.getParentView()) && isTapOrLongPress(event.getActionType())) {
                    return super.accept(event);
                }
                return false;
            }

            @Override
            public boolean acceptEvent() {
                // every queued tap must lie within the last tap's bounds, widened by the configured percent
                Deque<EventSnapshot> events = getEvents();
                EventSnapshot lastEvent = events.getLast();
                Rect lastBounds = lastEvent.getBounds();
                // Example: percent 20 gives 0.2. For last bounds of 100x50, exclWidth is 20 and
                // exclHeight is 10, so the widened box is 140x70 around the same centre.
                double percent = settings.get(FrustrationType.RAGE_CLICK).getPercent() * 0.01;
                // The int cast truncates: a width of 99 at 0.2 gives 19.8, which becomes 19.
                int exclWidth = (int) (lastBounds.width() * percent);
                int exclHeight = (int) (lastBounds.height() * percent);
                // Negative insets grow the rectangle; getBounds returns a copy, so the queued
                // snapshot keeps its own bounds.
                lastBounds.inset(exclWidth * -1, exclHeight * -1);
                // The last snapshot is itself in the deque and always lies inside its own widened
                // bounds, so only earlier taps can fail the check.
                for (EventSnapshot event : events) {
                    if (!lastBounds.contains(event.getBounds())) {
                        return false;
                    }
                }
                return true;

            }

            @Override
            public void execute(EventInfo event) {
                // The signal carries the gate's threshold flag and accept count, unlike dead click
                // and zoom, which pass TRUE and null.
                event.setStruggle(new FrustrationSignal(FrustrationType.RAGE_CLICK, this.getThresholdReached(),
                                                         this.getAcceptCounter()));
            }

            @Override
            public void removeExpiredEvents() {
                // After the base expiry, this also drops snapshots whose view is gone or not
                // VISIBLE, so taps on views that have vanished stop counting.
                super.removeExpiredEvents();
                Deque<EventSnapshot> events = getEvents();
                if (!events.isEmpty()) {
                    Iterator<EventSnapshot> iterator = events.iterator();
                    while (iterator.hasNext()) {
                        EventSnapshot check = iterator.next();
                        if (null == check.getView() || View.VISIBLE != check.getView().getVisibility()) {
                            getLog().log('d', "removeInvalidEvents - view not visible ");
                            // Iterator.remove lets the deque shrink while it is being walked
                            // without a concurrent-modification error.
                            iterator.remove();
                        }
                    }
                }
            }

            @Override
            public String toString() {
                return StringBuilders.withText("rageClick").append(super.toString()).toString();
            }

            public final boolean isNonWebView(View parentView) {
                return null != parentView && !(parentView instanceof WebView);
            }

            public final boolean isTapOrLongPress(app.event.EventType actionType) {
                return app.event.EventType.Tap == actionType || app.event.EventType.LongPress == actionType;
            }
        };
    }

    /**
     * Any type not listed only logs an error and yields null.
     */
    public final Task createTask(Map<FrustrationType, StruggleSettings> settings, FrustrationType type) {
        switch (type) {
            case RAGE_CLICK:
                return createRageClickTask(settings);
            case DEAD_CLICK:
                return createDeadClickTask();
            case ZOOM:
                return createZoomTask(settings);
            case TOO_MANY_TILTS:
                return createTooManyTiltsTask(settings);
            default:
                log.log('e', "StruggleType not cover %s", type.name());
        }
        return null;
    }

    public Collection<Task> getTasks(EventType type) {
        // Returns null for triggers with no enabled task, such as Activity or Dialog.
        return tasksByTrigger.containsKey(type) ? tasksByTrigger.get(type) : null;
    }

    public final Task createDeadClickTask() {

        return new Task() {


            @Override
            public boolean accept(EventInfo event) {
                // Dead click means a tap or long press on a view that looks clickable, where
                // neither the view nor any of its close ancestors has a click listener.
                boolean result = isTapOrLongPress(event.getActionType()) && null != event.getParentView() && shouldHaveClickListener(event.getParentView()) && !event.getParentView().hasOnClickListeners() && !hasClickableAncestor(
                        event.getParentView());
                getLog().log('d', "DeadClick accept %s", result);
                return result;
            }

            public final boolean hasClickableAncestor(View parentView) {
                // Example: if the first parent group has no listener and the second has one, the
                // walk returns true at step two. A null parent ends it with false, and so do five
                // parents that have no listener.
                final int maxParents = 5;
                View child = parentView;
                for (int i = 0; i < maxParents; i++) {
                    View parent = ViewUtils.getParentGroup(child);
                    if (parent == null) {
                        return false;
                    } else if (parent.hasOnClickListeners()) {
                        return true;
                    } else {
                        child = parent;
                    }
                }
                return false;
            }

            public final boolean isTapOrLongPress(app.event.EventType actionType) {
                return app.event.EventType.Tap == actionType || app.event.EventType.LongPress == actionType;
            }

            public final boolean shouldHaveClickListener(View parentView) {
                // Because && binds tighter than ||, the CompoundButton exclusion applies only to
                // the Button test. Checkboxes and switches, which are CompoundButtons, are left
                // out, while RadioGroup, ImageButton and overlays count.
                boolean result = null != parentView && (parentView instanceof Button && !(parentView instanceof CompoundButton) || parentView instanceof RadioGroup || parentView instanceof ImageButton || ViewUtils.isButtonOverlay(
                        parentView));
                getLog().log('d', "shouldHaveClickListener %s", result);
                return result;
            }

            @Override
            public void execute(EventInfo info) {
                getLog().log('d', "DeadClick action %s", FrustrationType.DEAD_CLICK);
                info.setStruggle(new FrustrationSignal(FrustrationType.DEAD_CLICK, Boolean.TRUE, null));
            }

            @Override
            public String toString() {
                return "deadClick";
            }
        };
    }

    public final Task createTooManyTiltsTask(final Map<FrustrationType, StruggleSettings> enabledStruggles) {
        // Reads the shared Tilt queue, with count and timeframe taken from the TOO_MANY_TILTS
        // settings.
        return new FrequencyGate(eventCache.getQueue(EventType.Tilt), enabledStruggles.get(FrustrationType.TOO_MANY_TILTS)
                                                                                                   .getRepeatedActionTrigger(), enabledStruggles.get(FrustrationType.TOO_MANY_TILTS)
                                                                                                                                                 .getTriggerTimeframeMs()) {
            @Override
            public boolean acceptEvent() {
                // Accepts every snapshot, so only the gate's count and timeframe decide.
                return true;
            }

            @Override
            public void execute(EventInfo event) {
                getLog().log('d', "Tilt action %s", FrustrationType.TOO_MANY_TILTS);
                event.setStruggle(new FrustrationSignal(FrustrationType.TOO_MANY_TILTS, this.getThresholdReached(),
                                                         this.getAcceptCounter()));
            }

            @Override
            public String toString() {
                return StringBuilders.withText("tooManyTilts").append(StruggleTaskFactory.class.getSimpleName()).toString();
            }
        };
    }

    public final Task createZoomTask(Map<FrustrationType, StruggleSettings> settings) {
        return new Task() {
            @Override
            public boolean accept(EventInfo event) {
                // Zoom fires only for ZoomIn or ZoomOut gestures on a view that offers no zoom of
                // its own.
                boolean result = isZoomType(event.getActionType()) && !isZoomable(event.getParentView());
                getLog().log('d', "zoom accept %s", result);
                return result;
            }

            public final boolean isZoomable(View parentView) {
                if (parentView instanceof WebView) {
                    return true;
                }
                // An ImageView counts as zoomable only with MATRIX scale type; any other scale
                // type falls through to the ancestor search.
                if (parentView instanceof ImageView) {
                    boolean result = ImageView.ScaleType.MATRIX == ((ImageView) parentView)
                                                                           .getScaleType();
                    if (result) {
                        return true;
                    }
                }
                // look for a scale-gesture listener up to three levels above
                View ancestor = ViewUtils.findAncestor(parentView, 3, new FilterPredicate<View>() {
                    @Override
                    public boolean apply(View check) {
                        return check instanceof ScaleGestureDetector.OnScaleGestureListener;
                    }
                });
                // Finding a scale-gesture listener means the view can zoom, so accept returns
                // false.
                return null != ancestor;
            }

            public final boolean isZoomType(app.event.EventType actionType) {
                return app.event.EventType.ZoomIn == actionType || app.event.EventType.ZoomOut == actionType;
            }

            @Override
            public void execute(EventInfo event) {
                getLog().log('d', "ZOOM action %s", FrustrationType.ZOOM);
                event.setStruggle(new FrustrationSignal(FrustrationType.ZOOM, Boolean.TRUE, null));

            }

            @Override
            public String toString() {
                return "zoom";
            }
        };
    }

}
