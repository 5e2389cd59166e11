/*
 * Hosts the AlarmSettingsPreferences fragment for an alarm passed in as parcelable extras,
 * together with an optional instance and repeat settings. It adds that fragment under ALARM_TAG,
 * and it forwards results from the specific-day and repeat settings listeners to the fragment it
 * finds by that tag.
 */
package com.fentavo.acplus.alarm;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.fentavo.acplus.specifiyday.SpecificDaySettingsFragment;
import com.fentavo.acplus.theme.ThemeUtils;

import java.util.Set;

public class AlarmSettingsActivity extends PreferenceActivity implements SpecificDaySettingsFragment.SpecificDaySettingsListener, RepeatSettingsFragment.RepeatSettingsListener {
    private static final String ALARM_TAG = "alarm.settings";
    public static final String ALARM_EXTRAS = "alarm.extras";
    public static final String ALARM_INSTANCE_EXTRAS = "alarm.instance.extras";
    public static final String ALARM_REPEATSETTINGS_EXTRAS = "alarm.repeatsettings.extras";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        super.setTheme(ThemeUtils.getCurrentThemeFactory(this).getActivityTheme().getThemeResId());
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
        // A fragment restored under the tag after recreation is reused, so the extras are read and
        // a fragment is added only on a first launch.
        Fragment f = getFragmentManager().findFragmentByTag(ALARM_TAG);
        if (f == null) {
            Alarm alarm = getIntent().getParcelableExtra(ALARM_EXTRAS);
            // Without an alarm there is nothing to edit, so the activity closes at once.
            if (alarm == null) {
                finish();
                return;
            }
            // The instance and repeat settings may be absent and are passed to the fragment as
            // null.
            AlarmInstance instance = getIntent().getParcelableExtra(ALARM_INSTANCE_EXTRAS);
            RepeatSettings repeatSettings = getIntent().getParcelableExtra(ALARM_REPEATSETTINGS_EXTRAS);
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, AlarmSettingsPreferences.newInstance(alarm, instance, repeatSettings), ALARM_TAG)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the activity instead of navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the activity.
        finish();
    }

    @Override
    public void onSpecificDaySet(int requestId, Set<Long> specificDays, boolean isAppend) {
        Fragment f = getFragmentManager().findFragmentByTag(ALARM_TAG);
        // Results are forwarded only when the tagged fragment exists and is an
        // AlarmSettingsPreferences; otherwise they are dropped.
        if (f != null && f instanceof AlarmSettingsPreferences) {
            ((AlarmSettingsPreferences) f).onSpecificDaySet(requestId, specificDays, isAppend);
        }
    }

    @Override
    public void onRepeatSet(int requestId, int days, long startTime, long endTime) {
        Fragment f = getFragmentManager().findFragmentByTag(ALARM_TAG);
        // Same forwarding rule as for specific days.
        if (f != null && f instanceof  AlarmSettingsPreferences) {
            ((AlarmSettingsPreferences) f).onRepeatSet(requestId, days, startTime, endTime);
        }
    }
}
