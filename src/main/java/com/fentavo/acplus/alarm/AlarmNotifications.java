package com.fentavo.acplus.alarm;

import android.app.AlarmManager;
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
 * Notifications of alarm instances. Each instance has one notification, under a tag of its own
 * and its hash code, so its states replace each other; the next alarm has one more.
 */
public class AlarmNotifications {
    public static final String NEXT_ALARM_CHANGED = "com.fentavo.acplus.NEXT_ALARM_CHANGED";
    public static final String NEXT_ALARM_EXTRA = "extra.next.alarm.instance";

    private static final String INSTANCE_TAG = "alarm";
    private static final String NEXT_TAG = "alarm.next";

    /**
     * Categories of the state change intents of the actions; each differs from the AlarmManager's
     * so that they never replace the scheduled intent.
     */
    private static final String HIDE_NOTIFICATION_TAG = "HIDE_NOTIFICATION";
    private static final String DISMISS_TAG = "DISMISS_ALARM";
    private static final String SNOOZE_TAG = "SNOOZE_ALARM";
    private static final String SNOOZE_OFFSET_TAG = "SNOOZE_OFFSET_ALARM";

    /**
     * The coming alarm. Swiping it away hides it; its action dismisses this ring. sound plays the
     * notification sound if the settings ask for it.
     */
    public static void showPriorityNotification(Context context, Alarm alarm, AlarmInstance instance, boolean sound) {
        AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(),
                instance.alarmId, instance.id);
        NotificationCompat.Builder builder = newBuilder(context, NotificationUtils.NM_CHANNEL_DEFAULT, alarm, instance,
                R.string.alarm_notify_upcoming)
                .setOngoing(settings != null && settings.isFixNotification())
                .setDeleteIntent(getStateChangeIntent(context, HIDE_NOTIFICATION_TAG, instance,
                        AlarmInstance.HIDE_NOTIFICATION_STATE));
        addAction(context, builder, R.string.alarm_action_dismiss, DISMISS_TAG, instance, AlarmInstance.DISMISSED_STATE);
        notify(NotificationUtils.getNotificationManager(context), instance, builder);

        // The channels are silent, so the sound is played here.
        if (sound && settings != null && settings.isNotificationSound()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    /**
     * The ringing alarm. Its full screen intent, also started here, is the alert screen of the
     * alert type; the wake-up types (11000 and up) offer no dismiss action.
     */
    public static void showAlarmNotification(Context context, Alarm alarm, AlarmInstance instance) {
        AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(),
                instance.alarmId, instance.id);
        int alertType = settings == null ? 0 : settings.alertType;
        Class<?> alertClass;
        if (alertType == AlarmSettings.ALERT_BUTTON_NORMAL || alertType == AlarmSettings.ALERT_BUTTON_LARGE_SNOOZE) {
            alertClass = AlertButtonActivity.class;
        } else if (alertType == AlarmSettings.ALERT_WAKEUP_CACULATION) {
            alertClass = AlertCalculationActivity.class;
        } else if (alertType == AlarmSettings.ALERT_WAKEUP_SHAKE_TIME || alertType == AlarmSettings.ALERT_WAKEUP_SHAKE_COUNT) {
            alertClass = AlertWakeupShakeActivity.class;
        } else {
            alertClass = AlertSlideBarActivity.class;
        }
        Intent alert = AlarmInstance.createIntent(context, alertClass, instance.id);
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent alertIntent = PendingIntent.getActivity(context, instance.hashCode(), alert,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = newBuilder(context, NotificationUtils.NM_CHANNEL_ALARM, alarm, instance,
                R.string.title_alarm)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(alertIntent)
                .setFullScreenIntent(alertIntent, true);
        // As on the alert screen: no snooze for a reminder, nor once maxSnoozeCount is reached.
        if (instance.alarmType != 1 && (settings == null || settings.maxSnoozeCount < 0
                || instance.snoozeCount < settings.maxSnoozeCount)) {
            addAction(context, builder, R.string.alarm_action_snooze, SNOOZE_TAG, instance, AlarmInstance.SNOOZE_STATE);
        }
        if (alertType < AlarmSettings.ALERT_WAKEUP_CACULATION) {
            addAction(context, builder, R.string.alarm_action_dismiss, DISMISS_TAG, instance, AlarmInstance.DISMISSED_STATE);
        }
        notify(NotificationUtils.getAlarmNotificationManager(context), instance, builder);
        context.startActivity(alert);
    }

    /**
     * The snoozed alarm, with its new time. The offset action moves the snooze later by
     * snoozeOffset (ms) when that is set.
     */
    public static void showSnoozeNotification(Context context, Alarm alarm, AlarmInstance instance,
            boolean canDismiss, long snoozeOffset) {
        NotificationCompat.Builder builder = newBuilder(context, NotificationUtils.NM_CHANNEL_SNOOZE_ALARM, alarm, instance,
                R.string.alarm_notify_snoozed)
                .setOngoing(true);
        if (canDismiss) {
            addAction(context, builder, R.string.alarm_action_dismiss, DISMISS_TAG, instance, AlarmInstance.DISMISSED_STATE);
        }
        if (snoozeOffset > 0) {
            builder.addAction(0, context.getString(R.string.alarm_action_snooze_offset, (int) (snoozeOffset / 60000L)),
                    getStateChangeIntent(context, SNOOZE_OFFSET_TAG, instance, AlarmInstance.SNOOZE_OFFSET_STATE));
        }
        notify(NotificationUtils.getSnoozeAlarmNotificationManager(context), instance, builder);
    }

    /**
     * reason is a string resource telling why, or -1 for none.
     */
    public static void showMissedNotification(Context context, Alarm alarm, AlarmInstance instance, int reason) {
        NotificationCompat.Builder builder = newBuilder(context, NotificationUtils.NM_CHANNEL_DEFAULT, alarm, instance,
                R.string.alarm_notify_missed)
                .setAutoCancel(true);
        if (reason != -1) {
            builder.setSubText(context.getString(reason));
        }
        notify(NotificationUtils.getNotificationManager(context), instance, builder);
    }

    public static void showAutoSilentNotification(Context context, AlarmInstance instance) {
        notify(NotificationUtils.getNotificationManager(context), instance,
                newBuilder(context, NotificationUtils.NM_CHANNEL_DEFAULT, null, instance, R.string.alarm_notify_auto_silent)
                        .setAutoCancel(true));
    }

    public static void clearNotification(Context context, AlarmInstance instance) {
        NotificationUtils.getNotificationManager(context).cancel(INSTANCE_TAG, instance.hashCode());
    }

    /**
     * The persistent next alarm; null removes it.
     */
    public static void showNextNotification(Context context, AlarmInstance instance) {
        NotificationManager nm = NotificationUtils.getLowNotificationManager(context);
        if (instance == null) {
            nm.cancel(NEXT_TAG, 0);
        } else {
            nm.notify(NEXT_TAG, 0, newBuilder(context, NotificationUtils.NM_CHANNEL_LOW, null, instance,
                    R.string.alarm_notify_next).setOngoing(true).build());
        }
    }

    /**
     * Tells NextAlarmWidgetProvider; null means there is no next alarm.
     */
    public static void broadcastNextAlarm(Context context, AlarmInstance instance) {
        Intent intent = new Intent(NEXT_ALARM_CHANGED);
        intent.setClass(context, NextAlarmWidgetProvider.class);
        intent.putExtra(NEXT_ALARM_EXTRA, instance);
        context.sendBroadcast(intent);
    }

    /**
     * The next alarm as the system's alarm clock, shown on the lock screen; null removes it. The
     * indicator intent it schedules is ignored on receipt.
     */
    public static void registerNextAlarmWithAlarmManager(Context context, AlarmInstance instance) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                AlarmStateMgr.createIndicatorIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        if (instance == null) {
            am.cancel(operation);
            return;
        }
        Intent show = new Intent(context, LaunchActivity.class);
        show.putExtra("current_tab_tag", "Alarm");
        show.putExtra("swipeablelist.scroll.to.item", instance.alarmId);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(instance.time,
                PendingIntent.getActivity(context, 0, show, PendingIntent.FLAG_UPDATE_CURRENT)), operation);
    }

    private static void notify(NotificationManager nm, AlarmInstance instance, NotificationCompat.Builder builder) {
        nm.notify(INSTANCE_TAG, instance.hashCode(), builder.build());
    }

    private static void addAction(Context context, NotificationCompat.Builder builder, int textId, String tag,
            AlarmInstance instance, int state) {
        builder.addAction(0, context.getString(textId), getStateChangeIntent(context, tag, instance, state));
    }

    private static PendingIntent getStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        return PendingIntent.getBroadcast(context, instance.hashCode(),
                AlarmStateMgr.createStateChangeIntent(context, tag, instance, state),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Title from titleId, text the alarm time and label; a tap shows the alarm in the list.
     */
    private static NotificationCompat.Builder newBuilder(Context context, String channelId, Alarm alarm,
            AlarmInstance instance, int titleId) {
        Intent show = AlarmInstance.createIntent(context, AlarmStateMgr.class, instance.id)
                .setAction(AlarmStateMgr.SHOW_AND_DISMISS_ALARM_ACTION);
        Calendar time = instance.getAlarmTime(context, alarm);
        String text = instance.getLabelOrDefault(context);
        if (time != null) {
            text = Utils.getFormattedTime(context, time) + " " + text;
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_action_alarms)
                .setContentTitle(context.getString(titleId))
                .setContentText(text)
                .setContentIntent(PendingIntent.getBroadcast(context, instance.hashCode(), show,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
