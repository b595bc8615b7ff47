/*
 * Records identifying and descriptive properties of one Android view when the object is
 * constructed, to serve as masking data. toJson exports only the identifying subset. The text,
 * hint, placeholder and inputType fields show up only in toString.
 */
package app.event2;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import app.common.EscapingJsonObject;
import app.common.JsonUtils;
import app.json.JsonConvertible;
import app.views.ViewUtils;

public class MaskingInfo implements JsonConvertible {
    public String text;
    public String id;
    public String selector;
    public String viewId;
    public String accLabel;
    public String className;
    public Rect rect;
    public String hint;
    public String placeholder;
    public String inputType;

    public MaskingInfo(View view, String selector, String viewId) {
        this.id = ViewUtils.getIdentifierName(view);
        this.selector = selector;
        this.viewId = viewId;
        this.accLabel = ViewUtils.toStringOrNull(view.getContentDescription());
        // getTooltipText exists only from API level 26, so on older devices hint stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.hint = ViewUtils.toStringOrNull(view.getTooltipText());
        }

        this.className = view.getClass().getSimpleName();
        this.rect = ViewUtils.getBoundsOnScreen(view);

        // Any TextView, editable or not, supplies its hint as placeholder and the name of its
        // input type.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            this.placeholder = ViewUtils.toStringOrNull(textView.getHint());
            this.inputType = ViewUtils.getInputTypeName(textView.getInputType());
            // Visible text is captured only for TextViews that are not EditText, so for editable
            // fields text stays null.
            if (!(view instanceof EditText)) {
                this.text = ViewUtils.toStringOrNull(textView.getText());
            }
        }
    }

    @Override
    public JSONObject toJson() {
        // rect is written through JsonUtils.rectToJson rather than as the Rect object itself.
        EscapingJsonObject json = new EscapingJsonObject();
        JsonUtils.putValue(json, "id", this.id);
        JsonUtils.putValue(json, "selector", this.selector);
        JsonUtils.putValue(json, "viewId", this.viewId);
        JsonUtils.putValue(json, "accLabel", this.accLabel);
        JsonUtils.putValue(json, "className", this.className);
        JsonUtils.putValue(json, "rect", JsonUtils.rectToJson(this.rect));
        return json;
    }

    @Override
    public String toString() {
        return "MaskingInfo{" +
                "text='" + text + '\'' +
                ", id='" + id + '\'' +
                ", selector='" + selector + '\'' +
                ", viewId='" + viewId + '\'' +
                ", accLabel='" + accLabel + '\'' +
                ", className='" + className + '\'' +
                ", rect=" + rect +
                ", hint='" + hint + '\'' +
                ", placeholder='" + placeholder + '\'' +
                ", inputType='" + inputType + '\'' +
                '}';
    }
}
