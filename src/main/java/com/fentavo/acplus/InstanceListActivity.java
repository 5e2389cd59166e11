/*
 * Hosts the instance list for one alarm group or time signal group, chosen by the concrete type of
 * the ItemBase passed under PARENT_EXTRAS. A TimeSignal opens TimeSignalFragment and an Alarm
 * opens AlarmListFragment, each given all the intent extras as arguments. Any other or missing
 * item finishes the activity before a layout is set. The activity also applies the current theme,
 * shows an ad banner when the app features allow it, and ties the ad view's pause, resume and
 * destroy to its own lifecycle.
 */
package com.fentavo.acplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmListFragment;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.timesignal.TimeSignalFragment;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.Utils;

public class InstanceListActivity extends Activity {
    public static final String PARENT_EXTRAS = "parent.extras";
    private AdView mADView;
    private LinearLayout mADLayout;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks it up.
        super.setTheme(ThemeUtils.getCurrentThemeFactory(this).getActivityTheme().getThemeResId());
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        ItemBase itemBase = getIntent().getParcelableExtra(PARENT_EXTRAS);
        if (itemBase == null) {
            finish();
            return;
        }

        Fragment fragment = null;
        if (itemBase instanceof TimeSignal) {
            fragment = new TimeSignalFragment();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_timesignal_group);
                // With an action bar, the group kind becomes the title and the item's label the
                // subtitle; without one, only the label becomes the title.
                actionBar.setSubtitle(((TimeSignal) itemBase).getLabelOrDefault(this));
            } else {
                setTitle(((TimeSignal) itemBase).getLabelOrDefault(this));
            }
        } else if (itemBase instanceof Alarm) {
            fragment = new AlarmListFragment();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_alarm_group);
                actionBar.setSubtitle(((Alarm) itemBase).getLabelOrDefault(this));
            } else {
                setTitle(((Alarm) itemBase).getLabelOrDefault(this));
            }
        }

        if (fragment == null) {
            finish();
            return;
        }
        // Passes every intent extra, PARENT_EXTRAS included, on to the fragment as its arguments.
        fragment.setArguments(getIntent().getExtras());

        setContentView(R.layout.content_with_ad);
        mADLayout = (LinearLayout) findViewById(R.id.layout_ad);
        // The ad container may be absent from the layout; then no ad view is made and mADView
        // stays null, which the lifecycle methods check for.
        if (mADLayout != null) {
            if (VersionUtils.getAppFeatures(this).isShowAD()) {
                mADView = Utils.getAppAdView(this, mADLayout);
            } else {
                mADLayout.setVisibility(View.GONE);
            }
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.main_pane, fragment)
                .commit();
    }

    /**
     * Up, like back below, simply finishes this activity and returns to whatever started it.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mADView != null) {
            mADView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (mADView != null) {
            mADView.pause();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        destoryADView();
        ToastMaster.cancelToast();
        super.onDestroy();
    }

    /**
     * A failure in destroy is logged, and the field is cleared either way, so later calls do
     * nothing.
     */
    private void destoryADView() {
        if (mADView != null) {
            try {
                mADView.destroy();
            } catch (Exception e) {
                Log.e("Failed to destory AD view.", e);
            }
            mADView = null;
        }
    }
}
