/*
 * Tests Splashscreen's startup: the corporate check answered through Gateway leads to a blocking
 * popup, a token error dialog, or a dashboard. When corporate, the dashboard depends on the
 * dashboardFisso pref and on whether this is a first launch. A lockfile in the app's files
 * directory marks a launch as not the first.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    @Test
    public void notCorporateShowsTheBlockingPopup() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted first so the startup goes on to the corporate check.
        Gateway.grantPermissions();
        Robolectric.buildActivity(Splashscreen.class).setup();

        // The answer arrives later than setup, so the dialog must be waited for.
        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertEquals(app.getString(R.string.avvio_auth_negativa_body), shadowOf(popup).getMessage().toString());
        // The default true makes this fail if "auth" was never written; the popup must have saved
        // false.
        assertFalse(app.getSharedPreferences("reteunicaPreferences", 0).getBoolean("auth", true));
    }

    @Test
    public void noAnswerShowsTheTokenErrorDialog() {
        // The corporate check gets no answer.
        Gateway.control("noAnswer=isCorporateID");
        Gateway.grantPermissions();
        Robolectric.buildActivity(Splashscreen.class).setup();

        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Problema di autenticazione", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void corporateOpensTheMobileDashboardOnFirstLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A first launch wipes what an earlier install left, so this pref does not count.
        app.getSharedPreferences("reteunicaPreferences", 0).edit().putBoolean("dashboardFisso", true).commit();
        // On a first launch the mobile dashboard opens even though the pref asks for fisso.
        assertEquals(DashboardMobile.class.getName(), dashboardOpenedWhenCorporate());
    }

    @Test
    public void corporateOpensTheFissoDashboardWhenThePrefSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the lockfile makes this a later launch; createNewFile returns true only if it
        // did not exist already.
        assertTrue(new File(app.getFileStreamPath("lockfile").getAbsolutePath()).createNewFile());
        app.getSharedPreferences("reteunicaPreferences", 0).edit().putBoolean("dashboardFisso", true).commit();
        assertEquals(DashboardFisso.class.getName(), dashboardOpenedWhenCorporate());
    }

    private String dashboardOpenedWhenCorporate() {
        // The corporate check answers yes.
        Gateway.control("corporate=TRUE");
        Gateway.grantPermissions();
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        // Both are needed: the dashboard intent is recorded and the splash has closed.
        Gateway.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
        // Unlike peek, this takes the recorded intent off the queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
