/*
 * Builds the settings screen in the current app theme: headers are loaded from the
 * settings_headers resource, only five preference fragment classes may be opened, and the action
 * bar's home arrow closes the screen.
 */
package com.fentavo.acplus;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.fentavo.acplus.alarm.AlarmPreferences;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timer.TimerPreferences;
import com.fentavo.acplus.timesignal.TimeSignalPreferences;

import java.util.List;

/**
 * Settings screen: a list of headers (general, alarm, time signal, timer, backup), each opening
 * its preference fragment.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the preference views are created with
        // it.
        super.setTheme(ThemeUtils.getCurrentThemeFactory(this).getActivityTheme().getThemeResId());
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The mask limits the change to the home-as-up bit, so the action bar's other display
            // options stay as they are.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    /**
     * Only the fragments named in settings_headers may be opened through this activity.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Names are compared as full class names; a new or renamed fragment class must be added
        // here, or its header will not open.
        return GeneralPreferences.class.getName().equals(fragmentName)
                || AlarmPreferences.class.getName().equals(fragmentName)
                || TimeSignalPreferences.class.getName().equals(fragmentName)
                || TimerPreferences.class.getName().equals(fragmentName)
                || BackupPreferences.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever activity started the settings screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
