/*
 * Hosts the time signal preference screen as one fragment that fills the content area. The
 * fragment is built from the launching intent's TimeSignal and TimeSignalInstance extras, plus any
 * TimeSignal state saved across recreation. onSaveInstanceState reads the fragment's current
 * TimeSignal state, and onCreate passes it back to the new fragment, so unsaved edits survive
 * recreation. Results from the specific-day picker arrive through the listener interface and are
 * forwarded to the same fragment.
 */
package com.fentavo.acplus.timesignal;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.fentavo.acplus.specifiyday.SpecificDaySettingsFragment;
import com.fentavo.acplus.theme.ThemeUtils;

import java.util.Set;

public class TimeSignalSettingsActivity extends PreferenceActivity
        implements SpecificDaySettingsFragment.SpecificDaySettingsListener {

    public static final String TIMESIGNAL_EXTRAS = "timesignal.extras";
    public static final String TIMESIGNAL_INSTANCE_EXTRAS = "timesignal.instance.extras";

    private static final String TIMESIGNAL_STATE_EXTRAS = "timesignal.state.extras";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window before any view
        // is inflated.
        super.setTheme(ThemeUtils.getCurrentThemeFactory(this).getActivityTheme().getThemeResId());
    	super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        TimeSignal tempTimeSignal = intent.getParcelableExtra(TIMESIGNAL_EXTRAS);
        // Without a TimeSignal extra there is nothing to edit, so the activity finishes and
        // returns before any fragment is created.
        if(tempTimeSignal == null) {
            finish();
            return;
        }

        final TimeSignalInstance instance
                = intent.getParcelableExtra(TIMESIGNAL_INSTANCE_EXTRAS);

        TimeSignal restoredtimeSignal = null;
        // This value is non-null only when the activity is recreated after onSaveInstanceState
        // stored the fragment's state under this key. On first launch it stays null.
        if(savedInstanceState != null) {
            restoredtimeSignal = savedInstanceState.getParcelable(TIMESIGNAL_STATE_EXTRAS);
        }

        ActionBar actionBar = this.getActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }

        FragmentManager fm = getFragmentManager();
        // replace is used rather than add. After recreation, the fragment the framework restored
        // into android.R.id.content is swapped for one built with the saved state, instead of a
        // second fragment being stacked on it.
        fm.beginTransaction()
               .replace(android.R.id.content,
                       TimeSignalSettingsPreferences.newInstance(
                                tempTimeSignal,
                                instance,
                                restoredtimeSignal)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentById(android.R.id.content);
        // State is saved only when the content fragment is the preferences fragment. Otherwise the
        // key is absent and onCreate reads null.
        if(frag != null && (frag instanceof TimeSignalSettingsPreferences)) {
            outState.putParcelable(TIMESIGNAL_STATE_EXTRAS,
                    ((TimeSignalSettingsPreferences)frag).getTimeSignalState());
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly, the same as the Up button above.
        finish();
    }

    @Override
    public void onSpecificDaySet(int requestCode, Set<Long> days, boolean result) {
        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentById(android.R.id.content);
        if(frag != null && (frag instanceof TimeSignalSettingsPreferences)) {
            ((TimeSignalSettingsPreferences)frag).onSpecificDaySet(requestCode, days);
        }
    }
}
