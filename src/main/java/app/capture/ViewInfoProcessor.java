/*
 * Fills a ViewDetails for an event and stores it on the event, choosing the builder by trigger
 * type in process. Touch and View events describe the event's parent view: buildViewInfo refreshes
 * screen names, rules and clip rects, then walks from the view upward with SelectorCollector to
 * get selectors. It asks the view masker for visibility flags, and those flags and the input type
 * decide what counts as sensitive. Dialog events instead run DialogTextCollector over the dialog
 * and, when needed, its decor view to read a title and a single message. Builders return null to
 * discard the event.
 */
package app.capture;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.accessibility.AccessibilityLabelProvider;
import agent.VisibilityFlags;
import app.common.CollectionUtils;
import app.common.FilterPredicate;
import app.config.Config;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;
import agent2.KeyValueSink;
import app.exception.DiscardEventException;
import app.event.EventKind;
import app.event.EventType;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.MaskingManager;
import app.masking.ScreenRules;
import app.masking.ViewMasker;
import app.reporting.ServiceConfig;
import app.selector.SelectorSettings;
import app.selector.SensitiveViewScanner;
import app.selector.XPathBuilder;
import app.tracking.ScreenNameTracker;
import app.traversal.ViewMatcherFactory;
import app.traversal.ViewTraverser;
import app.views.ViewDetails;
import app.views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Builds the ViewDetails (view description, selectors, text and sensitivity) for Dialog, Touch and
 * View events. A null result discards the event, and a dialog with no usable content throws.
 */
public class ViewInfoProcessor extends BaseProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(ViewInfoProcessor.class);
    public static final String TAG = ViewInfoProcessor.class.getSimpleName();

    /**
     * When a view has no content description, getDescription looks for one on up to four
     * ancestors.
     */
    public final boolean searchAncestors;
    public final boolean includeParentView;
    /**
     * Read once at construction. When true, every ViewDetails built here is marked sensitive,
     * whatever the masking flags say.
     */
    public final boolean sensitiveDataHardening;

    public final ViewMasker viewMasker;
    public final AccessibilityLabelProvider accessibilityLabelProvider;
    public final KeyValueSink diagnostics;
    public final SessionState sessionState;
    public final ScreenNameTracker screenNameTracker;
    public final ViewTraverser<View> selectorViewTraverser;
    public final ViewTraverser<View> dialogViewTraverser;
    public final SensitiveViewScanner sensitiveViewScanner;

    public ViewInfoProcessor(ServiceLocator serviceLocator,
                      ViewTraverser<View> viewTraverser,
                      ViewTraverser<View> dialogViewTraverser,
                      SensitiveViewScanner sensitiveViewScanner,
                      boolean searchAncestors,
                      boolean includeParentView) {

        this.viewMasker = serviceLocator.getService(7);
        this.selectorViewTraverser = viewTraverser;
        this.dialogViewTraverser = dialogViewTraverser;
        this.context = serviceLocator;
        this.accessibilityLabelProvider = serviceLocator.getService(16);
        this.diagnostics = serviceLocator.getService(32);

        final ServiceConfig serviceConfig = serviceLocator.getService(3);
        this.sensitiveDataHardening = serviceConfig.getOrDefault("sensitiveDataHardeningAnalytics", Boolean.FALSE);
        this.screenNameTracker = serviceLocator.getService(28);
        this.sessionState = serviceLocator.getService(2);
        this.sensitiveViewScanner = sensitiveViewScanner;

        this.includeParentView = includeParentView;
        this.searchAncestors = searchAncestors;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * View events describe the parent view, and selectors are collected without requiring a title
     * view.
     */
    public final ViewDetails buildViewTriggerInfo(EventInfo event) {
        if (event.getParentView() == null) {
            return null;
        }
        return buildViewInfo(event.getParentView(), event, false);
    }

    /**
     * Screen names and masking rules are replaced only when the tracker's state differs from the
     * event's. Clip rects are added only while the event has none and is not ready, so repeated
     * calls do not stack them. The scan is cached against the hash of the current screen
     * hierarchy.
     */
    public final void applyScreenInfo(EventInfo eventInfo) {
        final ScreenNameTracker.ScreenNamesState namesState = screenNameTracker.getScreenNamesState();
        if (!eventInfo.getScreenInfo().equals(namesState)) {
            eventInfo.setScreenInfo(namesState);
            eventInfo.setScreenRules(viewMasker.resolveMask(namesState));
        }

        if (CollectionUtils.isNullOrEmpty(eventInfo.getClipRects())) {
            if (!eventInfo.isReady()) {
                eventInfo.addClipRects(CollectionUtils.mapNonNull(sensitiveViewScanner.scanViewCached(eventInfo.getScreenRules(), eventInfo.getTargetView(), sessionState.isFloatWindow(), sessionState.getScreenHierarchy().hashCode()), FlutterSnapshotProcessor.maskRectMapper));
            }
        }
    }

    public boolean isSearchAncestors() {
        return searchAncestors;
    }

    @Override
    public ProcessResult process(EventInfo event, EventTypes.EventType eventType) throws DiscardEventException {
        final ViewDetails viewInfo;
        switch (eventType) {
            case Dialog:
                viewInfo = buildDialogInfo(event);
                break;
            case Touch:
                viewInfo = buildTouchInfo(event);
                break;
            case View:
                // a WebView's DOM snapshot has no view of its own
                if (event.getEventType() == EventKind.domEvent) {
                    return ProcessResult.Processed;
                }
                viewInfo = buildViewTriggerInfo(event);
                break;
            default:
                LOG.log('d', "ViewInfo should not be created for trigger methods %s", eventType);
                return ProcessResult.Processed;
        }

        // A null result from any builder, such as a missing parent view or missing flags, discards
        // the event.
        if (viewInfo == null) {
            return ProcessResult.Discard;
        }

        event.setDeviceInfo(viewInfo);
        // The ViewDetails string is built only when logging is on.
        if (getLogger().isEnabled()) {
            getLogger().log('i', viewInfo.toString());
        }
        return ProcessResult.Processed;
    }

    public final Pair<String, String> extractDialogTexts(DialogTextCollector dialogTextCollector, EventInfo event) {
        final View root = event.getTargetView();
        dialogViewTraverser.traverse(root, dialogTextCollector);
        String title = dialogTextCollector.getTitle();
        String message = dialogTextCollector.getSingleText();

        // if neither title nor message was found, traverse the decor view as well
        if (includeParentView && title == null && message == null) {
            final View decorView = event.getDecorView();
            dialogViewTraverser.traverse(decorView, dialogTextCollector);
            title = dialogTextCollector.getTitle();
            message = dialogTextCollector.getSingleText();
        }
        return new Pair<>(title, message);
    }

    public final DialogTextCollector createDialogVisitor(ScreenRules analyzer) {
        return new DialogTextCollector(analyzer);
    }

    public final CharSequence getDescription(View view) {
        // An empty own description is replaced by an ancestor's only when searchAncestors is set.
        // Otherwise it is returned as it is, even if empty or null.
        if (TextUtils.isEmpty(view.getContentDescription()) && isSearchAncestors()) {
            return findAncestorDescription(view, 0);

        } else {
            return view.getContentDescription();
        }
    }

    /**
     * Looks at four ancestors at most, for levels 0 to 3. At level 3 the parent's description is
     * returned even if it is empty. A parent that is not a ViewGroup, as at the top of the tree,
     * yields null.
     */
    public final CharSequence findAncestorDescription(View view, int level) {
        final ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup parentGroup = (ViewGroup) parent;
        if (TextUtils.isEmpty(parentGroup.getContentDescription()) && level < 3) {
            return findAncestorDescription(parentGroup, level + 1);

        } else {
            return parentGroup.getContentDescription();
        }
    }

    /**
     * Sensitive views yield null, and their subtree is not searched. Children are only searched
     * while level is under 5. Among child texts the longest seen so far is kept, and the search
     * stops once it reaches four characters. For example, children "OK" then "Cancel": "OK" is
     * kept but is too short, "Cancel" is longer and reaches six, so "Cancel" is returned.
     */
    public final String findNestedText(ScreenRules analyzer, View view, int level) {
        final VisibilityFlags flags = analyzer.resolveView(view, null, false);
        if (flags.isSensitive()) {
            return null;
        }

        String rval = getTextOrHint(view);
        if (!TextUtils.isEmpty(rval)) {
            return rval;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                if (level < 5) {
                    final String newString = findNestedText(analyzer, child, level + 1);

                    if (TextUtils.isEmpty(rval) || (!TextUtils.isEmpty(newString) && newString.length() > rval.length())) {
                        rval = newString;
                    }
                    if (!TextUtils.isEmpty(rval) && rval.length() >= 4) {
                        return rval;
                    }
                }
            }
        }
        return rval;
    }

    public ViewDetails buildViewInfo(View view, EventInfo event, boolean specificTriggerVisitor) {
        if (null == view) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
        applyScreenInfo(event);
        ViewDetails.Builder builder = ViewDetails.builder();
        CharSequence description = getDescription(view);
        String uniqueId = ViewUtils.getIdentifierName(view);
        // traverse and collect the selectors
        SelectorCollector selectorCollector = new SelectorCollector(specificTriggerVisitor, event.getScreenRules(), context);
        selectorViewTraverser.traverse(view, selectorCollector);
        String selector = selectorCollector.getIdClassSelector();
        String fallbackSelector = selectorCollector.getPreferredSelector();
        String stateSelector = selectorCollector.getSelectorForBuilder();
        boolean foundUnmasked = SelectorCollector.hasUnmasked(selectorCollector);

        // If requiring a title left the id/class path empty, the walk is repeated with a plain
        // collector. All four results are replaced, including foundUnmasked.
        if (specificTriggerVisitor && TextUtils.isEmpty(selector)) {
            // retry without requiring a title view
            selectorCollector = new SelectorCollector(false, event.getScreenRules(), context);
            selectorViewTraverser.traverse(view, selectorCollector);
            selector = selectorCollector.getIdClassSelector();
            fallbackSelector = selectorCollector.getPreferredSelector();
            stateSelector = selectorCollector.getSelectorForBuilder();
            foundUnmasked = SelectorCollector.hasUnmasked(selectorCollector);
        }

        // The masker is queried with the preferred selector, which is the title path when one was
        // built. Without flags the event is discarded.
        Pair<WeakReference<View>, VisibilityFlags> viewFlagPair = viewMasker.findMaskedView(view, event.getScreenRules(), fallbackSelector);
        VisibilityFlags flags = null;
        if (viewFlagPair != null) {
            flags = viewFlagPair.second;
        }

        if (null == flags) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        // Only touch events, which pass true here, adjust the recorded touch position for
        // sensitive views.
        if (specificTriggerVisitor && flags.isSensitive()) {
            applyTouchSensitivity(viewFlagPair.first.get(), flags, event);
        }

        // The view counts as sensitive when its flags say so or when it lies inside any of the
        // event's clip rects.
        boolean infoSensitive = flags.isSensitive() || ViewUtils.isContainedInAny(view, event.getClipRects());
        // an unmasked view on the traversed path overrides sensitivity that is set by default
        if (infoSensitive && foundUnmasked && flags.isSensitiveByDefault()) {
            infoSensitive = false;
        }

        boolean hasGroup = flags.hasGroup();

        CharSequence text = null;
        CharSequence hint = null;

        builder
                .setViewClass(view.getClass())
                .setDesc(description)
                .setViewHash(view.hashCode())
                .setAccessibilityLabel(getAccessibilityLabel(view))
                .setId(uniqueId)
                .setSelector(selector)
                .setViewId(stateSelector)
                .setBounds(ViewUtils.getBoundsOnScreen(view))
                .setSensitive(flags.isOmitAnalytics() || this.sensitiveDataHardening);

        if (view instanceof TextView) {
            LOG.log('d', "View is a TextView");
            TextView tv = (TextView) view;
            text = tv.getText();
            hint = tv.getHint();
            final int inputType = tv.getInputType();
            // Password input types force infoSensitive even when no masking rule matched. Text and
            // hint are still handed to the builder.
            if (infoSensitive || (InputType.TYPE_TEXT_VARIATION_PASSWORD == (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD))
                    || (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))) {
                // full hide for password fields
                infoSensitive = true;
            }
            builder.setText(text).setHint(hint);
        }

        if (view instanceof ProgressBar) {
            try {
                builder.setProgress(((ProgressBar) view).getProgress());
            } catch (Exception e) {
                LOG.logWithThrowable('e', "Exception when trying to extract progress from progress bar %s", e, view);
            }
        }


        // A group takes precedence, so a grouped view never gets markVisible even when it is
        // sensitive.
        if (hasGroup) {
            builder.ensureGroup().setGroup(flags.getGroup());
        } else if (infoSensitive) {
            builder.markVisible();
        }

        if (view instanceof CompoundButton) {
            LOG.log('d', "view is CompoundButton");
            CompoundButton checkbox = (CompoundButton) view;
            builder.setChecked(checkbox.isChecked());
        }
        // A ViewGroup that is not a TextView has neither text nor hint, so it always takes its
        // text from its descendants.
        if (TextUtils.isEmpty(hint) && TextUtils.isEmpty(text)) {
            if (view instanceof ViewGroup) {
                builder.setText(findNestedText(event.getScreenRules(), view, 0));
            }
        }
        return builder.build();
    }

    /**
     * Adjust the lastPosition while touching a view that supports different touch masking
     */
    public void applyTouchSensitivity(View sensitiveView, VisibilityFlags flags, EventInfo event) {
        // Missing arguments record (-2, -2) as the touch position.
        if (flags == null || sensitiveView == null) {
            LOG.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", flags, sensitiveView);
            event.setTouchPosition(new Point(-2, -2));
            return;
        }

        final Point pt;
        // CENTER moves the touch to the view's on-screen center, and NONE records the invalid
        // point. Any other state leaves the position as it was.
        switch (flags.getTouchState()) {
            case CENTER:
                pt = ViewUtils.getCenterOnScreen(sensitiveView);
                break;
            case NONE:
                pt = EventInfo.INVALID_POINT;
                break;
            default:
                return;
        }
        event.setTouchPosition(pt);
    }

    @Override
    public String toString() {
        return TAG;
    }

    public final String getAccessibilityLabel(View view) {
        if (this.accessibilityLabelProvider != null) {
            return accessibilityLabelProvider.resolve(view);
        } else {
            return null;
        }
    }

    public final ViewDetails buildDialogInfo(EventInfo event) throws DiscardEventException {
        // Dialog events that are not alerts produce null, which process turns into a discard.
        if (event.getActionType() != EventType.Alert) {
            return null;
        }

        applyScreenInfo(event);
        final DialogTextCollector collector = createDialogVisitor(event.getScreenRules());
        final View view = event.getTargetView();
        final Pair<String, String> dialogTexts = extractDialogTexts(collector, event);

        final ViewDetails.Builder builder = ViewDetails.builder();
        String titleText = dialogTexts.first;
        String messageText = dialogTexts.second;

        // A dialog with no title and no message is kept only if its view, or its decor view,
        // contains an interactable view. It is then reported with null text and description.
        // Otherwise a diagnostic is written and the exception discards it.
        if (messageText == null && titleText == null) {
            FilterPredicate<View> filter = new FilterPredicate<View>() {
                @Override
                public boolean apply(View view) {
                    return ViewUtils.isInteractable(view);
                }
            };

            ViewMatcherFactory.ViewMatcher visitor = ViewMatcherFactory.create().withFilter(filter);
            dialogViewTraverser.traverse(view, visitor);
            if (!visitor.hasMatches()) {
                if (event.getDecorView() != null) {
                    dialogViewTraverser.traverse(event.getDecorView(), visitor);
                }
            }

            if (!visitor.hasMatches()) {
                if (diagnostics != null) {
                    diagnostics.put("DISCARD_EVENT", String.format("Discard dialog event [screen: %s] as dialog does not contain title or message", event.getScreenInfo()));
                }
                LOG.log('e', "Could not extract title or message for alert dialog, no unerlying ui components found");
                throw new DiscardEventException("Dialog with no title or message");
            }
        }

        builder
                .setViewClass(Dialog.class)
                .setText(titleText)
                .setDesc(messageText);
        return builder.build();
    }

    public final String getTextOrHint(View view) {
        if (view instanceof TextView) {
            final TextView tv = (TextView) view;
            CharSequence text;
            // Text is preferred over hint, and neither counts when empty.
            if (!TextUtils.isEmpty(tv.getText())) {
                text = tv.getText();
            } else if (!TextUtils.isEmpty(tv.getHint())) {
                text = tv.getHint();
            } else {
                return null;
            }
            return text.toString();
        } else {
            return null;
        }
    }

    public final ViewDetails buildTouchInfo(EventInfo triggerEvent) {
        final View parentView = triggerEvent.getParentView();
        // Touch events use the parent view and request a title-anchored selector, which
        // buildViewInfo retries without if it comes out empty.
        if (parentView == null) {
            return null;
        }
        return buildViewInfo(parentView, triggerEvent, true);
    }

    /**
     * Visits from the start view upward and builds three paths: id/class, configured-settings, and
     * (when a title is required) a title path that is never reset. foundUnmasked records whether
     * any visited view is unmasked.
     */
    public static class SelectorCollector extends ViewTraverser.ViewVisitor {
        public final XPathBuilder<View> idClassSelector;
        public XPathBuilder<View> titleSelector;
        public final XPathBuilder<View> selectorBuilder;
        public final boolean requireTitle;
        public boolean foundTitleView = false;
        public final ScreenRules classifier;
        public boolean foundUnmasked = false;

        public SelectorCollector(boolean requireTitle, ScreenRules analyzer, ServiceLocator context) {
            this.requireTitle = requireTitle;
            classifier = analyzer;
            idClassSelector = XPathBuilder.createAnchored(ViewTraverser.ID_PATH_SETTINGS);
            // titleSelector exists only when a title is required, and it stays null otherwise. The
            // configured-settings path takes its settings from the Config service.
            if (requireTitle) {
                titleSelector = XPathBuilder.createAnchored(ViewTraverser.ID_PATH_SETTINGS);
            }
            selectorBuilder = XPathBuilder.createAnchored(SelectorSettings.parse((Config) context.getService(11)));
        }

        public static boolean hasUnmasked(SelectorCollector collector) {
            return collector.foundUnmasked;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            final ViewParent parent = view.getParent();
            // The walk stops at a view whose parent is not a ViewGroup, so that topmost view is
            // never pushed onto any path.
            if (parent == null || !(parent instanceof ViewGroup) || (view == parent)) {
                getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return ViewTraverser.VisitResult.Stop;
            }

            boolean interactable = ViewUtils.isInteractable(view);
            // At the first interactable view, the id/class and settings paths are emptied, so they
            // start from that view. The title path keeps every view pushed before it.
            if (!foundTitleView && requireTitle && interactable) {
                // reset selector path on first title component
                foundTitleView = true;
                idClassSelector.reset();
                selectorBuilder.reset();
            }

            VisibilityFlags flags = this.classifier.resolveView(view, null, false);
            if (flags.isUnmasked()) {
                foundUnmasked = true;
            }
            idClassSelector.push(view);
            selectorBuilder.push(view);
            if (titleSelector != null) {
                titleSelector.push(view);
            }
            return ViewTraverser.VisitResult.Continue;
        }

        public String getPreferredSelector() {
            // Uses the title path when it exists, otherwise the id/class path.
            XPathBuilder<View> currentBuilder = titleSelector != null ? titleSelector : idClassSelector;
            return currentBuilder.buildPath();
        }

        public String getIdClassSelector() {
            return idClassSelector.buildPath();
        }

        public String getSelectorForBuilder() {
            return selectorBuilder.buildPath();
        }
    }

    public static class DialogTextCollector extends ViewTraverser.BaseVisitor {
        public final ScreenRules viewClassifier;
        public final boolean sensitiveData;
        /**
         * Texts are keyed by their on-screen top y, so the first entry is the topmost text. Two
         * texts at the same y keep only the later one.
         */
        public final NavigableMap<Integer, CharSequence> textsByPosition = new TreeMap<>();
        public CharSequence title;
        public boolean hasSensitiveText = false;

        public DialogTextCollector(ScreenRules analyzer) {
            viewClassifier = analyzer;
            // When the rules include selector or named rules, traversal is asked to produce
            // selectors so those rules can match.
            sensitiveData = viewClassifier.hasSelectorRules() || viewClassifier.hasNamedRules();
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return null;
        }

        @Override
        public ViewTraverser.TraversalOptions getTraversalOptions() {
            ViewTraverser.TraversalOptions.Builder builder = ViewTraverser.TraversalOptions.Builder.create();
            if (sensitiveData) {
                builder.withSelectors();
            }
            return builder.build();
        }

        @Override
        public ViewTraverser.VisitResult visit(String selector, String selectorText, View view) {
            final boolean isVisible = view.getVisibility() == View.VISIBLE;
            final boolean isButton = view instanceof Button;

            VisibilityFlags flags = this.viewClassifier.resolveRule(MaskingManager.describeView(view, selector, MaskingManager.PROBE_FLAGS, true), view.getClass());
            // Views that are sensitive, not visible, or are Buttons are skipped along with their
            // children. Only sensitive ones set hasSensitiveText.
            if (!flags.isSensitive() && isVisible && !isButton) {
                if (view instanceof TextView) {
                    final TextView tv = (TextView) view;
                    final CharSequence text = tv.getText();
                    // A view of class DialogTitle sets the title even when its text is empty. It
                    // then stays out of textsByPosition.
                    if (view.getClass().getSimpleName().equals("DialogTitle")) {
                        title = text;
                    } else if (!TextUtils.isEmpty(text)) {
                        final int[] loc = new int[2];
                        view.getLocationOnScreen(loc);
                        textsByPosition.put(loc[1], text);
                    }
                }
            } else {
                getLogger().log('d', "DialogViewVisitor: skipping view %s", view);
                if (flags.isSensitive()) {
                    hasSensitiveText = true;
                }
                return ViewTraverser.VisitResult.IgnoreChildren;
            }
            return ViewTraverser.VisitResult.Continue;
        }

        /**
         * Returns a single string if only one text remains after the title was taken
         */
        public String getSingleText() {
            settleTitle();
            if (textsByPosition.size() == 1) {
                return textsByPosition.firstEntry().getValue().toString();
            }
            return null;
        }

        public String getTitle() {
            settleTitle();
            if (TextUtils.isEmpty(title)) {
                return null;
            } else {
                return title.toString();
            }
        }

        /**
         * Without a DialogTitle, the topmost text becomes the title and is removed from the map.
         * Given "Delete?" at y=100 and "Cannot be undone" at y=200, the title is "Delete?" and
         * getSingleText returns "Cannot be undone". Three texts would leave two, so the message is
         * null. An empty title with sensitive text seen becomes the masked placeholder. Calling it
         * again changes nothing once the title is set.
         */
        public final void settleTitle() {
            if (title == null && !textsByPosition.isEmpty()) {
                title = textsByPosition.pollFirstEntry().getValue();
            }
            if (TextUtils.isEmpty(title) && hasSensitiveText) {
                title = "*****";
            }
        }
    }
}
