package it.vodafone.reteunica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import it.vodafone.reteunica.activities.Splashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (not part of the test suite): does Android's part and no more. It
 * launches the launcher activity Splashscreen, grants the permissions as a user accepting the
 * prompts would, lets the app run against the gateway stand-in, and prints each activity and
 * dialog it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Gateway.grantPermissions();
        ActivityController<Splashscreen> splash = Robolectric.buildActivity(Splashscreen.class).setup();
        System.out.println("START: activity " + Splashscreen.class.getSimpleName());
        Activity current = splash.get();
        AlertDialog shown = null;
        // The run length comes from the "seconds" system property, in seconds, with a default of
        // 15.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the posted work, so started activities and dialogs show up on this pass.
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("START: activity " + next.getComponent().getShortClassName());
                // Each started activity is built from its own intent and becomes the one polled.
                // Earlier activities are no longer watched.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Keeping the last printed dialog means each one is printed once; dialogs already
            // closed are skipped.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("START: dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
            }
            // The sleep gives background threads time to post results between idles.
            Thread.sleep(100);
        }
        System.out.println("START: finished: " + current.isFinishing());
    }
}
