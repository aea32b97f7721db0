package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    @Test
    public void notCorporateShowsTheBlockingPopup() {
        Application app = RuntimeEnvironment.getApplication();
        Gateway.grantPermissions();
        Robolectric.buildActivity(Splashscreen.class).setup();

        Gateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertEquals(app.getString(R.string.avvio_auth_negativa_body), shadowOf(popup).getMessage().toString());
        assertFalse(app.getSharedPreferences("reteunicaPreferences", 0).getBoolean("auth", true));
    }
}
