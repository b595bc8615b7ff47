package agent;

import android.view.View;

/**
 * Tags a view so that masking treats it as masked or unmasked whatever the rules say.
 */
public final class VisibilityTagger {

    private VisibilityTagger() {
    }

    public static void markMasked(View view) {
        // Replaces any tag the view already had, because a view holds a single plain tag.
        view.setTag("MASK");
    }

    public static void markUnmasked(View view) {
        view.setTag("UNMASK");
    }
}
