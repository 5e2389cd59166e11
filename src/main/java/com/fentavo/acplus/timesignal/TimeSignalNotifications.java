/*
 * Builds and posts the time signal notifications for one instance: upcoming, missed and playing,
 * plus a separate ongoing notification for the next signal. Every builder starts in newBuilder,
 * which sets the channel, icon, the time-and-label text and a tap that opens LaunchActivity. Each
 * state method then adds its own flags and actions and posts through notify. The next-signal
 * notification lives under its own tag with id 0, and broadcastNextTimeSignal hands the same next
 * instance to the widget provider.
 */
package com.fentavo.acplus.timesignal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.NotificationUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;

/**
 * Notifications of time signal instances on the time signal channel. Each instance has one
 * notification, under a tag of its own and its hash code, so the states replace each other.
 */
public class TimeSignalNotifications {
    /**
     * Action of the broadcast to the widget provider; the instance rides in NEXT_TIMESIGNAL_EXTRA,
     * which holds null when there is no next signal.
     */
    public static final String NEXT_TIMESIGNAL_CHANGED = "com.fentavo.acplus.NEXT_TIMESIGNAL_CHANGED";
    public static final String NEXT_TIMESIGNAL_EXTRA = "extra.next.timesignal.instance";

    private static final String INSTANCE_TAG = "timesignal";
    private static final String NEXT_TAG = "timesignal.next";
    private static final String HIDE_NOTIFICATION_TAG = "HIDE_TIMESIGNAL_NOTIFICATION";
    private static final String DISMISS_TAG = "DISMISS_TIMESIGNAL";
    /**
     * One request code for every content intent; since the intent is built the same way each time,
     * FLAG_UPDATE_CURRENT makes all these notifications share one PendingIntent.
     */
    private static final int CONTENT_REQUEST_CODE = 2147483633;

    /**
     * Null removes the notification.
     */
    public static void showNextNotification(Context context, TimeSignalInstance instance) {
        // The next-signal notification always uses NEXT_TAG with id 0, so posting replaces the
        // previous one and cancel removes it whatever instance it showed.
        NotificationManager nm = NotificationUtils.getTimeSignalNotificationManager(context);
        if (instance == null) {
            nm.cancel(NEXT_TAG, 0);
        } else {
            nm.notify(NEXT_TAG, 0, newBuilder(context, instance, R.string.ts_notify_next)
                    .setOngoing(true).build());
        }
    }

    /**
     * Tells NextTimeSignalWidgetProvider; null means there is no next time signal.
     */
    public static void broadcastNextTimeSignal(Context context, TimeSignalInstance instance) {
        Intent intent = new Intent(NEXT_TIMESIGNAL_CHANGED);
        // setClass makes the broadcast explicit, so only NextTimeSignalWidgetProvider receives it.
        intent.setClass(context, NextTimeSignalWidgetProvider.class);
        intent.putExtra(NEXT_TIMESIGNAL_EXTRA, instance);
        context.sendBroadcast(intent);
    }

    public static void clearNotification(Context context, TimeSignalInstance instance) {
        // The tag and id must match those used by notify; instance must be non-null because its
        // hashCode is the id.
        NotificationUtils.getTimeSignalNotificationManager(context).cancel(INSTANCE_TAG,
                instance.hashCode());
    }

    /**
     * The coming signal. Swiping it away hides it (state 3), and its action skips this signal
     * (state 5). The channel is silent, so the sound is played here.
     */
    public static void showPriorityNotification(Context context, TimeSignalInstance instance,
            boolean sound) {
        // With isFixNotification true the notification is ongoing and cannot be swiped away.
        NotificationCompat.Builder builder = newBuilder(context, instance, R.string.ts_notify_upcoming)
                .setOngoing(instance.isFixNotification())
                .setDeleteIntent(getStateChangeIntent(context, HIDE_NOTIFICATION_TAG, instance, 3))
                .addAction(0, context.getString(R.string.ts_action_dismiss),
                        getStateChangeIntent(context, DISMISS_TAG, instance, 5));
        notify(context, instance, builder);

        // Both the caller's flag and the instance's own setting must be true, so a repost with
        // sound false stays silent; getRingtone can return null, hence the check.
        if (sound && instance.isNotificationSound()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    /**
     * reason is a string resource telling why, or -1 for none.
     */
    public static void showMissedNotification(Context context, TimeSignalInstance instance,
            int reason) {
        // Auto-cancel removes the missed notice once it is tapped.
        NotificationCompat.Builder builder = newBuilder(context, instance, R.string.ts_notify_missed)
                .setAutoCancel(true);
        if (reason != -1) {
            builder.setSubText(context.getString(reason));
        }
        notify(context, instance, builder);
    }

    /**
     * Shown while the signal plays; its action sends TIMESIGNAL_DISMISS, which stops both the
     * service and a preview.
     */
    public static void showTimeSignalNotification(Context context, TimeSignalInstance instance) {
        // setPackage keeps the stop broadcast inside this app.
        Intent stop = new Intent(TimeSignalSettingsPreferences.TIMESIGNAL_DISMISS);
        stop.setPackage(context.getPackageName());
        NotificationCompat.Builder builder = newBuilder(context, instance, R.string.title_timesignal)
                .setOngoing(true)
                .addAction(0, context.getString(R.string.ts_action_stop),
                        PendingIntent.getBroadcast(context, instance.hashCode(), stop,
                                PendingIntent.FLAG_UPDATE_CURRENT));
        notify(context, instance, builder);
    }

    private static void notify(Context context, TimeSignalInstance instance,
            NotificationCompat.Builder builder) {
        // Every per-instance state posts under this same tag and id, which is why
        // clearNotification removes whichever one is showing.
        NotificationUtils.getTimeSignalNotificationManager(context).notify(INSTANCE_TAG,
                instance.hashCode(), builder.build());
    }

    private static PendingIntent getStateChangeIntent(Context context, String tag,
            TimeSignalInstance instance, int state) {
        // The instance hash code as request code gives each instance its own PendingIntent, so
        // FLAG_UPDATE_CURRENT on one instance does not overwrite another's extras.
        return PendingIntent.getBroadcast(context, instance.hashCode(),
                TimeSignalStateMgr.createStateChangeIntent(context, tag, instance, state),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Title from titleId, text the signal time and label; a tap opens the time signal tab.
     */
    private static NotificationCompat.Builder newBuilder(Context context,
            TimeSignalInstance instance, int titleId) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("current_tab_tag", "TimeSignal");
        Calendar time = instance.getTimeSignalTime(context);
        String text = instance.getLabelOrDefault(context);
        // Without a time the text is the label alone; with a time formatted as 7:00 and label Work
        // the text is "7:00 Work".
        if (time != null) {
            text = Utils.getFormattedTime(context, time) + " " + text;
        }
        return new NotificationCompat.Builder(context, NotificationUtils.NM_CHANNEL_TIME_SIGNAL)
                .setSmallIcon(R.drawable.ic_action_timesignals)
                .setContentTitle(context.getString(titleId))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, CONTENT_REQUEST_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
