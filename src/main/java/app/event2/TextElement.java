/*
 * Captures a text view's text and styling, that is colour, line count, size, bounds and alignment,
 * and serializes them to JSON. The encrypted text replaces the plain text once it is set. create
 * reads the values from a TextView, alignmentOf maps Android alignment and gravity to left, center
 * or right, and setTransformation records a transformation and sets isRender to match. equals and
 * hashCode cover every field, including the mutable ones.
 */
package app.event2;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import static agent2.StringBuilders.withText;
import static app.common.JsonUtils.colorToJson;
import static app.common.JsonUtils.nullToString;
import static app.common.JsonUtils.putEscapedString;
import static app.common.JsonUtils.putValue;
import static app.common.JsonUtils.rectToJson;

import app.common.EscapingJsonObject;
import app.json.JsonConvertible;
import org.json.JSONObject;

public class TextElement implements JsonConvertible{
    public final String text;
    /**
     * When non-null, it replaces text in the JSON output.
     */
    public String encryptedText;
    public final Integer color;
    public final Integer numberOfLines;
    public final Integer size;
    public final Rect location;
    public final String alignment;
    public String transformation;
    /**
     * Set by the constructor, then overwritten by every setTransformation call.
     */
    public boolean isRender;

    public TextElement(String text, Integer color, Integer numberOfLines, Integer size, Rect location, String alignment, boolean isRender) {
        this.color = color;
        this.numberOfLines = numberOfLines;
        this.size = size;
        this.location = location;
        this.alignment = alignment;
        this.text = text;
        this.isRender = isRender;
    }

    public TextElement(String text) {
        // Leaves every styling field null and isRender false.
        this(text, null, null, null, null, null, false);
    }

    /**
     * A null view gives null. The float text size is rounded, so 14.6 px becomes 15, and isRender
     * starts false.
     */
    public static TextElement create(TextView view, final String text, Rect bounds) {
        if (view==null) {
            return null;
        }
        return new TextElement(
                text,
                view.getCurrentTextColor(),
                view.getLineCount(),
                Math.round(view.getTextSize()),
                bounds,
                TextElement.alignmentOf(view),
                false);
    }

    /**
     * Start alignments map to left and end alignments to right, without regard to layout
     * direction. Any value not listed, including TEXT_ALIGNMENT_INHERIT, falls through to left.
     */
    public static String alignmentOf(TextView view) {
        int alignment = view.getTextAlignment();
        switch (alignment) {
            case View.TEXT_ALIGNMENT_VIEW_START:
            case View.TEXT_ALIGNMENT_TEXT_START:
                return "left";
            case View.TEXT_ALIGNMENT_CENTER:
                return "center";
            case View.TEXT_ALIGNMENT_VIEW_END:
            case View.TEXT_ALIGNMENT_TEXT_END:
                return "right";
            case View.TEXT_ALIGNMENT_GRAVITY:
                // The mask keeps the horizontal bits, including the relative START and END flags.
                // For example, CENTER reduces to CENTER_HORIZONTAL and gives center, while END
                // stays END and gives right; unmatched gravity falls through to left.
                int gravity = view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
                switch (gravity) {
                    case Gravity.RIGHT:
                    case Gravity.END:
                        return "right";
                    case Gravity.LEFT:
                    case Gravity.START:
                        return "left";
                    case Gravity.CENTER:
                    case Gravity.CENTER_HORIZONTAL:
                        return "center";
                }
        }
        return "left";
    }

    @Override
    public JSONObject toJson() {
        final EscapingJsonObject json = new EscapingJsonObject();
        putValue(json, "color", colorToJson(color));
        putValue(json, "numberOfLines", numberOfLines);
        putValue(json, "size", size);
        // Whenever encrypted text has been set, it is written under the key text instead of the
        // plain text.
        putEscapedString(json, "text", encryptedText == null ? text : encryptedText);
        putValue(json, "loc", rectToJson(location));
        putValue(json, "alignment", alignment);
        putValue(json, "transformation", transformation);
        putValue(json, "isRender", isRender);
        return json;
    }

    public void setEncryptedText(String newText) {
        encryptedText = newText;
    }

    public TextElement setTransformation(String transformation) {
        // A non-null transformation sets isRender true and null sets it false, replacing whatever
        // the constructor stored; the method returns this so calls can be chained.
        this.isRender = transformation != null;
        this.transformation = transformation;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TextElement that = (TextElement) o;

        // Mutable encryptedText, transformation and isRender take part, so changing them after the
        // element is used as a hash key changes its equality and hash.
        if (isRender != that.isRender) {
            return false;
        }
        if (!text.equals(that.text)) {
            return false;
        }
        if (encryptedText != null ? !encryptedText.equals(that.encryptedText) : that.encryptedText != null) {
            return false;
        }
        if (color != null ? !color.equals(that.color) : that.color != null) {
            return false;
        }
        if (numberOfLines != null ? !numberOfLines.equals(that.numberOfLines) : that.numberOfLines != null) {
            return false;
        }
        if (size != null ? !size.equals(that.size) : that.size != null) {
            return false;
        }
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        }
        if (alignment != null ? !alignment.equals(that.alignment) : that.alignment != null) {
            return false;
        }
        return transformation != null ? transformation.equals(that.transformation) : that.transformation == null;
    }

    public String getText() {
        return this.text;
    }

    public String getTransformation() {
        return this.transformation;
    }

    public boolean isRender() {
        return this.isRender;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the multiplier 31; null fields add 0, and
        // isRender adds 1 or 0.
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows plain and encrypted text side by side, unlike toJson, and leaves out isRender.
        return withText("TextInfo{")
                .append("text='").append(text).append('\'')
                .append(", encryptedText='").append(nullToString(encryptedText)).append('\'')
                .append(", color=").append(nullToString(color))
                .append(", numberOfLines=").append(nullToString(numberOfLines))
                .append(", size=").append(nullToString(size))
                .append(", loc=").append(nullToString(location))
                .append(", alignment='").append(nullToString(alignment)).append('\'')
                .append(", transformation='").append(nullToString(transformation)).append('\'')
                .append('}').toString();
    }
}
