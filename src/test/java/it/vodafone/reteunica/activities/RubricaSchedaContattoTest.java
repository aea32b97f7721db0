/*
 * Opens RubricaSchedaContatto, the contact card, on contacts imported into a fresh database and
 * checks what it shows and does. Each test starts with requests switched off, a fresh database and
 * Gateway's auto-sync service bound. Each card is built with the extras RubricaElenco passes. The
 * tests read the contatti and numeri tables directly to see copies, merges, favourites and
 * deletes. nextDialog waits for the next real dialog. open() pairs rete 1 with modeFissoOn true
 * and rete 0 with false, and the queries tell the two books apart by rete.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DeviceContactsObserverTest;

@RunWith(RobolectricTestRunner.class)
public class RubricaSchedaContattoTest {

    @Before
    public void behindTheCheckWithAFreshDatabase() throws Exception {
        ReteunicaBaseActivity.performRequests = false;
        Gateway.freshDatabase();
        Gateway.bindAutoSyncService();
    }

    @After
    public void restore() {
        ReteunicaBaseActivity.performRequests = true;
        Gateway.control("reset");
    }

    /**
     * Collects the first column of every row as text; try-with-resources closes the cursor, and a
     * query with no rows gives an empty list.
     */
    private static List<String> rows(SQLiteDatabase db, String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * Waits for a dialog other than after that is showing; ProgressDialog is a subclass of
     * AlertDialog, so without the instanceof check a progress popup would count as the next
     * dialog.
     */
    private static AlertDialog nextDialog(AlertDialog after) {
        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != after
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cardShowsPresenceAndCopiesToTheMobileBookWithItsNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        RubricaElencoTest.importFissoBook(app);
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();
        // rete=1 picks Rossi in the fisso book; the id comes back as text and is parsed.
        int rossi = Integer.parseInt(rows(db, "SELECT _id FROM contatti WHERE familyName=? AND rete=1", "Rossi").get(0));

        // opened as RubricaElenco opens it
        Intent intent = new Intent(app, RubricaSchedaContatto.class).putExtra("IDscheda", rossi)
                .putExtra("preferito", false).putExtra("modeFissoOn", true).putExtra("rete", 1);
        RubricaSchedaContatto card = Robolectric.buildActivity(RubricaSchedaContatto.class, intent).setup().get();
        LinearLayout info = card.findViewById(R.id.llInfo);
        // favourite row, four numbers, e-mail: built once getPresenceStatus has answered
        Gateway.waitFor(() -> info.getChildCount() == 6);
        assertEquals("Rossi", ((TextView) card.findViewById(R.id.tvCognome)).getText().toString());
        // the stand-in has Rossi's fixed line IDLE and mobile BUSY: each number takes its kind's presence
        String[] numbers = {"0230000101", "3400000101", "7101", "8101"};
        int[] status = {R.drawable.ico_idle, R.drawable.ico_busy, R.drawable.ico_idle, R.drawable.ico_busy};
        // Child 0 is the favourite row, so number i sits at child i + 1, and the e-mail follows at
        // child 5.
        for (int i = 0; i < numbers.length; i++) {
            android.view.View row = info.getChildAt(i + 1);
            assertEquals(numbers[i], ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
            assertEquals(status[i], shadowOf(((ImageView) row.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("mario.rossi@example.com", ((TextView) info.getChildAt(5).findViewById(R.id.tvContent)).getText().toString());

        // copy to the mobile book: no namesake there, so a new contact with the same numbers
        card.findViewById(R.id.bt_schedacontatto_copy).performClick();
        // Passing the latest dialog from before the click means only a dialog opened by the copy
        // counts.
        AlertDialog copied = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("contatto copiato", shadowOf(copied).getMessage().toString());
        // ORDER BY makes the comparison independent of insertion order.
        String sql = "SELECT numero FROM numeri WHERE contatto IN (SELECT _id FROM contatti WHERE familyName='Rossi' AND rete=0) ORDER BY numero";
        List<String> expected = List.of("0230000101", "3400000101", "7101", "8101");
        assertEquals(expected, rows(db, sql));
        // The copy in the mobile book is stored with available set to 0.
        assertEquals(List.of("0"), rows(db, "SELECT available FROM contatti WHERE familyName='Rossi' AND rete=0"));

        // copying again finds the namesake and offers to merge: yes adds no duplicate numbers
        card.findViewById(R.id.bt_schedacontatto_copy).performClick();
        AlertDialog merge = nextDialog(copied);
        assertEquals(app.getString(R.string.schedacontatto_sovrascrivi_title), shadowOf(merge).getTitle().toString());
        merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog mergedDone = nextDialog(merge);
        // A new "contatto copiato" dialog, not the earlier one still counted as latest.
        assertNotSame(copied, mergedDone);
        assertEquals("contatto copiato", shadowOf(mergedDone).getMessage().toString());
        // The same four numbers after the merge: none were added twice.
        assertEquals(expected, rows(db, sql));
        // Still a single Rossi in the mobile book, so merging created no second contact.
        assertEquals(List.of("Rossi"), rows(db, "SELECT familyName FROM contatti WHERE familyName='Rossi' AND rete=0"));
    }

    @Test
    public void withoutPresenceTheCardShowsAtOnceAndCanBeFavouredAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        RubricaElencoTest.importFissoBook(app);
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();
        String bianchi = rows(db, "SELECT _id FROM contatti WHERE familyName=? AND rete=1", "Bianchi").get(0);

        Intent intent = new Intent(app, RubricaSchedaContatto.class).putExtra("IDscheda", Integer.parseInt(bianchi))
                .putExtra("preferito", false).putExtra("modeFissoOn", true).putExtra("rete", 1);
        RubricaSchedaContatto card = Robolectric.buildActivity(RubricaSchedaContatto.class, intent).setup().get();
        LinearLayout info = card.findViewById(R.id.llInfo);
        // Bianchi is not "available": no getPresenceStatus, no status icons
        Gateway.waitFor(() -> info.getChildCount() == 6);
        // The presence icon is hidden on number rows when no presence is requested.
        assertEquals(android.view.View.GONE, info.getChildAt(1).findViewById(R.id.ivStatus).getVisibility());

        // a number calls only with CALL_PHONE granted
        TextView number = info.getChildAt(1).findViewById(R.id.tvContent);
        number.performClick();
        // Without CALL_PHONE the click shows the permission error instead of dialling.
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        number.performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0230000103", call.getDataString());

        TextView favourite = info.getChildAt(0).findViewById(R.id.tvContent);
        // Clicking the favourite row flips its label and writes preferito=1 at once.
        favourite.performClick();
        assertEquals("Rimuovi dai preferiti", favourite.getText().toString());
        assertEquals(List.of("1"), rows(db, "SELECT preferito FROM contatti WHERE _id=?", bianchi));

        card.findViewById(R.id.bt_schedacontatto_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.schedacontatto_elimina_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gateway.waitFor(card::isFinishing);
        // Deleting removes the contact and all its numbers before the card finishes.
        assertEquals(List.of(), rows(db, "SELECT _id FROM contatti WHERE _id=?", bianchi));
        assertEquals(List.of(), rows(db, "SELECT _id FROM numeri WHERE contatto=?", bianchi));
    }

    @Test
    public void aReloadAfterACopyShowsEachRowOnceAndOffersNoMerge() {
        Application app = RuntimeEnvironment.getApplication();
        RubricaElencoTest.importFissoBook(app);
        // Writable handle, because this test inserts a number directly.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        String bianchi = rows(db, "SELECT _id FROM contatti WHERE familyName=? AND rete=1", "Bianchi").get(0);
        // Six rows, as Bianchi's card is built in full in the previous test.
        RubricaSchedaContatto card = open(app, Long.parseLong(bianchi), 1, 6);
        LinearLayout info = card.findViewById(R.id.llInfo);

        // copied to the mobile book as a new contact; then the device observer reports a change
        card.findViewById(R.id.bt_schedacontatto_copy).performClick();
        AlertDialog copied = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
        // A number is added straight into the database before the observer callback, so the reload
        // has one new row to show.
        db.execSQL("INSERT INTO numeri (numero, contatto) VALUES ('0230000999', ?)", new Object[]{bianchi});
        card.contactModified("Roberta", "Bianchi");
        Gateway.waitFor(() -> info.getChildCount() >= 7);
        // Waits for at least 7 rows and then demands exactly 7: the one new number, with no row
        // repeated after the reload.
        assertEquals(7, info.getChildCount());
        // The copy dialog is still the latest, so the reload offered no merge.
        assertSame(copied, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void contactsWithoutAvatarOrGivenNameHearTheDeviceAndCopy() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        long neri = DeviceContactsObserverTest.contact(db, 0, "Luca", "Neri", 0, "D3471234567");
        // Verdi has a null given name, so the card below is opened on a contact with no given
        // name.
        long verdi = DeviceContactsObserverTest.contact(db, 0, null, "Verdi", 0, "D3470000000");
        // Clears every avatar so the copy runs without one.
        db.execSQL("UPDATE contatti SET avathar=NULL");

        // the device observer reports someone else to a card whose contact has no given name
        RubricaSchedaContatto card = open(app, verdi, 0, 2);
        // Events for another contact reach a card whose given name is null; the test needs both
        // calls to return without throwing.
        card.contactModified("Luca", "Neri");
        card.contactDeleted("Luca", "Neri");

        // no avatar: copied to the fisso book as a new contact, then merged into it
        card = open(app, neri, 0, 2);
        card.findViewById(R.id.bt_schedacontatto_copy).performClick();
        AlertDialog copied = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("contatto copiato", shadowOf(copied).getMessage().toString());
        card.findViewById(R.id.bt_schedacontatto_copy).performClick();
        AlertDialog merge = nextDialog(copied);
        merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("contatto copiato", shadowOf(nextDialog(merge)).getMessage().toString());
        // After copy and merge, Neri's one number is the only one in the fisso book.
        assertEquals(List.of("D3471234567"), rows(db, "SELECT numero FROM numeri WHERE contatto IN (SELECT _id FROM contatti WHERE familyName='Neri' AND rete=1)"));
    }

    /** The card as RubricaElenco opens it, once its info rows are built. */
    private static RubricaSchedaContatto open(Application app, long id, int rete, int rows) {
        // IDscheda is an int extra, so the long id is narrowed.
        Intent intent = new Intent(app, RubricaSchedaContatto.class).putExtra("IDscheda", (int) id)
                .putExtra("preferito", false).putExtra("modeFissoOn", rete == 1).putExtra("rete", rete);
        RubricaSchedaContatto card = Robolectric.buildActivity(RubricaSchedaContatto.class, intent).setup().get();
        LinearLayout info = card.findViewById(R.id.llInfo);
        // rows is the expected child count of llInfo, which fills in asynchronously.
        Gateway.waitFor(() -> info.getChildCount() == rows);
        return card;
    }
}
