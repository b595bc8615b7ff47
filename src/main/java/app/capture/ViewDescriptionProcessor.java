/*
 * Builds the JSON payload that describes each event and sets it as the event's payload: an
 * ErrorReport for debug events and an EventDescription for the rest. Static tables map view
 * classes to category names and to ordered attribute lists, looked up through ClassHierarchyMap,
 * with fallbacks to the class's simple name or DEFAULT_ATTRIBUTES. For touch, view and dialog
 * events the description comes from the event's ViewDetails, and masked views hide their text,
 * value and content description. Activity and Fragment events set the shared activityChanged flag,
 * and the next tap or long press clears it and is marked as the first tap.
 */
package app.capture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.common.CollectionUtils;
import app.common.OrientationUtils;
import app.event.EventKind;
import app.event.EventType;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.event2.TextElement;
import app.payload.ErrorReport;
import app.payload.EventDescription;
import app.views.ClassHierarchyMap;
import app.views.ViewDetails;
import app.views.ViewUtils;
import app.json.JsonConvertible;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.web.TouchData;

public class ViewDescriptionProcessor extends BaseProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(ViewDescriptionProcessor.class);
    /**
     * Category names per view class. getViewName falls back to the class's simple name when the
     * lookup gives an empty or null name.
     */
    public static final ClassHierarchyMap<String> SCREEN_NAMES = new ClassHierarchyMap<>();
    /**
     * The fallback attribute order for classes without an entry in ATTRIBUTES_BY_CLASS, in the
     * same order as the TextView list.
     */
    public static final List<ViewAttribute> DEFAULT_ATTRIBUTES;
    public static final ClassHierarchyMap<List<ViewAttribute>> ATTRIBUTES_BY_CLASS;

    //maps ordered list of attributes that should be used when searching for a named view
    // via event interrogation
    static {
        SCREEN_NAMES.put(TextView.class, "Label");
        SCREEN_NAMES.put(EditText.class, "Input");
        SCREEN_NAMES.put(Button.class, "Button");
        SCREEN_NAMES.put(CompoundButton.class, "CheckBox");
        SCREEN_NAMES.put(RadioButton.class, "RadioButton");
        SCREEN_NAMES.put(DatePicker.class, "DateSelector");
        SCREEN_NAMES.put(Activity.class, "Activity");
        SCREEN_NAMES.put(Dialog.class, "AlertDialog");
        SCREEN_NAMES.put(WebView.class, "WebView");
        SCREEN_NAMES.put(ImageView.class, "ImageView");
        DEFAULT_ATTRIBUTES = new ArrayList<>(Arrays.asList(ViewAttribute.Tag, ViewAttribute.Text,
                                                           ViewAttribute.ContentDescription, ViewAttribute.Id, ViewAttribute.Class));
        ATTRIBUTES_BY_CLASS = new ClassHierarchyMap<>();
        // Order matters: findAttributeValue returns the first non-empty value, so a non-empty Tag
        // always outranks the rest.
        ATTRIBUTES_BY_CLASS.put(TextView.class,
                                new ArrayList<ViewAttribute>(Arrays.asList(ViewAttribute.Tag, ViewAttribute.Text,
                                                                           ViewAttribute.ContentDescription,
                                                                           ViewAttribute.Id, ViewAttribute.Class)));
        ATTRIBUTES_BY_CLASS.put(CompoundButton.class,
                                new ArrayList<ViewAttribute>(Arrays.asList(ViewAttribute.Tag, ViewAttribute.Id,
                                                                           ViewAttribute.Text, ViewAttribute.Class)));
        // Input fields list Hint and no Text, so a label drawn from this list never comes from the
        // typed content.
        ATTRIBUTES_BY_CLASS.put(EditText.class,
                                new ArrayList<ViewAttribute>(Arrays.asList(ViewAttribute.Tag, ViewAttribute.Hint,
                                                                           ViewAttribute.ContentDescription,
                                                                           ViewAttribute.Id, ViewAttribute.Class)));
        // TouchData entries offer only Tag and ContentDescription. If both are empty,
        // findAttributeValue returns null.
        ATTRIBUTES_BY_CLASS.put(TouchData.class,
                                new ArrayList<ViewAttribute>(Arrays.asList(ViewAttribute.Tag,
                                                                           ViewAttribute.ContentDescription)));
        // Dialogs try Tag, then ContentDescription, then Text, and list no Id or Class.
        ATTRIBUTES_BY_CLASS.put(Dialog.class,
                                new ArrayList<ViewAttribute>(Arrays.asList(ViewAttribute.Tag,
                                                                           ViewAttribute.ContentDescription,
                                                                           ViewAttribute.Text)));

    }

    // set on Activity or Fragment events, consumed by the next tap description
    public final AtomicBoolean activityChanged;

    /**
     * The flag object is shared with the caller, so it can also be set or read outside this
     * processor.
     */
    public ViewDescriptionProcessor(AtomicBoolean activityChangedFlag) {
        activityChanged = activityChangedFlag;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) {
        // PayLoad events, and a WebView's DOM snapshot, keep whatever description they already have.
        if (EventTypes.EventType.PayLoad == type || eventInfo.getEventType() == EventKind.domEvent) {
            return ProcessResult.Processed;
        }
        // The flag is set before the description is built. Only a later tap or long-press view
        // description clears it, so page events themselves never consume it.
        if (EventTypes.EventType.Activity == type || EventTypes.EventType.Fragment == type) {
            activityChanged.set(true);
        }

        JsonConvertible locationInfo;
        if (type == EventTypes.EventType.Debug) {
            locationInfo = buildDebugDescription(eventInfo);
        } else {
            locationInfo = buildEventDescription(type, eventInfo);
        }
        // Null comes from Touch, View or Dialog events without ViewDetails, and such events are
        // discarded.
        if (locationInfo == null) {
            LOG.log('w', "Could not build a ViewDescription for " + eventInfo.getDeviceInfo());
            return ProcessResult.Discard;
        }

        if (LOG.isEnabled()) {
            LOG.log('i', "event %s", locationInfo);
        }

        eventInfo.setPayload(locationInfo);
        return ProcessResult.Processed;
    }

    /**
     * For example, a Button maps to Button, while a class with no non-empty entry yields its own
     * simple name.
     */
    public final String getViewName(Class<?> clazz) {
        String screenName = SCREEN_NAMES.get(clazz);
        if (TextUtils.isEmpty(screenName)) {
            screenName = clazz.getSimpleName();
        }
        return screenName;
    }

    //attribute value getter
    public final String getAttributeValue(ViewDetails viewInfo, ViewAttribute attribute) {
        // Masked views return null for ContentDescription and Text, so findAttributeValue moves on
        // to the next attribute. Hint, Id, Class and Tag are returned even for masked views. Rect
        // appears in none of the attribute lists here.
        switch (attribute) {
        case ContentDescription:
            return viewInfo.isMasked() ? null : viewInfo.getDesc();
        case Text:
            return viewInfo.isMasked() ? null : viewInfo.getText();
        case Hint:
            return viewInfo.getHint();
        case Id:
            return viewInfo.getId();
        case Class:
            return viewInfo.getViewClass().getSimpleName();
        case Rect:
            return ViewUtils.toShortString(viewInfo.getBounds());
        case Tag:
            return viewInfo.getTag();
        default:
            return null;
        }
    }

    /**
     * The replacement is returned only when first is null, so an empty string is kept.
     */
    public static <T> T firstNonNull(final T first, T replacement) {
        return (first != null ? first : replacement);
    }

    /**
     * Returns the first non-empty value along the class's attribute list, or null. Example: for a
     * masked TextView with an empty tag and id login, Tag is empty, Text and ContentDescription
     * are null because of masking, and Id gives login.
     */
    public final String findAttributeValue(ViewDetails viewInfo) {
        final List<ViewAttribute> attributes = getAttributesFor(viewInfo.getViewClass());
        for (ViewAttribute attribute : attributes) {
            final String value = getAttributeValue(viewInfo, attribute);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A RadioButton yields its text, other CompoundButtons yield ON or OFF from the checked state,
     * and everything else yields its text. RadioButton must be tested first because it is itself a
     * CompoundButton.
     */
    public static String getCheckedValue(ViewDetails viewInfo) {
        if (viewInfo.isMasked()) {
            return null;
        } // masked elements don't expose current value

        if (RadioButton.class.isAssignableFrom(viewInfo.getViewClass())) {
            return viewInfo.getText();
        }
        if (CompoundButton.class.isAssignableFrom(viewInfo.getViewClass())) {
            return viewInfo.isChecked() ? "ON" : "OFF";
        }
        return viewInfo.getText();
    }

    /**
     * Copies the text of non-rendered elements and removes them from the passed collection, so the
     * event's pending texts are consumed once and rendered ones stay. The collection must support
     * iterator removal. A null or empty input returns null, while input in which every element is
     * rendered returns an empty list.
     */
    public final Collection<String> drainPendingNames(final Collection<TextElement> childEvents) {
        if (CollectionUtils.isNullOrEmpty(childEvents)) {
            return null;
        }
        ArrayList<String> texts = new ArrayList<>(childEvents.size());

        Iterator<TextElement> iter = childEvents.iterator();
        while (iter.hasNext()) {
            TextElement element = iter.next();
            if (!element.isRender()) {
                texts.add(element.getText());
                iter.remove();
            }
        }
        return texts;
    }

    /**
     * A null lookup selects DEFAULT_ATTRIBUTES. The shared static list itself is returned, so
     * callers must not modify it.
     */
    public final List<ViewAttribute> getAttributesFor(final Class<?> viewClass) {
        // Extracting class to find every time appropriate list of attributes
        List<ViewAttribute> attributes = ATTRIBUTES_BY_CLASS.get(viewClass);
        if (attributes == null) {
            // Default list of attributes for every unknown element class
            attributes = DEFAULT_ATTRIBUTES;
        }
        return attributes;
    }

    public enum ViewAttribute {
        ContentDescription,
        Text,
        Hint,
        Id,
        Class,
        Rect,
        Tag
    }

    /**
     * toString returns this simple class name.
     */
    public static final String TAG = ViewDescriptionProcessor.class.getSimpleName();

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * The previous screen is used only for page events, as the previous application page.
     */
    public EventDescription buildEventDescription(final EventTypes.EventType eventType, final EventInfo eventInfo) {
        String tag = eventInfo.getPreviousScreen();

        EventDescription.Builder eventDescriptionBuilder =
                EventDescription.of(eventInfo.getActionType(), eventInfo.getScreenName());

        // Touch, View and Dialog use their own builder from buildViewDescription. The builder
        // created above serves only the remaining cases.
        switch (eventType) {
        case Touch:
        case View:
        case Dialog:
            if (eventInfo.getDeviceInfo() == null) {
                LOG.log('w', "View Info is null, there won't be a EventDescription associated with last User event");
                return null;
            } else {
                return buildViewDescription(eventInfo);
            }

        case StartScreenName:
        case Activity:
        case Fragment:
        case PageUnload:
            // Label and title start as the screen name and fall back to the activity class's
            // simple name when that is empty. For Activity events the activity name overrides
            // them, and for Fragment events the joined fragment names do, or the best screen name
            // when that join is empty.
            Class activityClass = eventInfo.getActivityClass();
            String fragmentName = eventInfo.getScreenName();

            if (activityClass != null) {
                eventDescriptionBuilder.setCategory(getViewName(activityClass));
                if (TextUtils.isEmpty(fragmentName)) {
                    fragmentName = activityClass.getSimpleName();
                }
            }
            if (eventType == EventTypes.EventType.Activity && !TextUtils.isEmpty(eventInfo.getScreenInfo().getActivityName())) {
                fragmentName = eventInfo.getScreenInfo().getActivityName();
            }
            // Fragment events always get category Fragment, replacing any category set from the
            // activity class.
            if (eventType == EventTypes.EventType.Fragment) {
                eventDescriptionBuilder = eventDescriptionBuilder.setCategory("Fragment").setFragment(true);
                fragmentName = TextUtils.isEmpty(eventInfo.getScreenInfo().joinFragmentNames()) ? eventInfo.getScreenInfo().getBestName() : eventInfo.getScreenInfo().joinFragmentNames();
            }

            if (!TextUtils.isEmpty(tag)) {
                eventDescriptionBuilder.setPrevApplicationPage(tag);
            }
            // drainPendingNames removes the event's non-rendered texts while this list is being
            // built.
            return eventDescriptionBuilder.setLabel(fragmentName)
                    .setActivity(eventInfo.getScreenInfo().getActivityName())
                    .setTitle(fragmentName)
                    .setTexts(drainPendingNames(eventInfo.getTexts()))
                    .build();

        case Tilt:
            // The label is the name of the event's orientation value.
            return eventDescriptionBuilder.setLabel(OrientationUtils.orientationName(eventInfo.getOrientation()))
                    .setCategory("Device").build();

        case Key:
            return eventDescriptionBuilder.setLabel(eventInfo.getActionType().toString())
                    .setTexts(drainPendingNames(eventInfo.getTexts())).setCategory("Hardware Key").build();

        case AppBackground:
            return eventDescriptionBuilder.setLabel("AppBackground").setCategory(eventInfo.getActionType().toString())
                    .build();

        // TouchData is read without a null check, so Web events need it set.
        case Web:
            TouchData touchData = eventInfo.getTouchData();
            return eventDescriptionBuilder.setLabel(touchData.getLabel())
                    .setCategory(touchData.getCategory())
                    .setText(touchData.getText()).setVisualName(touchData.getVisualName())
                    .setWidth(touchData.getWidth())
                    .setHeight(touchData.getHeight()).build();

        default:
        }

        // Remaining types get a description holding only the action type and screen name.
        return eventDescriptionBuilder.build();
    }

    /**
     * Debug events produce an ErrorReport with the debug id, start time, debug and error messages,
     * and previous events.
     */
    public final JsonConvertible buildDebugDescription(EventInfo eventInfo) {
        return ErrorReport.newBuilder().withId(eventInfo.getDebugId()).withTimestamp(eventInfo.getStartTime())
                .withMessage(eventInfo.getDebugMessage()).withErrorMessage(eventInfo.getErrorMessage()).withPreviousEvents(
                eventInfo.getPreviousEvents()).build();
    }

    /**
     * The point is the touch position when one is present, and otherwise the top-left corner of
     * the view bounds.
     */
    public final EventDescription buildViewDescription(EventInfo eventInfo) {
        ViewDetails viewInfo = eventInfo.getDeviceInfo();
        if(null == viewInfo) return null;
        final Point topLeft = ViewUtils.getTopLeft(viewInfo.getBounds());
        final EventDescription.Builder builder = EventDescription.newBuilder();
        builder.setPoint(eventInfo.getTouchPosition() != null ? eventInfo.getTouchPosition() : topLeft);

        final String value, name;
        // Masked views show five asterisks for both the visual name and the value.
        if (viewInfo.isMasked()) {
            name = value = "*****";
        } else {
            value = getCheckedValue(viewInfo);
            name = viewInfo.getLabel();
        }

        // A negative index means there is none, and it is left unset.
        int index = viewInfo.getIndex();
        if (index >= 0) { builder.setIndex(index); }

        // Because of short-circuiting, only tap or long-press actions touch the flag. getAndSet
        // clears it atomically, so only the first such action after a page change is marked as the
        // first tap.
        final boolean changed =
                EventType.isTapOrLongPress(eventInfo.getActionType()) && activityChanged.getAndSet(false);
        Class<?> viewClass = viewInfo.getViewClass();
        // The id falls back to the string 0 when the view has none, and masked views get a null
        // content description.
        return builder.setEventType(eventInfo.getActionType()).setFirstTap(changed).setVisualName(name).setText(
                value).setCategory(getViewName(viewClass)).setClassName(viewClass.getSimpleName())
                .setLabel(findAttributeValue(viewInfo)).setTitle(eventInfo.getScreenName()).setActivity(
                eventInfo.getScreenInfo().getActivityName()).setId(firstNonNull(viewInfo.getId(), "0"))
                .setTouchStart(eventInfo).setTouchEnd(eventInfo).setSelector(
                viewInfo.getSelector()).setPosition(viewInfo.getPosition()).setTexts(
                drainPendingNames(eventInfo.getTexts())).setContentDescription(viewInfo.isMasked() ? null : viewInfo.getDesc()).build();
    }
}
