/*
 * Settings fragment plus static readers for time signals. onCreate binds the fragment to the time
 * signal preferences file and inflates the XML. The two list preferences show their chosen entry
 * as summary, the next-signal switch tells TimeSignalStateMgr at once, and the default-settings
 * item opens the editor for the default time signal. getListLoaderOrder and getInstanceLoaderOrder
 * turn the stored list choices into SQL ORDER BY strings over the provider's columns.
 */
package com.fentavo.acplus.timesignal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.fentavo.acplus.R;

/**
 * Settings screen for time signals backed by a private preferences file. The static helpers read
 * the same file, so other code gets these values without creating the fragment.
 */
public class TimeSignalPreferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Used by getSharedPreferences, setDefaultValues and the fragment itself; changing it would
     * make all three read a different, empty file.
     */
    public static final String SHARED_PREFS_NAME = "com.fentavo.acplus_timesignal";

    public static final String KEY_LIST_PRIORITY = "listPriority";
    public static final String KEY_LIST_ORDER = "listOrder";
    public static final String KEY_SHOW_ITEMS = "showItems";
    public static final String KEY_NEXT_NOTIFICATION = "nextTimeSignalNotification";
    public static final String KEY_CALL_STATE = "callState";
    public static final String KEY_SCREEN_ON_OFF = "screenOnOff";
    public static final String KEY_SHAKE = "shakeTimeSignal";
    public static final String KEY_DEFAULT_SETTINGS = "defaultSettings";

    /**
     * Indexed by the stored listPriority and listOrder values "0" to "3". Groups are type 10 and
     * items type 11, so type ASC puts groups first.
     */
    private static final String[] LIST_PRIORITY_ORDER = {
            "type ASC", "type DESC", "enabled DESC, type ASC", "enabled DESC, type DESC" };
    /**
     * Indexed by listOrder the same way; enabled is stored as an integer, so enabled DESC puts
     * enabled rows before disabled ones.
     */
    private static final String[] LIST_TIME_ORDER = {
            "hour ASC, minutes ASC", "hour DESC, minutes DESC",
            "enabled DESC, hour ASC, minutes ASC", "enabled DESC, hour DESC, minutes DESC" };

    private ListPreference mListPriority;
    private ListPreference mListOrder;
    private Preference mDefaultSettings;

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setDefaultValues(Context context) {
        // With readAgain false, the XML defaults are applied only on the first call.
        PreferenceManager.setDefaultValues(context, SHARED_PREFS_NAME, Context.MODE_PRIVATE,
                R.xml.timesignal_preferences, false);
    }

    /**
     * Defaults here must agree with the XML defaults, which setDefaultValues writes on first use.
     */
    public static boolean isShowItems(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SHOW_ITEMS, true);
    }

    public static boolean isShowNextNotification(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_NEXT_NOTIFICATION, false);
    }

    /**
     * Unlike the alarm setting, a time signal is skipped during a call unless this is turned off.
     */
    public static boolean isCallState(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CALL_STATE, true);
    }

    /**
     * This getter and isShake take prefs so the service can read the file once for both.
     */
    public static boolean isStopByScreenOnOff(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_SCREEN_ON_OFF, false);
    }

    public static boolean isShake(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_SHAKE, false);
    }

    /**
     * List values are stored as strings, so they are parsed; a missing key gives 0, the first
     * order in each array.
     */
    private static int getInt(Context context, String key) {
        return Integer.parseInt(getSharedPreferences(context).getString(key, "0"));
    }

    /**
     * Example: listPriority "0" and listOrder "2" give "type ASC, enabled DESC, hour ASC, minutes
     * ASC, _id ASC".
     */
    public static String getListLoaderOrder(Context context) {
        return LIST_PRIORITY_ORDER[getInt(context, KEY_LIST_PRIORITY)] + ", "
                + getInstanceLoaderOrder(context);
    }

    public static String getInstanceLoaderOrder(Context context) {
        // _id ASC last gives a fixed order among rows with the same time.
        return LIST_TIME_ORDER[getInt(context, KEY_LIST_ORDER)] + ", _id ASC";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name must be set before addPreferencesFromResource, or the screen binds to the
        // default shared preferences.
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.timesignal_preferences);

        // Kept so onPreferenceTreeClick can compare by identity.
        mDefaultSettings = findPreference(KEY_DEFAULT_SETTINGS);
        mListPriority = (ListPreference) findPreference(KEY_LIST_PRIORITY);
        mListOrder = (ListPreference) findPreference(KEY_LIST_ORDER);
        mListPriority.setOnPreferenceChangeListener(this);
        mListOrder.setOnPreferenceChangeListener(this);

        findPreference(KEY_NEXT_NOTIFICATION).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch state about to be saved; anything other than Boolean.TRUE
                // counts as off.
                TimeSignalStateMgr.updateNextNotification(getActivity(),
                        Boolean.TRUE.equals(newValue));
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry is the label of the saved value, so the summaries match the stored choice each
        // time the screen returns.
        mListPriority.setSummary(mListPriority.getEntry());
        mListOrder.setSummary(mListOrder.getEntry());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mDefaultSettings) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getActivity(), TimeSignalSettingsActivity.class);
            // The editor receives the default time signal read from the provider as the settings
            // to edit.
            intent.putExtra(TimeSignalSettingsActivity.TIMESIGNAL_EXTRAS,
                    TimeSignal.getDefaultTimeSignal(getActivity().getContentResolver(),
                            TimeSignal.TYPE_DEFAULT));
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing settings activity forward
            // instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        // Every other item keeps the framework handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The listener runs before the value is saved, so the summary comes from newValue.
        ListPreference listPref = (ListPreference) preference;
        // findIndexOfValue returns -1 for a value not in the list; the summary is then left
        // unchanged, and returning true still lets the value be saved.
        int idx = listPref.findIndexOfValue((String) newValue);
        if (idx >= 0) {
            listPref.setSummary(listPref.getEntries()[idx]);
        }
        return true;
    }
}
