/*
 * Handles system broadcasts and an app-specific refresh action by running database and scheduling
 * work on a background handler. While that work runs, goAsync keeps the broadcast alive and a
 * partial wake lock keeps the device awake. On boot, it resets timer and stopwatch preferences and
 * restores calendar-based specific-day data, and a time zone change refreshes calendar alarms.
 * Every action other than the refresh re-registers the next alarm and time signal instances. The
 * refresh action instead carries a long array of specific-day values and re-fixes only the enabled
 * alarms and time signals whose stored spd_value contains one of them.
 */
package com.fentavo.acplus;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.alarm.RepeatSettings;
import com.fentavo.acplus.calendar.ProviderChangedReceiver;
import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.timer.TimerObj;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.timesignal.TimeSignalStateMgr;
import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.Utils;

import java.util.List;

/**
 * On boot up, this class handles:
 *
 * 1) Setting the system alarm for the next instance alarm
 * 2) Setting the system alarm for the next instance timesignal
 * 3) Closing/Opening any currently active alarms
 * 4) Adjusting time zone changes
 * 5) Reset timers from shared pref
 *
 * It also refreshes the alarms and time signals that use the given specific days.
 */

public class InitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // goAsync must be called before onReceive returns so the receiver can finish later off the
        // main thread; the pending result and the wake lock are both released in the finally
        // block, so an exception in the work still frees them.
        final PendingResult result = goAsync();
        final PowerManager.WakeLock wl = AlarmAlertWakeLock.createPartialWakeLock(context);
        wl.acquire();

        if (!"com.fentavo.acplus.REFRESH_SPD".equals(action)) {
            // Increase the global id only if it's not a refresh_spd
            Utils.updateGloablIntentId(context);
        }

        AsyncHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                        // Reset the timers.
                        SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(context);
                        TimerObj.resetTimersInSharedPrefs(prefs);
                        // Clear stopwatch.
                        Utils.clearSwSharedPref(prefs);
                        // Restore the state of the specific day.
                        ProviderChangedReceiver.refreshCalendarAlarm(context, true);
                        SpecificDayUtils s = new SpecificDayUtils(context);
                        s.refreshGoogleCalendar();
                    }
                    // Adjust the calendar alarms for a time zone change.
                    if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                        // The same calendar refresh as at boot, but passed false instead of true.
                        ProviderChangedReceiver.refreshCalendarAlarm(context, false);
                    }
                    if ("com.fentavo.acplus.REFRESH_SPD".equals(action)) {
                        // A missing or empty extra means the refresh action does nothing, since it
                        // also skips the full instance fix in the else branch.
                        long[] spdValues = intent.getLongArrayExtra("refresh.spd.extra");
                        if (spdValues != null && spdValues.length > 0) {
                            doTimeSignalRefreshSPD(context, spdValues);
                            doAlarmRefreshSPD(context, spdValues);
                        }
                    } else {
                        // Register the next alarm and time signal instances.
                        AlarmStateMgr.fixAlarmInstances(context, false);
                        TimeSignalStateMgr.fixTimeInstances(context, false);
                    }
                } finally {
                    result.finish();
                    wl.release();
                }
            }
        });
    }

    /**
     * Builds one LIKE condition per value, joined by OR: with values A and B the clause is
     * "spd_value LIKE '%a%' OR spd_value LIKE '%b%'", where a and b are the makeDBValue results.
     * The rows are repeat settings, so each one is mapped to its alarm, and missing or disabled
     * alarms are skipped here rather than in SQL. The next alarm is re-registered only when at
     * least one alarm was fixed.
     */
    protected void doAlarmRefreshSPD(Context context, long[] spdValues) {
        StringBuilder whereClause = new StringBuilder();
        boolean isFirst = true;
        for (long spdValue : spdValues) {
            if (isFirst) {
                isFirst = false;
            } else {
                whereClause.append(" OR ");
            }
            whereClause.append("spd_value");
            whereClause.append(" LIKE '%");
            whereClause.append(SpecificDayBaseCategory.makeDBValue(spdValue));
            whereClause.append("%'");
        }
        ContentResolver resolver = context.getContentResolver();
        boolean isChanged = false;
        List<RepeatSettings> settingsList = RepeatSettings.getRepeatSettings(
                resolver, whereClause.toString(), new String[0]);
        for (RepeatSettings settings : settingsList) {
            Alarm alarm = Alarm.getAlarm(resolver, settings.alarmId);
            if (alarm != null && alarm.enabled) {
                AlarmStateMgr.fixTimeInstances(context, alarm, true, false);
                isChanged = true;
            }
        }
        if (isChanged) {
            AlarmStateMgr.updateNextAlarm(context);
        }
    }

    /**
     * Uses the same LIKE conditions, but wraps the OR group in parentheses after "enabled=1 AND"
     * so the enabled test applies to every value, not just the first. It returns early when
     * nothing matches, so the next time signal is recomputed only after at least one signal was
     * fixed.
     */
    private void doTimeSignalRefreshSPD(Context context, long[] spdValues) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("enabled=1");
        whereClause.append(" AND (");
        boolean isFirst = true;
        for (long spdValue : spdValues) {
            if (isFirst) {
                isFirst = false;
            } else {
                whereClause.append(" OR ");
            }
            whereClause.append("spd_value");
            whereClause.append(" LIKE '%");
            whereClause.append(SpecificDayBaseCategory.makeDBValue(spdValue));
            whereClause.append("%'");
        }
        whereClause.append(")");
        List<TimeSignal> timeSignals = TimeSignal.getTimeSignals(
                context.getContentResolver(), whereClause.toString());
        if (timeSignals.size() == 0) {
            return;
        }
        for (TimeSignal signal : timeSignals) {
            TimeSignalStateMgr.fixTimeInstances(context, signal, false);
        }
        TimeSignalStateMgr.updateNextTimeSignal(context);
    }
}
