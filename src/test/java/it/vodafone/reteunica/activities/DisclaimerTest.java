/*
 * Drives DashboardMobile through Robolectric to check how it shows the Disclaimer screen. On first
 * load the dashboard asks for the disclaimer with a start-for-result. Each test builds the
 * Disclaimer from that same intent, taps one of its buttons and hands the result code back to the
 * dashboard. Refusing closes the dashboard, accepting leads to the tutorial, and opening the
 * disclaimer from the logo shows only its text. Gateway is reset after every test.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    /**
     * Same preferences file the app writes: the first test reads isBootMobile from it and the
     * second presets the tutorial flag in it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reteunicaPreferences", 0);

    @After
    public void resetGateway() {
        // Puts Gateway back to its starting state after each test, whatever the test drove it to.
        Gateway.control("reset");
    }

    @Test
    public void declinedOnFirstLoadClosesTheDashboard() {
        DashboardMobile dashboard = Robolectric.buildActivity(DashboardMobile.class).setup().get();
        IntentForResult request = disclaimerRequest(dashboard);
        // Pins the request code under which the dashboard waits for the disclaimer's answer.
        assertEquals(426, request.requestCode);

        answer(dashboard, request, R.id.bt_disclaimer_rifiuta);
        assertTrue(dashboard.isFinishing());
        // The first-load flag is written even though the disclaimer was refused.
        assertTrue(prefs.getBoolean("isBootMobile", false));
    }

    @Test
    public void acceptedOpensTheTutorial() {
        // The tutorial is marked as already presented, yet acceptance still opens
        // TutorialActivity, so that step does not depend on this flag.
        prefs.edit().putBoolean("tutorialHasBeenPresented", true).commit();
        DashboardMobile dashboard = Robolectric.buildActivity(DashboardMobile.class).setup().get();
        IntentForResult request = disclaimerRequest(dashboard);
        // Takes the Disclaimer entry off the started-activity queue, so the next intent read after
        // the answer is the one acceptance starts.
        DashboardMobileTest.nextStarted(dashboard, Disclaimer.class);

        answer(dashboard, request, R.id.bt_disclaimer_accetta);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fromTheLogoItOnlyShowsTheText() {
        DashboardMobile dashboard = Robolectric.buildActivity(DashboardMobile.class).setup().get();
        dashboard.findViewById(R.id.ibVodafone).performClick();
        Intent intent = DashboardMobileTest.nextStarted(dashboard, Disclaimer.class);
        assertNotNull(intent);

        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class, intent).setup().get();
        // Opened from the logo, the button row is hidden, so there is no choice to make.
        assertEquals(View.GONE, disclaimer.findViewById(R.id.ll_disclaimer_buttons).getVisibility());
    }

    private static IntentForResult disclaimerRequest(DashboardMobile dashboard) {
        // A one-slot array lets the lambda store what it finds, because a local variable cannot be
        // assigned inside it.
        IntentForResult[] request = new IntentForResult[1];
        // Polls until the dashboard has issued its start-for-result, since that may happen after
        // setup returns.
        Gateway.waitFor(() -> (request[0] = shadowOf(dashboard).getNextStartedActivityForResult()) != null);
        assertTrue(request[0].intent.getBooleanExtra("disclaimer", false));
        return request[0];
    }

    /** Opens the disclaimer as requested, taps a button and hands its result back to the dashboard. */
    private static void answer(DashboardMobile dashboard, IntentForResult request, int button) {
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class, request.intent).setup().get();
        disclaimer.findViewById(button).performClick();
        // Both buttons finish the screen, so the result code read next is the one the button set.
        assertTrue(disclaimer.isFinishing());
        // Robolectric does not carry results between activities on its own, so the disclaimer's
        // code is delivered to the dashboard here, with no data intent.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(disclaimer).getResultCode(), null);
    }
}
