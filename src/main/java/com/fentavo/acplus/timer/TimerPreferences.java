/*
 * Stores the settings for the timer's ring in their own preferences file, kept apart from the
 * default preferences that hold the timers. The fragment edits that file directly, and
 * startRinging reads it through getSharedPreferences. Only the volume is copied by hand.
 */
package com.fentavo.acplus.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fentavo.acplus.R;
import com.fentavo.acplus.widget.VolumePreference;

/**
 * Settings of the timer's ring, backed by a private preferences file that TimerReceiver reads.
 */
public class TimerPreferences extends PreferenceFragment {
    /**
     * Name of the preferences file. Changing it would leave the stored settings behind in the old
     * file.
     */
    public static final String SHARED_PREFS_NAME = "com.fentavo.acplus_timer";

    public static final String KEY_VOLUME = "volume";
    public static final String KEY_SILENT = "silent";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_VIBRATE_STRENGTH = "vibrateStrength";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setDefaultValues(Context context) {
        // readAgain is false, so the defaults in timer_preferences fill missing keys and leave
        // values already set.
        PreferenceManager.setDefaultValues(context, SHARED_PREFS_NAME, Context.MODE_PRIVATE, R.xml.timer_preferences,
                false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource so the preferences bind to this file rather
        // than the default one.
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.timer_preferences);

        // VolumePreference does not persist its value, so "volume" is read and written here.
        final VolumePreference volume = (VolumePreference) findPreference(KEY_VOLUME);
        // 70 is the same fallback that startRinging uses when no volume is stored.
        volume.setVolumeValue(getSharedPreferences(getActivity()).getInt(KEY_VOLUME, 70));
        volume.setPositiveCallBack(new Runnable() {
            @Override
            public void run() {
                // Stored only on the positive callback, so leaving the dialog any other way keeps
                // the old value.
                getSharedPreferences(getActivity()).edit().putInt(KEY_VOLUME, volume.getVolumeValue()).apply();
            }
        });
    }
}
