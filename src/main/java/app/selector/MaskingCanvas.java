/*
 * Masks text as it is drawn: the text-drawing methods of Canvas are overridden to hand a masked
 * copy of their text to the real Canvas method. drawGlyphs and the MeasuredText drawTextRun
 * replace their input as a whole instead. Two rule maps drive the masking, both keyed by
 * ViewUtils.hashIgnoreCase of the whole text: findRule reads ruleMap normally and extraRules while
 * maskAll is set. Masked output keeps the input length, so the caller's start, end, index and
 * count still fit. setRules and addRulesAndMask switch between the modes, and reset leaves masking
 * off until rules are set again.
 */
package app.selector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;
import android.text.TextUtils;

import agent.VisibilityFlags;
import app.masking.MaskingManager;
import app.views.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MaskingCanvas extends Canvas {
    /**
     * Returned by maskText, maskString and maskCharSequence for null or empty input; it is one
     * shared mutable buffer, so nothing may append to it.
     */
    public static final CharSequence EMPTY = new StringBuffer();
    /**
     * When true, glyph ids are zeroed, measured text is blanked, and rule lookups go to
     * extraRules, where a miss falls back to MaskingManager.MASK_FLAGS.
     */
    public boolean maskAll;
    /**
     * Rules for normal mode; a non-empty map on its own is enough for shouldMask to turn masking
     * on.
     */
    public final Map<Integer, VisibilityFlags> ruleMap;
    public final Map<Integer, VisibilityFlags> extraRules;

    /**
     * The entries are copied into a new map, so later changes to the caller's map do not reach
     * this canvas.
     */
    public MaskingCanvas(Map<Integer, VisibilityFlags> rules, Bitmap bitmap, boolean maskAll) {
        super(bitmap);
        this.ruleMap = new HashMap<>();
        this.maskAll = maskAll;
        this.extraRules = new HashMap<>();
        if (rules != null) {
            this.ruleMap.putAll(rules);
        }
    }

    public void reset() {
        this.extraRules.clear();
        this.ruleMap.clear();
        this.maskAll = false;
    }

    /**
     * Adds to extraRules rather than replacing it; ruleMap keeps its entries, but findRule does
     * not read it while maskAll is true.
     */
    public void addRulesAndMask(Map<Integer, VisibilityFlags> rules) {
        if (rules != null) {
            this.extraRules.putAll(rules);
        }
        this.maskAll = true;
    }

    @Override
    public void drawGlyphs(int[] glyphs, int index, float[] positions, int positionsIndex, int count, Font font, Paint paint) {
        if (this.maskAll) {
            // A zero-filled array replaces every glyph with glyph id 0; it keeps the caller's
            // length so the glyphs are still read from index.
            glyphs = new int[index + count];
        }
        super.drawGlyphs(glyphs, index, positions, positionsIndex, count, font, paint);
    }

    @Override
    public void drawPosText(String text, float[] pos, Paint paint) {
        // maskString may return a RepeatedCharSequence, so toString turns it into the String this
        // overload needs.
        super.drawPosText(maskString(text).toString(), pos, paint);
    }

    @Override
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        // maskChars returns either the caller's array or a new one of the same length, so index
        // and count stay in range.
        super.drawPosText(maskChars(text), index, count, pos, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        super.drawText(maskText(text), start, end, x, y, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        super.drawText(maskString(text).toString(), x, y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        super.drawText(maskString(text).toString(), start, end, x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        super.drawText(maskChars(text), index, count, x, y, paint);
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        super.drawTextOnPath(maskString(text).toString(), path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        super.drawTextOnPath(maskChars(text), index, count, path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        if (this.ruleMap.isEmpty() && !this.maskAll) {
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            return;
        }
        // measured text cannot be inspected, so while masking applies blanks covering the same
        // context range are drawn instead
        char[] chars = new RepeatedCharSequence(contextEnd, ' ').toString().toCharArray();
        // All the blanks form one style run with the caller's paint; for example, contextEnd 10
        // gives ten spaces, and start and end still index into them.
        MeasuredText blanks = new MeasuredText.Builder(chars).appendStyleRun(paint, chars.length, isRtl).build();
        super.drawTextRun(blanks, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        super.drawTextRun(maskText(text), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
        super.drawTextRun(maskChars(text), index, count, contextIndex, contextCount, x, y, isRtl, paint);
    }

    public static class RepeatedCharSequence implements CharSequence {
        public final char fillChar;
        public final int length;

        public RepeatedCharSequence(int length, char ch) {
            this.length = length;
            this.fillChar = ch;
        }

        @Override
        public char charAt(int index) {
            // Every index yields the same fill character.
            return this.fillChar;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Example: subSequence(2, 5) of a length-10 sequence is a new length-3 sequence of the
            // same character.
            return new RepeatedCharSequence(end - start, this.fillChar);
        }

        @Override
        public int length() {
            return this.length;
        }

        @Override
        public String toString() {
            return TextUtils.substring(this, 0, this.length);
        }
    }

    public final CharSequence maskText(CharSequence charSequence) {
        if (!TextUtils.isEmpty(charSequence)) {
            // Going through toString drops any spans, so the text is drawn as plain characters
            // whether or not it is masked.
            return maskCharSequence(charSequence.toString().toCharArray());
        }
        return EMPTY;
    }

    public final CharSequence maskString(String str) {
        if (!TextUtils.isEmpty(str)) {
            return maskCharSequence(str.toCharArray());
        }
        return EMPTY;
    }

    /**
     * Without a matching rule, only text that starts with a bullet (U+2022) is masked, as in a
     * password field. A rule that marks the text unmasked keeps it, as in maskCharSequence.
     */
    public char[] maskChars(char[] chars) {
        if (chars == null) {
            return null;
        }
        // Example: with ruleMap non-empty and no rule for the text, three bullets come back as a
        // new "***"; with ruleMap empty and maskAll false, the same bullets are drawn unchanged.
        if (shouldMask(chars)) {
            VisibilityFlags matchedRule = findRule(chars);
            if (matchedRule != null) {
                if (matchedRule.isUnmasked()) {
                    return chars;
                }
                char[] mask = new char[chars.length];
                if (matchedRule.hasGroup()) {
                    Arrays.fill(mask, ' ');
                } else {
                    Arrays.fill(mask, '*');
                }
                return mask;
            } else if ('\u2022' == chars[0]) {
                // A fresh array is made so the caller's buffer is never overwritten.
                chars = new char[chars.length];
                Arrays.fill(chars, '*');
            }
        }
        return chars;
    }

    /**
     * Makes the same decisions as maskChars but returns a CharSequence: masks come back as
     * RepeatedCharSequence, and unmasked text as a new String.
     */
    public CharSequence maskCharSequence(char[] chars) {
        if (chars == null || chars.length == 0) {
            return EMPTY;
        }
        if (shouldMask(chars)) {
            VisibilityFlags matchedRule = findRule(chars);
            if (matchedRule != null) {
                if (matchedRule.isUnmasked()) {
                    return new String(chars);
                }
                if (matchedRule.hasGroup()) {
                    return new RepeatedCharSequence(chars.length, ' ');
                }
                return new RepeatedCharSequence(chars.length, '*');
            }
            if ('\u2022' == chars[0]) {
                return new RepeatedCharSequence(chars.length, '*');
            }
        }
        return new String(chars);
    }

    public void setRules(Map<Integer, VisibilityFlags> rules) {
        // Merges into ruleMap without clearing earlier rules, and leaves extraRules untouched.
        if (rules != null) {
            this.ruleMap.putAll(rules);
        }
        this.maskAll = false;
    }

    public void setMaskAll(boolean maskAll) {
        this.maskAll = maskAll;
    }

    public final VisibilityFlags findRule(char[] chars) {
        // Both maps are keyed by the same hash of the entire text, so a rule matches only a whole
        // drawn string, never a part of one.
        return this.maskAll ? findExtraRule(chars) : this.ruleMap.get(Integer.valueOf(ViewUtils.hashIgnoreCase(chars)));
    }

    // while masking everything, only unmasked or group rules override the default mask
    public final VisibilityFlags findExtraRule(char[] chars) {
        VisibilityFlags flags = this.extraRules.get(Integer.valueOf(ViewUtils.hashIgnoreCase(chars)));
        return (flags == null || !(flags.isUnmasked() || flags.hasGroup())) ? MaskingManager.MASK_FLAGS : flags;
    }

    public final boolean shouldMask(char[] chars) {
        // Empty input is never masked; otherwise a single rule in ruleMap, or maskAll, is enough
        // to send every text through findRule.
        return chars.length > 0 && (!this.ruleMap.isEmpty() || this.maskAll);
    }
}
