/*
 * Runs DashboardMobile through its favourites list, the voicemail options and the switch to
 * DashboardFisso. Contacts are written straight to the database, and the disclaimer started for a
 * result is accepted by hand. A pause and resume then make the dashboard load the favourites. The
 * voicemail part checks both the batch queued in UssdToServerAsyncTask.taskList and the
 * preferences written on the answer. nextStarted() finally finds DashboardFisso among the
 * activities the dashboard started.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DatabaseWriteQueryHandler;
import it.vodafone.reteunica.content.UssdToServerAsyncTask;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DashboardMobileTest {

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    @Test
    public void favouritesVoicemailAndSwitchToFisso() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", 0);
        Gateway.grantPermissions();
        // There are three favourites, two in rete 0 and one in rete 1, so a count of 2 shows that
        // only the mobile book is listed.
        new DatabaseWriteQueryHandler().executeWriteQuery("contatti", new ContentValues[] {
                favourite("Rossi", "Mario", 0), favourite("Bianchi", "Roberta", 0), favourite("Verdi", "Luca", 1)},
                DatabaseHelper.getInstance(app));
        ActivityController<DashboardMobile> controller = Robolectric.buildActivity(DashboardMobile.class).setup();
        DashboardMobile dashboard = controller.get();

        // The first favourites load asks for the disclaimer; once accepted, the next resume lists the mobile book's
        IntentForResult[] disclaimer = new IntentForResult[1];
        // A one-element array lets the lambda hand out the intent it polled, because a lambda
        // cannot assign a local variable.
        Gateway.waitFor(() -> (disclaimer[0] = shadowOf(dashboard).getNextStartedActivityForResult()) != null);
        shadowOf(dashboard).receiveResult(disclaimer[0].intent, Activity.RESULT_OK, null);
        // Pausing and resuming runs the load again now that the disclaimer has been accepted.
        controller.pause().resume();
        ListView list = dashboard.findViewById(R.id.lv_dashboard_mobile_preferiti);
        Gateway.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // Two options ticked in the voicemail popup: two codes in one batch, prefs saved on ELABORATA
        Gateway.waitFor(() -> ReteunicaBaseActivity.mUssdHandler.getUSSDString("DEV_TUTTE_ATTIVA_MOBILE") != null);
        dashboard.findViewById(R.id.btn_dashboard_mobile_segreteria).performClick();
        ((CheckBox) dashboard.mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_sempre)).setChecked(true);
        ((CheckBox) dashboard.mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_occupato)).setChecked(true);
        dashboard.mSegreteriaPopup.findViewById(R.id.bt_popup_segreteria_attiva).performClick();
        // This is checked right after the click, while the batch is still at the head of taskList.
        // One task carries both codes, with the sempre code before the occupato code.
        assertEquals(Arrays.asList(ReteunicaBaseActivity.mUssdHandler.getUSSDString("DEV_TUTTE_ATTIVA_MOBILE"),
                ReteunicaBaseActivity.mUssdHandler.getUSSDString("DEV_OCCUPATO_ATTIVA_MOBILE")),
                UssdToServerAsyncTask.taskList.peek().ussdListParam);
        Gateway.waitFor(() -> prefs.getBoolean("segreteriaMobileSempre", false)
                && prefs.getBoolean("segreteriaMobileOccupato", false));
        // Unticked options must not be written at all, not even as false.
        assertFalse(prefs.contains("segreteriaMobileNorisp") || prefs.contains("segreteriaMobileSpento"));

        // Switch to fisso by USSD: on its answer DashboardFisso opens and the choice is saved
        dashboard.findViewById(R.id.ibSwitchToFisso).performClick();
        Gateway.waitFor(dashboard::isFinishing);
        assertTrue(prefs.getBoolean("dashboardFisso", false));
        // nextStarted is used because other started activities may still be queued ahead of
        // DashboardFisso.
        assertNotNull(nextStarted(dashboard, DashboardFisso.class));
    }

    /**
     * Returns one contatti row marked preferito, in the given rete.
     */
    private static ContentValues favourite(String familyName, String givenName, int rete) {
        ContentValues values = new ContentValues();
        values.put("familyName", familyName);
        values.put("givenName", givenName);
        values.put("preferito", 1);
        values.put("rete", rete);
        return values;
    }

    /** The first activity of that class started since the last call, skipping the others. */
    static Intent nextStarted(Activity activity, Class<?> started) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }
}
