/*
 * Sends the system's connectivity broadcast while the device sits in a stored office cell on a
 * connected mobile network. It then checks what NetworkChangeReceiver does, depending on the
 * gateway's corporate setting. A corporate answer leads to pref inAreaUfficio true and the
 * in-office notification 1234. A non-corporate answer leaves no TelephonyManager listener and no
 * in-area result, and a CDMA cell counts as out of area. Setup grants permissions, starts from a
 * fresh database and stores one office cell.
 */
package it.vodafone.reteunica.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DatabaseWriteQueryHandler;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private Application app;

    @Before
    public void officeCellAndMobileNetwork() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Gateway.grantPermissions();
        Gateway.freshDatabase();

        // An office cell from the stand-in's data; the device sits in it (LAC 45123, cid 70000 -> 4299904464)
        ContentValues cell = new ContentValues();
        cell.put("cellids", "4299904464");
        // This stores one row in table celle holding the cell id that the location below stands
        // for.
        new DatabaseWriteQueryHandler().executeWriteQuery("celle", new ContentValues[] {cell}, DatabaseHelper.getInstance(app));
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(45123, 70000);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(location);

        // Makes the active network a connected mobile one. This is the state every test sends the
        // broadcast in.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    /** The system's broadcast; the manifest hands it to NetworkChangeReceiver. */
    private void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast through the main looper, so idling runs the
        // receiver's onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean inArea() {
        // The default is false, so an absent pref reads as out of area.
        return app.getSharedPreferences("reteunicaPreferences", 0).getBoolean("inAreaUfficio", false);
    }

    @Test
    public void corporateInTheOfficeCellShowsTheInOfficeNotification() {
        // This makes the gateway answer isCorporateID with TRUE.
        Gateway.control("corporate=TRUE");
        connectivityChange();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The answer arrives asynchronously, so the test waits for the notification before
        // checking the pref.
        Gateway.waitFor(() -> shadowOf(notifications).getNotification(1234) != null);
        assertTrue(inArea());
        Notification inOffice = shadowOf(notifications).getNotification(1234);
        assertEquals(app.getString(R.string.notification_msg_in_area), shadowOf(inOffice).getContentText().toString());
    }

    @Test
    public void notCorporateRegistersNoListener() {
        // After the reset the gateway's corporate setting is FALSE.
        connectivityChange();

        // The authorization task runs on the serial executor: a task queued after it ends after it
        AtomicBoolean authorizationDone = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this flag is set only after
        // every task queued before it has finished. The idle that follows then runs what those
        // tasks posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> authorizationDone.set(true));
        Gateway.waitFor(authorizationDone::get);
        shadowOf(Looper.getMainLooper()).idle();

        // getListener returns null only when no PhoneStateListener was registered.
        assertNull(shadowOf(app.getSystemService(TelephonyManager.class)).getListener());
        assertFalse(inArea());
    }

    @Test
    public void aCdmaCellCountsAsOutOfArea() {
        Gateway.control("corporate=TRUE");
        // This replaces the GSM location that setup stored.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(new CdmaCellLocation());
        connectivityChange();

        // The test waits for the pref to exist, so that the false below is a written result and
        // not the default.
        Gateway.waitFor(() -> app.getSharedPreferences("reteunicaPreferences", 0).contains("inAreaUfficio"));
        assertFalse(inArea());
    }
}
