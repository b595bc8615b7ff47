package e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import reportserver.ReportServer;

/**
 * What the running session captures by itself: a tap with its masked screenshot, a view masked by
 * the config's screen rule, and rapid taps as a rage click.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest extends RunningSession {

    /** The config.json of the stand-in has a screen rule for this activity: mask views tagged "card". */
    public static class CheckoutActivity extends Activity {
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with no root.
     */
    LinearLayout root;

    @Test
    public void tapIsSentAsAUserEventNamingTheViewWithAMaskedScreenshot() throws Exception {
        Button pay = add(new Button(app), "Pay");
        // the config's mode "input" masks what the user types
        EditText card = add(new EditText(app), "4111 1111 1111 1111");
        // Same text as the masked field, so the mask follows the view and its rule, not the
        // digits.
        TextView plain = add(new TextView(app), "4111 1111 1111 1111");
        screen(Activity.class);

        tap(pay);

        ReportServer.Event event = awaitSnapshot("\"action\":\"Tap\"");
        assertTrue(event.json, event.json.contains("\"label\":\"Pay\""));
        Bitmap shot = BitmapFactory.decodeByteArray(event.snapshot, 0, event.snapshot.length);
        assertTrue(painted(shot, card));
        assertFalse(painted(shot, plain));
    }

    @Test
    public void configScreenRuleMasksATaggedViewWithoutACallFromTheApp() throws Exception {
        Button pay = add(new Button(app), "Pay");
        TextView card = add(new TextView(app), "4111 1111 1111 1111");
        // Matches the config's rule for this activity; the untagged view below with the same text
        // stays unmasked.
        card.setTag("card");
        TextView plain = add(new TextView(app), "4111 1111 1111 1111");
        screen(CheckoutActivity.class);

        tap(pay);

        ReportServer.Event event = awaitSnapshot("\"action\":\"Tap\"");
        // The screen is named by the activity's simple class name.
        assertEquals("CheckoutActivity", event.screen);
        Bitmap shot = BitmapFactory.decodeByteArray(event.snapshot, 0, event.snapshot.length);
        assertTrue(painted(shot, card));
        assertFalse(painted(shot, plain));
    }

    @Test
    public void rapidTapsOnOneSpotSendARageClick() throws Exception {
        Button pay = add(new Button(app), "Pay");
        // Setting a listener makes the button clickable.
        pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        screen(Activity.class);

        for (int i = 0; i < 3; i++) {
            // Counted before each tap, so settle waits for that tap to be handled before the next
            // one comes.
            int handled = handled("Tap");
            tap(pay);
            settle("Tap", handled);
        }

        String json = awaitEvent("\"type\":\"rageClick\"");
        assertTrue(json, json.contains("\"label\":\"Pay\""));
    }

    <T extends TextView> T add(T view, String text) {
        if (root == null) {
            root = new LinearLayout(app);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
        }
        view.setText(text);
        // Each view is 100 px high, so the stacked views have separate bounds for painted to
        // sample.
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        return view;
    }

    /**
     * Shows the views, and lets the SDK handle the screen's own event, which starts a new tap
     * sequence, before the user taps.
     */
    void screen(Class<? extends Activity> type) throws InterruptedException {
        show(type, root);
        // Waits for the first handled screen event of the session.
        settle("View Loaded", 0);
    }

    /**
     * Runs the main looper, as a device's main thread would go on running, until the SDK has
     * handled one more event of the given action: a tap that comes while the last is still
     * handled takes a shorter chain.
     */
    void settle(String action, int handled) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s.
        for (int i = 0; i < 200 && handled(action) == handled; i++) {
            pump();
            Thread.sleep(20);
        }
        assertTrue("the SDK handled no more than " + handled + " " + action + " events", handled(action) > handled);
    }

    static int handled(String action) {
        int n = 0;
        // Counts the dispatcher's own log lines for the finished events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventDispatcher")) {
            if (item.msg.equals("Processing end for event " + action)) {
                n++;
            }
        }
        return n;
    }

    ReportServer.Event awaitSnapshot(String part) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 s.
        for (int i = 0; i < 200; i++) {
            for (ReportServer.Event event : server.events()) {
                // An event with matching JSON but no snapshot is passed over.
                if (event.json.contains(part) && event.snapshot != null) {
                    return event;
                }
            }
            pump();
            Thread.sleep(100);
        }
        throw new AssertionError("no snapshot for " + part + " in " + server.events());
    }

    /** Whether every pixel the view covers in the shot is near black. */
    static boolean painted(Bitmap shot, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect bounds = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        // Samples every 4th pixel, 4 px inside each edge; a view 8 px wide or less gives no
        // samples and counts as painted.
        for (int x = bounds.left + 4; x < bounds.right - 4; x += 4) {
            for (int y = bounds.top + 4; y < bounds.bottom - 4; y += 4) {
                int pixel = shot.getPixel(x, y);
                // The three channels add up to at most 120, e.g. 40 each; white adds up to 765.
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 120) {
                    return false;
                }
            }
        }
        return true;
    }
}
