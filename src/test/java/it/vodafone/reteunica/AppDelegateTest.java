/*
 * Checks AppDelegate under Robolectric. Before each test, the bind of RubricaAutoSyncService is
 * wired so that bindService hands back the real service's binder. The first test follows one
 * screen through foreground, a lost and restored service connection, a low-memory event and the
 * delayed move to background, checking the sticky EventBus events on the way. The second test
 * checks that doOnActivity gives up after the given number of tries and then calls the failure
 * handler.
 */
package it.vodafone.reteunica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.WindowManager;

import it.vodafone.reteunica.activities.TutorialActivity;
import it.vodafone.reteunica.services.RubricaAutoSyncService;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 23: the app lifecycle kept by AppDelegate, the manifest's application class. */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

	private AppDelegate app;
	/**
	 * The component compared with each started service and used as the key of the bind wiring.
	 */
	private final ComponentName syncService = new ComponentName(RuntimeEnvironment.getApplication(), RubricaAutoSyncService.class);

	@Before
	public void androidBindsTheService() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppDelegate);
		app = (AppDelegate) RuntimeEnvironment.getApplication();
		// Android's part of bindService: the service is built and its binder handed to the caller
		Intent intent = new Intent().setComponent(syncService);
		// Without this wiring, Robolectric would not connect AppDelegate's bindService to a
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(syncService,
				Robolectric.buildService(RubricaAutoSyncService.class, intent).create().get().onBind(intent));
	}

	/**
	 * Counts how many LowMemoryEvent posts reach a registered subscriber.
	 */
	public static class LowMemoryListener {
		int events;

		@Subscribe
		public void onLowMemory(AppDelegate.LowMemoryEvent event) {
			events++;
		}
	}

	@Test
	public void foregroundStartsAndBindsTheSyncServiceBackgroundIsPosted() {
		assertSame(app, AppDelegate.instance);
		ActivityController<TutorialActivity> screen = Robolectric.buildActivity(TutorialActivity.class).setup();
		// Runs main-looper work that is due within the next 300 ms.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

		assertFalse(app.appInBackground());
		assertNotNull(EventBus.getDefault().getStickyEvent(AppDelegate.AppInForegroundEvent.class));
		assertEquals(syncService, shadowOf(app).getNextStartedService().getComponent());
		assertTrue(app.services.get(syncService.getClassName()) instanceof RubricaAutoSyncService);

		// a lost service is started and bound again
		app.onServiceDisconnected(syncService);
		assertTrue(app.services.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals(syncService, shadowOf(app).getNextStartedService().getComponent());
		assertTrue(app.services.get(syncService.getClassName()) instanceof RubricaAutoSyncService);

		LowMemoryListener listener = new LowMemoryListener();
		EventBus.getDefault().register(listener);
		app.onLowMemory();
		// Exactly one event: each onLowMemory call must post once.
		assertEquals(1, listener.events);

		// leaving the last screen: background after 3 s
		screen.pause().stop();
		// 2900 ms is just under the 3 s delay, so the app must still be in the foreground; the
		// next 100 ms reach the delay.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertFalse(app.appInBackground());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(app.appInBackground());
		assertNotNull(EventBus.getDefault().getStickyEvent(AppDelegate.AppInBackgroundEvent.class));
		assertNull(EventBus.getDefault().getStickyEvent(AppDelegate.AppInForegroundEvent.class));
	}

	@Test
	public void doOnActivityRetriesThenCallsTheFailureHandler() {
		Robolectric.buildActivity(TutorialActivity.class).setup();
		int[] tries = {0};
		boolean[] failed = {false};
		// Every try throws BadTokenException. With a limit of 3, the action must run exactly three
		// times before the failure handler runs.
		app.doOnActivity(activity -> {
			tries[0]++;
			throw new WindowManager.BadTokenException();
		}, () -> failed[0] = true, 3);
		// Five seconds of looper time is enough for any delayed retries to run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(3, tries[0]);
		assertTrue(failed[0]);
	}
}
