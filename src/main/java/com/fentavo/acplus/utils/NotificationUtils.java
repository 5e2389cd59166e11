/*
 * Supplies the system NotificationManager while making sure a notification channel exists for the
 * kind of notification about to be posted, and lets a Service enter the foreground with a minimal
 * notification. Each getter fetches the manager, passes its own channel id, importance and name
 * resource to createNotificationChannel, then returns the manager. Callers must post with the
 * NM_CHANNEL_ constant that matches the getter they used. Below API 26 no channel is created and
 * the getters only return the manager.
 */
package com.fentavo.acplus.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fentavo.acplus.R;

public class NotificationUtils {
    /**
     * Fixed id of the foreground notification, so repeated calls to startForgroundWithLow replace
     * one notification instead of adding more.
     */
    private static final int LOW_IMPORTANCE_ID = 2147473647;

    /**
     * Channel ids for NotificationCompat.Builder; on API 26 and above each one exists only after
     * its matching getter has run.
     */
    public static final String NM_CHANNEL_DEFAULT = "NM_CHANNEL_DEFAULT";
    public static final String NM_CHANNEL_ALARM = "NM_CHANNEL_ALARM";
    public static final String NM_CHANNEL_SNOOZE_ALARM = "NM_CHANNEL_SNOOZE_ALARM";
    public static final String NM_CHANNEL_TIME_SIGNAL = "NM_CHANNEL_TIME_SIGNAL";
    public static final String NM_CHANNEL_TIMER = "NM_CHANNEL_TIMER";
    public static final String NM_CHANNEL_LOW = "NM_CHANNEL_LOW";

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_DEFAULT, NM_CHANNEL_DEFAULT, R.string.notification_permission_default);
        return nm;
    }

    public static NotificationManager getAlarmNotificationManager(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Alarms and timers get IMPORTANCE_HIGH, while the default, snooze and time-signal
        // channels use IMPORTANCE_DEFAULT.
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_HIGH, NM_CHANNEL_ALARM, R.string.notification_permission_alarm);
        return nm;
    }

    public static NotificationManager getSnoozeAlarmNotificationManager(Context context) {
        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_DEFAULT, NM_CHANNEL_SNOOZE_ALARM, R.string.notification_permission_snooze_alarm);
        return nm;
    }

    public static NotificationManager getTimeSignalNotificationManager(Context context) {
        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_DEFAULT, NM_CHANNEL_TIME_SIGNAL, R.string.notification_permission_time_signal);
        return nm;
    }

    public static NotificationManager getTimerNotificationManager(Context context) {
        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_HIGH, NM_CHANNEL_TIMER, R.string.notification_permission_timer);
        return nm;
    }

    public static NotificationManager getLowNotificationManager(Context context) {
        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, nm, NotificationManager.IMPORTANCE_LOW, NM_CHANNEL_LOW, R.string.notification_permission_low);
        return nm;
    }

    public static void startForgroundWithLow(Service service) {
        // Called only to create the low-importance channel; the returned manager is discarded.
        NotificationUtils.getLowNotificationManager(service);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(service, NotificationUtils.NM_CHANNEL_LOW);
        service.startForeground(LOW_IMPORTANCE_ID, notification.build());
    }

    /**
     * An existing channel is left untouched, so changing importance, sound or visibility here has
     * no effect where the channel was already created.
     */
    private static void createNotificationChannel(Context context, NotificationManager nm, int importance, String channelId, int nameId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = nm.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, context.getString(nameId), importance);
                // The low channel is hidden from the lock screen and has its lights turned off;
                // every other channel is shown in full there.
                if (importance == NotificationManager.IMPORTANCE_LOW) {
                    channel.enableLights(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                }
                else {
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                }
                // Every channel is created silent and without vibration, whatever its importance.
                channel.setSound(null, null);
                channel.enableVibration(false);

                nm.createNotificationChannel(channel);
            }
        }
    }
}
