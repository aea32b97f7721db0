/*
 * Tests the screen that copies fisso contacts from the app's database into the device's contacts
 * book. Contacts are seeded straight into contatti and numeri. The screen is reached as a user
 * does, through RubricaElenco's copy button. The writes are read back from ShadowContentResolver:
 * a new contact arrives as a batch of ContentProviderOperations, while a number for a namesake
 * already on the device arrives as a single insert on Data.CONTENT_URI.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.RubricaSyncHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric has no contacts provider: the device's book is given as cursors per URI and what the
 * app writes to it is read back from the recorded batch and inserts.
 */
@RunWith(RobolectricTestRunner.class)
public class RubricaSyncTelActivityTest {

    @Before
    public void emptyFissoBook() {
        // DatabaseHelper's instance (and its database) outlives a test
        new RubricaSyncHandler(RuntimeEnvironment.getApplication(), null, true, null).deleteRubricaFisso();
    }

    @After
    public void resetGateway() {
        // Clears Gateway settings such as granted permissions before the next test.
        Gateway.control("reset");
    }

    @Test
    public void tickedContactsAreWrittenToTheDeviceBookAndNamesakesMerged() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this the copy stops at a permission toast, as the second test checks.
        Gateway.grantPermissions();
        addFissoContact("Mario", "Rossi", "D0211111");
        // Bianchi has no device namesake, so he must be inserted as a new contact; Rossi has one
        // and must not be.
        addFissoContact("Luca", "Bianchi", "D0222222", "3331234567");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The device book holds Mario Rossi (contact 7, raw contact 70)
        resolver.setCursor(Contacts.CONTENT_URI, cursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, 7L, "Mario Rossi"));
        // A cursor set for a URI answers every query on it, so any raw-contact lookup yields 70.
        resolver.setCursor(RawContacts.CONTENT_URI, cursor(new String[]{RawContacts._ID}, 70L));

        RubricaSyncTelActivity screen = open();
        screen.findViewById(R.id.bt_rubrica_sync_selezionatutti).performClick();
        screen.findViewById(R.id.bt_rubrica_sync_conferma).performClick();
        // The end popup shows once the copy has been done, so the recorded writes are complete.
        Gateway.waitFor(() -> screen.EndProcessPopup.isShowing());

        // Luca Bianchi inserted with his numbers, without the "D" marker
        List<ContentProviderOperation> ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY);
        // A single fake result whose URI ends in 71 stands for the raw-contact insert at index 0;
        // resolving with count 1 lets back references point only at that result, so each data row
        // shows raw_contact_id=71.
        ContentProviderResult[] raw = {new ContentProviderResult(Uri.withAppendedPath(RawContacts.CONTENT_URI, "71"))};
        List<String> written = new ArrayList<>();
        for (ContentProviderOperation op : ops)
            written.add(String.valueOf(op.resolveValueBackReferences(raw, 1)));
        // Five operations: index 0 is taken to be the raw-contact insert the others refer back to,
        // then name and two numbers; index 4 is not checked.
        assertEquals(written.toString(), 5, ops.size());
        assertTrue(written.get(1), written.get(1).contains("data2=Luca") && written.get(1).contains("data3=Bianchi"));
        // "D0222222" is written as "0222222": the prefix is dropped before the number reaches the
        // device.
        assertTrue(written.get(2), written.get(2).contains("data1=0222222") && written.get(2).contains("raw_contact_id=71"));
        assertTrue(written.get(3), written.get(3).contains("data1=3331234567"));
        // Mario Rossi not inserted again: his number added to his raw contact
        ContentValues number = null;
        // Keeps the last phone insert on the data URI; if there is none, number stays null and the
        // next line fails.
        for (ShadowContentResolver.InsertStatement s : resolver.getInsertStatements())
            if (s.getUri().equals(Data.CONTENT_URI) && Phone.CONTENT_ITEM_TYPE.equals(s.getContentValues().getAsString(Data.MIMETYPE)))
                number = s.getContentValues();
        // 70 is the raw contact the cursor above reported for Mario Rossi.
        assertEquals(Long.valueOf(70), number.getAsLong(Data.RAW_CONTACT_ID));
        assertEquals("0211111", number.getAsString(Phone.NUMBER));
    }

    @Test
    public void withoutContactsPermissionNothingIsCopied() {
        // No permission is granted in this test.
        addFissoContact("Mario", "Rossi", "D0211111");
        RubricaSyncTelActivity screen = open();
        screen.findViewById(R.id.bt_rubrica_sync_selezionatutti).performClick();
        screen.findViewById(R.id.bt_rubrica_sync_conferma).performClick();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        // The popup never shows, so no copy was made.
        assertFalse(screen.EndProcessPopup.isShowing());
    }

    @Test
    public void aContactWithoutFamilyNameIsListedByItsGivenName() {
        // A null family name, which the list must still show.
        addFissoContact("Luca", null, "D0222222");
        ListView list = open().findViewById(R.id.lv_rubrica_listacontatti);
        View row = list.getAdapter().getView(0, null, list);
        // trim lets the check ignore spacing around the missing family name.
        assertEquals("Luca", ((TextView) row.findViewById(R.id.tv_row_rubrica_fullname)).getText().toString().trim());
    }

    /** Opens the screen from the fisso book's copy button and waits for the list. */
    private RubricaSyncTelActivity open() {
        // The copy button is on RubricaElenco in fisso mode; create() is enough to find and click
        // it.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RubricaElenco.class).putExtra("modeFissoOn", true);
        RubricaElenco elenco = Robolectric.buildActivity(RubricaElenco.class, start).create().get();
        elenco.findViewById(R.id.bt_rubrica_sync_tel).performClick();
        // Builds the copy screen from the intent the click started, so its extras are the ones the
        // app sends.
        Intent next = shadowOf(elenco).getNextStartedActivity();
        RubricaSyncTelActivity screen = Robolectric.buildActivity(RubricaSyncTelActivity.class, next).setup().get();
        Gateway.waitFor(() -> screen.findViewById(R.id.llList).getVisibility() == android.view.View.VISIBLE);
        return screen;
    }

    /** Stores a company contact as the fisso import does: a contatti row (rete 1) and its numeri. */
    private static void addFissoContact(String givenName, String familyName, String... numbers) {
        // Through DatabaseHelper's shared instance, the same database the screen reads.
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("givenName", givenName);
        v.put("familyName", familyName);
        v.put("email", "");
        // rete 1 marks the fisso book; every number is typed fixedTel, including a mobile-looking
        // one.
        v.put("rete", 1);
        v.put("available", 1);
        v.put("preferito", 0);
        v.put("avathar", "avathar");
        long id = db.insert("contatti", null, v);
        for (String n : numbers) {
            ContentValues cv = new ContentValues();
            cv.put("numero", n);
            cv.put("contatto", id);
            cv.put("tipo", "fixedTel");
            db.insert("numeri", null, cv);
        }
    }

    /**
     * A one-row cursor whose values follow the column names in order.
     */
    private static RoboCursor cursor(String[] columns, Object... row) {
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(columns));
        c.setResults(new Object[][]{row});
        return c;
    }
}
