/*
 * Drives the launcher entry, the main screen and the about screen through Robolectric, and asserts
 * on dialogs, started intents and stored preferences. setUp makes paused AsyncTasks run on the
 * thread that submits them, so their results exist once the main looper is idled. tearDown clears
 * the cached theme factory so a theme set here does not reach later tests. Most steps click
 * something and then call idle before reading the result. The helper fragment reads the tab host's
 * current page.
 */
package com.fentavo.acplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmCalendarFragment;
import com.fentavo.acplus.alarm.AlarmDailyFragment;
import com.fentavo.acplus.alarm.AlarmUtils;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsActivity;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timer.TimerFragment;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.widget.FragmentTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A refused permission, a later start, the main screen with its tabs and
 * menu, a new theme on it, and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application context, used to resolve the string resources that the assertions compare
     * against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runnable::run executes each task at once on the submitting thread instead of queueing
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ThemeUtils.setCurrentThemeFactory(null);
    }

    /** A calendar permission refused for good leads to the app's system settings. */
    @Test
    public void refusedPermissionLeadsToTheAppSettings() {
        // setup() runs create, start and resume, so the permission request has already been made
        // when the next line reads it.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(launch).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Only permissions whose name contains CALENDAR are refused and the rest are granted.
            // That is why the dialog must name the calendar permission but not storage.
            boolean calendar = request.requestedPermissions[i].contains("CALENDAR");
            results[i] = calendar ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(denied).getMessage().toString();
        assertTrue(message, message.contains(context.getString(R.string.permission_add_calender)));
        assertFalse(message, message.contains(context.getString(R.string.permission_add_storage)));
        // As the assertions below show, the negative button opens the app's details page in system
        // settings and finishes the launch activity.
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click posts its work. Idling the main looper runs it before the started activity is
        // read.
        idle();
        Intent settings = shadowOf(launch).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fentavo.acplus", settings.getDataString());
        assertTrue(launch.isFinishing());
    }

    /** A start after an update shows the latest notes in a popup and clears the clipboard. */
    @Test
    public void laterStartShowsTheUpdateNotesOnTheMainScreen() {
        // With these granted beforehand, LaunchActivity goes on to the main screen, which the
        // assertions check next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Marks the first launch as done and stores 1022 as the last version seen, so this start
        // counts as an update from 1022.
        AboutPreferences.setFirstLaunchFlag(context);
        AboutPreferences.setVersionCode(context, 1022);
        // Fills what hasCopiedSettings reports with default alarm 0's settings; the start is
        // expected to empty it again.
        AlarmUtils.copyAlarmSettings(context, null, Alarm.getDefaultAlarm(context.getContentResolver(), 0).id);

        Activity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // The start replaces the stored 1022 with the current version code, 1024.
        assertEquals(1024, AboutPreferences.getVersionCode(context));
        assertFalse(AlarmUtils.hasCopiedSettings());

        Activity main = Robolectric.buildActivity(AllInOneActivity.class, next).setup().get();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(popup).getMessage().toString();
        // Notes run newest first and each is followed by a blank line: 1024, then 1023. The note
        // for 1022 is left out because that version was already seen.
        assertTrue(message, message.startsWith(context.getString(R.string.update_msg_1024) + "\n\n"
                + context.getString(R.string.update_msg_1023) + "\n\n"));
        assertFalse(message, message.contains(context.getString(R.string.update_msg_1022)));
        // The popup's negative button starts the store-details intent that is checked below.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("market://details?id=com.fentavo.acplus",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Four tabs, the Alarm tab's three views with Back, and the options menu. */
    @Test
    public void mainScreenSwitchesTabsAndViewsAndOpensItsMenu() {
        ActivityController<AllInOneActivity> controller = Robolectric.buildActivity(AllInOneActivity.class).setup();
        AllInOneActivity main = controller.get();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // Four tabs are there because RealTabHostShadow lets the framework TabHost build its tab
        // bar. Opening the main screen also stores notif_app_open as true.
        assertEquals(4, tabs.getTabCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notif_app_open", false));

        // Tab 2 is the Timer tab and tab 0 the Alarm tab; each switch retitles the action bar.
        tabs.getChildTabViewAt(2).performClick();
        idle();
        assertTrue(fragment(main) instanceof TimerFragment);
        assertEquals(context.getString(R.string.title_timer), main.getActionBar().getTitle());
        tabs.getChildTabViewAt(0).performClick();
        idle();
        assertEquals(context.getString(R.string.title_alarm), main.getActionBar().getTitle());

        // Opens the Alarm tab's daily view for now. Back then returns to the calendar view instead
        // of leaving the activity.
        main.switchAlarmFragment(AllInOneActivity.ALARM_DAILY, System.currentTimeMillis());
        idle();
        assertTrue(fragment(main) instanceof AlarmDailyFragment);
        main.onBackPressed();
        idle();
        assertTrue(fragment(main) instanceof AlarmCalendarFragment);
        assertFalse(main.isFinishing());

        // The arrays are paired by index: menu item items[i] must start the activity screens[i].
        Class<?>[] screens = {SettingsActivity.class, SpecificDayGroupsActivity.class, AboutActivity.class};
        int[] items = {R.id.action_settings, R.id.action_holidays_specificdays, R.id.action_app_about};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The calendar view is kept for the next start.
        controller.pause().stop().destroy();
        // A new activity, built after the old one was destroyed, opens on the calendar view, and
        // from there Back finishes the activity.
        main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        idle();
        assertTrue(fragment(main) instanceof AlarmCalendarFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The version, rating, sharing and feedback; rating without a store app says so. */
    @Test
    public void aboutShowsTheVersionAndItsButtonsOpenTheirApps() {
        // The version text is the build label followed by the version name, 1.0 here.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.app_version)).getText().toString();
        assertTrue(version, version.startsWith(context.getString(R.string.app_build_version)));
        assertEquals(context.getString(R.string.app_build_version) + "1.0", version);

        about.findViewById(R.id.share_app).performClick();
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        about.findViewById(R.id.send_feedback).performClick();
        assertEquals("mailto:", shadowOf(about).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an activity that nothing resolves throws. So the
        // rating click finds no store app, starts nothing and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.favorite_app).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(context.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
        // A failed rating attempt is not remembered as already favourite.
        assertFalse(AboutPreferences.isAlreadyFavorite(context));
        // Cancels the toast shown through ToastMaster so it does not stay open after the test.
        ToastMaster.cancelToast();
    }

    /**
     * The fragment the tab host currently shows, whichever tab or alarm view that is.
     */
    private static android.app.Fragment fragment(AllInOneActivity main) {
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentFragment();
    }

    /**
     * Runs every task queued on the main looper, including work posted by clicks and fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
