/*
 * Checks adding operator numbers in ConfiguraServizi and connecting one of them by USSD through
 * the Gateway. The add() helper opens the add panel, types a number and confirms. The test then
 * reads the saved numbers from gruppiOperatoreFisso in the preferences and the requests recorded
 * in the gateway's log. The Gateway is reset after each test.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

@RunWith(RobolectricTestRunner.class)
public class ConfiguraServiziTest {

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    private static void add(ConfiguraServizi screen, String number) {
        screen.findViewById(R.id.bt_configuraservizi_aggiungi).performClick();
        // This fails early if the add panel did not open, before any text is typed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAdd).getVisibility());
        ((EditText) screen.findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore)).setText(number);
        screen.findViewById(R.id.bt_configuraservizi_aggiungi_ok).performClick();
    }

    @Test
    public void emptyIgnoredThenConnectSendsTheOperatorCode() throws Exception {
        // a fresh process: the screen loads the USSD codes itself
        ReteunicaBaseActivity.performRequests = true;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConfiguraServizi.class).putExtra("modeFissoOn", true);
        ConfiguraServizi screen = Robolectric.buildActivity(ConfiguraServizi.class, start).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("reteunicaPreferences", 0);
        ListView list = screen.findViewById(R.id.lv_configuraservizi_groupList);
        // Connecting needs the operator code, so the test waits until the handler has loaded
        // OPERATORE_ATTIVA_DA_FISSO.
        Gateway.waitFor(() -> ReteunicaBaseActivity.mUssdHandler.getUSSDString("OPERATORE_ATTIVA_DA_FISSO") != null);

        // An empty number adds no row and leaves the preference unwritten.
        add(screen, "");
        assertEquals(0, list.getAdapter().getCount());
        assertNull(prefs.getString("gruppiOperatoreFisso", null));

        add(screen, "3331234567");
        add(screen, "0612345678");
        assertEquals(2, list.getAdapter().getCount());
        // The preference holds a JSON object that maps each number to its connected state, which
        // is false when the number is added.
        JSONObject saved = new JSONObject(prefs.getString("gruppiOperatoreFisso", null));
        assertFalse(saved.getBoolean("3331234567"));
        assertFalse(saved.getBoolean("0612345678"));

        // connect the first number from its row
        shadowOf(list).populateItems();
        // populateItems creates the row views so they can be searched by tag, which holds each
        // row's number. If no row carries the number, row stays null and the click below throws.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("3331234567".equals(list.getChildAt(i).getTag())) {
                row = list.getChildAt(i);
            }
        }
        row.findViewById(R.id.cb_row_gruppooperatori_connetti).performClick();
        // Only the clicked number turns true, and the request sent carries that number inside its
        // USSD string.
        Gateway.waitFor(() -> prefs.getString("gruppiOperatoreFisso", "").contains("\"3331234567\":true"));
        assertTrue(DashboardFissoTest.gatewayLog().contains("\"ussdString\":\"*121*+393331234567#\""));
        assertFalse(new JSONObject(prefs.getString("gruppiOperatoreFisso", null)).getBoolean("0612345678"));
    }
}
