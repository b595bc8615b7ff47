package app.masking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import app.maskconfig.MaskSettings;
import app.tracking.ScreenNameTracker.ScreenNamesState;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test builds its own MaskingManager, so rules configured in one test never carry into
 * another.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskingRulesTest {

    @Test
    public void screenRulesMarkTheirViewsSensitiveOnThatScreenOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MaskingManager masking = new MaskingManager(context, MaskSettings.getInstance().getTraverser());
        // The rule names the screen by its full class name, but the state below carries only the
        // simple name; the true results on the checkout screen show that the two match.
        masking.configure(app.common.ConfigLoader.getInstance().parseConfiguration(
                "{\"sensitiveData\":{\"android\":{\"mode\":\"editable\",\"screens\":[{\"name\":\"com.shop.CheckoutActivity\","
                        + "\"mask_views\":[{\"selector\":\"Root>Card\"},{\"path\":[\"CardForm\",\"Cvv\"]}]}]}}}"));
        ScreenRules checkout = masking.resolveMask(new ScreenNamesState(null, null, "CheckoutActivity"));
        ScreenRules home = masking.resolveMask(new ScreenNamesState(null, null, "HomeActivity"));

        TextView label = new TextView(context);
        assertTrue(checkout.resolveView(label, "Root>Card", false).isSensitive());
        // A path rule matches the view's selector part by part.
        assertTrue(checkout.resolveView(label, "Root>CardForm>Cvv", false).isSensitive());
        // A selector that matches neither the selector rule nor the path rule stays unmasked on
        // the screen that has the rules.
        assertFalse(checkout.resolveView(label, "Root>Summary", false).isSensitive());
        // The same selector on another screen gets none of the checkout rules.
        assertFalse(home.resolveView(label, "Root>Card", false).isSensitive());

        // A rule without "rules" has no tags; a view with one (a bitmap background) is not it.
        MaskViewProperty imageRule = masking.parseView(context,
                Collections.<String, Object>singletonMap("className", "ImageView"), false, MaskingManager.MASK_FLAGS);
        MaskViewProperty image = new MaskViewProperty();
        image.setClassName("ImageView");
        image.addTag("hasBackgroundBitmapDrawable");
        assertFalse(imageRule.equals(image));
    }
}
