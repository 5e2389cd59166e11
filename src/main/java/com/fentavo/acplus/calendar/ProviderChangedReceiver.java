/*
 * Reacts to calendar broadcasts by keeping the app's calendar-linked alarms in step with the
 * calendar provider. A provider-changed broadcast re-syncs those alarms and the specific-day data,
 * then notifies observers and reschedules if anything changed. An event-reminder broadcast looks
 * for an upcoming alarm instance tied to a currently active calendar alert and, if one qualifies,
 * fires the shared reminder instance with settings copied from it. All work runs on AsyncHandler
 * after goAsync, under a partial wake lock that is released when the work ends. selfRegister adds
 * the runtime registration once per process on Android O and later.
 */
package com.fentavo.acplus.calendar;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.format.DateUtils;

import com.fentavo.acplus.AlarmAlertWakeLock;
import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmPreferences;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderChangedReceiver extends BroadcastReceiver {
    /**
     * Columns read from CalendarAlerts; only the event id is used, at ALERT_INDEX_EVENT_ID.
     */
    private static final String[] ALERT_PROJECTION = new String[] {
        CalendarAlerts.EVENT_ID,
        CalendarAlerts.TITLE,
        CalendarAlerts.EVENT_LOCATION,
        CalendarAlerts.ALARM_TIME };

    private static final int ALERT_INDEX_EVENT_ID = 0;

    /**
     * 180000 ms is three minutes; reminder broadcasts whose alarmTime is older than now minus this
     * are ignored.
     */
    private static final long REMINDER_OFFSET = 180000L;

    /**
     * Selection passed to Alarm.getAlarms in refreshCalendarAlarm to choose which stored alarms
     * are re-synced against the calendar.
     */
    private static final String SELECTION_ALARM_CALENDAR = "type = 10 AND calendar_id > 0";

    /**
     * Four placeholders, bound in searchAlarmInstance as fired state, scheduled state, now, and
     * alarmTime minus one minute, so it matches alerts in either state whose alarm time lies in
     * (alarmTime - 1 min, now].
     */
    private static final String ACTIVE_ALERTS_SELECTION = "(" +
            CalendarAlerts.STATE + "=? OR " + CalendarAlerts.STATE + "=?) AND "
            + CalendarAlerts.ALARM_TIME + "<=?" + " AND " + CalendarAlerts.ALARM_TIME + ">?";

    /**
     * Newest alarm time first, so searchAlarmInstance checks the most recent alerts first and
     * stops at the first that qualifies.
     */
    private static final String ACTIVE_ALERTS_SORT =
            CalendarAlerts.ALARM_TIME + " DESC, "
                    + CalendarAlerts.BEGIN + " DESC, "
                    + CalendarAlerts.END + " DESC";

    /**
     * Set after both registrations so later calls in the same process return without registering
     * again.
     */
    private static volatile boolean receiversRegistered = false;

    public static void selfRegister(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !receiversRegistered) {
            // The application context keeps the registration from being tied to the calling
            // component's lifetime.
            context = context.getApplicationContext();
            ProviderChangedReceiver receiver = new ProviderChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            filter.addDataScheme("content");
            filter.addDataAuthority(CalendarContract.AUTHORITY, null);
            context.registerReceiver(receiver, filter);
            // A fresh filter because reminder intents are matched on the content scheme alone,
            // with no calendar authority restriction.
            filter = new IntentFilter();
            filter.addAction(CalendarContract.ACTION_EVENT_REMINDER);
            filter.addDataScheme("content");
            context.registerReceiver(receiver, filter);
            receiversRegistered = true;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_PROVIDER_CHANGED)
            || CalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
            // goAsync keeps the broadcast pending until result.finish, and the wake lock keeps the
            // CPU awake while the background runnable works; both are ended in the finally block.
            final PendingResult result = goAsync();
            final PowerManager.WakeLock wl = AlarmAlertWakeLock.createPartialWakeLock(context);
            wl.acquire();
            AsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // Waits one second before reading the provider; an interrupt only ends
                            // the wait early.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
                            // false keeps the stored predismissed set; the specific-day refresh
                            // runs every time, but observers are notified and the next alarm
                            // updated only when at least one alarm changed.
                            boolean refreshed = refreshCalendarAlarm(context, false);
                            SpecificDayUtils sdUtils = new SpecificDayUtils(context);
                            sdUtils.refreshGoogleCalendar();
                            if (refreshed) {
                                context.getContentResolver().
                                        notifyChange(Alarm.CONTENT_URI, null);
                                AlarmStateMgr.updateNextAlarm(context);
                            }
                        } else if (CalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
                            // Stays -1 if the extra is missing or reading it throws, and the check
                            // below then skips the reminder.
                            long alarmTime = -1;
                            try {
                                alarmTime = intent.getLongExtra("alarmTime",
                                        -1);
                            } catch (Exception e) {
                                Log.e("Get alarm time error! " + e);
                            }
                            long curTime = System.currentTimeMillis();
                            // Example: at now 10:00:00 an alarmTime of 09:58 passes (later than
                            // 09:57:00) while 09:56 is dropped.
                            if (alarmTime > 0 && alarmTime > curTime - REMINDER_OFFSET) {
                                fireByEventReminder(context, alarmTime);
                            }
                        }
                    } finally {
                        result.finish();
                        wl.release();
                    }
                }
            });
        }
    }

    /**
     * Returns true if Alarm.refreshCalendarAlarm reported a change for any matching alarm. Each
     * alarm is handled in its own try so one failure is logged and the rest still refresh. With
     * resetPredismiss true, the saved predismissed set is cleared first.
     */
    public static boolean refreshCalendarAlarm(Context context, boolean resetPredismiss) {
        boolean refreshed = false;
        ContentResolver cr = context.getContentResolver();
        List<Alarm> appAlarms = Alarm.getAlarms(cr, SELECTION_ALARM_CALENDAR, null, null);
        if (resetPredismiss) {
            AlarmPreferences.setCalendarPredismissInsSet(context, null);
        }
        for (Alarm alarm : appAlarms) {
            try {
                if (Alarm.refreshCalendarAlarm(context, alarm, true, false)) {
                    // the alarm counts as refreshed even if fixing its instances fails
                    refreshed = true;
                    AlarmStateMgr.fixTimeInstances(context, alarm, false, false);
                }
            } catch (Exception e) {
                Log.e("refresh calendar error: " + alarm.id + ", " +
                        alarm.calendarAccount, e);
            }
        }
        return refreshed;
    }

    /**
     * Does nothing when no instance qualifies. Otherwise it reuses the single reminder instance;
     * one in state 5 is unregistered before its fields are overwritten. The matched instance's
     * settings are copied onto the reminder's alarm, and the reminder is then set to fired.
     */
    private void fireByEventReminder(Context context, long alarmTime) {
        ContentResolver cr = context.getContentResolver();
        AlarmInstance alarmInstance = searchAlarmInstance(context, cr, alarmTime);
        if (alarmInstance != null) {
            AlarmInstance reminderIns = AlarmInstance.getReminderInstance(cr);
            if (reminderIns.state == 5) {
                AlarmStateMgr.unregisterInstance(context, reminderIns);
            }
            // Hour and minutes take the current wall-clock time, while time copies the matched
            // instance's scheduled time.
            Calendar now = Calendar.getInstance();
            reminderIns.hour = now.get(Calendar.HOUR_OF_DAY);
            reminderIns.minutes = now.get(Calendar.MINUTE);
            reminderIns.time = alarmInstance.time;
            // A null label is shown as "?" inside the reminder label string.
            reminderIns.label = context.getString(R.string.label_reminder,
                    alarmInstance.label == null ? "?" : alarmInstance.label);
            AlarmSettings available = AlarmSettings.getAvailableAlarmSettings(cr,
                    alarmInstance.alarmId, alarmInstance.id);
            // A copy, so the matched instance's settings object is left as read; only alarmId and
            // instanceId are changed before saving.
            AlarmSettings alarmSettings = new AlarmSettings(available);
            alarmSettings.alarmId = reminderIns.alarmId;
            alarmSettings.instanceId = -1;
            AlarmSettings.updateAlarmSettings(cr, alarmSettings);
            AlarmStateMgr.setFiredState(context, reminderIns, false);
        }
    }

    /**
     * Returns the first instance, in alert order, that is enabled, due within the next 24 hours
     * and not yet past, has state below 5, and belongs to an enabled alarm that is in
     * calendar-reminder mode and has not predismissed this event. Returns null if none qualifies
     * or the query fails.
     */
    private AlarmInstance searchAlarmInstance(Context context, ContentResolver cr, long alarmTime) {
        AlarmInstance alarmInstance = null;
        long currentTimeMillis = System.currentTimeMillis();
        String[] selectionArgs = new String[] {
                Integer.toString(CalendarAlerts.STATE_FIRED),
                Integer.toString(CalendarAlerts.STATE_SCHEDULED),
                Long.toString(currentTimeMillis),
                Long.toString(alarmTime - DateUtils.MINUTE_IN_MILLIS) };
        Cursor cursor = cr.query(CalendarAlerts.CONTENT_URI, ALERT_PROJECTION,
                ACTIVE_ALERTS_SELECTION, selectionArgs, ACTIVE_ALERTS_SORT);

        // Keyed by alarmId, so several alerts for one alarm load it from the provider once.
        Map<Long, Alarm> alarmCache = new HashMap<Long, Alarm>();

        if (cursor != null) {
            // Upper limit for the instance's time, 24 hours from now.
            long endTime = currentTimeMillis + DateUtils.DAY_IN_MILLIS;
            try {
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(ALERT_INDEX_EVENT_ID);
                    alarmInstance = AlarmInstance.getInstanceByEventID(cr, eventId);
                    if (alarmInstance != null && alarmInstance.enabled
                        && alarmInstance.time < endTime
                        && alarmInstance.time > currentTimeMillis
                        && alarmInstance.state < 5) {
                        Alarm alarm = alarmCache.get(alarmInstance.alarmId);
                        if (alarm == null) {
                            alarm = Alarm.getAlarm(cr, alarmInstance.alarmId);
                            alarmCache.put(alarmInstance.alarmId, alarm);
                        }
                        if (alarm != null && alarm.enabled
                            && alarm.isCalendarReminderTime()
                            && !AlarmPreferences.isPredismissIns(context,
                                    alarmInstance.alarmId, alarmInstance.eventId)) {
                            // Leaving the loop keeps alarmInstance as the result.
                            break;
                        } else {
                            // Cleared so a rejected row is not returned if the cursor runs out.
                            alarmInstance = null;
                        }
                    } else {
                        alarmInstance = null;
                    }
                }
            } catch (Exception e) {
                Log.e("Query event error! " + e);
                // Any error while reading discards a partial match, so the caller fires nothing.
                alarmInstance = null;
            } finally {
                cursor.close();
            }
        }

        return alarmInstance;
    }

    private String getTimeText(long timeInMillis) {
        return new Date(timeInMillis).toString();
    }
}
