/*
 * Moves stored alarm instances between the states listed below, and with each move schedules one
 * exact AlarmManager broadcast that names the next state. When that broadcast arrives, onReceive
 * keeps the receiver alive with goAsync and a partial wake lock. It then runs handleIntent on
 * AsyncHandler, which reloads the instance, drops intents whose global id is out of date and
 * applies the requested state. registerInstance chooses a state from the current time and is used
 * when instances are repaired in bulk. Most transitions finish by calling updateNextAlarm, which
 * refreshes the next-alarm notification, the system next-alarm slot and a broadcast. Dismissed,
 * missed or timed-out instances go through updateParentAlarm, which reschedules, disables or
 * deletes the owning alarm.
 */
package com.fentavo.acplus.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import com.fentavo.acplus.AlarmAlertWakeLock;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.calendar.ProviderChangedJobService;
import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Moves alarm instances from state to state and schedules the next state change
 * of each instance with the AlarmManager.
 */
public class AlarmStateMgr extends BroadcastReceiver {
    /** Category of the state change intents scheduled with the AlarmManager */
    public final static String ALARM_MANAGER_TAG = "ALARM_MANAGER";

    /** This intent action indicates that an alarm instance is changing state */
    public static final String CHANGE_STATE_ACTION = "change_alarm_state";

    /** This extra identifies the new state of the alarm instance */
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";

    /**
     * This extra holds the global intent id at the time the state change was scheduled;
     * intents with an out-of-date id are ignored.
     */
    private static final String ALARM_GLOBAL_ID_EXTRA = "intent.extra.alarm.global.id";

    /** Action of the next alarm indicator intent; it is ignored when received */
    private static final String INDICATOR_ACTION = "next_alarm_indicator";

    /** This intent action opens the alarm list scrolled to the alarm of the instance */
    public static final String SHOW_AND_DISMISS_ALARM_ACTION = "show_and_dismiss_alarm";

    /**
     * Gives a 15 second grace window, so an alarm found just past its time still fires rather than
     * counting as missed.
     */
    public static final int ALARM_FIRE_BUFFER = 15;  // seconds after alarm scheduled time before it counts as missed

    // Alarm instance states
    private static final int STATE_DISABLED = 0;                 // Instance is disabled
    private static final int STATE_SILENT = 2;                   // Waiting, no notification shown
    private static final int STATE_LOUD_NOTIFICATION = 3;        // Waiting, notification shown
    private static final int STATE_HIDE_NOTIFICATION = 4;        // Waiting for the alarm time, notification hidden
    private static final int STATE_FIRED = 5;                    // Alarm is firing
    private static final int STATE_SNOOZED = 6;                  // Alarm is snoozed
    private static final int STATE_MISSED = 7;                   // Alarm was missed
    private static final int STATE_AUTO_SILENT = 8;              // Alarm timed out while firing
    private static final int STATE_DISMISSED = 10;               // Alarm was dismissed
    private static final int STATE_SNOOZE_OFFSET = 11;        // Snooze offset is added to the snoozed alarm time

    /**
     * Creates an intent that changes the state of the instance, tagged with the current global id.
     */
    public static Intent createStateChangeIntent(Context context, String tag,
                                                 AlarmInstance instance, Integer state) {
        // Scheduled intents always carry the current global id, so handleIntent can later throw
        // away intents that were scheduled before that id changed.
        return createStateChangeIntentGlobalID(context, tag, instance, state, true);
    }

    /**
     * Creates an intent that changes the state of the instance.
     */
    public static Intent createStateChangeIntentGlobalID(Context context, String tag,
                                                         AlarmInstance instance, Integer state, boolean updateGlobalId) {
        // handleIntent reads the instance back from this intent's data, so the id given here is
        // what locates the instance when the broadcast arrives.
        Intent intent = AlarmInstance.createIntent(context, AlarmStateMgr.class,
                instance.id);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        // Without this extra, handleIntent reads -1 and never treats the intent as stale.
        if (updateGlobalId) {
            intent.putExtra(ALARM_GLOBAL_ID_EXTRA, Utils.getGlobalIntentId(context));
        }
        // A null state leaves out the extra. handleIntent then reads -1 and re-runs
        // registerInstance instead of forcing a state; cancelScheduledInstance also relies on
        // null.
        if (state != null) {
            intent.putExtra(ALARM_STATE_EXTRA, state.intValue());
        }
        return intent;
    }

    /**
     * Creates the next alarm indicator intent.
     */
    public static Intent createIndicatorIntent(Context context) {
        // Matches the INDICATOR_ACTION check at the top of onReceive, so this broadcast returns at
        // once without a wake lock or a database read.
        return new Intent(context, AlarmStateMgr.class)
                .setAction(INDICATOR_ACTION);
    }

    /**
     * Stops the instance, clears its notification and cancels its scheduled state change.
     * This does *not* change the saved state of the alarm instance.
     */
    public static void unregisterInstance(Context context, AlarmInstance instance) {
        // Failures in stopAlarm are only logged, so the notification is still cleared and the
        // pending state change is still cancelled.
        try {
            AlarmService.stopAlarm(context, instance);
        } catch (Exception ex) {
            Log.e("stop alarm error.", ex);
        }
        AlarmNotifications.clearNotification(context, instance);
        cancelScheduledInstance(context, instance);
    }

    /**
     * Each instance of the alarm is unregistered, but its stored state and time stay as they are;
     * use setDisableState to also record the change.
     */
    public static void unregisterAllInstance(Context con, long alarmId) {
        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(con.getContentResolver(), alarmId);
        for (AlarmInstance instance : instances) {
            AlarmStateMgr.unregisterInstance(con, instance);
        }
    }

    /**
     * Puts the instance in the state that fits the current time and schedules its next
     * state change. If minimumTransition is true, the next alarm is updated afterwards.
     */
    public static void registerInstance(Context context, Alarm alarm, AlarmInstance instance, boolean minimumTransition) {
        // -1 marks an instance with no stored row, and type-1 instances are skipped too. These two
        // early returns come before the try block, so they never trigger updateNextAlarm.
        if (instance.id == -1L) {
            return;
        }

        if (instance.alarmType == 1) {
            return;
        }

        // A disabled alarm or instance goes to setDisableState, which updates the next alarm by
        // itself when minimumTransition is set.
        if ((alarm != null && !alarm.enabled) || !instance.enabled) {
            setDisableState(context, instance, minimumTransition);
            return;
        }

        try {
            Calendar alarmTime = instance.getAlarmTime(context, alarm);
            if (alarmTime == null) {
                // With no alarm time, the instance goes silent without scheduling anything. Its
                // notification is cleared only if its old state was above silent.
                setSilentState(context, instance, false, false, instance.state > STATE_SILENT);
                return;
            }

            Calendar currentTime = Calendar.getInstance();
            AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id);
            // The notification lead is stored in milliseconds and converted to whole minutes;
            // 1800000 ms becomes 30. A lead of zero means no notification time at all.
            Calendar notificationTime = settings.notificationTime == 0L ? null : instance.getNotificationTime(context, alarm, (int) (settings.notificationTime / 60000L));
            Calendar missedTimeToLive = instance.getMissedTimeToLive(context, alarm);
            // A firing instance keeps firing until its timeout has passed, and a null timeout
            // never expires. Once it has expired, it falls through to the time checks below.
            if (instance.state == STATE_FIRED) {
                Calendar dismissedAt = instance.getTimeout(context, settings, alarm);
                boolean expired = dismissedAt != null && currentTime.after(dismissedAt);
                if (!expired) {
                    setFiredState(context, instance, false);
                    return;
                }
            }

            // The missed time-to-live is checked first, so an instance far past its time is
            // dismissed outright rather than reported as missed.
            if (currentTime.after(missedTimeToLive)) {
                setDismissState(context, instance, false);
            } else if (currentTime.after(alarmTime)) {
                // Example: an alarm at 07:00:00 checked at 07:00:10 is before 07:00:15, so it
                // fires and is recorded. Checked at 07:00:20, it is marked missed instead.
                Calendar ignoreAfter = Calendar.getInstance();
                ignoreAfter.setTime(alarmTime.getTime());
                ignoreAfter.add(Calendar.SECOND, ALARM_FIRE_BUFFER);
                if (currentTime.before(ignoreAfter)) {
                    setFiredState(context, instance, true);
                } else {
                    setMissedState(context, instance, false, -1);
                }
            } else if (instance.state == STATE_SNOOZED) {
                AlarmNotifications.showSnoozeNotification(
                        context, alarm, instance, settings != null && settings.alertType < 11000,
                        settings.snoozeOffset);
                scheduleInstanceStateChange(context, instance.getAlarmTime(context, alarm), instance, STATE_FIRED);
            } else if (notificationTime != null && currentTime.after(notificationTime)) {
                // Once the notification time has passed, an instance that had hidden its
                // notification stays hidden. State 4 is above silent, so the clear flag is always
                // true here.
                if (instance.state == STATE_HIDE_NOTIFICATION) {
                    setHideNotificationState(context, instance, instance.state > STATE_SILENT);
                } else {
                    setNotificationState(context, instance, false);
                }
            } else {
                // Before the notification time, the instance goes silent and schedules the move to
                // the notification state, or straight to hidden if there is no notification lead.
                setSilentState(context, instance, true, false, instance.state > STATE_SILENT);
            }
        } finally {
            // This runs after every path inside the try, including the early returns for firing
            // and for a missing alarm time.
            if (minimumTransition) {
                updateNextAlarm(context);
            }
        }
    }

    /**
     * Sets the next alarm in the system, to show in places like the digital alarm clock
     * or notification bar, or for other apps to directly display.
     */
    public static void updateNextAlarm(Context context) {
        // Normal alarms
        AlarmInstance alarm = getNextAlarmInstance(context);

        // The notification and the lock-screen slot each follow their own preference, but the
        // broadcast and the job scheduling always happen.
        if (AlarmPreferences.isShowNextNotification(context)) {
            AlarmNotifications.showNextNotification(context, alarm);
        }

        if (AlarmPreferences.isShowNextLockScreen(context)) {
            updateSystemNextAlarm(context, alarm);
        }

        AlarmNotifications.broadcastNextAlarm(context, alarm);

        // Scheduled on every update, whether or not a next alarm was found.
        ProviderChangedJobService.schedule(context);
    }

    /**
     * Updates the notification that shows the next alarm.
     */
    public static void updateNextNotification(Context context, boolean enabled) {
        // Normal alarms
        AlarmInstance alarm = enabled ? getNextAlarmInstance(context) : null;
        // Passing null when disabled makes showNextNotification receive no instance for the next
        // notification.
        AlarmNotifications.showNextNotification(context, alarm);
    }

    /**
     * Updates the next alarm that shows up on the lock screen and in places such
     * as the phone's digital alarm clock app.
     */
    public static void updateNextLockScreen(Context context, boolean enabled) {
        // Normal alarms
        AlarmInstance alarm = enabled ? getNextAlarmInstance(context) : null;
        // A null instance clears the lock-screen slot: through the AlarmManager path on Lollipop
        // and later, or by writing an empty string before that.
        updateSystemNextAlarm(context, alarm);
    }

    private static void updateSystemNextAlarm(Context context, final AlarmInstance alarm) {
        // Before Lollipop, the slot is the text setting written by updateSystemSettingsNextAlarm.
        if (Utils.isLollipopOrLater()) {
            // Hand the next alarm to the AlarmManager.
            AlarmNotifications.registerNextAlarmWithAlarmManager(context, alarm);
        } else {
            updateSystemSettingsNextAlarm(context, alarm);
        }
    }

    /**
     * Updates the next alarm that shows up on the lock screen and in places such
     * as the phone's digital alarm clock app.
     */
    private static void updateSystemSettingsNextAlarm(Context context, final AlarmInstance alarm) {
        // Sets the next alarm in the system's 'formatted' slot.
        String timeString = "";
        // An empty string is written when there is no instance or its time is not positive, which
        // clears the formatted slot.
        if (alarm != null && alarm.time > 0) {
            Calendar alarmTime = alarm.getAlarmTime(context, null);
            timeString = Utils.getFormattedTime(context, alarmTime);
        }

        ContentResolver cr = context.getContentResolver();
        // Writes to Settings.System, which needs the platform's write-settings permission on
        // versions where that permission applies.
        Settings.System.putString(cr, Settings.System.NEXT_ALARM_FORMATTED, timeString);
    }

    /**
     * Searches for and returns the next scheduled alarm.
     */
    public static AlarmInstance getNextAlarmInstance(Context context) {
        // Starting at Long.MAX_VALUE lets the first row win; after that only a strictly earlier
        // time replaces it. Of two instances at 09:00 and 06:00, the 06:00 one is returned.
        long nextAlarmTime = Long.MAX_VALUE;
        AlarmInstance bestInstance = null;
        // Keeps enabled instances of type 10 or above whose state is between 0 and 5 exclusive, or
        // that are snoozed, and whose time is still in the future. Firing, missed and dismissed
        // instances are left out.
        String query = "alarm_type>=10 AND enabled=1 AND ((state<5 AND state>0) OR state=6) AND time>" + System.currentTimeMillis();
        for (AlarmInstance instance : AlarmInstance.getInstances(context.getContentResolver(), query)) {
            if (bestInstance == null || instance.time < nextAlarmTime) {
                nextAlarmTime = instance.time;
                bestInstance = instance;
            }
        }
        return bestInstance;
    }

    /**
     * Applies the state requested by a state change intent.
     */
    private void setAlarmState(Context context, AlarmInstance instance, int state) {
        // Each scheduled target state maps to its setter with the flags used for scheduled
        // changes. Most of them update the next alarm, the notification is shown, and a fired
        // alarm is recorded in history.
        switch (state) {
            case STATE_DISABLED:
                setDisableState(context, instance, true);
                break;
            case STATE_SILENT:
                setSilentState(context, instance, true, true, true);
                break;
            case STATE_LOUD_NOTIFICATION:
                setNotificationState(context, instance, true);
                break;
            case STATE_HIDE_NOTIFICATION:
                setHideNotificationState(context, instance, true);
                break;
            case STATE_FIRED:
                setFiredState(context, instance, true);
                break;
            case STATE_SNOOZED:
                // A timed snooze uses no extra offset, so the plain snooze interval applies.
                setSnoozeState(context, instance, 0);
                break;
            case STATE_MISSED:
                // -1 is passed as the missed-notification type for every scheduled miss.
                setMissedState(context, instance, true, -1);
                break;
            case STATE_AUTO_SILENT:
                // A null settings object makes setAutoSilentState load the settings itself.
                setAutoSilentState(context, instance, null, true);
                break;
            case STATE_DISMISSED:
                setDismissState(context, instance, true);
                break;
            case STATE_SNOOZE_OFFSET:
                setSnoozeOffsetState(context, instance);
                break;
            // An unknown state changes nothing and is only logged.
            default:
                Log.e("Trying to change to unknown alarm state: " + state);
        }
    }

    /**
     * Deactivates the alarm instance and updates its state.
     */
    public static void setDisableState(Context context, AlarmInstance instance, boolean minimumTransition) {
        // Unregistering first cancels any pending state change, so nothing can re-enable the
        // instance after its state and time are reset to zero.
        unregisterInstance(context, instance);
        instance.state = STATE_DISABLED;
        instance.time = 0;
        AlarmInstance.updateInstance(context, instance);
        if (minimumTransition) {
            updateNextAlarm(context);
        }
    }

    /**
     * Silences the instance and updates the state.
     */
    public static void setSilentState(Context context, AlarmInstance instance, boolean notify, boolean isOnwards, boolean clearNotification) {
        // The silent state is saved before any scheduling, even when notify is false and nothing
        // else happens.
        instance.state = STATE_SILENT;
        AlarmInstance.updateInstance(context, instance);

        if (notify) {
            // With a notification lead, the next step is the loud notification at alarm time minus
            // the lead. Without one, the instance moves straight to the hidden state, which
            // schedules the firing itself.
            long notifyTime = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id).notificationTime;
            if (notifyTime != 0) {
                if (clearNotification) {
                    AlarmNotifications.clearNotification(context, instance);
                }
                // A null notification time schedules nothing, which leaves the instance silent
                // with no pending change.
                Calendar time = instance.getNotificationTime(context, null, (int) (notifyTime / 60000L));

                if (time != null) {
                    scheduleInstanceStateChange(context, time, instance, STATE_LOUD_NOTIFICATION);
                }
            } else {
                setHideNotificationState(context, instance, clearNotification);
            }
        }

        if (isOnwards) {
            updateNextAlarm(context);
        }
    }

    /**
     * Puts the instance in the notification state, shows its priority notification and
     * schedules it to fire at the alarm time.
     */
    public static void setNotificationState(Context context, AlarmInstance instance, boolean showNotification) {
        instance.state = STATE_LOUD_NOTIFICATION;
        AlarmInstance.updateInstance(context, instance);

        // Both the notification and the firing depend on the alarm time being known. The state is
        // saved as notification-shown even when it is not.
        if (instance.getAlarmTime(context, null) != null) {
            AlarmNotifications.showPriorityNotification(context, null, instance, showNotification);
            scheduleInstanceStateChange(context, instance.getAlarmTime(context, null), instance, STATE_FIRED);
        }
    }

    /**
     * Waits for the alarm time without a visible notification. Clearing is optional, because
     * callers moving up from silent have no notification to remove.
     */
    public static void setHideNotificationState(Context context, AlarmInstance instance, boolean clearNotification) {
        instance.state = STATE_HIDE_NOTIFICATION;
        AlarmInstance.updateInstance(context, instance);

        if (clearNotification) {
            AlarmNotifications.clearNotification(context, instance);
        }

        // Schedules the move to fired at the alarm time, which replaces any pending change for
        // this instance.
        if (instance.getAlarmTime(context, null) != null) {
            scheduleInstanceStateChange(context, instance.getAlarmTime(context, null), instance, STATE_FIRED);
        }
    }

    public static void setFiredState(Context context, AlarmInstance instance, boolean record) {
        // The snooze count is reset only when firing starts fresh. Coming from snoozed or fired
        // keeps it, so the count grows across one chain of snoozes and setAutoSilentState can
        // compare it with the maximum.
        if (instance.state != STATE_SNOOZED && instance.state != STATE_FIRED) {
            instance.snoozeCount = 0;
        }

        instance.state = STATE_FIRED;
        AlarmInstance.updateInstance(context, instance);

        // The alarm service is started before the settings are read, so firing does not wait on
        // the history and timeout work below.
        AlarmService.startAlarm(context, instance);
        AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id);

        // History is written only for recorded firings of types other than 1 and 2, with history
        // enabled, a history period set, and either the first ring or snooze history allowed.
        if (record && instance.alarmType != 2 && instance.alarmType != 1 &&
                settings != null && settings.isHistory() && (instance.snoozeCount == 0 || AlarmPreferences.isHistorySnooze(context))
                && AlarmPreferences.getHistoryPeriod(context) != null) {
            History history = new History(instance.alarmId, instance.id, instance.alarmType, System.currentTimeMillis(), instance.label);
            History.addAlarmHistory(context.getContentResolver(), history);
        }
        Calendar dismissedAt = instance.getTimeout(context, settings, null);
        if (settings != null && dismissedAt != null) {
            // True when auto-silent behavior is 1 and snoozes remain: the maximum is positive and
            // not yet reached, or negative, which means unlimited. In that case, the timeout
            // schedules a snooze. Otherwise it schedules the auto-silent state.
            boolean isAutoSilent = settings.autoSilentBehavior == 1 && (settings.maxSnoozeCount > 0 && instance.snoozeCount < settings.maxSnoozeCount || settings.maxSnoozeCount < 0);
            scheduleInstanceStateChange(context, dismissedAt, instance, !isAutoSilent ? STATE_AUTO_SILENT : STATE_SNOOZED);
        }
        if (instance.alarmType != 2 && instance.alarmType != 1) {
            updateNextAlarm(context);
        }
    }

    /**
     * Snoozes the given alarm instance.
     */
    public static void setSnoozeState(Context context, AlarmInstance instance, int timeOffset) {
        // Types 2 and 1 are only unregistered, not snoozed, and type 2 also shows the preview
        // toast. Their stored state is left as it was.
        if (instance.alarmType == 2) {
            Toast toast = Toast.makeText(context, R.string.preview_snooze, Toast.LENGTH_LONG);
            ToastMaster.setToast(toast);
            toast.show();
            unregisterInstance(context, instance);
            return;
        }

        if (instance.alarmType == 1) {
            unregisterInstance(context, instance);
            return;
        }

        AlarmService.stopAlarm(context, instance);
        AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id);
        // The snooze interval is in milliseconds. Example: 600000 gives 10 minutes, and 10 is the
        // default when there are no settings.
        int snoozeMinutes = settings == null ? 10 : (int) (settings.snoozeInterval / 60000L);

        // Calculate the new snooze alarm time
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, snoozeMinutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, timeOffset);
        instance.time = c.getTimeInMillis();
        instance.state = STATE_SNOOZED;
        // The count is raised before saving, so the timeout check in setFiredState sees this
        // snooze when the alarm fires again.
        instance.snoozeCount++;
        AlarmInstance.updateInstance(context, instance);

        long snoozeOffset = settings == null ? 0 : settings.snoozeOffset;
        AlarmNotifications.showSnoozeNotification(context, null, instance,
                settings != null && settings.alertType < 11000, snoozeOffset);

        // The firing is scheduled from the stored snooze time, which replaces the pending timeout
        // change for this instance.
        scheduleInstanceStateChange(context, instance.getAlarmTime(context, null), instance, STATE_FIRED);

        // Display the snooze minutes in a toast.
        Resources r = context.getResources();
        // The toast shows the full delay, interval plus offset. Example: 10 plus 5 reads as 15
        // minutes.
        snoozeMinutes += timeOffset;
        Toast.makeText(context, String.format(r.getQuantityText(R.plurals.alarm_alert_snooze_set, snoozeMinutes).toString(), snoozeMinutes), Toast.LENGTH_LONG).show();

        updateNextAlarm(context);
    }

    /**
     * Snooze with offset, add the snooze offset to the next alarm time.
     */
    private void setSnoozeOffsetState(Context context, AlarmInstance instance) {
        // Only a snoozed instance can be pushed back; in any other state this intent does nothing.
        if (instance.state != STATE_SNOOZED) {
            return;
        }

        AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id);
        // The division happens before the cast, so an offset under one minute truncates to 0 and
        // changes nothing.
        int offsetMinutes = (int) (settings == null ? 0L : settings.snoozeOffset / 60000L);
        if (offsetMinutes == 0) {
            return;
        }

        // Example: a snooze stored for 07:13:00 with a 5 minute offset moves to 07:18:00. The move
        // starts from the stored snooze time, not from now.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(instance.time);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, offsetMinutes);
        instance.time = c.getTimeInMillis();
        instance.state = STATE_SNOOZED;
        AlarmInstance.updateInstance(context, instance);

        AlarmNotifications.showSnoozeNotification(context, null, instance,
                settings != null && settings.alertType < 11000, settings.snoozeOffset);

        scheduleInstanceStateChange(context, instance.getAlarmTime(context, null), instance, STATE_FIRED);
        updateNextAlarm(context);
    }

    /**
     * Unregisters the instance, shows the missed notification and updates the parent alarm.
     */
    public static void setMissedState(Context context, AlarmInstance instance, boolean minimumTransition,
                                      int type) {
        // Unregistering comes first, so the missed notification is not cleared by
        // clearNotification inside unregisterInstance.
        unregisterInstance(context, instance);
        AlarmNotifications.showMissedNotification(context, null, instance, type);

        // Types 1 and 2 only go silent; other instances update the parent alarm, whose failures
        // are logged while the next alarm is still refreshed.
        if (instance.alarmType == 2 || instance.alarmType == 1) {
            instance.state = STATE_SILENT;
            AlarmInstance.updateInstance(context, instance);
        } else {
            // The next alarm is refreshed in the finally block even when the parent update fails
            // and only logs the error.
            try {
                updateParentAlarm(context, instance);
            } catch (Exception ignored) {
                Log.e("Failed to update parent alarm.", ignored);
            } finally {
                if (minimumTransition) {
                    updateNextAlarm(context);
                }
            }
        }
    }

    /**
     * Called when a firing alarm times out. Depending on the alarm settings, the instance
     * is snoozed again or silenced and the parent alarm is updated.
     */
    public static void setAutoSilentState(Context context, AlarmInstance instance, AlarmSettings settings, boolean minimumTransition) {
        // Callers may pass settings they already loaded; scheduled intents pass null.
        if (settings == null) {
            settings = AlarmSettings.getAvailableAlarmSettings(context.getContentResolver(), instance.alarmId, instance.id);
        }

        // Auto-silence repeating and non-repeating alarms at max snooze count.
        if (settings == null || settings.autoSilentBehavior != 1 || (settings.maxSnoozeCount <= 0 || instance.snoozeCount >= settings.maxSnoozeCount) &&
                settings.maxSnoozeCount >= 0) {
            unregisterInstance(context, instance);
            if (settings != null && settings.isAutoSilentNotification()) {
                AlarmNotifications.showAutoSilentNotification(context, instance);
            }
        } else {
            // Snoozing handles its own scheduling and next-alarm update, so it returns before the
            // parent alarm is touched.
            setSnoozeState(context, instance, 0);
            return;
        }

        if (instance.alarmType == 2 || instance.alarmType == 1) {
            instance.state = STATE_SILENT;
            AlarmInstance.updateInstance(context, instance);
        } else {
            try {
                updateParentAlarm(context, instance);
            } catch (Exception ignored) {
                Log.e("Failed to update parent alarm.", ignored);
            } finally {
                if (minimumTransition) {
                    updateNextAlarm(context);
                }
            }
        }
    }

    /**
     * Unregisters the dismissed instance and removes, disables or reschedules the parent alarm.
     */
    public static void setDismissState(Context context, AlarmInstance instance, boolean minimumTransition) {
        unregisterInstance(context, instance);

        // Types 2 and 1 go back to silent. Every other instance hands off to the parent alarm,
        // which decides whether it repeats, is disabled or is deleted.
        if (instance.alarmType == 2 || instance.alarmType == 1) {
            instance.state = STATE_SILENT;
            AlarmInstance.updateInstance(context, instance);
        } else {
            try {
                updateParentAlarm(context, instance);
            } catch (Exception ignored) {
                Log.e("Failed to update parent alarm.", ignored);
            } finally {
                if (minimumTransition) {
                    updateNextAlarm(context);
                }
            }
        }
    }

    /**
     * Depending on the repeat settings, the parent alarm of a finished instance is deleted,
     * disabled, or rescheduled.
     */
    private static void updateParentAlarm(Context context, final AlarmInstance instance) throws RemoteException, OperationApplicationException {
        final ContentResolver cr = context.getContentResolver();
        // A missing parent deletes the instance itself.
        final Alarm alarm = Alarm.getAlarm(cr, instance.alarmId);
        if (alarm == null) {
            // The parent alarm is gone, delete the instance.
            AlarmInstance.deleteInstances(context, instance.alarmId, instance.id);
            return;
        }

        // Calendar groups take their next time from the calendar event; every other alarm follows
        // its repeat settings.
        if (alarm.isCalendarGroup()) {
            updateCalendarGroup(context, instance, alarm);
        } else {
            updateNormalAlarm(context, instance, alarm);
        }
    }

    private static void updateNormalAlarm(Context context, final AlarmInstance instance, final Alarm alarm) throws RemoteException, OperationApplicationException {
        final ContentResolver cr = context.getContentResolver();
        RepeatSettings settings = RepeatSettings.getRepeatSettings(cr, instance.alarmId);
        if (settings.isRepeat()) {
            // Duration-type alarms whose period has ended are deleted before any other check.
            if (settings.supportAutoDelete() && instance.time > 0 && settings.isDurationTypeAutoDelete(instance.time, instance.hour, instance.minutes)) {
                // used for duration type.
                doAutoDeleteForDurationType(context, instance, alarm);
            } else if (!alarm.enabled || !instance.enabled) {
                // If the alarm or the instance is disabled, disable both.
                disableAlarmInstance(context, instance, alarm);
            } else {
                // If the alarm time has passed, the next time comes from caculateNextAlarmTime. If
                // it is still ahead, the search starts one day later. Either way, the instance is
                // not given back the time it just had.
                Calendar alarmTime = instance.getAlarmTime(context, alarm);
                if (alarmTime != null) {
                    if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
                        alarmTime = instance.caculateNextAlarmTime(context, alarm, null);
                    } else {
                        Calendar curCal = (Calendar) alarmTime.clone();
                        curCal.add(Calendar.DATE, 1);

                        alarmTime = settings.caculateNextItem(context, curCal, instance.hour, instance.minutes);
                    }
                }

                // Zero marks an instance with no next time.
                if (alarmTime == null) {
                    instance.time = 0;
                } else {
                    instance.time = alarmTime.getTimeInMillis();
                }

                // A duration repeat that has run out is deleted if auto-delete applies now, and
                // disabled otherwise.
                if (alarmTime == null && settings.supportDuration()) {
                    if (settings.supportAutoDelete() && settings.autoDelete && settings.isDurationTypeAutoDelete(System.currentTimeMillis(), instance.hour, instance.minutes)) {
                        doAutoDeleteForDurationType(context, instance, alarm);
                    } else {
                        disableAlarmInstance(context, instance, alarm);
                    }
                } else {
                    // Without a next time, the instance is saved as silent and nothing is
                    // scheduled. The caller refreshes the next alarm, so no update happens here
                    // and no notification is cleared.
                    setSilentState(context, instance, alarmTime != null, false, false);
                }
            }
        } else if (settings.autoDelete) {
            // A group loses only this instance, while a single alarm is deleted as a whole.
            if (alarm.isGroup()) {
                AlarmInstance.deleteInstances(context, alarm.id, instance.id);
            } else {
                Alarm.deleteAlarm(context, false, alarm.id);
            }
        } else {
            // Disable the alarm if not repeating or not auto-delete
            disableAlarmInstance(context, instance, alarm);
        }
    }

    private static void disableAlarmInstance(Context context, AlarmInstance instance, Alarm alarm) throws RemoteException, OperationApplicationException {
        // The parent is switched off only when it is an enabled normal item; the instance is
        // disabled in every case.
        if (alarm.enabled && alarm.isNormalItem()) {
            Alarm.enableAlarm(context, alarm, false);
        }
        instance.state = STATE_DISABLED;
        instance.time = 0;
        instance.enabled = false;
        AlarmInstance.updateInstance(context, instance);
    }

    private static void doAutoDeleteForDurationType(Context context, AlarmInstance instance, Alarm alarm) throws RemoteException, OperationApplicationException {
        // In a group with other instances left, only this instance is deleted. The whole alarm
        // goes when this is the last instance or the alarm is not a group.
        if (alarm.isGroup()) {
            List<AlarmInstance> instances = AlarmInstance.getInstances(context.getContentResolver(), "alarm_id=" + alarm.id + " AND _id<>" + instance.id);
            if (instances.size() > 0) {
                AlarmInstance.deleteInstances(context, alarm.id, instance.id);
            } else {
                Alarm.deleteAlarm(context, false, alarm.id);
            }
        } else {
            Alarm.deleteAlarm(context, false, alarm.id);
        }
    }

    private static void updateCalendarGroup(Context context, AlarmInstance instance, Alarm alarm) throws RemoteException, OperationApplicationException {
        CalendarMgr mgr = new CalendarMgr(context);
        CalendarInstance calendarInstance;

        // As with normal alarms, a past time uses caculateNextAlarmTime. A future time queries the
        // next calendar occurrence starting one day later.
        Calendar time = instance.getAlarmTime(context, alarm);
        Calendar next = null;
        if (time != null) {
            if (time.getTimeInMillis() <= System.currentTimeMillis()) {
                next = instance.caculateNextAlarmTime(context, alarm, null);
            } else {
                // Records this event's future time as pre-dismissed for the alarm before moving on
                // to the next occurrence.
                AlarmPreferences.setCalendarPredismissIns(context, time.getTimeInMillis(), instance.eventId, alarm.id);

                Calendar start = (Calendar) time.clone();
                start.add(Calendar.DATE, 1);
                calendarInstance = mgr.queryNextInstance(instance.eventId, alarm.isCalendarEndTime(), alarm.calendarOffsetTime, start);
                if (calendarInstance != null) {
                    Calendar definedTime = calendarInstance.getEventTime(alarm.calendarTime, alarm.calendarOffsetTime);
                    next = definedTime;
                }
            }
        }

        // With no next occurrence, the instance is deleted. Otherwise it takes the new time and
        // goes silent, which schedules its notification or its firing.
        if (next == null) {
            AlarmInstance.deleteInstances(context, alarm.id, instance.id);
        } else {// update next instance time
            instance.time = next.getTimeInMillis();
            setSilentState(context, instance, true, false, false);
        }
    }

    private static void scheduleInstanceStateChange(Context context, Calendar time, AlarmInstance instance, int newState) {
        long timeInMillis = time.getTimeInMillis();
        Intent i = createStateChangeIntent(context, ALARM_MANAGER_TAG, instance, newState);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The instance's hash code is the request code. With the action, data and category, it
        // makes the pending intent match the one already scheduled. FLAG_UPDATE_CURRENT replaces
        // its extras, so each instance has at most one pending state change.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, instance.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On Marshmallow and later, the broadcast can fire during Doze idle. KitKat and later use
        // setExact so the alarm is not batched. Older versions have only set.
        if (Utils.isMarshmallowOrLater()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else if (Utils.isKitKatOrLater()) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    private static void cancelScheduledInstance(Context context, AlarmInstance instance) {
        // Extras play no part in matching intents, so an intent with no state still finds and
        // cancels the scheduled one, provided the hash code is the same.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, instance.hashCode(),
                createStateChangeIntent(context, ALARM_MANAGER_TAG, instance, null), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Re-registers all instances of the given alarm.
     */
    public static void fixTimeInstances(Context context, Alarm alarm, boolean includeFiring, boolean minimumTransition) {
        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(context.getContentResolver(), alarm.id);
        for (AlarmInstance instance : instances) {
            // When firing instances are included, enabled instances are reset in memory to silent
            // with time 0 before registering. This skips the branches in registerInstance that
            // keep a firing or snoozed state.
            if (alarm.enabled && instance.enabled && includeFiring) {
                unregisterInstance(context, instance);

                instance.state = STATE_SILENT;
                instance.time = 0;
            }
            // false here, and updateNextAlarm runs once after the loop instead of once per
            // instance.
            registerInstance(context, alarm, instance, false);
        }
        if (minimumTransition) {
            updateNextAlarm(context);
        }
    }

    public static void fixTimeInstances(Context context, Alarm alarm) {
        // Resets and re-registers every instance, then updates the next alarm.
        fixTimeInstances(context, alarm, true, true);
    }

    /**
     * Re-registers the enabled instances of all enabled alarms. If now is true, only instances
     * whose time is more than 30 minutes past or at least 12 hours ahead are re-registered.
     */
    public static void fixAlarmInstances(Context context, boolean now) {

        ContentResolver cr = context.getContentResolver();

        // Re-register the enabled instances of every enabled alarm.
        List<Alarm> alarms = Alarm.getAlarms(cr, "enabled=1", null, null);
        for (Alarm alarm : alarms) {
            String selection = "alarm_id=" + alarm.id + " and enabled=1";
            if (now) {
                // Example: at time T, this keeps instances at or before T minus 1800000 ms, which
                // is 30 minutes, or at or after T plus 43200000 ms, which is 12 hours. Instances
                // in that window keep their current schedule.
                selection += " and time>0 and (time<=" + (System.currentTimeMillis() - 1800000L) + " " +
                        "or time>=" + (System.currentTimeMillis() + 43200000L) + ")";
            }
            List<AlarmInstance> instances = AlarmInstance.getInstances(cr, selection);
            for (AlarmInstance instance : instances) {
                // Each call passes false, so the next alarm is updated once after all the alarms.
                registerInstance(context, alarm, instance, false);
            }
        }

        // Update the next alarm in the alarm clock
        updateNextAlarm(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (INDICATOR_ACTION.equals(action)) {
            return;
        }

        // goAsync keeps the broadcast alive after onReceive returns, until finish is called. The
        // wake lock keeps the CPU awake while the work runs on AsyncHandler.
        final PendingResult pendingResult = goAsync();
        final PowerManager.WakeLock wl = AlarmAlertWakeLock.createPartialWakeLock(context);
        wl.acquire();
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(context, intent);
                // Both the broadcast and the wake lock are released only after handleIntent has
                // returned.
                pendingResult.finish();
                wl.release();
            }
        });
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (CHANGE_STATE_ACTION.equals(action)) {
            Uri uri = intent.getData();
            // The instance is reloaded from storage, so its state and time reflect any changes
            // made after the intent was scheduled.
            AlarmInstance alarmInstance = AlarmInstance.getInstance(context.getContentResolver(), AlarmInstance.getId(uri));
            if (alarmInstance == null) {
                Log.e("Can not change state for unknown instance: " + uri);
                return;
            }

            // Get the globalId and its state.  If this intent was scheduled with a different id, then
            // the scheduled intent is old and should be ignored.
            int globalId = Utils.getGlobalIntentId(context);
            int intentId = intent.getIntExtra(ALARM_GLOBAL_ID_EXTRA, -1);
            int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
            // An intent is skipped only when it carries an id that differs from the current one.
            // Intents without the extra, and instances of type 2 or 1, are always applied.
            if (intentId != -1 && intentId != globalId && alarmInstance.alarmType != 2 && alarmInstance.alarmType != 1) {
                Log.i("Ignoring old Intent. IntentId: " + intentId + " GlobalId: " + globalId + " AlarmState: " + state);
                return;
            }

            // A state of -1 means none was given, so the state is worked out again from the
            // current time and the next alarm is updated.
            if (state >= 0) {
                setAlarmState(context, alarmInstance, state);
            } else {
                registerInstance(context, Alarm.getAlarm(context.getContentResolver(), alarmInstance.alarmId), alarmInstance, true);
            }
        } else if (SHOW_AND_DISMISS_ALARM_ACTION.equals(action)) {
            Uri uri = intent.getData();
            AlarmInstance instance = AlarmInstance.getInstance(context.getContentResolver(), AlarmInstance.getId(uri));
            if (instance == null) {
                return;
            }

            // Opens the launch screen on the Alarm tab, scrolled to the owning alarm. The dismiss
            // part of this action's name is not done here.
            Intent scheduleAlarms = AlarmInstance.createIntent(context, LaunchActivity.class, instance.alarmId);
            scheduleAlarms.putExtra("current_tab_tag", "Alarm");
            scheduleAlarms.putExtra("swipeablelist.scroll.to.item", instance.alarmId);
            // A receiver has no activity task, so starting an activity from this context needs
            // FLAG_ACTIVITY_NEW_TASK.
            scheduleAlarms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(scheduleAlarms);
        }
    }
}
