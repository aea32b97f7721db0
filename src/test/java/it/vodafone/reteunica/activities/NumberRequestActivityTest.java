/*
 * Exercises NumberRequestActivity against Gateway, which issues a PIN for each session and can
 * report it through control("lastPin=..."). Each test opens the screen with a fresh random session
 * id, so PINs from different tests stay apart. tearDown destroys the activity and resets Gateway.
 * Blank input is refused locally. A wrong PIN leaves both the screen and the token untouched. The
 * right PIN stores a 32-character token and moves on to Splashscreen.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

/** Job 3 (sign-in by number): number -> getPin, PIN -> checkPin -> token stored, app goes on. */
@RunWith(RobolectricTestRunner.class)
public class NumberRequestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Random for each test instance, so the PIN looked up with lastPin= belongs to this screen's
     * request.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private ActivityController<NumberRequestActivity> controller;

    @After
    public void tearDown() {
        // controller is assigned in open(), and every test here calls open(), so it is set by this
        // point.
        controller.destroy();
        Gateway.control("reset");
    }

    private NumberRequestActivity open() {
        Intent intent = new Intent(app, NumberRequestActivity.class).putExtra("sessionId", sessionId);
        controller = Robolectric.buildActivity(NumberRequestActivity.class, intent).setup();
        // The screen flags itself as on screen during setup; the assertion checks that setup got
        // that far.
        assertTrue(NumberRequestActivity.isOnScreen);
        return controller.get();
    }

    private static String message(NumberRequestActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_number_request_message)).getText().toString();
    }

    private void requestPin(NumberRequestActivity screen) {
        ((EditText) screen.findViewById(R.id.et_number_request_number)).setText("3471234567");
        screen.findViewById(R.id.bt_number_request_getpin).performClick();
        // The PIN request completes asynchronously; waiting for the "PIN sent" message makes sure
        // Gateway has issued a PIN before lastPin is queried.
        Gateway.waitFor(() -> message(screen).equals(app.getString(R.string.number_request_pin_sent)));
    }

    private static void checkPin(NumberRequestActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.et_number_request_pin)).setText(pin);
        screen.findViewById(R.id.bt_number_request_checkpin).performClick();
    }

    @Test
    public void emptyNumberOrPinIsRefused() {
        NumberRequestActivity screen = open();
        // No number is typed, so the click is refused at once with the empty-number message and no
        // request is awaited.
        screen.findViewById(R.id.bt_number_request_getpin).performClick();
        assertEquals(app.getString(R.string.number_request_number_empty), message(screen));
        // A single space counts as empty, so the PIN is trimmed before this check.
        checkPin(screen, " ");
        assertEquals(app.getString(R.string.number_request_pin_empty), message(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void issuedPinStoresTheTokenThatTheNextRequestUses() {
        NumberRequestActivity screen = open();
        requestPin(screen);
        // Gateway returns the PIN it issued for this session, so the correct PIN is typed.
        checkPin(screen, Gateway.control("lastPin=" + sessionId));

        Gateway.waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Splashscreen.class.getName(), next.getComponent().getClassName());
        // The token saved in Preferences has 32 characters; the empty default would give length 0.
        assertEquals(32, app.getSharedPreferences("Preferences", 0).getString("apiToken", "").length());

        // The splash's request goes out with that token: unidentified, a renewal could not answer.
        Gateway.control("identified=false");
        // Grants permissions up front so the splash goes on to send its request.
        Gateway.grantPermissions();
        Robolectric.buildActivity(Splashscreen.class, next).setup();
        // The refusal popup appears only after the reply arrives, so the test polls for it.
        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.avvio_auth_negativa_body), shadowOf(popup).getMessage().toString());
    }

    @Test
    public void wrongPinIsRefused() {
        NumberRequestActivity screen = open();
        requestPin(screen);
        String pin = Gateway.control("lastPin=" + sessionId);
        // Picks whichever of two fixed PINs differs from the issued one, so the PIN is always
        // wrong: an issued 00000 gives 11111, anything else gives 00000.
        checkPin(screen, pin.equals("00000") ? "11111" : "00000");

        Gateway.waitFor(() -> message(screen).equals(app.getString(R.string.number_request_pin_refused)));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Nothing is stored on refusal, so the lookup falls back to the empty default.
        assertEquals("", app.getSharedPreferences("Preferences", 0).getString("apiToken", ""));
    }
}
