/*
 * Base class for services that own one HandlerThread worker. A subclass names the worker class in
 * serviceThreadClass. startServiceThread creates that worker by reflection, and stopServiceThread
 * or onDestroy makes it quit. The static postToService finds the running service by its class's
 * canonical name in AppDelegate.instance.services and runs a task on the service's main handler.
 * postToServiceThread goes one step further, onto the worker's own handler. Each of these lookups
 * tries again every 500 ms until its target is ready. The worker posts start and stop events on
 * EventBus.
 */
package it.vodafone.reteunica.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import it.vodafone.reteunica.AppDelegate;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class ThreadService extends BindableService {
    private static final int WAIT_TIME = 500;

    /**
     * Bound to the looper of the thread that builds the service, which for an Android service is
     * the main thread.
     */
    private Handler handler = new Handler();
    private ServiceThread serviceThread;

    /**
     * Scans the running services for one whose class name matches this class exactly, and returns
     * true only if that entry is in the foreground. It returns false when the manager or the list
     * is null, or when no entry matches.
     */
    public boolean isInForeground() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        if(manager != null) {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

            if(services != null) {
                for(ActivityManager.RunningServiceInfo service: services) {
                    if(this.getClass().getName().equals(service.service.getClassName())) {
                        if(service.foreground) return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With sticky subscriptions, the latest AppInForegroundEvent or AppInBackgroundEvent is
        // delivered as soon as the service registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        stopServiceThread();

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * A second call while a worker exists does nothing. newInstance needs an accessible
     * no-argument constructor, and if it fails, the error is logged and serviceThread stays null.
     */
    protected final void startServiceThread() {
        if(serviceThread == null) {
            try {
                serviceThread = serviceThreadClass().newInstance();
                // The service is set before start, so setupThread, which runs on the worker, can
                // already use it.
                serviceThread.service = this;
                serviceThread.start();
            }
            catch(InstantiationException ex) {
                Asserts.Assert(false, ex.toString());
            }
            catch(IllegalAccessException ex) {
                Asserts.Assert(false, ex.toString());
            }
        }
    }

    public final void stopServiceThread() {
        if(serviceThread != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                serviceThread.quitSafely();
            }
            else {
                serviceThread.quit();
            }

            // Clearing the field lets isServiceThreadRunning report false, and lets a later start
            // create a new worker.
            serviceThread = null;
        }
    }

    protected final boolean isServiceThreadRunning() {
        return serviceThread != null;
    }

    protected abstract Class<? extends ServiceThread> serviceThreadClass();

    protected static <T extends ThreadService>void postToService(Class<T> clazz, ServiceRunnable runnable) {
        Service service = AppDelegate.instance.services.get(clazz.getCanonicalName());

        if(service == null) {
            // The retry Handler uses the caller's looper, so callers must be on a looper thread.
            // The retry repeats with no limit until the service has registered itself.
            new Handler().postDelayed(() -> postToService(clazz, runnable), WAIT_TIME);
        }
        else if(service instanceof ThreadService) {
            // The service is injected here, so ServiceRunnable.run can pass it to run(T).
            runnable.service = (ThreadService) service;
            ((ThreadService) service).handler.post(runnable);
        }
        else {
            Asserts.Assert(false, "Service MUST be instance of ThreadService");
        }
    }

    protected static <T extends ThreadService>void postToServiceThread(Class<T> clazz, ThreadRunnable runnable) {
        postToService(clazz, new ServiceRunnable() {
            @Override
            public void run(ThreadService service) {
                // The worker must exist, be started, and have created its handler in
                // onLooperPrepared. Otherwise the whole lookup is tried again in 500 ms from the
                // service's main handler.
                if(service.serviceThread != null && service.serviceThread.isAlive() && service.serviceThread.handler != null) {
                    runnable.serviceThread = service.serviceThread;
                    service.serviceThread.handler.post(runnable);
                }
                else {
                    service.handler.postDelayed(() -> postToServiceThread(clazz, runnable), WAIT_TIME);
                }
            }
        });
    }

    /**
     * The handler is created when the looper is ready and cleared on quit, both while holding the
     * thread's own lock.
     */
    public static abstract class ServiceThread<T extends ThreadService> extends HandlerThread {
        private final String TAG = ServiceThread.class.getSimpleName();

        protected T service = null;
        protected Handler handler = null;

        public ServiceThread(String name){
            super(name);
        }

        /**
         * If the handler is null, because the looper isn't ready yet or the thread has quit, the
         * runnable is dropped silently.
         */
        protected void postToServiceThread(Runnable runnable) {
            Handler handler = this.handler;
            if(handler != null) {
                handler.post(runnable);
            }
        }

        protected void postToServiceThread(Runnable runnable, long delay) {
            Handler handler = this.handler;
            if(handler != null) {
                handler.postDelayed(runnable, delay);
            }
        }

        protected abstract void setupThread();
        protected abstract void cleanupThread();

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            // The start event is posted before the handler exists.
            EventBus.getDefault().post(new ServiceThreadStartEvent(this));

            synchronized (this) {
                // It is created on the worker thread, so the no-argument Handler binds to the
                // worker's looper.
                handler = new ServiceThreadHandler();
                setupThread();;
            }
        }

        @Override
        public boolean quit() {
            boolean result;
            synchronized (this) {
                // cleanupThread runs on the thread that calls quit, not on the worker, and before
                // the queued messages are removed.
                cleanupThread();

                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }

                result = super.quit();
            }

            // The stop event is posted after the lock is released.
            EventBus.getDefault().post(new ServiceThreadStopEvent(this));

            return result;
        }

        @Override
        public boolean quitSafely() {
            boolean result;
            synchronized (this) {
                cleanupThread();

                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }

                result = super.quitSafely();
            }

            EventBus.getDefault().post(new ServiceThreadStopEvent(this));

            return result;
        }
    }

    public static final class ServiceThreadStartEvent {
        public final ServiceThread serviceThread;

        private ServiceThreadStartEvent(ServiceThread serviceThread) {
            this.serviceThread = serviceThread;

            Log.w(serviceThread.TAG, serviceThread.getName() + " START");
        }
    }

    public static final class ServiceThreadStopEvent {
        public final ServiceThread serviceThread;

        private ServiceThreadStopEvent(ServiceThread serviceThread) {
            this.serviceThread = serviceThread;

            Log.w(serviceThread.TAG, serviceThread.getName() + " STOP");
        }
    }

    /**
     * Handler.post and postDelayed both end in sendMessageAtTime, so once the looper's thread has
     * died, every send returns false and queues nothing.
     */
    private static class ServiceThreadHandler extends Handler {
        private boolean isAlive() {
            return getLooper().getThread().isAlive();
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return isAlive() && super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    public static abstract class ThreadRunnable<T extends ServiceThread> implements Runnable {
        T serviceThread;

        protected ThreadRunnable() {}

        @Override
        public void run() {
            // If no serviceThread was injected, the assert only logs an error, and run is still
            // called with null.
            Asserts.Assert(serviceThread != null, "serviceThread MUST have a value");

            run(serviceThread);
        }

        public abstract void run(T serviceThread);
    }

    public static abstract class ServiceRunnable<T extends ThreadService> implements Runnable {
        T service;

        protected ServiceRunnable() {}

        @Override
        public void run() {
            // If no service was injected, the assert only logs an error, and run is still called
            // with null.
            Asserts.Assert(service != null, "service MUST have a value");

            run(service);
        }

        public abstract void run(T service);
    }

    /**
     * Empty handlers. Because they are sticky, the latest event of each type arrives as soon as
     * the service registers in onCreate.
     */
    @Subscribe(sticky = true)
    public void appInForeground(AppDelegate.AppInForegroundEvent event) {}

    @Subscribe(sticky = true)
    public void appInBackground(AppDelegate.AppInBackgroundEvent event) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT (3) OR START_STICKY (1) gives 3, which is START_REDELIVER_INTENT.
        // A killed service is therefore restarted, and its last intent is delivered again.
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }
}
