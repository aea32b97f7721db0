/*
 * Checks the office-area check that DashboardFisso starts. A click on the in-office button
 * compares the current cell reported by the gateway with the office cells stored in table celle.
 * The result appears in pref inAreaUfficio, in the dashboard text, in the button background and in
 * notification 1234. Every test starts the dashboard through startDashboard, which waits for the
 * four office cells. The table is emptied before each test and the gateway is reset after it.
 * Further tests cover a missing location permission, a lost getLocation answer, a CDMA cell and an
 * empty cell list from the server.
 */
package it.vodafone.reteunica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.TextView;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.DashboardFisso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 9: office area, started by DashboardFisso and its in-office button. */
@RunWith(RobolectricTestRunner.class)
public class NetOfficeAreaHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the same preferences that the app writes inAreaUfficio into, so the tests read the
	 * check's result from here.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);

	@Before
	public void emptyCells() {
		// DatabaseHelper is a singleton that outlives a test: start without the cells of an earlier one
		DatabaseHelper.getInstance(app).getWritableDatabase().delete("celle", null, null);
	}

	@After
	public void resetGateway() {
		Gateway.control("reset");
	}

	private DashboardFisso startDashboard() {
		// commit writes synchronously, so the tutorial flag is already stored when the activity
		// reads it during setup.
		prefs.edit().putBoolean("tutorialHasBeenPresented", true).commit();
		Gateway.bindAutoSyncService();
		DashboardFisso dashboard = Robolectric.buildActivity(DashboardFisso.class).setup().get();
		// the cells of the stand-in land in table celle
		Gateway.waitFor(() -> JsonAsyncTask.taskList.isEmpty()
				&& DatabaseUtils.queryNumEntries(dashboard.getDbInterface().getReadableDatabase(), "celle") == 4);
		return dashboard;
	}

	private String officeText(DashboardFisso dashboard) {
		return ((TextView) dashboard.findViewById(R.id.tv_dashboard_fisso_inofficetext)).getText().toString();
	}

	@Test
	public void inOfficeButtonComparesTheCurrentCellWithTheOfficeCells() {
		Gateway.grantPermissions();
		// This is a cell that the test expects to find among the office cells.
		Gateway.control("currentCell=2399900101");
		DashboardFisso dashboard = startDashboard();
		View button = dashboard.findViewById(R.id.btn_dashboard_fisso_inoffice);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		button.performClick();
		// The wait is on the pref existing at all, because it is absent until a check finishes.
		// Only after that is its value asserted.
		Gateway.waitFor(() -> prefs.contains("inAreaUfficio"));
		assertTrue(prefs.getBoolean("inAreaUfficio", false));
		assertEquals(app.getString(R.string.dashboard_inoffice), officeText(dashboard));
		// getCreatedFromResId tells which drawable resource the button background was built from.
		assertEquals(R.drawable.selector_btn_ufficio_in, shadowOf(button.getBackground()).getCreatedFromResId());
		// Id 1234 is the in-office notification, as NotificationHandlerTest also shows.
		assertNotNull(shadowOf(nm).getNotification(1234));

		// unknown again after 30 s
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		// idleMainLooper moved the looper clock on by 30 s and ran the posts that fell due in that
		// time, including the one that sets the text back to unknown.
		assertEquals(app.getString(R.string.dashboard_office_area_unknown_4g), officeText(dashboard));

		// This is a cell that the test expects to be outside the office area.
		Gateway.control("currentCell=5199900777");
		button.performClick();
		// The default is true, so the wait ends only once the check has written false; a missing
		// pref keeps it waiting.
		Gateway.waitFor(() -> !prefs.getBoolean("inAreaUfficio", true));
		assertEquals(app.getString(R.string.dashboard_offoffice), officeText(dashboard));
		assertEquals(R.drawable.selector_btn_ufficio_out, shadowOf(button.getBackground()).getCreatedFromResId());
		// Leaving the area removes notification 1234.
		assertNull(shadowOf(nm).getNotification(1234));
	}

	@Test
	public void withoutLocationPermissionTheButtonOnlyShowsAToast() {
		// This test does not call grantPermissions, so the location permission is missing.
		DashboardFisso dashboard = startDashboard();
		dashboard.findViewById(R.id.btn_dashboard_fisso_inoffice).performClick();
		// Idling the main looper runs the posted Toast so that its text can be read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
		// No check ran, so the pref was never written.
		assertFalse(prefs.contains("inAreaUfficio"));
	}

	@Test
	public void aCurrentCellRequestWithoutAnswerLetsTheNextCheckRun() {
		Gateway.grantPermissions();
		DashboardFisso dashboard = startDashboard();
		View button = dashboard.findViewById(R.id.btn_dashboard_fisso_inoffice);
		// From now on the gateway answers getLocation with HTTP 503.
		Gateway.control("noAnswer=getLocation");
		button.performClick();
		// The failed request has to leave taskList before the second click, so that the second
		// check starts from a clear state.
		Gateway.waitFor(() -> JsonAsyncTask.taskList.isEmpty());

		// In this query, noAnswer= clears the failure and currentCell sets an office cell. The
		// second click must then reach an in-area result, which would not happen if the lost
		// answer had left the check stuck.
		Gateway.control("noAnswer=&currentCell=2399900101");
		button.performClick();
		Gateway.waitFor(() -> prefs.getBoolean("inAreaUfficio", false));
	}

	@Test
	public void deviceCellHandlerOnACdmaCellCountsAsOutOfArea() {
		Gateway.grantPermissions();
		DashboardFisso dashboard = startDashboard();
		// This replaces the GSM location with a CDMA one.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(new CdmaCellLocation());
		new OfficeAreaHandler(app, dashboard, false).performAreaCheck();
		// No wait is used here: the assertion expects performAreaCheck to have written the pref
		// before it returns. The default true makes a missing pref fail the test.
		assertFalse(prefs.getBoolean("inAreaUfficio", true));
	}

	@Test
	public void deviceCellHandlerTakesAnEmptyServerListAsOutOfArea() throws Exception {
		Gateway.grantPermissions();
		DashboardFisso dashboard = startDashboard();
		GsmCellLocation office = new GsmCellLocation();
		office.setLacAndCid(45123, 70000); // 4299904464, an office cell of the stand-in
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(office);
		OfficeAreaHandler handler = new OfficeAreaHandler(app, dashboard, false);
		// The wait passes once a check against the office cell has reported the device in area.
		Gateway.waitFor(() -> prefs.getBoolean("inAreaUfficio", false));

		// the server's list is empty: no new download, out of area
		prefs.edit().remove("inAreaUfficio").commit();
		// The cells answer is fed straight into setJsonResult, so no request is sent. The pref was
		// removed just before, so the wait below can only see the result of this call.
		handler.setJsonResult(new JSONObject().put("JCellsResponse", new JSONArray()));
		Gateway.waitFor(() -> prefs.contains("inAreaUfficio"));
		assertFalse(prefs.getBoolean("inAreaUfficio", true));
	}
}
