/*
 * Stores alarm settings in a private preferences file: static helpers read it for other code and
 * the fragment shows its settings screen. Most list settings are kept as strings and parsed to
 * ints, then mapped to flags, day counts or SQL ORDER BY clauses. A string set of calendar
 * pre-dismissal entries shaped "alarmId,eventId,time" is also kept there, and each write prunes
 * entries whose time has passed. The fragment inflates the same file's XML, listens to list
 * changes to keep summaries current, and forwards two notification switches to AlarmStateMgr as
 * they change.
 */
package com.fentavo.acplus.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AlarmPreferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener, AlarmContract {
    public static final String SHARED_PREFS_NAME = "com.fentavo.acplus_alarm";

    public static final String KEY_LIST_PRIORITY = "listPriority";
    public static final String KEY_LIST_ORDER = "listOrder";

    public static final String KEY_CALENDAR_LIST_ORDER = "calendarListOrder";
    public static final String KEY_DAY_COUNT = "dayCount";

    public static final String KEY_GROUP_PRIORITY = "groupPriority";
    public static final String KEY_CALENDAR_ORDER = "calendarOrder";

    public static final String KEY_HISTORY_PRIORITY = "historyPriority";
    public static final String KEY_HISTORY_PERIOD = "historyPeriod";
    public static final String KEY_HISTORY_ORDER = "historyOrder";
    public static final String KEY_HISTORY_SNOOZE = "historySnooze";

    public static final String KEY_SIDE_BUTTON = "sideButton";
    public static final String KEY_COMMERCIAL = "commercial";
    public static final String KEY_SHAKE = "shakeAlarm";

    /**
     * Key of the string set whose elements are built by getCalendarPredismissInsKey; every reader
     * skips elements that don't split into exactly three comma-separated fields.
     */
    public static final String KEY_PREDISMISS_INS = "prediamissCalendarIns";

    public static final String KEY_CALL_STATE = "callState";
    public static final String KEY_FIX_START_DAY = "fixStartDay";
    public static final String KEY_SHOW_ITEMS = "showItems";
    public static final String KEY_NEXT_NOTIFICATION = "nextAlarmNotification";
    public static final String KEY_NEXT_LOCKSCREEN = "lockScreenNotification";

    public static final String KEY_DEFAULT_SETTINGS = "defaultSettings";
    public static final String KEY_CLEAR_HISTORY = "clearHistory";

    /**
     * Column list used as an ORDER BY clause; it is both the result for priority 0 with order 0
     * and the fallback for any unknown code in getAlarmLoaderOrderImpl.
     */
    public static final String DEFAULT_ALARM_SORT_ORDER = "type, hour, minutes, _id";
    public static final String DEFAULT_INSTANCE_SORT_ORDER = "hour, minutes, _id";

    private ListPreference mListPriority;
    private ListPreference mListOrder;
    private ListPreference mCalendarListOrder;
    private ListPreference mDayCount;
    private ListPreference mGroupPriority;
    private ListPreference mCalendarOrder;
    private ListPreference mHistoryPriority;
    private ListPreference mHistoryOrder;
    private ListPreference mHistoryPeriod;
    private ListPreference mSideButton;
    private ListPreference mCommercial;
    private ListPreference mShake;
    private Preference mDefaultSettings;
    private Preference mClearHistory;

    /**
     * Every static reader and writer below goes through this file, and onCreate points the
     * fragment at the same name, so edits made on screen are what these helpers read back.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With readAgain set to false, PreferenceManager applies the XML defaults only if they have
     * not been applied to this file before, so values the user already changed are kept.
     */
    public static void setDefaultValues(Context context) {
        PreferenceManager.setDefaultValues(context, SHARED_PREFS_NAME, Context.MODE_PRIVATE, R.xml.alarm_preferences,
                false);
    }

    public static boolean isHistorySnooze(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_HISTORY_SNOOZE, false);
    }

    public static boolean isCallState(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_CALL_STATE, false);
    }

    public static boolean isFixStartDay(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_FIX_START_DAY, false);
    }

    public static boolean isShowItems(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Unlike the other flags here, this one reads as true until it has been stored.
        return prefs.getBoolean(KEY_SHOW_ITEMS, true);
    }

    public static boolean isShowNextNotification(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_NEXT_NOTIFICATION, false);
    }

    public static boolean isShowNextLockScreen(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_NEXT_LOCKSCREEN, false);
    }

    /**
     * Reads the history priority list value; the stored string "0", or no value at all, gives
     * true. A value that is not an integer throws NumberFormatException.
     */
    public static boolean isAlarmPriority(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        int priority = Integer.parseInt(prefs.getString(KEY_HISTORY_PRIORITY, "0"));
        return priority == 0;
    }

    /**
     * Returns null when nothing is stored, which is how the writers below record an empty set.
     */
    public static Set<String> getCalendarPredismissIns(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getStringSet(KEY_PREDISMISS_INS, null);
    }

    public static void setCalendarPredismissInsSet(Context context, Set<String> predismissIns) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A null or empty set is stored as null, which SharedPreferences treats as removing the
        // key, so readers then see null.
        if (predismissIns != null && predismissIns.size() > 0) {
            editor.putStringSet(KEY_PREDISMISS_INS, predismissIns);
        } else {
            editor.putStringSet(KEY_PREDISMISS_INS, null);
        }
        // commit writes synchronously before returning; its boolean result is ignored.
        editor.commit();
    }

    public static void clearCalendarPredismissIns(Context context, long alarmId) {
        // An exclude of -1 takes the branch that drops every entry of this alarm, expired or not.
        clearCalendarPredismissIns(context, alarmId, -1);
    }

    /**
     * A negative alarmId leaves storage untouched. When exclude is below zero, every entry of this
     * alarm is dropped; otherwise only the excluded event and expired entries go. Expired entries
     * of other alarms are pruned in the same pass.
     */
    public static void clearCalendarPredismissIns(Context context, long alarmId, long exclude) {
        if (alarmId < 0) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(context);
        Set<String> predismissIns = prefs.getStringSet(KEY_PREDISMISS_INS, null);

        // Survivors are copied into a fresh set instead of editing the set returned by
        // getStringSet.
        Set<String> newPredismissIns = new HashSet<String>();
        if (predismissIns != null) {
            long current = System.currentTimeMillis();
            for (String rawIns : predismissIns) {
                // An element that does not split into three fields is not copied, so it is dropped
                // on this write.
                String[] ins = rawIns.split(",");
                if (ins.length != 3) {
                    continue;
                }

                // entries of this alarm are dropped, except unexpired ones other than the excluded event
                if (Long.parseLong(ins[0]) == alarmId) {
                    // Example with alarmId 5 and exclude 9: "5,9,t" is dropped whatever t is,
                    // "5,8,t" stays only while t is later than now, and "6,8,t" is judged by the
                    // expiry check below.
                    if (exclude >= 0 && Long.parseLong(ins[1]) != exclude && Long.parseLong(ins[2]) > current) {
                        newPredismissIns.add(rawIns);
                    }

                    continue;
                }

                if (Long.parseLong(ins[2]) > current) {
                    newPredismissIns.add(rawIns);
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // An empty result removes the key instead of storing an empty set.
        editor.putStringSet(KEY_PREDISMISS_INS, newPredismissIns.size() > 0 ? newPredismissIns : null);
        editor.commit();
    }

    /**
     * Returns true only when the first field equals alarmId, the second equals eventId, and the
     * third is still later than now. Expired entries count as absent.
     */
    public static boolean isPredismissIns(Context context, long alarmId, long eventId) {
        SharedPreferences prefs = getSharedPreferences(context);
        Set<String> predismissIns = prefs.getStringSet(KEY_PREDISMISS_INS, null);
        if (predismissIns != null) {
            long current = System.currentTimeMillis();
            for (String rawIns : predismissIns) {
                String[] ins = rawIns.split(",");
                if (ins.length != 3) {
                    continue;
                }

                // Each field is parsed with parseLong, so a three-field element holding a
                // non-number throws NumberFormatException out of this method.
                if (Long.parseLong(ins[0]) == alarmId && Long.parseLong(ins[1]) == eventId) {
                    if (Long.parseLong(ins[2]) > current) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * An event id of zero or below is ignored. The new entry is added first and never checked for
     * expiry, so the key is always written with at least one element. Stored entries survive only
     * while their third field is later than now. An identical string collapses into a single
     * element.
     */
    public static void setCalendarPredismissIns(Context context, long time, long eventId, long alarmId) {
        if (eventId <= 0) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(context);
        Set<String> predismissIns = prefs.getStringSet(KEY_PREDISMISS_INS, null);
        Set<String> newPredismissIns = new HashSet<String>();
        // The third field is compared against System.currentTimeMillis by every reader, so time is
        // taken as epoch milliseconds. An entry for the same alarm and event with a different time
        // is a different string, so both are kept.
        newPredismissIns.add(getCalendarPredismissInsKey(time, eventId, alarmId));

        if (predismissIns != null) {
            long current = System.currentTimeMillis();
            for (String rawIns : predismissIns) {
                String[] ins = rawIns.split(",");
                if (ins.length != 3) {
                    continue;
                }

                if (Long.parseLong(ins[2]) > current) {
                    newPredismissIns.add(rawIns);
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The new entry guarantees the set is non-empty, so the key is never removed here.
        editor.putStringSet(KEY_PREDISMISS_INS, newPredismissIns);
        editor.commit();
    }

    /**
     * Field order differs from parameter order: time 5000, eventId 12, alarmId 3 gives
     * "3,12,5000".
     */
    public static String getCalendarPredismissInsKey(long time, long eventId, long alarmId) {
        return alarmId + "," + eventId + "," + time;
    }

    /**
     * Returns the start of the history window, or null when the stored period is zero or below,
     * meaning no limit. Example: the default "2" gives the date from Utils.truncDate moved back
     * one month; "3" moves it back three months.
     */
    public static Calendar getHistoryPeriod(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        int period = Integer.parseInt(prefs.getString(KEY_HISTORY_PERIOD, "2"));

        Calendar calendar = null;
        if (period > 0) {
            calendar = Calendar.getInstance();
            calendar = Utils.truncDate(calendar);
            // A positive code above 5 matches no case and returns the truncated date with no
            // shift.
            switch (period) {
                case 1:
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    break;
                case 2:
                    calendar.add(Calendar.MONTH, -1);
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, -3);
                    break;
                case 4:
                    calendar.add(Calendar.MONTH, -6);
                    break;
                case 5:
                    calendar.add(Calendar.YEAR, -1);
                    break;
            }
        }

        return calendar;
    }

    public static int getSideButttonBehavior(SharedPreferences prefs) {
        // The stored string defaults to "2" and is parsed to an int; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(prefs.getString(KEY_SIDE_BUTTON, "2"));
    }

    public static int getADBehavior(SharedPreferences prefs) {
        // Same parsing and "2" default as the side button setting, read from the commercial key.
        return Integer.parseInt(prefs.getString(KEY_COMMERCIAL, "2"));
    }

    public static int getShakeBehavior(SharedPreferences prefs) {
        // Defaults to "0" when the shake setting has never been stored.
        return Integer.parseInt(prefs.getString(KEY_SHAKE, "0"));
    }

    public static int getDayCount(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Defaults to seven days; the stored string must hold an integer.
        return Integer.parseInt(prefs.getString(KEY_DAY_COUNT, "7"));
    }

    public static String getListLoaderOrder(Context context) {
        // KEY_LIST_ORDER also drives getListInstanceLoaderOrder, so one list setting orders both
        // alarms and instances.
        return getAlarmLoaderOrderImpl(context, KEY_LIST_PRIORITY, KEY_LIST_ORDER);
    }

    public static String getCalendarLoaderOrder(Context context) {
        // KEY_CALENDAR_ORDER is likewise shared with getCalendarInstanceLoaderOrder.
        return getAlarmLoaderOrderImpl(context, KEY_GROUP_PRIORITY, KEY_CALENDAR_ORDER);
    }

    /**
     * Maps a priority code and an order code to an ORDER BY clause through a nested switch.
     * Example: priority 2 with order 3 gives "enabled DESC, type ASC, hour DESC, minutes DESC, _id
     * ASC". A code outside the listed cases hits a break and ends at the default clause.
     */
    private static String getAlarmLoaderOrderImpl(Context context, String priorityKey, String orderKey) {
        SharedPreferences prefs = getSharedPreferences(context);
        int alarmPriority = Integer.valueOf(prefs.getString(priorityKey, "0"));
        int alarmOrder = Integer.valueOf(prefs.getString(orderKey, "0"));

        switch (alarmPriority) {
            case 0: // type ascending
                switch (alarmOrder) {
                    case 0:
                        return DEFAULT_ALARM_SORT_ORDER;
                    case 1: // time desc
                        return "type ASC, hour DESC, minutes DESC, _id ASC";
                    case 2: // enabled first, time asc
                        return "type ASC, enabled DESC, hour ASC, minutes ASC, _id ASC";
                    case 3: // enabled first, time desc
                        return "type ASC, enabled DESC, hour DESC, minutes DESC, _id ASC";
                    case 4:
                        // In SQLite "instance_time IS NULL" is 0 or 1, so rows with an instance
                        // time sort first, ordered by that time, and rows without one follow by
                        // hour and minutes.
                        return "type ASC, instance_time IS NULL ASC, instance_time ASC, hour ASC, minutes ASC, _id ASC";
                }
                break;
            case 1: // type descending
                switch (alarmOrder) {
                    case 0:
                        return "type DESC, hour ASC, minutes ASC, _id ASC";
                    case 1:
                        return "type DESC, hour DESC, minutes DESC, _id ASC";
                    case 2:
                        return "type DESC, enabled DESC, hour ASC, minutes ASC, _id ASC";
                    case 3:
                        return "type DESC, enabled DESC, hour DESC, minutes DESC, _id ASC";
                    case 4:
                        return "type DESC, instance_time IS NULL ASC, instance_time ASC, hour ASC, minutes ASC, _id ASC";
                }
                break;
            case 2: // enabled first, type ascending
                switch (alarmOrder) {
                    // With enabled already leading this priority, orders 0 and 2 give the same
                    // clause, as do 1 and 3.
                    case 0:
                    case 2:
                        return "enabled DESC, type ASC, hour ASC, minutes ASC, _id ASC";
                    case 1:
                    case 3:
                        return "enabled DESC, type ASC, hour DESC, minutes DESC, _id ASC";
                    case 4:
                        return "enabled DESC, type ASC, instance_time IS NULL ASC, instance_time ASC, hour ASC, minutes ASC, _id ASC";
                }
                break;
            case 3: // enabled first, type descending
                switch (alarmOrder) {
                    case 0:
                    case 2: // enabled already comes first, so only the time direction matters
                        return "enabled DESC, type DESC, hour ASC, minutes ASC, _id ASC";
                    case 1:
                    case 3:
                        return "enabled DESC, type DESC, hour DESC, minutes DESC, _id ASC";
                    case 4:
                        return "enabled DESC, type DESC, instance_time IS NULL ASC, instance_time ASC, hour ASC, minutes ASC, _id ASC";
                }
        }

        return DEFAULT_ALARM_SORT_ORDER;
    }

    /**
     * The calendar list uses its own key with "4", the instance_time ordering, as default; the
     * plain list shares KEY_LIST_ORDER with getListLoaderOrder and defaults to "0".
     */
    public static String getListInstanceLoaderOrder(Context context, boolean calendarList) {
        if (calendarList) {
            return getInstanceLoaderOrderImpl(context, KEY_CALENDAR_LIST_ORDER, "4");
        }

        return getInstanceLoaderOrderImpl(context, KEY_LIST_ORDER, "0");
    }

    public static String getCalendarInstanceLoaderOrder(Context context) {
        return getInstanceLoaderOrderImpl(context, KEY_CALENDAR_ORDER, "0");
    }

    /**
     * Uses the same order codes as getAlarmLoaderOrderImpl but without any type column; an unknown
     * code falls back to hour, minutes and _id ascending.
     */
    private static String getInstanceLoaderOrderImpl(Context context, String orderKey, String defValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        int listOrder = Integer.valueOf(prefs.getString(orderKey, defValue));

        switch (listOrder) {
            case 0: // time
                return DEFAULT_INSTANCE_SORT_ORDER;
            case 1: // time desc
                return "hour DESC, minutes DESC, _id ASC";
            case 2: // enabled first, time asc
                return "enabled DESC, hour ASC, minutes ASC, _id ASC";
            case 3: // enabled first, time desc
                return "enabled DESC, hour DESC, minutes DESC, _id ASC";
            case 4:
                return "instance_time IS NULL ASC, instance_time ASC, hour ASC, minutes ASC, _id ASC";
        }

        return DEFAULT_INSTANCE_SORT_ORDER;
    }

    public static String getHistoryOrder(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Code 1 sorts history newest first; 0 and any other value sort oldest first.
        int historyOrder = Integer.valueOf(prefs.getString(KEY_HISTORY_ORDER, "0"));

        switch (historyOrder) {
            case 0:
                return "time ASC";
            case 1:
                return "time DESC";
        }

        return "time ASC";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addPreferencesFromResource so the inflated preferences load from and
        // save to the alarm file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.alarm_preferences);

        PreferenceScreen prefScreen = getPreferenceScreen();
        // Each lookup expects the key in alarm_preferences with the cast type; a missing key
        // leaves the field null and the listener setup below throws.
        mDefaultSettings = prefScreen.findPreference(KEY_DEFAULT_SETTINGS);
        mListPriority = (ListPreference) prefScreen.findPreference(KEY_LIST_PRIORITY);
        mListOrder = (ListPreference) prefScreen.findPreference(KEY_LIST_ORDER);
        mCalendarListOrder = (ListPreference) prefScreen.findPreference(KEY_CALENDAR_LIST_ORDER);
        mDayCount = (ListPreference) prefScreen.findPreference(KEY_DAY_COUNT);
        mCalendarOrder = (ListPreference) prefScreen.findPreference(KEY_CALENDAR_ORDER);
        mHistoryOrder = (ListPreference) prefScreen.findPreference(KEY_HISTORY_ORDER);
        mGroupPriority = (ListPreference) prefScreen.findPreference(KEY_GROUP_PRIORITY);
        mHistoryPriority = (ListPreference) prefScreen.findPreference(KEY_HISTORY_PRIORITY);
        mSideButton = (ListPreference) prefScreen.findPreference(KEY_SIDE_BUTTON);
        mCommercial = (ListPreference) prefScreen.findPreference(KEY_COMMERCIAL);
        mShake = (ListPreference) prefScreen.findPreference(KEY_SHAKE);
        mHistoryPeriod = (ListPreference) prefScreen.findPreference(KEY_HISTORY_PERIOD);
        mClearHistory = prefScreen.findPreference(KEY_CLEAR_HISTORY);

        mListPriority.setOnPreferenceChangeListener(this);
        mListOrder.setOnPreferenceChangeListener(this);
        mCalendarListOrder.setOnPreferenceChangeListener(this);
        mDayCount.setOnPreferenceChangeListener(this);
        mCalendarOrder.setOnPreferenceChangeListener(this);
        mHistoryOrder.setOnPreferenceChangeListener(this);
        mGroupPriority.setOnPreferenceChangeListener(this);
        mHistoryPriority.setOnPreferenceChangeListener(this);
        mSideButton.setOnPreferenceChangeListener(this);
        // When ads are not shown the commercial choice is disabled and gets no listener, so its
        // summary is never refreshed through onPreferenceChange.
        if (VersionUtils.getAppFeatures(getActivity()).isShowAD()) {
            mCommercial.setOnPreferenceChangeListener(this);
        } else {
            mCommercial.setEnabled(false);
        }
        mShake.setOnPreferenceChangeListener(this);
        mHistoryPeriod.setOnPreferenceChangeListener(this);

        Preference nextNotification = findPreference(KEY_NEXT_NOTIFICATION);
        nextNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Boolean.TRUE.equals maps null or any non-Boolean value to false.
                boolean showNotification = Boolean.TRUE.equals(newValue);
                // The listener runs before the new value is stored, so the value is passed in
                // directly; returning true lets the switch save it.
                AlarmStateMgr.updateNextNotification(getActivity(), showNotification);
                return true;
            }
        });

        Preference nextLockScreen = findPreference(KEY_NEXT_LOCKSCREEN);
        nextLockScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean showLockScreen = Boolean.TRUE.equals(newValue);
                AlarmStateMgr.updateNextLockScreen(getActivity(), showLockScreen);

                // The tip appears only when the lock screen option is turned on, not when it is
                // turned off.
                if (showLockScreen) {
                    InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "lock_screen", null);
                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Summaries come from the stored values on every resume; getEntry is null when the stored
        // value is not among the entry values. Side button, commercial and shake summaries are not
        // set here.
        mListPriority.setSummary(mListPriority.getEntry());
        mListOrder.setSummary(mListOrder.getEntry());
        mCalendarListOrder.setSummary(mCalendarListOrder.getEntry());
        mDayCount.setSummary(mDayCount.getEntry());
        mCalendarOrder.setSummary(mCalendarOrder.getEntry());
        mHistoryOrder.setSummary(mHistoryOrder.getEntry());
        mGroupPriority.setSummary(mGroupPriority.getEntry());
        mHistoryPriority.setSummary(mHistoryPriority.getEntry());
        mHistoryPeriod.setSummary(mHistoryPeriod.getEntry());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Compares identity against the preferences cached in onCreate; any other click goes to
        // the default handling.
        if (preference == mDefaultSettings) {
            // Opens default settings for type 0 only.
            startDefaultAlarmSettings(0);
            return true;
        } else if (preference == mClearHistory) {
            AlarmUtils.deleteAllHistoryWithConfirmation(getActivity());
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void startDefaultAlarmSettings(int type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), AlarmSettingsActivity.class);
        intent.putExtra("alarm.extras", Alarm.getDefaultAlarm(getActivity().getContentResolver(), type));
        // SINGLE_TOP with REORDER_TO_FRONT brings a running AlarmSettingsActivity forward instead
        // of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            // ListPreference values are strings, so the cast matches what these lists report.
            refreshSummary((ListPreference) preference, (String) newValue);
            return true;
        }

        return false;
    }

    private void refreshSummary(ListPreference preference, String value) {
        // findIndexOfValue returns -1 when the value is not in the entry values; the summary then
        // stays as it was.
        int idx = preference.findIndexOfValue(value);
        if (idx >= 0) {
            preference.setSummary(preference.getEntries()[idx]);
        }
    }
}
