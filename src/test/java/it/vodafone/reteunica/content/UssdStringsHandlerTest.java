/*
 * Tests the USSD codes that the dashboard fetches. On the first start one row is stored in table
 * ussd. A later UssdStringsHandler that asks for changes gets "N" and keeps that same row. When
 * the gateway never answers getUSSDList, the dashboard shows a dialog and its OK button finishes
 * the activity. The table is emptied before each test and the gateway is reset after it.
 */
package it.vodafone.reteunica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.activities.DashboardFisso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: USSD codes, fetched by the UssdStringsHandler that the dashboard's start builds. */
@RunWith(RobolectricTestRunner.class)
public class UssdStringsHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is opened again in emptyUssdTable before every test and is used by rowId and by the
	 * assertions.
	 */
	private SQLiteDatabase db;

	@Before
	public void emptyUssdTable() {
		// DatabaseHelper is a singleton that outlives a test: start without the codes of an earlier one
		db = DatabaseHelper.getInstance(app).getWritableDatabase();
		db.delete("ussd", null, null);
	}

	@After
	public void resetGateway() {
		Gateway.control("reset");
	}

	private ActivityController<DashboardFisso> startDashboard() {
		app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("tutorialHasBeenPresented", true).commit();
		Gateway.bindAutoSyncService();
		return Robolectric.buildActivity(DashboardFisso.class).setup();
	}

	/**
	 * Returns the _id of the first ussd row, or -1 when the table is empty. Try-with-resources
	 * closes the cursor on both paths.
	 */
	private long rowId() {
		try (Cursor c = db.rawQuery("SELECT _id FROM ussd", null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	@Test
	public void codesLandInTableUssdAndAnNAnswerKeepsThem() {
		DashboardFisso dashboard = startDashboard().get();
		// The test waits both for no pending task and for the row, so the fetch has ended and its
		// write has landed.
		Gateway.waitFor(() -> JsonAsyncTask.taskList.isEmpty() && DatabaseUtils.queryNumEntries(db, "ussd") == 1);
		assertEquals("*120*1#", DatabaseUtils.stringForQuery(db, "SELECT USCITA_FISSO_FISSO FROM ussd", null));
		assertEquals("##21#", DatabaseUtils.stringForQuery(db, "SELECT DEV_TUTTE_DISATTIVA_MOBILE FROM ussd", null));
		// The id is kept so that the end of the test can show the "N" answer kept this row rather
		// than deleting it and inserting a new one.
		long id = rowId();

		// a handler reading the stored codes, asked for changes since the last fetch: "N"
		UssdStringsHandler handler = new UssdStringsHandler(dashboard, dashboard.getDbInterface(), false);
		// The test waits until the new handler has read the stored codes, so that the server
		// request below starts from them.
		Gateway.waitFor(() -> handler.getUSSDString("SEMPRE_RAGGIUNGIBILE") != null);
		handler.getUSSDStringsFromServer(false);
		Gateway.waitFor(() -> JsonAsyncTask.taskList.isEmpty());
		// Idling the main looper runs whatever the finished task posted back, before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		// The same _id means the row was neither replaced nor written again.
		assertEquals(id, rowId());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "ussd"));
		assertEquals("*123*1#", handler.getUSSDString("SEMPRE_RAGGIUNGIBILE"));
		assertTrue(handler.ussd);
	}

	@Test
	public void noCodesAtAllShowsTheDialogAndOkClosesTheDashboard() {
		// Every getUSSDList request gets HTTP 503, so no code ever arrives.
		Gateway.control("noAnswer=getUSSDList");
		ActivityController<DashboardFisso> controller = startDashboard();
		// the dashboard checks the codes on resume: come back to it until the fetch has failed
		Gateway.waitFor(() -> {
			if (JsonAsyncTask.taskList.isEmpty()) {
				// Pause and resume happen only once no task is pending, so each resume starts a
				// check with nothing else in flight.
				controller.pause().resume();
			}
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog is matched on its message, so another dialog that happens to be the
			// latest does not end the wait.
			return d != null && d.isShowing() && "Stringhe USSD non disponibili".equals(shadowOf(d).getMessage().toString());
		});
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "ussd"));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The OK click has to finish the dashboard itself; idling before this check runs the
		// click's posts.
		assertTrue(controller.get().isFinishing());
	}
}
