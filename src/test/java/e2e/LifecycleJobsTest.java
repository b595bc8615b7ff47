package e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import agent.DefaultAgent;
import app.service.ScheduledTaskExecutor;
import app.service.TaskScheduler.TaskType;
import reportserver.ReportServer;

/**
 * The lifecycle jobs of a running session: screens and fragments, background and foreground, and
 * rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest extends RunningSession {

    public static class HomeActivity extends Activity {
    }

    public static class CartActivity extends FragmentActivity {
    }

    public static class PaymentFragment extends Fragment {
        View view;

        @Override
        public View getView() {
            // Returns the field the test sets, so the fragment has a view without inflating one.
            return view;
        }
    }

    Button button(Activity activity, String label) {
        Button button = new Button(activity);
        button.setText(label);
        activity.setContentView(button);
        // Lets the new content lay out and the SDK see it before the caller taps.
        pump();
        return button;
    }

    /**
     * A tap first, as a session's events are sent once the user has interacted.
     */
    ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        tap(button(home.get(), "Shop"));
        return home;
    }

    @Test
    public void aSecondActivityAndAFragmentRenameTheScreenAndTheFirstSendsItsTiming() throws Exception {
        ActivityController<HomeActivity> home = home();
        // Makes the first screen's dwell time at least 1000 ms, as checked below.
        Thread.sleep(1000);
        // Pause home, build cart, then stop home: the order Android follows when one activity
        // opens another.
        home.pause();
        ActivityController<CartActivity> cart = Robolectric.buildActivity(CartActivity.class).setup();
        home.stop();
        String unload = awaitEvent("\"action\":\"PageUnload\"");
        Matcher dwell = Pattern.compile("\"dwellTime\":(\\d+)").matcher(unload);
        assertTrue(unload, dwell.find() && Long.parseLong(dwell.group(1)) >= 1000);
        assertTrue(awaitEvent("\"prevApplicationPage\":\"HomeActivity\"").contains("\"screen\":\"CartActivity\""));

        PaymentFragment payment = new PaymentFragment();
        payment.view = button(cart.get(), "Pay");
        cart.get().getSupportFragmentManager().show(payment, cart.get());
        assertTrue(awaitEvent("\"category\":\"Fragment\"").contains("\"screen\":\"PaymentFragment\""));
        tap(payment.view);
        assertTrue(awaitEvent("\"label\":\"Pay\"").contains("\"screen\":\"PaymentFragment\""));
    }

    @Test
    public void goingToBackgroundIsSentAndPausesTheNonCriticalWork() throws Exception {
        ActivityController<HomeActivity> home = home();
        // The cast assumes the agent's scheduler is a ScheduledTaskExecutor.
        ScheduledTaskExecutor scheduler = (ScheduledTaskExecutor) DefaultAgent.getInstance().taskScheduler;
        // Kept from before going to background, to compare with the future after the return.
        Future<?> memory = scheduler.repeatingTasks.get(TaskType.ProfileMemory).getFuture();
        home.pause().stop();
        // Sent by hand: the level the system gives once the app's UI is hidden.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(memory.isCancelled());
        // Flushing events is not paused in background.
        assertFalse(scheduler.repeatingTasks.get(TaskType.FlushEvents).getFuture().isCancelled());
        assertTrue(awaitEvent("\"action\":\"Background\"").contains("\"screen\":\"HomeActivity\""));

        home.restart().resume();
        Future<?> resumed = scheduler.repeatingTasks.get(TaskType.ProfileMemory).getFuture();
        // Returning schedules a new future instead of reusing the cancelled one.
        assertNotSame(memory, resumed);
        assertFalse(resumed.isCancelled());
    }

    @Test
    public void onlyARotationIsSentAsATilt() throws Exception {
        ActivityController<HomeActivity> home = home();
        Configuration larger = new Configuration(app.getResources().getConfiguration());
        // A font change alone must not be sent as a Tilt.
        larger.fontScale = 1.3f;
        app.onConfigurationChanged(larger);
        // Copied from the larger configuration, so only the orientation differs.
        Configuration rotated = new Configuration(larger);
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(rotated);
        assertTrue(awaitEvent("\"action\":\"Tilt\"").contains("\"label\":\"Landscape\""));
        // events go in the order they came: once a later tap is in, what the changes sent is in too
        tap(button(home.get(), "Done"));
        awaitEvent("\"label\":\"Done\"");
        // With Done in, every Tilt the two changes sent is in too, so exactly one means the font
        // change sent none.
        int tilts = 0;
        for (ReportServer.Event event : server.events()) {
            tilts += event.json.contains("\"action\":\"Tilt\"") ? 1 : 0;
        }
        assertEquals(1, tilts);
    }
}
