/*
 * Exercises DashboardFisso against the Gateway: availability, voicemail, the switch to
 * DashboardMobile, the exit popup, and polling of a USSD session whose status is unknown. Each
 * test seeds the preferences, builds the dashboard and waits until the USSD codes it needs are
 * loaded into ReteunicaBaseActivity.mUssdHandler. It then acts on views or popups and waits with
 * Gateway.waitFor for the asynchronous answer to show in the preferences, the gateway log, or the
 * activity finishing. gatewayLog() is also used by ConfiguraServiziTest, and the Gateway is reset
 * after each test.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics.USSDStringType;
import it.vodafone.reteunica.content.UssdToServerAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DashboardFissoTest {

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    /** The stand-in's log: the requests it answered. */
    static String gatewayLog() throws Exception {
        // The log is read as UTF-8 from a path relative to the working directory, and
        // Files.readAllBytes throws if the file does not exist.
        return new String(Files.readAllBytes(Paths.get("target/gateway/gateway.log")), StandardCharsets.UTF_8);
    }

    @Test
    public void availabilityNeverVoicemailAndSwitchToMobile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", 0);
        // as Splashscreen leaves them: fisso mode, tutorial already seen
        prefs.edit().putBoolean("dashboardFisso", true).putBoolean("tutorialHasBeenPresented", true).commit();

        DashboardFisso dashboard = Robolectric.buildActivity(DashboardFisso.class).setup().get();
        // The buttons below send codes taken from the handler, so the test first waits until
        // RAGGIUNGIBILE_MAI is loaded.
        Gateway.waitFor(() -> ReteunicaBaseActivity.mUssdHandler.getUSSDString("RAGGIUNGIBILE_MAI") != null);

        // in-office check without the location permission: only a toast
        dashboard.findViewById(R.id.btn_dashboard_fisso_inoffice).performClick();
        // Permissions are never granted in this class, so the in-office check stops at the
        // permission toast.
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());

        // availability popup: "never"
        dashboard.findViewById(R.id.btn_dashboard_reperibile).performClick();
        assertTrue(dashboard.mShownPopup.isShowing());
        ((RadioButton) dashboard.mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio1)).setChecked(true);
        // The first radio with the second button makes the choice, which is saved as reperibilita
        // 2 once the gateway answers.
        dashboard.mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn2).performClick();
        Gateway.waitFor(() -> prefs.getInt("reperibilita", 0) == 2);
        assertTrue(gatewayLog().contains("\"ussdString\":\"*123*0#\""));
        assertFalse(prefs.getBoolean("reperibilitaAttivaOn", true));
        assertEquals(app.getString(R.string.dashboard_nonreperibile),
                ((TextView) dashboard.findViewById(R.id.tv_dashboard_reperibile)).getText().toString());

        // no-answer voicemail on
        dashboard.findViewById(R.id.btn_dashboard_fisso_attivaSegreteria).performClick();
        // The voicemail flag is written on the gateway's answer, and after that the button offers
        // to turn voicemail off.
        Gateway.waitFor(() -> prefs.getBoolean("segreteriaFissoNorisp", false));
        assertEquals(app.getString(R.string.dashboard_disattivasegreteria),
                ((Button) dashboard.findViewById(R.id.btn_dashboard_fisso_attivaSegreteria)).getText().toString());

        // switch to mobile: USSD, then DashboardMobile and the mode saved
        dashboard.findViewById(R.id.ibSwitchToMobile).performClick();
        // The switch completes only after the USSD answer, so the test polls isFinishing before
        // checking the mode flag and the started DashboardMobile.
        Gateway.waitFor(dashboard::isFinishing);
        assertFalse(prefs.getBoolean("dashboardFisso", true));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardMobile.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitPopupSavesTheChosenModeAndCloses() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reteunicaPreferences", 0);
        prefs.edit().putBoolean("dashboardFisso", true).putBoolean("tutorialHasBeenPresented", true).commit();
        DashboardFisso dashboard = Robolectric.buildActivity(DashboardFisso.class).setup().get();
        // The exit popup's answer sends this code, so it must be loaded before Back is pressed.
        Gateway.waitFor(() -> ReteunicaBaseActivity.mUssdHandler.getUSSDString("USCITA_FISSO_MOBILE") != null);

        // Back shows "Uscita"; "Mobile" sends the exit code, and on its answer the mode is saved and the dashboard closes
        dashboard.onBackPressed();
        assertTrue(dashboard.mExitPopup.isShowing());
        // The negative button is the mobile choice in the exit popup.
        dashboard.mExitPopup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Gateway.waitFor(dashboard::isFinishing);
        assertTrue(gatewayLog().contains("\"ussdString\":\"*120*2#\""));
        assertFalse(prefs.getBoolean("dashboardFisso", true));
    }

    @Test
    public void unknownUssdSessionStatusIsPolledLikeAPendingOne() {
        // The Gateway reports SCONOSCIUTO as the session status until the reset in the teardown.
        Gateway.control("ussdStatus=SCONOSCIUTO");
        RuntimeEnvironment.getApplication().getSharedPreferences("reteunicaPreferences", 0).edit()
                .putBoolean("tutorialHasBeenPresented", true).commit();
        DashboardFisso dashboard = Robolectric.buildActivity(DashboardFisso.class).setup().get();

        // polled up to the retry limit, then the failure reaches the dashboard
        new UssdToServerAsyncTask(dashboard, dashboard, false, "") {{ requestInterval = 1; }}
                .execute(new ArrayList<>(Arrays.asList(USSDStringType.EXIT_FISSO)), new ArrayList<>(Arrays.asList("*120*1#")));
        // The anonymous subclass sets requestInterval to 1 in its initializer to cut the wait
        // between polls. The two lists pair the EXIT_FISSO type with its code by position. The
        // test passes when the dashboard finishes and shows the generic connection error toast
        // once the retries run out.
        Gateway.waitFor(dashboard::isFinishing);
        assertEquals(dashboard.getString(R.string.generic_connection_error_message), ShadowToast.getTextOfLatestToast());
    }
}
