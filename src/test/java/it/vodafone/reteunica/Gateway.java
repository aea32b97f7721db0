package it.vodafone.reteunica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.services.RubricaAutoSyncService;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test-side helpers: the gateway stand-in's control calls (plain HTTP on this machine) and waiting
 * for the app's background requests to come back on the main looper.
 */
public final class Gateway {
    private Gateway() {
    }

    /** Calls the stand-in's control endpoint, e.g. control("corporate=TRUE"); returns its answer. */
    public static String control(String query) {
        try {
            // No port is given, so this uses port 80 on this machine.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/control?" + query).openConnection();
            try (InputStream in = c.getInputStream()) {
                // The body is trimmed, so "OK\n" comes back as "OK".
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            // Any failure becomes this, including an HTTP error status, for which getInputStream
            // throws.
            throw new IllegalStateException("gateway stand-in not reachable: " + e, e);
        }
    }

    /** Grants what Splashscreen asks for, as a user accepting its prompts would. */
    public static void grantPermissions() {
        // All are granted at once, before a screen asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
    }

    /** Android's part of AppDelegate's bindService on the first foreground: the service's binder handed over. */
    public static void bindAutoSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        // The class-based constructor sets the component that the shadow is keyed by.
        Intent intent = new Intent(app, RubricaAutoSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(RubricaAutoSyncService.class, intent).create().get().onBind(intent));
    }

    /** The DatabaseHelper singleton would outlive the test's Application: the next getInstance opens its database. */
    public static void freshDatabase() {
        try {
            // Reached by field name. If "_instance" is renamed, this throws IllegalStateException.
            Field instance = DatabaseHelper.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            // The first null stands for no object, as the field is static.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 20000 ms of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the queued work before each check, so results already posted are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so the condition is always checked at
            // least once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The pause gives background threads 50 ms to post their results to the main
                // looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
