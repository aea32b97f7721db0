/*
 * Tests the contact picker that ConfiguraServizi opens to fill in an operator number. It covers
 * listing contacts from the contatti table filtered by rete, searching, showing a contact's
 * numbers from the numeri table, and returning the chosen number. Each test writes rows through
 * DatabaseWriteQueryHandler into a freshly reset database and builds the picker with Robolectric.
 * It then polls with Gateway.waitFor, because the list and dialogs are filled asynchronously. The
 * setup turns ReteunicaBaseActivity.performRequests off and the teardown turns it back on, since
 * that static flag is shared by every activity test in the run.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DatabaseWriteQueryHandler;

@RunWith(RobolectricTestRunner.class)
public class ConfiguraServiziOperatoreDaRubricaTest {

    @Before
    public void behindTheCheckWithAFreshDatabase() throws Exception {
        ReteunicaBaseActivity.performRequests = false;
        Gateway.freshDatabase();
    }

    @After
    public void restoreTheCheck() {
        ReteunicaBaseActivity.performRequests = true;
    }

    /**
     * Builds ContentValues from alternating key and value arguments. Integer values keep their
     * type and every other value is cast to String, so row("_id", 1, "familyName", "Verdi") gives
     * _id=1 and familyName="Verdi", and a null value is put as a null String. An odd argument
     * count throws ArrayIndexOutOfBoundsException on the missing value, and a value of another
     * type throws ClassCastException.
     */
    private static ContentValues row(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Integer) {
                values.put((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            } else {
                values.put((String) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
        }
        return values;
    }

    @Test
    public void aContactsOwnNumberFillsTheAddField() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Mobile book (rete 0); ids chosen so that list position and contact id differ
        new DatabaseWriteQueryHandler().executeWriteQuery("contatti", new ContentValues[] {
                row("_id", 1, "familyName", "Verdi", "givenName", "Luca", "rete", 0),
                row("_id", 2, "familyName", "Bianchi", "givenName", "Roberta", "rete", 0)}, db);
        // Verdi has one number and Bianchi has two, so the dialog must list only the clicked
        // contact's numbers.
        new DatabaseWriteQueryHandler().executeWriteQuery("numeri", new ContentValues[] {
                row("numero", "3409000104", "contatto", 1),
                row("numero", "0230000103", "contatto", 2),
                row("numero", "3400000103", "contatto", 2)}, db);

        ConfiguraServizi configura = Robolectric.buildActivity(ConfiguraServizi.class).setup().get();
        configura.findViewById(R.id.bt_configuraservizi_darubrica).performClick();
        // The add-from-contacts button starts the picker for a result. The test then builds that
        // activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(configura).getNextStartedActivityForResult();
        assertEquals(ConfiguraServiziOperatoreDaRubrica.class.getName(), started.intent.getComponent().getClassName());

        ConfiguraServiziOperatoreDaRubrica pick = Robolectric
                .buildActivity(ConfiguraServiziOperatoreDaRubrica.class, started.intent).setup().get();
        ListView list = pick.findViewById(R.id.lv_rubrica_listacontatti);
        // Both rete 0 contacts must be listed before any click, because the adapter is filled
        // after setup returns.
        Gateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // First row is Bianchi (sorted by family name), contact id 2
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown before the click is kept so the wait below can tell when a different
        // one replaces it. The click passes position 0 with that row's own item id, so the picker
        // has to look up contact 2, not the contact at id 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        // Only contact 2's two numbers are offered, in this order.
        assertArrayEquals(new CharSequence[] {"0230000103", "3400000103"}, shadowOf(numbers).getItems());

        // Index 1 picks 3400000103, which the picker must return with RESULT_OK.
        shadowOf(numbers).clickOnItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        // The two activities were built separately, so the result is handed to ConfiguraServizi by
        // hand with the intent that started the picker. The number must then appear in the add
        // field.
        shadowOf(configura).receiveResult(started.intent, shadowOf(pick).getResultCode(), result);
        assertEquals("3400000103",
                ((EditText) configura.findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore)).getText().toString());
    }

    @Test
    public void inMobileModeTheSearchStaysInTheMobileBook() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        new DatabaseWriteQueryHandler().executeWriteQuery("contatti", new ContentValues[] {
                row("familyName", "Rossi", "givenName", "Mario", "rete", 0),
                row("familyName", "Romano", "givenName", "Giulia", "rete", 0),
                row("familyName", "Bianchi", "givenName", "Roberta", "rete", 1)}, db);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfiguraServiziOperatoreDaRubrica.class)
                .putExtra("modeFissoOn", false);
        ConfiguraServiziOperatoreDaRubrica pick = Robolectric.buildActivity(ConfiguraServiziOperatoreDaRubrica.class, intent).setup().get();
        assertEquals(View.GONE, pick.findViewById(R.id.bt_rubrica_sync_tel).getVisibility());
        ListView list = pick.findViewById(R.id.lv_rubrica_listacontatti);
        // Two of the three rows have rete 0, so a count of 2 shows the rete 1 contact is left out.
        Gateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        EditText search = pick.findViewById(R.id.et_rubrica_ricerca);
        search.setText("Ros");
        // "Ros" matches Rossi but not Romano. Clearing the text must bring both back, still
        // without the rete 1 contact.
        Gateway.waitFor(() -> list.getAdapter().getCount() == 1);
        search.setText("");
        Gateway.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aSearchAfterTheNumbersPopupIsDismissedFiltersTheList() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        new DatabaseWriteQueryHandler().executeWriteQuery("contatti", new ContentValues[] {
                row("familyName", "Rossi", "givenName", "Mario", "rete", 0),
                row("familyName", "Romano", "givenName", "Giulia", "rete", 0)}, db);
        // This picker is built without extras, and no numeri rows are written here. The test only
        // needs some dialog to follow the click.
        ConfiguraServiziOperatoreDaRubrica pick = Robolectric.buildActivity(ConfiguraServiziOperatoreDaRubrica.class).setup().get();
        ListView list = pick.findViewById(R.id.lv_rubrica_listacontatti);
        Gateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        // Cancelling whichever dialog replaced the progress one leaves the picker in the state
        // where the search must still filter the list.
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        ((EditText) pick.findViewById(R.id.et_rubrica_ricerca)).setText("Ros");
        Gateway.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aContactWithoutFamilyNameIsListedByItsGivenName() {
        // familyName goes through row() as a null String, so the stored contact has only a given
        // name.
        new DatabaseWriteQueryHandler().executeWriteQuery("contatti", new ContentValues[] {
                row("familyName", null, "givenName", "Luca", "rete", 0)},
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfiguraServiziOperatoreDaRubrica.class);
        ListView list = Robolectric.buildActivity(ConfiguraServiziOperatoreDaRubrica.class, intent).setup().get()
                .findViewById(R.id.lv_rubrica_listacontatti);
        Gateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The shown name is trimmed before comparing, so only the given name's text must match,
        // whatever spacing surrounds it.
        assertEquals("Luca", ((TextView) row.findViewById(R.id.tv_row_rubrica_fullname)).getText().toString().trim());
    }
}
