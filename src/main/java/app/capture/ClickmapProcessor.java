package app.capture;

import android.view.View;

import app.common.CollectionUtils;
import app.config.Config;
import app.config.ConfigListener;
import app.config.FeatureRegistry;
import flutter.elements.ServiceLocator;
import app.event.EventType;
import app.event.EventKind;
import app.event2.ClickableView;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.Feature;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.selector.SelectorSettings;
import app.selector.VisibleRectCollector;
import app.tracking.ScreenNameTracker;
import app.traversal.ViewTraverser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Records clickable-view rectangles ("clickmaps") for screens, at most once per screen per
 * event-number bit and, unless forced, within a per-session count and a random capture chance. It
 * never discards an event: every path returns Processed.
 */
public class ClickmapProcessor extends BaseProcessor implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(ClickmapProcessor.class);

    /**
     * Screen-level triggers that may start a capture. Tap or long-press actions also qualify,
     * which isEligible checks separately.
     */
    public static final Collection<EventTypes.EventType> CAPTURE_TRIGGERS = new HashSet<>(Arrays.asList(
            EventTypes.EventType.Activity,
            EventTypes.EventType.Fragment,
            EventTypes.EventType.Dialog,
            EventTypes.EventType.StartScreenName));

    public final ViewTraverser<View> viewTraverser;
    public final FeatureRegistry featureToggles;
    public final ViewMasker viewMasker;

    /**
     * Maps a screen name to the OR of every orientation already captured for it. A later event is
     * skipped when its number shares a bit with this value.
     */
    public final Map<String, Integer> screenFlags = Collections.synchronizedMap(new HashMap<String, Integer>());

    public boolean forceClickmap;
    public int clickmapsPerSession;
    public float captureChance;
    public int sessionCaptureCount;
    public SelectorSettings selectorBuilderSettings;
    public boolean clickmapEnabled;

    public ClickmapProcessor(ServiceLocator serviceLocator, ViewTraverser<View> viewTraverser) {
        this.viewTraverser = viewTraverser;
        this.context = serviceLocator;
        this.featureToggles = serviceLocator.getService(12);
        this.viewMasker = serviceLocator.getService(7);
    }

    /**
     * When nothing is captured, or no clickables are found, the event passes through with its type
     * unchanged.
     */
    @Override
    public ProcessResult process(EventInfo event, EventTypes.EventType eventType) {
        if (!clickmapEnabled) {
            return ProcessResult.Processed;
        }
        if (!isEligible(event, eventType)) {
            return ProcessResult.Processed;
        }
        if (shouldCapture(event, eventType)) {
            LOG.log('d', "About to capture clickmap for screen %s", event.getScreenInfo().getBestName());

            final long start = System.currentTimeMillis();
            final Collection<ClickableView> clickables = captureClickables(event.getTargetView(), event.getScreenRules());
            // The traversal time is attached even when no clickables come back, so an empty
            // capture still reports its cost.
            event.putExtra("ClickableViewsTotalTraverseTimeMillis", System.currentTimeMillis() - start);

            // The orientation is read before the event is rewritten into a clickMap event, and it
            // is used as a bit mask in recordFlags.
            final int flag = event.getOrientation();
            if (CollectionUtils.isNullOrEmpty(clickables)) {
                // nothing to report here
            } else {
                event.setClickableViews(clickables);
                event.setEventType(EventKind.clickMap);
                event.setUniqueId(UUID.randomUUID());

                // Each trigger type derives the screen name the same way shouldCapture does. If
                // these drift apart, isFlagClear checks a different key than the one recorded, and
                // the screen is captured again.
                if (eventType == EventTypes.EventType.Activity) {
                    String screenName = event.getScreenInfo().getActivityName();
                    recordFlags(screenName, flag);
                }
                if (eventType == EventTypes.EventType.Fragment) {
                    String screenName = event.getScreenInfo().joinFragmentNames();
                    recordFlags(screenName, flag);
                }
                if (eventType == EventTypes.EventType.StartScreenName) {
                    String screenName = event.getScreenInfo().getScreenName();
                    recordFlags(screenName, flag);
                }
                if (eventType == EventTypes.EventType.Dialog) {
                    String screenName = dialogScreenName(event);
                    recordFlags(screenName, flag);
                }

                // A tap or long press reaches here with its own event type. The name comes from
                // getBestName even for Alert actions, whereas shouldCapture uses dialogScreenName
                // for those.
                if (eventType == EventTypes.EventType.Touch) {
                    String screenName = event.getScreenInfo().getBestName();
                    recordFlags(screenName, flag);
                }
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * Returns null when there is no root (a page's touch has no view of its own) or the root has
     * no resources. Calls are synchronized, so two traversals never run over the shared traverser
     * at the same time.
     */
    public final synchronized Collection<ClickableView> captureClickables(View root, ScreenRules rules) {
        if (root == null || root.getResources() == null) {
            return null;
        }

        VisibleRectCollector collector = new VisibleRectCollector(viewMasker, root.getResources().getDisplayMetrics(), selectorBuilderSettings, rules);
        viewTraverser.traverse(root, collector);
        return collector.getRects();
    }

    /**
     * Merges bits rather than replacing them, so screenFlags only grows. For example, stored 0b01
     * plus new 0b10 becomes 0b11. The read and the put are two separate steps, so concurrent calls
     * can lose a bit even though the map is synchronized. A screen with no name is kept under null.
     */
    public final void recordFlags(String screenName, int newFlag) {
        Integer f = screenFlags.get(screenName);
        if (f != null) {
            newFlag |= f.intValue();
        }
        screenFlags.put(screenName, Integer.valueOf(newFlag));
    }

    /**
     * True when the event's orientation has no bit in common with the screen's recorded flags. An unseen
     * screen counts as 0, so it always passes. For example, event 4 against flags 5 gives 4 & 5 =
     * 4, so the check fails.
     */
    public final boolean isFlagClear(EventInfo event, String screenName) {
        Integer f = screenFlags.get(screenName);
        if (f == null) {
            f = 0;
        }
        return (event.getOrientation() & f) == 0;
    }

    /**
     * Dialog (Alert) taps are keyed per activity and target view, so the same dialog on different
     * activities is tracked separately.
     */
    public final String screenNameFor(EventInfo event) {
        if (event.getActionType() == EventType.Alert) {
            return dialogScreenName(event);
        } else {
            return event.getScreenInfo().getBestName();
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * probabilistically check whether a clickmap needs to be run on this screen.
     */
    public final boolean shouldCapture(EventInfo event, EventTypes.EventType type) {
        ScreenNameTracker.ScreenNamesState screenInfo = event.getScreenInfo();
        // Activity name is the default key. It stays in use for Activity events and for any other
        // type that is not a tap.
        String screenName = screenInfo.getActivityName();
        if (type == EventTypes.EventType.Fragment) {
            screenName = screenInfo.joinFragmentNames();
        } else if (type == EventTypes.EventType.StartScreenName) {
            screenName = screenInfo.getScreenName();
        } else if (type == EventTypes.EventType.Dialog) {
            screenName = dialogScreenName(event);
        } else if (EventType.isTapOrLongPress(event.getActionType())) {
            screenName = screenNameFor(event);
        }

        boolean screenCheckPassed = isFlagClear(event, screenName);
        if (!screenCheckPassed) {
            return false;
        }

        if (forceClickmap) {
            return true;
        }

        if (sessionCaptureCount >= clickmapsPerSession) {
            return false;
        }

        // Chance is a fraction (0.1 means 10%) scaled to a percentage. The default 0.1 gives
        // capturePct 10, so about one draw in ten succeeds. Zero returns early, so the counter is
        // never touched.
        final float capturePct = captureChance * 100.0f;
        if (capturePct == 0.0f) {
            return false;
        }

        final double chance = Math.random() * 100.0d;
        // Math.random() is in [0,1), so a chance of 1.0 (100%) always passes. The count rises only
        // on success, which means clickmapsPerSession limits captures, not attempts.
        boolean captured = capturePct >= chance;
        if (captured) {
            sessionCaptureCount++;
        }
        return captured;
    }

    /**
     * Requires a capture trigger or a tap or long press, a snapshot that is not high-level, and an
     * event that has not ended.
     */
    public final boolean isEligible(EventInfo event, EventTypes.EventType eventType) {
        if (!CAPTURE_TRIGGERS.contains(eventType) && !EventType.isTapOrLongPress(event.getActionType())) {
            return false;
        }
        return !event.getScreenRules().isHighLevel() && !event.isEnded();

    }

    public final String dialogScreenName(EventInfo event) {
        // Includes the target view's toString, so the key depends on how that view describes
        // itself.
        return event.getScreenInfo().getActivityName()+">Dialog>"+event.getTargetView();
    }

    @Override
    public String toString() {
        return ClickmapProcessor.class.getSimpleName();
    }

    /**
     * The clickmap section is read only when the feature toggle is on. When it is off, the earlier
     * forceClickmap, quota and chance values stay in their fields, but process returns at once.
     */
    @Override
    public void configure(Config config) {
        clickmapEnabled = featureToggles.isEnabled(Feature.clickmap);
        Config clickmapConfig = config.getSection("clickmap");

        if (clickmapEnabled) {
            forceClickmap = clickmapConfig.get("forceClickmap", Boolean.FALSE);
            clickmapsPerSession = clickmapConfig.get("clickmapsPerSession", 1);
            captureChance = clickmapConfig.getFloat("clickmapCaptureChance", 0.1f);
            selectorBuilderSettings = SelectorSettings.parse(config);
            LOG.log('i', "Clickmap feature enabled with configuration:" +
                            "[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f;  selectorBuilderSettings:%s]"
                    , forceClickmap, clickmapsPerSession, captureChance, selectorBuilderSettings);
        }
    }
}
