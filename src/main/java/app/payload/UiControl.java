package app.payload;

import static app.common.EscapingJsonObject.wrapObjects;
import static app.common.JsonUtils.getStringOrNull;
import static app.common.JsonUtils.pointToJson;
import static app.common.JsonUtils.putEscapedString;
import static app.common.JsonUtils.putValue;
import static java.util.Collections.singletonList;

import app.common.EscapingJsonObject;
import app.event.EventType;
import app.event2.EventInfo;
import app.json.JsonConvertible;
import app.touch.TouchTarget;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an event payload that may hold a "control" object.
 */

public class UiControl implements JsonConvertible {

  /**
   * Shared instance returned by getControl whenever the payload has no usable "control" object, so
   * every such UiControl hands back this same object.
   */
  public static final JSONObject EMPTY = new JSONObject();
  /**
   * The payload root; toJson and toString expose it directly, and toBuilder gives a builder that
   * writes into this same object.
   */
  public JSONObject element;

  public UiControl(JSONObject element) {
    this.element = element;
  }

  /**
   * Create a new UiControl payload builder.
   *
   * @param action the value of {@link ControlBuilder#setAction(EventType) action} for the control
   *     to be created.
   * @param applicationPage the name of the application page in which the target view is present.
   * @return a new ControlBuilder populated with initial values.
   */
  public static ControlBuilder create(EventType action, String applicationPage) {
    // The action goes to the payload root, while the application page goes into the "control"
    // object as both "parent" and "applicationPage".
    return builder().setAction(action).setApplicationPage(applicationPage);
  }

  /**
   * Convert a given UiControl object into a new {@link ControlBuilder} working on the same payload.
   *
   * @param control the control to convert to a ControlBuilder.
   * @return a new ControlBuilder populated with existing values.
   */
  public static ControlBuilder toBuilder(UiControl control) {
    // The builder works on control.element itself, so later setters change this UiControl's
    // payload too.
    return new ControlBuilder(control.element);
  }

  /**
   * Create a new, empty ControlBuilder.
   *
   * @return a new ControlBuilder.
   */
  public static ControlBuilder builder() {
    return new ControlBuilder();
  }

  /**
   * Convert a given UiControl object into a new {@link ControlBuilder} whose payload is wrapped
   * for the "control" key.
   *
   * @param control the control to convert to a ControlBuilder.
   * @return a new ControlBuilder populated with existing values.
   */
  public static ControlBuilder builderFrom(UiControl control) throws JSONException {
    // Unlike toBuilder, the builder receives the result of wrapObjects for the "control" key
    // rather than control.element itself.
    return new ControlBuilder(wrapObjects(control.element, ControlBuilder.getKeys()));
  }

  @Override
  public JSONObject toJson() {
    return element;
  }

  /**
   * Returns EMPTY both when "control" is absent and when it holds something other than a JSON
   * object, so the getters below always have an object to read from.
   */
  public final JSONObject getControl() {
    try {
      return element.getJSONObject("control");
    } catch (JSONException e) {
      return EMPTY;
    }
  }

  public String getDescription() {
    return getStringOrNull(getControl(), "description");
  }

  public String getInput() {
    return getStringOrNull(getControl(), "input");
  }

  public String getVisualName() {
    return getStringOrNull(getControl(), "visualName");
  }

  @Override
  public String toString() {
    return element.toString();
  }

  /**
   * Builder to construct the payload for the "control" object associated with the {@link UiControl}
   * event. <br>
   * Values marked as control values are written to the "control" object, the others to the root
   * of the payload.
   */
  public static class ControlBuilder {

    /**
     * The only key handed to wrapObjects by builderFrom.
     */
    public static final Collection<String> CONTROL_KEYS = singletonList("control");
    public final JSONObject root;
    /**
     * Holds the nested object while the root has no "control" key; it only becomes part of root
     * when build() attaches it.
     */
    public JSONObject control;

    public ControlBuilder(JSONObject root) {
      this.root = root;
    }

    public ControlBuilder() {
      this(new JSONObject());
    }

    public static Collection getKeys() {
      return CONTROL_KEYS;
    }

    /**
     * Set the "viewId" control value.
     *
     * @param viewId the identifier of the target view.
     * @return this UiControl builder.
     */
    public ControlBuilder setViewId(String viewId) {
      putValue(controlObject(), "viewId", viewId);
      return this;
    }

    /**
     * Set the "componentId" control value.
     *
     * @param componentId the identifier of a component within the target view.
     * @return this UiControl builder.
     */
    public ControlBuilder setComponentId(String componentId) {
      putValue(controlObject(), "componentId", componentId);
      return this;
    }

    /**
     * Set the "visualName" control value.
     *
     * @param visualName the visible name of the source of interaction.
     * @return this UiControl builder.
     */
    public ControlBuilder setVisualName(String visualName) {
      putValue(controlObject(), "visualName", visualName);
      return this;
    }

    /**
     * Put the "visualName" control value through {@link #putInControl(String, String)}.
     *
     * @param visualName the visible name of the source of interaction.
     * @return this UiControl builder.
     */
    public ControlBuilder putVisualName(String visualName) {
      // Writes nothing on a builder from builder() or create(), because controlObject() then
      // returns a plain JSONObject rather than an EscapingJsonObject.
      return putInControl("visualName", visualName);
    }

    /**
     * Set the "selectedIdx" control value.
     *
     * @param selectedIdx the index of the target view in its parent container
     * @return this UiControl builder.
     */
    public ControlBuilder setSelectedIndex(int selectedIdx) {
      putValue(controlObject(), "selectedIdx", selectedIdx);
      return this;
    }

    /**
     * Set the "location" control value. Nothing is written for a null point or for
     * {@link EventInfo#INVALID_POINT}.
     *
     * @param coordinates the location of the target view.
     * @return this UiControl builder.
     */
    public ControlBuilder setLocation(android.graphics.Point coordinates) {
      // Compares by reference, so only the INVALID_POINT instance itself is skipped; another Point
      // with the same coordinates is still written.
      if (coordinates != null && coordinates != EventInfo.INVALID_POINT) {
        putValue(controlObject(), "location", pointToJson(coordinates));
      }
      return this;
    }

    /**
     * Set the "action" of the payload.
     *
     * @param delegateType the type of interaction, or null.
     * @return this UiControl builder.
     */
    public ControlBuilder setAction(EventType action) {
      putValue(root, "action", action != null ? action.toString() : null);
      return this;
    }

    /**
     * Add the "touchEnd" coordinates: the touch position of the event if it has one, otherwise the
     * points of its secondary target. Nothing is written when neither is usable.
     *
     * @return this UiControl builder.
     */
    public ControlBuilder setTouchEnd(EventInfo eventInfo) {
      // The touch position takes priority over the secondary target. An INVALID_POINT position
      // returns at once without falling back to the secondary target. A position gives a
      // one-element array; a secondary target gives all its points in order.
      TouchTarget subTarget = eventInfo.getSecondaryViewInfo();
      android.graphics.Point endPoint = eventInfo.getTouchPosition();
      JSONObject touchEnd = new JSONObject();
      JSONArray coordinates;
      if (endPoint != null) {
        if (endPoint == EventInfo.INVALID_POINT) {
          return this;
        }
        coordinates = new JSONArray();
        coordinates.put(pointToJson(endPoint));
      } else if (subTarget != null) {
        coordinates = toJsonArray(subTarget);
      } else {
        return this;
      }
      putValue(touchEnd, "coordinates", coordinates);
      // touchEnd is written to the root, not to the "control" object.
      putValue(root, "touchEnd", touchEnd);
      return this;
    }

    /**
     * Set the "accLabel" control value.
     *
     * @param accLabel an accessibility label associated with this view.
     * @return this UiControl builder.
     */
    public ControlBuilder setAccLabel(String accLabel) {
      putValue(controlObject(), "accLabel", accLabel);
      return this;
    }

    // Only writes the value when the control object is an EscapingJsonObject.
    public final ControlBuilder putInControl(String key, String value) {
      JSONObject jsonValue = controlObject();
      if (jsonValue instanceof EscapingJsonObject) {
        putEscapedString((EscapingJsonObject) jsonValue, key, value);
      }
      return this;
    }

    /**
     * Set the "viewContent" of the payload. Nothing is written for a null collection.
     *
     * @param collection a possibly empty collection of texts shown by the view.
     * @return this UiControl builder.
     */
    public ControlBuilder setViewContent(Collection<String> collection) {
      // An empty collection still writes an empty array; only null leaves "viewContent" unset.
      if (collection != null) {
        putValue(root, "viewContent", new JSONArray(collection));
      }
      return this;
    }

    /**
     * Mark the interaction as a first tap. Nothing is written when false.
     *
     * @param firstTap whether this was the first tap.
     * @return this UiControl builder.
     */
    public ControlBuilder setFirstTap(boolean firstTap) {
      // Passing false never clears an "isFirstTap" written earlier.
      if (firstTap) {
        putValue(root, "isFirstTap", Boolean.TRUE);
      }
      return this;
    }

    /**
     * Add the "touchStart" coordinates and the starting "coordinate": the touch position of the
     * event if it has one, otherwise the points and position of its target. Nothing is written when
     * neither is usable.
     *
     * @return this UiControl builder.
     */
    public ControlBuilder setTouchStart(EventInfo eventInfo) {
      android.graphics.Point position = eventInfo.getTouchPosition();
      JSONArray touches;
      if (position != null) {
        // As in setTouchEnd, the sentinel point stops here without trying the target.
        if (position == EventInfo.INVALID_POINT) {
          return this;
        }
        touches = new JSONArray();
        touches.put(pointToJson(position));
      } else {
        TouchTarget viewInfo = eventInfo.getViewInfo();
        if (viewInfo == null) {
          return this;
        }
        touches = toJsonArray(viewInfo);
        // In the fallback, "coordinate" is the target's own position, while "touchStart" lists its
        // recorded points. A target with three points therefore gives three coordinates plus one
        // position.
        position = viewInfo.getPosition();
      }
      putValue(root, "coordinate", pointToJson(position));
      JSONObject touchStart = new JSONObject();
      putValue(touchStart, "coordinates", touches);
      putValue(root, "touchStart", touchStart);
      return this;
    }

    /**
     * Points are taken in index order 0 to size-1; a target with size 0 gives an empty array.
     */
    public static JSONArray toJsonArray(TouchTarget viewInfo) {
      JSONArray touchHistory = new JSONArray();
      for (int i = 0; i < viewInfo.size(); i++) {
        android.graphics.Point point = viewInfo.get(i);
        touchHistory.put(pointToJson(point));
      }
      return touchHistory;
    }

    /**
     * Set the "nativeScreen" control value.
     *
     * @param nativeScreen the native screen identifier of the current view.
     * @return this ControlBuilder.
     */
    public ControlBuilder setNativeScreen(String nativeScreen) {
      putValue(controlObject(), "nativeScreen", nativeScreen);
      return this;
    }

    /**
     * Set the "isSegment" flag of the payload.
     *
     * @param isSegment whether this interaction is a segment.
     * @return this UiControl builder.
     */
    public ControlBuilder setSegment(boolean isSegment) {
      // Always writes, unlike setFirstTap, so false is recorded explicitly.
      putValue(root, "isSegment", isSegment);
      return this;
    }

    /**
     * Build a UiControl object from this builder, adding the control object if the payload has
     * none yet.
     *
     * @return an in-memory representation of the control payload.
     */
    public UiControl build() {
      // When root already has "control", setters have written straight into it through
      // controlObject(), so nothing needs attaching. Otherwise the cached object is added here,
      // and only if some control value was set.
      if (!root.has("control") && control != null) {
        putValue(root, "control", control);
      }
      return new UiControl(root);
    }

    /**
     * Re-reads root on every call so that a "control" already in root always wins over the cache.
     * If the key holds a non-object, the error is ignored and the cached or a new object is used.
     */
    public final JSONObject controlObject() {
      if (root.has("control")) {
        try {
          control = root.getJSONObject("control");
        } catch (JSONException ignore) {
        }
      }
      if (control == null) {
        control = new JSONObject();
      }
      return control;
    }

    /**
     * Set the "beaconValue" control value.
     *
     * @param beaconValue the value of a beacon mapped to the target of this interaction.
     * @return this UiControl builder.
     */
    public ControlBuilder setBeaconValue(String beaconValue) {
      putValue(controlObject(), "beaconValue", beaconValue);
      return this;
    }

    /**
     * Set the "isSensitive" control value.
     *
     * @param isSensitive whether this interaction is sensitive.
     * @return this UiControl builder.
     */
    public ControlBuilder setSensitive(boolean isSensitive) {
      putValue(controlObject(), "isSensitive", isSensitive);
      return this;
    }

    /**
     * Set the "className" control value.
     *
     * @param className the implementation class name of the target view.
     * @return this UiControl builder.
     */
    public ControlBuilder setClassName(String className) {
      putValue(controlObject(), "className", className);
      return this;
    }

    /**
     * Set the "description" control value.
     *
     * @param description a description of the control.
     * @return this UiControl builder.
     */
    public ControlBuilder setDescription(String description) {
      putValue(controlObject(), "description", description);
      return this;
    }

    /**
     * Put the "description" control value through {@link #putInControl(String, String)}.
     *
     * @param description a description of the control.
     * @return this ControlBuilder.
     * @see UiControl.ControlBuilder#putVisualName(String)
     */
    public ControlBuilder putDescription(String description) {
      return putInControl("description", description);
    }

    /**
     * Set the "input" control value.
     *
     * @param input the current content of the targeted editable view.
     * @return this ControlBuilder.
     * @see #putInput(String)
     */
    public ControlBuilder setInput(String input) {
      putValue(controlObject(), "input", input);
      return this;
    }

    /**
     * Put the "input" control value through {@link #putInControl(String, String)}.
     *
     * @param input the current content of the targeted editable view.
     * @return this ControlBuilder.
     * @see #setInput(String)
     */
    public ControlBuilder putInput(String input) {
      return putInControl("input", input);
    }

    /**
     * Set the "nativeClassName" control value.
     *
     * @param nativeClassName the native class name associated with the view.
     * @return this ControlBuilder.
     */
    public ControlBuilder setNativeClassName(String nativeClassName) {
      putValue(controlObject(), "nativeClassName", nativeClassName);
      return this;
    }

    /**
     * Set both the "parent" and the "applicationPage" control values.
     *
     * @param applicationPage the name of the application page of the interaction.
     * @return this ControlBuilder.
     */
    public ControlBuilder setApplicationPage(String applicationPage) {
      // "parent" and "applicationPage" always receive the same value.
      putValue(controlObject(), "parent", applicationPage);
      putValue(controlObject(), "applicationPage", applicationPage);
      return this;
    }

    /**
     * Set the "prevApplicationPage" control value.
     *
     * @param prevApplicationPage the name of the previous application page.
     * @return this ControlBuilder.
     */
    public ControlBuilder setPrevApplicationPage(String prevApplicationPage) {
      putValue(controlObject(), "prevApplicationPage", prevApplicationPage);
      return this;
    }

    /**
     * Set the "selector" control value.
     *
     * @param selector the selector of the target view.
     * @return this UiControl builder.
     */
    public ControlBuilder setSelector(String selector) {
      putValue(controlObject(), "selector", selector);
      return this;
    }
  }
}
