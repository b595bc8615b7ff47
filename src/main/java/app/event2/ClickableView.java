package app.event2;

import android.graphics.Rect;

import app.json.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clickable view of the screen with its visible rectangle, for the click map.
 */
public class ClickableView implements JsonConvertible {
    /**
     * A null selector or id leaves its key out, since JSONObject.put with a null value removes the
     * key.
     */
    public final String selector;
    public final String viewId;
    public final Rect rect;

    public ClickableView(String selector, String viewId, Rect visibleRect) {
        this.selector = selector;
        this.viewId = viewId;
        this.rect = visibleRect;
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("selector", selector);
            json.put("id", viewId);
            // Without a rectangle only selector and id are written; the x, y, width and height
            // keys are left out.
            if (rect != null) {
                json.put("x", rect.left);
                json.put("y", rect.top);
                json.put("width", rect.width());
                json.put("height", rect.height());
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
