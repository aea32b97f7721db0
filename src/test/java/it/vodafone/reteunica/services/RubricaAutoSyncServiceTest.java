/*
 * Checks that the app's first move to the foreground, with an auto sync allowed, starts and binds
 * RubricaAutoSyncService. The sync must post progress under a foreground notification, complete,
 * leave the foreground and rewrite the stored contacts. Completed counts the EventBus events that
 * the service posts, and waitWithClock keeps the main looper's clock moving so the app's delayed
 * posts run. The database is seeded through DeviceContactsObserverTest's helpers before the
 * service is built.
 */
package it.vodafone.reteunica.services;

import static it.vodafone.reteunica.content.DeviceContactsObserverTest.contact;
import static it.vodafone.reteunica.content.DeviceContactsObserverTest.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import it.vodafone.reteunica.AppDelegate;
import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.activities.RubricaElenco;
import it.vodafone.reteunica.content.DeviceContactsObserverTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RubricaAutoSyncServiceTest {

    /**
     * Subscribes to the service's progress and completion events. The fields are volatile because
     * the test thread reads them while polling, and the events may be delivered on another thread.
     */
    public static class Completed {
        volatile int events;
        volatile int progress;
        volatile boolean notified;
        /**
         * This must be set before registering, because every progress event reads the service's
         * foreground notification.
         */
        RubricaAutoSyncService service;

        @Subscribe
        public void progress(RubricaAutoSyncService.RubricaAutoSyncProgressEvent event) {
            progress++;
            // Uses |=, so once any progress event has seen a foreground notification, notified
            // stays true.
            notified |= shadowOf(service).getLastForegroundNotification() != null;
        }

        @Subscribe
        public void complete(RubricaAutoSyncService.RubricaAutoSyncCompleteEvent event) {
            events++;
        }
    }

    /** Gateway.waitFor, with the clock running: the app's delayed posts (foreground check, sync start) fall due. */
    private static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        // Fails after 20 s of real time. Each round moves the looper clock on by 100 ms and sleeps
        // 50 ms, so background threads can also progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @After
    public void resetGateway() {
        Gateway.control("reset");
    }

    @Test
    public void firstForegroundBindsTheServiceAndAnAutoSyncRefreshesTheStoredFissoBook() throws Exception {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DeviceContactsObserverTest.freshAppDb(app);
        contact(db, 1, "Mario", "Rossi", 1, "0200000000");
        contact(db, 1, "Roberta", "Bianchi", 0);
        // Android's side of startService/bindService: the service is made and its binder handed over
        ServiceController<RubricaAutoSyncService> service = Robolectric.buildService(RubricaAutoSyncService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RubricaAutoSyncService.class),
                service.get().onBind(null));
        Completed completed = new Completed();
        completed.service = service.get();
        // Registered before the activity starts, so no progress or completion event can be missed.
        EventBus.getDefault().register(completed);

        // The dashboard allowed an auto sync; the fisso book is the first screen in the foreground
        if (app.appWasInBackground()) {
            // The flag is set only when the app reports that it was in the background, which is
            // the case on a first move to the foreground.
            app.rubricaCanAutoSync = true;
        }
        Robolectric.buildActivity(RubricaElenco.class, new Intent(app, RubricaElenco.class).putExtra("modeFissoOn", true)).setup();

        waitWithClock(() -> completed.events > 0);
        assertEquals(RubricaAutoSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // app.services must hold this exact bound instance under the service's class name.
        assertSame(service.get(), app.services.get(RubricaAutoSyncService.class.getName()));
        assertTrue(completed.progress > 0 && completed.notified);
        // isForegroundStopped shows that the service left the foreground after the sync.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        List<String> book = new ArrayList<>();
        long rossi = -1;
        // Reads every contact with rete=1, sorted by familyName, as "familyName preferito".
        try (Cursor c = db.rawQuery("SELECT _id, familyName, preferito FROM contatti WHERE rete=1 ORDER BY familyName", null)) {
            while (c.moveToNext()) {
                book.add(c.getString(1) + " " + c.getInt(2));
                if (c.getString(1).equals("Rossi")) {
                    rossi = c.getLong(0);
                }
            }
        }
        assertEquals(List.of("Bianchi 0", "Rossi 1"), book);
        // Rossi now has four numbers instead of the single seeded 0200000000, so the sync rewrote
        // his numbers.
        assertEquals(List.of("0230000101", "3400000101", "7101", "8101"), numbers(db, rossi));
    }
}
