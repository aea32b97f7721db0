/*
 * Acts as the process-wide application object: it counts resumed activities to decide, after a
 * short delay, whether the app is in the foreground or background, and publishes that state as
 * sticky EventBus events. The first foreground event starts and binds the auto-sync service, whose
 * binder fills the services map. While restarts are enabled, a dropped binding starts the service
 * again. doOnActivity runs callbacks against the most recently resumed activity on the shared
 * handler, retrying every half second.
 */
package it.vodafone.reteunica;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import it.vodafone.reteunica.services.RubricaAutoSyncService;
import it.vodafone.reteunica.util.Asserts;
import it.vodafone.reteunica.util.BindableService;
import it.vodafone.reteunica.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusManager;
import org.greenrobot.eventbus.Subscribe;

public final class AppDelegate extends android.app.Application implements android.content.ServiceConnection, Application.ActivityLifecycleCallbacks {
    /**
     * Delay before each doOnActivity attempt, including every retry.
     */
    private static final long ACTIVITY_RUNNABLE_DELAY = 500;
    /**
     * Grace period after a pause before checkRunning may declare the app backgrounded; it is
     * longer than FOREGROUND_WAIT_TIME, so moving between activities (a pause followed by a
     * resume) never flips the app to background.
     */
    private static final int BACKGROUND_WAIT_TIME = 3000;
    private static final String TAG = AppDelegate.class.getSimpleName();
    private static final int FOREGROUND_WAIT_TIME = 300; // milliseconds
    /**
     * Set by onCreate, so it points at whichever delegate ran onCreate last: the system-created
     * one or one built by createIfNeeded.
     */
    public static AppDelegate instance = null;
    // - Instance variables -
    public HashMap<String, Service> services = new HashMap<String, Service>();
    /**
     * While true, a dropped service connection triggers a fresh start and bind; startSubsystems
     * sets it and stopSubsystems clears it.
     */
    private boolean restartServices = false;
    /**
     * Resumes minus pauses; zero means no activity is currently resumed.
     */
    private AtomicInteger numActivities = new AtomicInteger(0);
    /**
     * Starts true so the first confirmed resume produces an AppInForegroundEvent.
     */
    private boolean appInBackground = true;
    /**
     * Created with the no-argument constructor, so delayed work runs on the looper of the thread
     * that constructed the delegate.
     */
    private Handler handler = new Handler();
    private Runnable runnable = this::checkRunning;
    /**
     * Weak so a finished activity can be collected; it is replaced on each resume and not cleared
     * on pause.
     */
    private WeakReference<Activity> currentActivity = null;
    /**
     * One-shot flag that appWasInBackground() reads and clears; true at start.
     */
    private boolean appWasInBackground = true;

    public boolean rubricaCanAutoSync = false;
    /**
     * checkRunning reads this when going to background: while an auto-sync is in progress, the
     * background transition leaves appWasInBackground false.
     */
    public boolean rubricaAutoSyncInProgress = false;

    public AppDelegate() {
        super();
    }

    /**
     * Builds and initialises a delegate by hand when none exists yet. It attaches the given
     * application's base context, runs onCreate, then registers for component and activity
     * callbacks on that application. With a null application the process exits with status 1; once
     * instance is set, the call does nothing.
     */
    public static void createIfNeeded(android.app.Application app) {
        if (instance == null) {
            Log.e(TAG, "createIfNeeded: " + app);
            if (app == null) {
                System.exit(1);
            } else {
                instance = new AppDelegate();
                instance.attachBaseContext(app.getBaseContext());
                instance.onCreate();
                app.registerComponentCallbacks(instance);
                app.registerActivityLifecycleCallbacks(instance);
            }
        }
    }

    /**
     * Logs app, OS, device and screen details, then sets up EventBus and registers as a subscriber
     * so that appInForeground can start the subsystems.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        String appName = getString(R.string.app_name);
        // SUPPORTED_ABIS exists only from API 21; older devices report the single CPU_ABI.
        String cpuName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Arrays.toString(Build.SUPPORTED_ABIS) : Build.CPU_ABI;
        String deviceInfo = Build.MODEL + " (" + Build.BOARD + " - " + Build.DEVICE + " - " + Build.PRODUCT + " - " + cpuName + ")";
        String osInfo = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Log.i(TAG, "Welcome to " + appName + " " + BuildConfig.VERSION_NAME);
        Log.i(TAG, "Running Android " + osInfo + " on device " + deviceInfo);
        // Dividing pixels by density gives the size in density-independent units; for example,
        // 1080 px at density 3.0 logs 360.0.
        Log.i(TAG, "Running at " + (metrics.widthPixels / metrics.density) + "x" + (metrics.heightPixels / metrics.density) + " - scale " + metrics.density);

        // - Initialize our utilities (as soon as possible) -
        EventBusManager.setDefaultInstance();
        registerActivityLifecycleCallbacks(this);

        // - Wait for the first foreground event -
        EventBus.getDefault().register(this);
    }

    /**
     * Sticky subscription: if an AppInForegroundEvent was already posted, the registration in
     * onCreate delivers it at once; otherwise it arrives with the first resume that checkRunning
     * confirms.
     */
    @Subscribe(sticky = true)
    public synchronized void appInForeground(AppInForegroundEvent event) {
        // - All global, foreground-only boot work can be here -
        // - NOTE: We will only receive this once; the first time the app is brought into the foreground after a fresh boot. -
        EventBus.getDefault().unregister(this);
        startSubsystems();
    }

    /**
     * Restarts are enabled before the first start, so a connection lost early is retried.
     */
    private synchronized void startSubsystems() {
        Log.i(TAG, "startSubsystems");
        restartServices = true;
        startSubsystem(RubricaAutoSyncService.class);
    }

    /**
     * Clears restartServices before stopping so onServiceDisconnected does not start the services
     * again; map entries are removed only by onServiceDisconnected.
     */
    private synchronized void stopSubsystems() {
        Collection<Service> coll = services.values();
        restartServices = false;
        // - Stop all services -
        for (Iterator<Service> it = coll.iterator(); it.hasNext(); ) {
            Service service = it.next();
            Intent intent = new Intent(this, service.getClass());
            stopService(intent);
        }
    }

    /**
     * startService keeps the service running on its own, and the bind with BIND_AUTO_CREATE
     * delivers its binder to onServiceConnected; both use the same explicit intent.
     */
    private void startSubsystem(Class<?> cls) {
        Log.i(TAG, "startSubsystem" + cls.getName());
        Intent intent = new Intent(this, cls);
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i(TAG, "startSubsystem: onServiceConnected: " + name.getShortClassName());
        // The binder must be a BindableService.ServiceBinder; any other binder fails the assertion
        // and the service is not recorded in the map.
        try {
            BindableService service = ((BindableService.ServiceBinder) binder).getService();
            services.put(name.getClassName(), service);
        } catch (ClassCastException e) {
            Asserts.Assert(false, e.toString());
        }
    }

    /**
     * Removes the entry and, while restarts are enabled, loads the class by its stored name and
     * starts and binds it again; a name that no longer resolves is only logged.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "startSubsystem: onServiceDisconnected: " + name.getShortClassName());
        services.remove(name.getClassName());
        if (restartServices) {
            try {
                startSubsystem(Class.forName(name.getClassName()));
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "startSubsystem: " + e);
            }
        }
    }

    public boolean appInBackground() {
        return appInBackground;
    }

    private Activity currentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Each resume bumps the count and replaces any pending check with one 300 ms out, so the
     * foreground state settles quickly.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        numActivities.incrementAndGet();
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, FOREGROUND_WAIT_TIME);
    }

    /**
     * Example: going from activity A to B pauses A (count 1 to 0, check in 3000 ms), then resumes
     * B (count back to 1, check moved to 300 ms), so the check sees 1 and the app stays in the
     * foreground.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        numActivities.decrementAndGet();
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, BACKGROUND_WAIT_TIME);
    }

    /**
     * Returns the flag and resets it, so only the first caller after a background transition sees
     * true.
     */
    public boolean appWasInBackground() {
        boolean returnValue = appWasInBackground;
        appWasInBackground = false;
        return returnValue;
    }

    /**
     * Acts only on a change of state. Removing the opposite sticky event before posting the new
     * one keeps exactly one state sticky, so subscribers that register later receive the current
     * state.
     */
    private void checkRunning() {
        if (numActivities.get() == 0) {
            // - Become background -
            if (!appInBackground) {
                appInBackground = true;
                appWasInBackground = !rubricaAutoSyncInProgress;
                Log.i(TAG, "APP-PAUSE");
                EventBus.getDefault().removeStickyEvent(AppInForegroundEvent.class);
                EventBus.getDefault().postSticky(new AppInBackgroundEvent());
            }
        } else {
            // - Become foreground -
            if (appInBackground) {
                appInBackground = false;
                Log.i(TAG, "APP-RESUME");
                EventBus.getDefault().removeStickyEvent(AppInBackgroundEvent.class);
                EventBus.getDefault().postSticky(new AppInForegroundEvent());
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // - required -
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // - required -
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // - required -

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // - required -
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // - required -
    }

    /**
     * Both memory callbacks post a non-sticky LowMemoryEvent, which reaches only subscribers
     * registered at that moment.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "onTrimMemory (" + level + ")");
        EventBus.getDefault().post(new LowMemoryEvent());
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        Log.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onLowMemory");
        EventBus.getDefault().post(new LowMemoryEvent());
    }

    // - Convenience methods -
    public SharedPreferences sharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Retries of -1 mean no limit: the count is decremented only while positive, so it never
     * reaches zero and failed attempts repeat every 500 ms.
     */
    public void doOnActivity(ActivityRunnable runnable) {
        doOnActivity(runnable, null, -1);
    }

    public void doOnActivity(ActivityRunnable runnable, int retries) {
        doOnActivity(runnable, null, retries);
    }

    /**
     * Each attempt waits ACTIVITY_RUNNABLE_DELAY, then runs the callback on the current activity.
     * No activity, or a BadTokenException, counts as failure; other exceptions propagate. Example
     * with retries 3: the attempts leave 2, 1, then 0, so three attempts run and the third failure
     * calls failureHandler. With retries 0, the first failure calls it directly.
     */
    public void doOnActivity(final ActivityRunnable runnable, final Runnable failureHandler, final int retries) {
        handler.postDelayed(() -> {
            int numRetries = retries;
            Activity activity = currentActivity();
            if (numRetries > 0) {
                numRetries--;
            }
            boolean success = false;
            if (activity != null) {
                try {
                    runnable.run(activity);
                    success = true;
                } catch (WindowManager.BadTokenException e) {
                    // - Window disappeared before this has been triggered -
                }
            }
            if (!success) {
                if (numRetries != 0) {
                    doOnActivity(runnable, failureHandler, numRetries);
                } else if (failureHandler != null) {
                    failureHandler.run();
                }
            }
        }, ACTIVITY_RUNNABLE_DELAY);
    }

    /**
     * Callback receiving the activity that doOnActivity found current at the time of the attempt.
     */
    public interface ActivityRunnable {
        void run(Activity activity);
    }

    /**
     * Posted sticky by checkRunning when the app comes to the foreground, and removed again on the
     * way to background.
     */
    public static final class AppInForegroundEvent {
        // - Marker -
    }

    public static final class AppInBackgroundEvent {
        // - Marker -
    }

    public static final class LowMemoryEvent {
        // - Marker -
    }
}
