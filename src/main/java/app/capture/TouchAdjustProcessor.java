package app.capture;

import android.view.View;

import app.common.FilterPredicate;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.views.ViewUtils;
import flutter.elements.ServiceLocator;

/**
 * When parent views are included, a touch whose target cannot be interacted with (a label inside
 * a clickable row, say) is moved to the nearest interactable ancestor, at most five levels up, so
 * the view info describes what the user actually pressed.
 */
public class TouchAdjustProcessor extends BaseProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(TouchAdjustProcessor.class);

    public static final int MAX_ANCESTORS = 5;

    public static final FilterPredicate<View> INTERACTABLE = new FilterPredicate<View>() {
        @Override
        public boolean apply(View view) {
            return ViewUtils.isInteractable(view);
        }
    };

    public final boolean includeParentView;

    public TouchAdjustProcessor(ServiceLocator serviceLocator, boolean includeParentView) {
        super(serviceLocator);
        this.includeParentView = includeParentView;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        View target = eventInfo.getParentView();
        // Only touches on a non-interactable target are moved, and only when parent views are
        // included.
        if (!includeParentView || type != EventTypes.EventType.Touch || target == null || ViewUtils.isInteractable(target)) {
            return ProcessResult.Processed;
        }
        // The search begins at the target's parent group, with a limit one below MAX_ANCESTORS.
        View ancestor = ViewUtils.findAncestor(ViewUtils.getParentGroup(target), MAX_ANCESTORS - 1, INTERACTABLE);
        // With no interactable ancestor in range, the original target is kept.
        if (ancestor != null) {
            LOG.log('d', "Touch target moved from %s to %s", ViewUtils.toDebugString(target), ViewUtils.toDebugString(ancestor));
            eventInfo.setParentView(ancestor);
        }
        // Adjusting never drops a touch.
        return ProcessResult.Processed;
    }
}
