/*
 * Shows or clears status notifications for two user settings read from shared preferences: being
 * in the office area and landphone mode. The constructor prepares one shared
 * NotificationCompat.Builder, whose tap action reopens this app's task, and then calls
 * controlReteUnicaNotifications, which can be called again whenever the settings change. That
 * method picks one of four cases from the two flags. Depending on jellyBeanOSCompatible, it either
 * posts a separate notification for each setting or one combined notification whose inbox lines
 * are built by prepareBuilderWithMessage.
 */
package it.vodafone.reteunica.content;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import it.vodafone.reteunica.R;

import java.util.List;

@SuppressWarnings("deprecation")
public class NotificationHandler {

    /**
     * Distinct ids let the per-setting notifications and the combined one be posted and cancelled
     * independently.
     */
    private static final int inOfficeNotificationId = 1234;
    private static final int landphoneModeNotificationId = 1235;
    private static final int mainNotificationId = 1233;

    private String landphoneModeMessage;
    private String inOfficeMessage;
    private String notificationTitle;
    private String inboxContentDescText = "notifiche";
    private SharedPreferences mGeneralPrefs;
    private boolean showInOfficeNotification;
    private boolean showLandphoneNotification;

    private NotificationManager notificationManager;
    private NotificationCompat.InboxStyle inboxStyle;

    /**
     * Chooses between one combined notification under mainNotificationId (true) and a separate
     * notification for each setting (false).
     */
    private boolean jellyBeanOSCompatible = false;
    /**
     * One builder is reused for every notification, so a field set for one notify stays in place
     * for the next one unless it is set again.
     */
    private NotificationCompat.Builder builder;

    public NotificationHandler(Context context) {
        notificationTitle = context.getString(R.string.notification_title);
        inOfficeMessage = context.getString(R.string.notification_msg_in_area);
        landphoneModeMessage = context.getString(R.string.notification_msg_modo_fisso);

        this.builder = new NotificationCompat.Builder(context);

        PendingIntent intent;
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans recent tasks for one whose base intent belongs to this package. The loop does
            // not stop at a match, so the last matching task in the list wins. A task whose base
            // intent has no component throws here and ends in the catch.
            List<ActivityManager.RecentTaskInfo> tasks = mActivityManager.getRecentTasks(1024, 0);
            Intent bi = new Intent();
            String myPackage = context.getPackageName();
            if (!tasks.isEmpty()) {
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    ActivityManager.RecentTaskInfo ti = tasks.get(i);
                    String appPackage = ti.baseIntent.getComponent().getPackageName();
                    if (appPackage.equals(myPackage)) {
                        bi = ti.baseIntent;
                        bi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            }
            intent = PendingIntent.getActivity(context.getApplicationContext(), 0, bi, PendingIntent.FLAG_IMMUTABLE);
        }
        catch (Exception permexc) {
            intent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.notification_icon).setContentTitle(notificationTitle);
        builder.setAutoCancel(false);
        builder.setOngoing(false);

        mGeneralPrefs = context.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        controlReteUnicaNotifications();
    }

    public void controlReteUnicaNotifications() {
        showInOfficeNotification = mGeneralPrefs.getBoolean("inAreaUfficio", false);
        showLandphoneNotification = mGeneralPrefs.getBoolean("dashboardFisso", false);
        // A fresh inbox style on every call keeps lines from earlier calls from piling up in the
        // combined notification.
        resetInboxStyle();
        if(showInOfficeNotification && showLandphoneNotification) {
            if(!jellyBeanOSCompatible) {
                prepareBuilderWithMessage(1, landphoneModeMessage);
                builder.setSmallIcon(R.drawable.notification_fix_mode);
                // build() captures the builder's state at this point, so the second prepare below
                // changes only the next notification.
                notificationManager.notify(landphoneModeNotificationId, builder.build());

                prepareBuilderWithMessage(1, inOfficeMessage);
                builder.setSmallIcon(R.drawable.notification_area_ufficio);
                notificationManager.notify(inOfficeNotificationId, builder.build());
            }
            else {
                // Resets the icon, which an earlier single-setting pass may have left on a
                // mode-specific one.
                builder.setSmallIcon(R.drawable.notification_icon);
                // Two calls with length 2 add two inbox lines, and the text becomes "2 notifiche".
                prepareBuilderWithMessage(2, inOfficeMessage);
                prepareBuilderWithMessage(2, landphoneModeMessage);
                notificationManager.notify(mainNotificationId, builder.build());
            }
        }
        else if(showInOfficeNotification) {
            int notificationId = inOfficeNotificationId;
            if(jellyBeanOSCompatible) {
                notificationId = mainNotificationId;
            }
            prepareBuilderWithMessage(1, inOfficeMessage);
            builder.setSmallIcon(R.drawable.notification_area_ufficio);

            // The landphone notification is cancelled so that only the in-office one stays
            // visible.
            notificationManager.cancel(landphoneModeNotificationId);
            notificationManager.notify(notificationId, builder.build());
        }
        else if(showLandphoneNotification){
            int notificationId = landphoneModeNotificationId;
            if(jellyBeanOSCompatible) {
                notificationId = mainNotificationId;
            }
            prepareBuilderWithMessage(1, landphoneModeMessage);
            builder.setSmallIcon(R.drawable.notification_fix_mode);
            notificationManager.cancel(inOfficeNotificationId);
            notificationManager.notify(notificationId, builder.build());
        }
        else {
            if(jellyBeanOSCompatible) {
                notificationManager.cancel(mainNotificationId);
            }
            else {
                notificationManager.cancel(landphoneModeNotificationId);
                notificationManager.cancel(inOfficeNotificationId);
            }

        }
    }

    private void prepareBuilderWithMessage(int lenght, String message) {
        // The number shown on the notification is the count of messages, 1 or 2.
        builder.setNumber(lenght);
        if(jellyBeanOSCompatible) {
            inboxStyle.addLine("- " + message);
            // With one message the plain text is shown and the style removed; with two, the
            // summary text and the inbox list are used. Each call adds its own line, so callers
            // must reset the style first.
            if(lenght == 1) {
                builder.setContentText(message);
                builder.setStyle(null);
            }
            else {
                builder.setContentText(lenght + " " + inboxContentDescText);
                builder.setStyle(inboxStyle);
            }
        }
        else {
            builder.setContentText(message);
        }
    }

    private void resetInboxStyle() {
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(notificationTitle);
    }
}
