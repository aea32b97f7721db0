package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.vodafone.reteunica.AppDelegate;
import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.RubricaSyncHandler;

@RunWith(RobolectricTestRunner.class)
public class RubricaElencoTest {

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
        // The second test sets this static flag, so it is cleared here to keep it out of other
        // tests.
        AppDelegate.instance.rubricaAutoSyncInProgress = false;
    }

    /** Fills the fisso book from the stand-in's directory as the import does; the named ones become favourites. */
    static void importFissoBook(Application app, RubricaSyncHandler.ContactName... favourites) {
        RubricaSyncHandler sync = new RubricaSyncHandler(app, null, true, "");
        sync.downloadRubricaFromServer(true);
        SQLiteCursor temp = sync.getRubricaCursor();
        ArrayList<Integer> ids = new ArrayList<>();
        // Starts before the first row so the loop visits every row, wherever the download left the
        // cursor.
        for (temp.moveToPosition(-1); temp.moveToNext();) {
            ids.add(temp.getInt(temp.getColumnIndex("_id")));
        }
        // Every downloaded id is passed, so the whole directory goes in. The favourites are
        // matched by name.
        sync.putEntriesIntoDb(temp, ids, new ArrayList<>(Arrays.asList(favourites)));
    }

    /** Family names of the list's contact rows (the favourites header aside). */
    private static List<String> listed(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Once a header is added, ListView wraps its adapter, so it is unwrapped to reach the
        // cursor.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Returns an empty list before a cursor adapter is set, so waitFor conditions stay false
        // instead of throwing.
        if (!(adapter instanceof CursorAdapter)) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        Cursor c = ((CursorAdapter) adapter).getCursor();
        for (c.moveToPosition(-1); c.moveToNext();) {
            names.add(c.getString(c.getColumnIndex("familyName")));
        }
        return names;
    }

    @Test
    public void searchNarrowsTheFissoBookAndARowOpensItsCard() {
        Application app = RuntimeEnvironment.getApplication();
        importFissoBook(app, new RubricaSyncHandler.ContactName(0, "Verdi", "Luca"));

        RubricaElenco rubrica = Robolectric.buildActivity(RubricaElenco.class,
                new Intent(app, RubricaElenco.class).putExtra("modeFissoOn", true)).setup().get();
        assertEquals(View.VISIBLE, rubrica.findViewById(R.id.bt_rubrica_sync_tel).getVisibility());
        ListView list = rubrica.findViewById(R.id.lv_rubrica_listacontatti);
        List<String> all = Arrays.asList("Bianchi", "Esposito", "Romano", "Rossi");
        // The list loads asynchronously, so the test polls until all four names are there.
        Gateway.waitFor(() -> listed(list).equals(all));
        // the favourite sits in the header, above the letter sections (B, E, R: 3 headers + 4 rows)
        assertEquals(1, list.getHeaderViewsCount());
        // 3 letter headers plus 4 contact rows gives 7 items in the wrapped adapter.
        assertEquals(7, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        EditText search = rubrica.findViewById(R.id.et_rubrica_ricerca);
        // "ro" starts Rossi, Romano and the given name Roberta (Bianchi), not the favourite Verdi
        search.setText("ro");
        Gateway.waitFor(() -> listed(list).equals(Arrays.asList("Bianchi", "Romano", "Rossi")));
        // While a search is active, the favourites header is removed.
        assertEquals(0, list.getHeaderViewsCount());
        // a quote in the search is kept inside the SQL text: nothing matches, nothing breaks
        search.setText("d'a");
        // Requiring an adapter means an empty list is a real empty result and not a list that has
        // not loaded yet.
        Gateway.waitFor(() -> list.getAdapter() != null && listed(list).isEmpty());
        search.setText("");
        // Clearing the search brings back both the full list and the favourites header.
        Gateway.waitFor(() -> listed(list).equals(all) && list.getHeaderViewsCount() == 1);

        // a row opens the contact card of that contact, in the fisso book
        ListAdapter rows = list.getAdapter();
        // Positions count the ListView header too, so the first letter header is at 1 and Esposito
        // at 4.
        int position = list.getHeaderViewsCount() + 3; // header B, Bianchi, header E, Esposito
        View row = rows.getView(position, null, list);
        // The row shows the given name followed by the family name in upper case.
        assertEquals("Anna ESPOSITO", ((TextView) row.findViewById(R.id.tv_row_rubrica_fullname)).getText().toString());
        list.performItemClick(row, position, rows.getItemId(position));
        Intent card = shadowOf(rubrica).getNextStartedActivity();
        assertEquals(RubricaSchedaContatto.class.getName(), card.getComponent().getClassName());
        // rete 1 marks the fisso book. The mobile book uses 0 in these tests.
        assertEquals(1, card.getIntExtra("rete", -1));
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT familyName FROM contatti WHERE _id=?", new String[] {"" + card.getIntExtra("IDscheda", 0)})) {
            c.moveToFirst();
            assertEquals("Esposito", c.getString(0));
        }
        assertEquals(true, card.getBooleanExtra("modeFissoOn", false));

        // manage opens the import screen for this book
        rubrica.findViewById(R.id.bt_rubrica_gestione).performClick();
        Intent manage = shadowOf(rubrica).getNextStartedActivity();
        assertEquals(RubricaSyncActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(true, manage.getBooleanExtra("modeFissoOn", false));

        // the mobile book hides the copy-to-phone button
        RubricaElenco mobile = Robolectric.buildActivity(RubricaElenco.class).setup().get();
        // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
        assertEquals(View.INVISIBLE, mobile.findViewById(R.id.bt_rubrica_sync_tel).getVisibility());
    }

    @Test
    public void theFissoBookListensForSyncEventsOnlyWhileItLives() {
        Intent fisso = new Intent(RuntimeEnvironment.getApplication(), RubricaElenco.class).putExtra("modeFissoOn", true);
        ActivityController<RubricaElenco> first = Robolectric.buildActivity(RubricaElenco.class, fisso).setup();
        // paused and resumed without a stop, e.g. under a dialog
        first.pause().resume();
        // an auto-sync reports progress (as rubricaAutoSyncProgress flags it), then the screen goes
        AppDelegate.instance.rubricaAutoSyncInProgress = true;
        first.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(first.get()));
        // a screen opened again during the sync waits for its end
        RubricaElenco second = Robolectric.buildActivity(RubricaElenco.class, fisso).setup().get();
        // A screen created while the flag is set registers straight away.
        assertTrue(EventBus.getDefault().isRegistered(second));
    }
}
