/*
 * Drives the import screen in fisso mode (directory download filtered by text) and mobile mode
 * (the device's contacts), then checks what lands in the app's own contatti and numeri tables.
 * Each test starts from a fresh app database and opens the screen through download, which types
 * the filter and presses import. The test then waits through Gateway for the list, ticks rows and
 * confirms, and waits for the activity to finish before querying. Gateway is reset after every
 * test so a setting made with control does not carry over.
 */
package it.vodafone.reteunica.activities;

import static it.vodafone.reteunica.content.DeviceContactsObserverTest.contact;
import static it.vodafone.reteunica.content.DeviceContactsObserverTest.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DeviceContactsObserverTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RubricaSyncActivityTest {

    private Application app;
    /**
     * The same database the activity writes to, since freshAppDb returns DatabaseHelper's writable
     * database; contact() seeds it and ids() and numbers() read it back.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Behind the corporate check: the screen is opened after it
        ReteunicaBaseActivity.performRequests = false;
        // Must run before any contact() call, so seeded rows land in the database this test's
        // activity will use.
        db = DeviceContactsObserverTest.freshAppDb(app);
    }

    @After
    public void resetGateway() {
        // Clears what control set during the test, such as noAnswer, before the next test runs.
        Gateway.control("reset");
    }

    /**
     * Returns as soon as import is pressed; callers must wait on Gateway for the list, a dialog or
     * a toast. Example: download(true, "ro") opens fisso mode and imports with filter "ro".
     */
    private RubricaSyncActivity download(boolean fisso, String filter) {
        RubricaSyncActivity activity = Robolectric.buildActivity(RubricaSyncActivity.class,
                new Intent(app, RubricaSyncActivity.class).putExtra("modeFissoOn", fisso)).setup().get();
        ((EditText) activity.findViewById(R.id.etFilter)).setText(filter);
        activity.findViewById(R.id.btImporta).performClick();
        return activity;
    }

    /** Ticks the rows whose shown name contains one of the names; returns every row's name. */
    private static List<String> tick(ListView list, String... names) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a new row for each position, so rows need not be on
            // screen to be read or ticked.
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.tv_row_rubrica_fullname)).getText().toString();
            rows.add(name);
            for (String n : names) {
                // Plain substring match on the shown name, so "ROSSI" ticks "Mario ROSSI"; the
                // case must match what the row shows.
                if (name.contains(n)) {
                    ((CheckBox) row.findViewById(R.id.cb_row_rubrica)).setChecked(true);
                }
            }
        }
        return rows;
    }

    private List<Long> ids(int rete, String family) {
        List<Long> found = new ArrayList<>();
        // The family name is compared exactly as stored, e.g. "Rossi" while the row shows "ROSSI";
        // rete is 1 for fisso and 0 for mobile.
        try (Cursor c = db.rawQuery("SELECT _id FROM contatti WHERE rete=" + rete + " AND familyName=?", new String[]{family})) {
            while (c.moveToNext()) {
                found.add(c.getLong(0));
            }
        }
        return found;
    }

    @Test
    public void fissoImportWithFilterStoresOnlyTheTickedMatchingEntriesWithTheirNumbers() {
        // A fisso contact already marked favourite, holding one number; the import must merge into
        // this row.
        contact(db, 1, "Mario", "Rossi", 1, "0230000101");
        // The expected rows show the filter matched given or family names regardless of case:
        // Roberta BIANCHI matches only through "Roberta".
        RubricaSyncActivity activity = download(true, "ro");
        Gateway.waitFor(() -> activity.findViewById(R.id.llList).getVisibility() == View.VISIBLE);

        ListView list = activity.findViewById(R.id.lv_rubrica_listacontatti);
        // Only Rossi and Bianchi are ticked; Romano stays unticked, and the returned list also
        // fixes the row order.
        assertEquals(List.of("Mario ROSSI", "Giulia ROMANO", "Roberta BIANCHI"), tick(list, "ROSSI", "BIANCHI"));
        activity.findViewById(R.id.bt_rubrica_sync_conferma).performClick();
        // The screen finishes once the import is stored, so the queries below see its writes.
        Gateway.waitFor(activity::isFinishing);

        assertEquals(List.of(), ids(1, "Romano"));
        List<Long> rossi = ids(1, "Rossi");
        // One row means the downloaded Mario Rossi was merged into the seeded one, not added
        // beside it.
        assertEquals(1, rossi.size());
        // The number stored before stays and the downloaded ones join it, in the text order
        // numbers() sorts by.
        assertEquals(List.of("0230000101", "3400000101", "7101", "8101"), numbers(db, rossi.get(0)));
        try (Cursor c = db.rawQuery("SELECT preferito FROM contatti WHERE _id=?", new String[]{rossi.get(0) + ""})) {
            c.moveToFirst();
            assertEquals("a favourite stays one", 1, c.getInt(0));
        }
        assertEquals(List.of("0230000103", "3400000103", "7103", "8103"), numbers(db, ids(1, "Bianchi").get(0)));
    }

    @Test
    public void mobileImportMergesANamesakeInsteadOfDoublingIt() {
        // Mobile import reads the device book, which needs the contacts permission; the last test
        // shows what happens without it.
        Gateway.grantPermissions();
        // Registers the test provider under the contacts authority so the activity's device
        // queries reach it.
        Robolectric.setupContentProvider(DeviceContactsObserverTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        DeviceContactsObserverTest.DeviceContacts.add("Luca", "Neri", "", "3471234567");
        DeviceContactsObserverTest.DeviceContacts.add("Mario", "Rossi", "mario@example.com", "3331112222", "3339998888");
        // Numbers of mobile contacts are stored with a "D" prefix; his first device number is
        // already there.
        long rossi = contact(db, 0, "Mario", "Rossi", 0, "D3331112222");

        RubricaSyncActivity activity = download(false, "");
        Gateway.waitFor(() -> activity.findViewById(R.id.llList).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.bt_rubrica_sync_selezionatutti).performClick();
        // the list is drawn anew with every row ticked before the user confirms
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.bt_rubrica_sync_conferma).performClick();
        Gateway.waitFor(activity::isFinishing);

        // Still the seeded id and no second Rossi row: the namesake was merged.
        assertEquals(List.of(rossi), ids(0, "Rossi"));
        // Only the device number he lacked was added, with the same prefix.
        assertEquals(List.of("D3331112222", "D3339998888"), numbers(db, rossi));
        assertEquals(List.of("D3471234567"), numbers(db, ids(0, "Neri").get(0)));
    }

    @Test
    public void directoryWithNoAnswerShowsTheErrorDialog() {
        // Leaves the getAllContact directory call unanswered.
        Gateway.control("noAnswer=getAllContact");
        RubricaSyncActivity activity = download(true, "ro");

        String error = app.getString(R.string.rubrica_sync_server_error_message);
        Gateway.waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Nothing is stored when the download fails.
        assertEquals(List.of(), ids(1, "Rossi"));
    }

    @Test
    public void mobileImportWithoutReadContactsShowsTheToast() {
        // No permission is granted here, unlike the mobile import test.
        RubricaSyncActivity activity = download(false, "");

        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        // The filter panel stays on screen and the activity is not finished, so the user can
        // retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFilter).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
