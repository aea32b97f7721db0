/*
 * Runs the address-book auto sync on a background service thread and shows its progress in a
 * foreground notification. The static entry point starts the service thread and then asks that
 * thread to begin. The thread waits one second, hands the saved filter to a RubricaSyncManager and
 * receives its callbacks as delegate. Progress callbacks refresh the notification and post
 * RubricaAutoSyncProgressEvent on the default EventBus. An error or a finished import stops the
 * sync, removes the notification, stops the thread and posts RubricaAutoSyncCompleteEvent. The
 * static autoSyncStatus keeps a second sync from starting while one runs and selects what the
 * notification code does.
 */
package it.vodafone.reteunica.services;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;

import androidx.core.app.NotificationCompat;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.RubricaSyncManager;
import it.vodafone.reteunica.util.Log;
import it.vodafone.reteunica.util.ThreadService;

import org.greenrobot.eventbus.EventBus;

public class RubricaAutoSyncService extends ThreadService {
    private static final String TAG = RubricaAutoSyncService.class.getSimpleName();

    public static enum AutoSyncStatus {
        AUTO_SYNC_IDLE,
        AUTO_SYNC_RUNNING
    }

    /**
     * Shared by the service and its thread; set to RUNNING only in the thread's synchronized start
     * and back to IDLE only in its synchronized stop.
     */
    private static AutoSyncStatus autoSyncStatus = AutoSyncStatus.AUTO_SYNC_IDLE;

    /** @noinspection InstantiationOfUtilityClass*/
    public static final class RubricaAutoSyncProgressEvent {
        /**
         * Progress spans two halves of 100: download, then import, which onProgress offsets by
         * 100.
         */
        public final int maxProgress = 200;
        public final int progress;

        private RubricaAutoSyncProgressEvent(int p) {
            progress = p;
        }
    }

    /** @noinspection InstantiationOfUtilityClass*/
    public static final class RubricaAutoSyncCompleteEvent {
        private RubricaAutoSyncCompleteEvent() {
        }
    }


    /**
     * The idle check here is only a first filter; the thread method repeats it under its lock. The
     * request to start the service thread is posted before the call that needs that thread.
     */
    public static void startRubricaAutoSync() {
        Log.w(TAG, "startRubricaAutoSync - current status: " + autoSyncStatus);

        if (autoSyncStatus == AutoSyncStatus.AUTO_SYNC_IDLE) {
            postToService(RubricaAutoSyncService.class, new ServiceRunnable<RubricaAutoSyncService>() {
                public void run(RubricaAutoSyncService service) {
                    service.startServiceThread();
                }
            });

            postToServiceThread(RubricaAutoSyncService.class, new ThreadRunnable<RubricaAutoSyncServiceThread>() {
                public void run(RubricaAutoSyncServiceThread serviceThread) {
                    serviceThread.startRubricaAutoSync();
                }
            });
        }
    }


    @Override
    protected Class<? extends ServiceThread<RubricaAutoSyncService>> serviceThreadClass() {
        return RubricaAutoSyncServiceThread.class;
    }


    protected static class RubricaAutoSyncServiceThread extends ServiceThread<RubricaAutoSyncService> implements RubricaSyncManager.RubricaSyncManagerDelegate {
        private static final String TAG = RubricaAutoSyncServiceThread.class.getSimpleName();
        private RubricaSyncManager rubricaSyncManager = null;
        private boolean downloadComplete = false;

        public RubricaAutoSyncServiceThread() {
            super(TAG);
        }

        @Override
        protected void setupThread() {
            Log.w(TAG, "setupThread");
        }

        @Override
        protected void cleanupThread() {
            Log.w(TAG, "cleanupThread");
        }

        /**
         * Synchronized with stop, and returns at once if a sync is already running. Resets
         * progress to -1, which the notification shows as an indeterminate bar, and clears
         * downloadComplete so offsets start at zero. The filter is an empty string when none is
         * saved.
         */
        public synchronized void startRubricaAutoSync() {
            Log.w(TAG, "startRubricaAutoSync");

            if (autoSyncStatus == AutoSyncStatus.AUTO_SYNC_RUNNING) {
                return;
            }

            autoSyncStatus = AutoSyncStatus.AUTO_SYNC_RUNNING;
            progress = -1;
            downloadComplete = false;

            final SharedPreferences prefs = service.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
            final String filterString = prefs.getString("filterString", "");


            // The sync manager is created and started after a 1000 ms delay through handler, with
            // this thread object as its delegate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rubricaSyncManager = new RubricaSyncManager(service, false, true, RubricaAutoSyncServiceThread.this);
                    rubricaSyncManager.autoSyncRubrica(filterString);
                }
            }, 1000);
        }

        /**
         * Reached from onError and onImportComplete; the idle check turns a second call into a
         * no-op. Status must become IDLE before handleForegroundService, which switches on it to
         * remove the notification and leave the foreground state.
         */
        public synchronized void stopRubricaAutoSync() {
            Log.w(TAG, "stopRubricaAutoSync");

            if (autoSyncStatus == AutoSyncStatus.AUTO_SYNC_IDLE) {
                return;
            }

            autoSyncStatus = AutoSyncStatus.AUTO_SYNC_IDLE;

            handleForegroundService(service);

            service.stopServiceThread();

            EventBus.getDefault().post(new RubricaAutoSyncCompleteEvent());
        }


        //region RubricaSyncManagerDelegate Methods

        @Override
        public void onProgress(int p) {
            // After the download, values move into the upper half of 0 to 200: a report of 40
            // during import becomes 140, while 40 during download stays 40.
            if (downloadComplete) {
                p += 100;
            }

            progress = p;

            // Refreshed on every callback, so the notification bar follows the same value as the
            // posted event.
            handleForegroundService(service);

            EventBus.getDefault().post(new RubricaAutoSyncProgressEvent(p));
        }

        @Override
        public void onError() {
            Log.w(TAG, "onError");
            stopRubricaAutoSync();
        }

        @Override
        public void onDownloadComplete(SQLiteCursor cursor) {
            Log.w(TAG, "onDownloadComplete");
            // The cursor is not used; only the flag changes, which moves later progress into the
            // import half.
            this.downloadComplete = true;
        }

        @Override
        public void onImportStart() {
            Log.w(TAG, "onImportStart");
        }

        @Override
        public void onImportComplete() {
            Log.w(TAG, "onImportComplete");
            // A finished import is the normal end of a sync and takes the same stop path as an
            // error.
            this.stopRubricaAutoSync();
        }

        //endregion
    }


    //region Notification Stuff

    private static final int NOTIFICATION_ID_ADDRESS_BOOK_SYNC = 1;
    private static final String NOTIFICATION_CHANNEL_ADDRESS_BOOK_SYNC = "address_book.sync";

    /**
     * Built once per run and reused for each update; reset to null when the sync goes idle, so the
     * next run starts a fresh notification.
     */
    private static NotificationCompat.Builder notificationBuilder = null;

    /**
     * Set only after the channel is created, so creation is tried again on the next RUNNING call
     * if the notification manager was null.
     */
    private static Object notificationChannel = null;

    private static int progress = -1;

    /**
     * IDLE removes the notification together with the foreground state. RUNNING creates the
     * channel once on Android 8.0 and later, builds or reuses the builder and shows the current
     * progress. The channel uses low importance, with lights, vibration and badge off.
     */
    @TargetApi(android.os.Build.VERSION_CODES.O)
    private static void handleForegroundService(ThreadService service) {
        String title = service.getString(R.string.rubrica_sync_progress_sync);

        switch (autoSyncStatus) {
            case AUTO_SYNC_IDLE: // remove notification
                service.stopForeground(true);
                notificationBuilder = null;
                break;

            case AUTO_SYNC_RUNNING: // add or update notification
                if (notificationChannel == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String name = service.getString(R.string.rubrica_sync);
                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ADDRESS_BOOK_SYNC, name, NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                        notificationChannel = channel;
                    }
                }

                if (notificationBuilder == null) {
                    notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ADDRESS_BOOK_SYNC);

                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setShowWhen(false);
                    notificationBuilder.setSmallIcon(R.drawable.icon);
                    notificationBuilder.setDefaults(0);
                }

                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(null);
                // A progress of -1 gives an indeterminate bar at 0. Any other value is drawn
                // against the maximum of 200, so 140 fills 70 percent.
                notificationBuilder.setProgress(200, Math.max(0, progress), progress == -1);

                // When the service is already in the foreground, updates replace the notification
                // with the same id; otherwise startForeground promotes the service with it, which
                // needs the non-zero id 1.
                if (service.isInForeground()) {
                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_ID_ADDRESS_BOOK_SYNC, notificationBuilder.build());
                    }
                } else {
                    service.startForeground(NOTIFICATION_ID_ADDRESS_BOOK_SYNC, notificationBuilder.build());
                }

                break;

            default:
                break;
        }
    }

    //endregion Notification Stuff

}
