/*
 * Walks NotificationHandler through combinations of prefs inAreaUfficio and dashboardFisso. For
 * each one it checks which notifications are posted and with what text: 1234 for in office and
 * 1235 for fisso mode.
 */
package it.vodafone.reteunica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import it.vodafone.reteunica.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 10: the in-office and fisso-mode notifications follow prefs inAreaUfficio and dashboardFisso. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the content text of the notification posted under that id, or null when none is
	 * posted, so that a removed notification can be checked with assertNull.
	 */
	private String text(ShadowNotificationManager nm, int id) {
		return nm.getNotification(id) == null ? null : shadowOf(nm.getNotification(id)).getContentText().toString();
	}

	@Test
	public void notificationsFollowThePrefs() {
		SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		String inOffice = app.getString(R.string.notification_msg_in_area);
		String fisso = app.getString(R.string.notification_msg_modo_fisso);

		// built the way NetworkChangeReceiver builds it: the constructor already shows the state
		prefs.edit().putBoolean("inAreaUfficio", true).putBoolean("dashboardFisso", true).commit();
		NotificationHandler handler = new NotificationHandler(app);
		assertEquals(inOffice, text(nm, 1234));
		assertEquals(fisso, text(nm, 1235));

		// commit writes synchronously, so controlReteUnicaNotifications below sees the new value.
		prefs.edit().putBoolean("inAreaUfficio", false).commit();
		handler.controlReteUnicaNotifications();
		assertNull(text(nm, 1234));
		assertEquals(fisso, text(nm, 1235));

		prefs.edit().putBoolean("inAreaUfficio", true).putBoolean("dashboardFisso", false).commit();
		handler.controlReteUnicaNotifications();
		assertEquals(inOffice, text(nm, 1234));
		assertNull(text(nm, 1235));

		prefs.edit().putBoolean("inAreaUfficio", false).commit();
		handler.controlReteUnicaNotifications();
		// With both prefs false, size 0 shows that no notification of any id is left, not only
		// that 1234 and 1235 are gone.
		assertEquals(0, nm.size());
	}
}
