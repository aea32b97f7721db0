/*
 * Fills in ReperibilitaProgramma's availability schedule through Robolectric's date and time
 * pickers and checks what a confirm does. Before each test, requests are switched off in
 * ReteunicaBaseActivity and Gateway's auto-sync service is bound. After each test, requests are
 * switched back on and Gateway is reset. Bad input, such as no day or an end date already past,
 * shows an error dialog and sends nothing. A valid schedule is sent, stored in preferences and set
 * as two alarms. With no answer to setReperibility, an error toast appears and nothing is stored
 * or scheduled.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

@RunWith(RobolectricTestRunner.class)
public class ReperibilitaProgrammaTest {

    @Before
    public void behindTheCheck() {
        // performRequests is static, so it outlives the test; restore() sets it back.
        ReteunicaBaseActivity.performRequests = false;
        Gateway.bindAutoSyncService();
    }

    @After
    public void restore() {
        ReteunicaBaseActivity.performRequests = true;
        Gateway.control("reset");
    }

    private static void pickDate(ReperibilitaProgramma screen, int field, Calendar day) {
        screen.findViewById(field).performClick();
        // The click opens a DatePickerDialog, taken here as the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the confirm, so the chosen value is on the form
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(ReperibilitaProgramma screen, int field, int hour) {
        screen.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so an hour of 8 reads 08:00 in the stored program.
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aProgramWithNoDayIsRefusedAndAGoodOneIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // opened as DashboardFisso's availability popup opens it
        ReperibilitaProgramma screen = Robolectric.buildActivity(ReperibilitaProgramma.class,
                new Intent(app, ReperibilitaProgramma.class).putExtra("modeFissoOn", true)).setup().get();

        // nothing chosen: refused on the spot, nothing sent
        screen.findViewById(R.id.bt_reperibilita_programma_ok).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore programmazione", shadowOf(refused).getTitle().toString());
        // "{}" means Gateway holds no program, so the refusal came before any request was sent.
        assertEquals("{}", Gateway.control("program"));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Monday and Friday (Tuesday ticked and unticked), today to a year on, 08:00 to 18:00
        screen.findViewById(R.id.ll_reperibilita_programma_lun).performClick();
        screen.findViewById(R.id.ll_reperibilita_programma_mar).performClick();
        screen.findViewById(R.id.ll_reperibilita_programma_ven).performClick();
        screen.findViewById(R.id.ll_reperibilita_programma_mar).performClick();
        Calendar day = Calendar.getInstance();
        pickDate(screen, R.id.ll_reperibilita_programma_periodo_da, day);
        pickTime(screen, R.id.ll_reperibilita_programma_ora_da, 8);
        pickTime(screen, R.id.ll_reperibilita_programma_ora_a, 18);
        // an end already past is refused too
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(screen, R.id.ll_reperibilita_programma_periodo_a, day);
        screen.findViewById(R.id.bt_reperibilita_programma_ok).performClick();
        AlertDialog past = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(past).getMessage().toString().contains("posteriore alla data odierna"));
        assertEquals("{}", Gateway.control("program"));
        past.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One year on from yesterday is a day short of a year from today, which is still after
        // today, so this end date is valid.
        day.add(Calendar.YEAR, 1);
        pickDate(screen, R.id.ll_reperibilita_programma_periodo_a, day);

        screen.findViewById(R.id.bt_reperibilita_programma_ok).performClick();
        // The request runs off the main thread, and the screen finishes only after a successful
        // answer, so the test polls.
        Gateway.waitFor(screen::isFinishing);

        assertEquals(app.getString(R.string.reperibilita_programmazione_success), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
        // Values written on success; reperibilita falls back to -1 when absent, as the second test
        // relies on.
        assertEquals(3, prefs.getInt("reperibilita", -1));
        assertTrue(prefs.getBoolean("reperibilitaAttiva", false));
        // Days are stored with Monday as 2 and Friday as 6, matching Calendar.MONDAY and
        // Calendar.FRIDAY.
        assertEquals("[2,6]", prefs.getString("giorniProgramma", null));
        // start and stop alarms for ProgramReceiver
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // the stand-in keeps what setReperibility sent (after deleteReperibility dropped the old one)
        JSONObject program = new JSONObject(Gateway.control("program"));
        // Ticked days are sent as S and unticked ones as N, so Tuesday, ticked then unticked,
        // comes out N.
        assertEquals("08:00", program.getString("Fascia oraria da"));
        assertEquals("18:00", program.getString("Fascia oraria a"));
        assertEquals("S", program.getString("fl_lun"));
        assertEquals("N", program.getString("fl_mar"));
        assertEquals("S", program.getString("fl_ven"));
    }

    @Test
    public void aProgramWithNoAnswerShowsTheErrorToastAndStoresNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Gateway is told not to answer setReperibility, so the screen takes its error path.
        Gateway.control("noAnswer=setReperibility");
        ReperibilitaProgramma screen = Robolectric.buildActivity(ReperibilitaProgramma.class,
                new Intent(app, ReperibilitaProgramma.class).putExtra("modeFissoOn", true)).setup().get();
        screen.findViewById(R.id.ll_reperibilita_programma_gio).performClick();
        Calendar day = Calendar.getInstance();
        pickDate(screen, R.id.ll_reperibilita_programma_periodo_da, day);
        pickTime(screen, R.id.ll_reperibilita_programma_ora_da, 9);
        pickTime(screen, R.id.ll_reperibilita_programma_ora_a, 17);
        // An end date one month ahead keeps the form valid, so only the missing answer can fail
        // it.
        day.add(Calendar.MONTH, 1);
        pickDate(screen, R.id.ll_reperibilita_programma_periodo_a, day);

        screen.findViewById(R.id.bt_reperibilita_programma_ok).performClick();
        // The error toast follows the failed request, so the test polls for it.
        Gateway.waitFor(() -> app.getString(R.string.reperibilita_programmazione_error).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(screen.isFinishing());
        // -1 is the default, so no availability value was written.
        assertEquals(-1, app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE).getInt("reperibilita", -1));
        // No alarms were set, unlike the two set after a success.
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
