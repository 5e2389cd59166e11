/*
 * Exercises the settings screen through its preference lists, the way a user would. openSettings
 * starts it from the main screen's menu, and openHeader taps a header and returns the preference
 * fragment that replaces the list. click, choose and press tap a preference row, a list-dialog
 * entry and an alert button, each followed by idle so the main looper has run the result. Results
 * are read from each screen's shared-preference file and from the texts of the main screen and the
 * next-alarm widget. setUp and tearDown both clear the cached theme factory.
 */
package com.fentavo.acplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmCalendarFragment;
import com.fentavo.acplus.alarm.AlarmPreferences;
import com.fentavo.acplus.alarm.AlarmSettingsActivity;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.alarm.AlarmUtils;
import com.fentavo.acplus.alarm.History;
import com.fentavo.acplus.alarm.NextAlarmWidgetProvider;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.theme.dark.RedDarkThemeFactory;
import com.fentavo.acplus.timer.TimerPreferences;
import com.fentavo.acplus.timesignal.TimeSignalPreferences;
import com.fentavo.acplus.widget.FragmentTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DateFormatSymbols;

/**
 * The settings screen that the main screen's options menu opens, its five headers
 * and what their preferences do.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions of headers in the settings list, as openHeader takes them.
     */
    private static final int GENERAL = 0, ALARM = 1;
    /** The file each header's screen stores into, read by the static getters of its class. */
    private static final String[] FILES = {GeneralPreferences.SHARED_PREFS_NAME, AlarmPreferences.SHARED_PREFS_NAME,
            TimeSignalPreferences.SHARED_PREFS_NAME, TimerPreferences.SHARED_PREFS_NAME};

    /**
     * The framework's internal id of the frame where PreferenceActivity puts a header's fragment;
     * openHeader looks the fragment up by it.
     */
    private static final int PREFS_FRAME = com.android.internal.R.id.prefs;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ThemeUtils.setCurrentThemeFactory(null);
    }

    /** The theme stays cached for the process: the next test class must not inherit ours. */
    @After
    public void tearDown() {
        ThemeUtils.setCurrentThemeFactory(null);
    }

    @Test
    public void menuOpensSettingsAndEachPreferenceIsStoredWithItsSummary() {
        Activity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        PreferenceActivity settings = openSettings(main);
        // Five headers are listed, but FILES has four entries, so the loop below visits headers 0
        // to 3 only.
        assertEquals(5, settings.getListView().getAdapter().getCount());
        int changed = 0;
        for (int header = 0; header < FILES.length; header++) {
            PreferenceFragment fragment = openHeader(settings, header);
            SharedPreferences prefs = context.getSharedPreferences(FILES[header], Context.MODE_PRIVATE);
            ListAdapter items = list(fragment).getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                Preference item = (Preference) items.getItem(i);
                String key = item.getKey();
                if (item instanceof ListPreference) {
                    ListPreference pref = (ListPreference) item;
                    // Moves to the next entry and wraps around: with three entries and the value
                    // at index 2, (2 + 1) % 3 = 0. A value not among the entries gives -1 from
                    // findIndexOfValue, so entry 0 is chosen.
                    int index = (pref.findIndexOfValue(pref.getValue()) + 1) % pref.getEntries().length;
                    click(fragment, key);
                    choose(index);
                    assertEquals(key, pref.getEntryValues()[index], prefs.getString(key, null));
                    if (!GeneralPreferences.KEY_THEME_COLOR.equals(key)) { // shows a colour chip instead
                        assertEquals(key, pref.getEntries()[index].toString(), pref.getSummary().toString());
                    }
                    changed++;
                } else if (item instanceof TwoStatePreference) {
                    boolean was = ((TwoStatePreference) item).isChecked();
                    click(fragment, key);
                    // The default passed to getBoolean is the old value, so a key that was never
                    // stored fails this check just as an unchanged one does.
                    assertEquals(key, !was, prefs.getBoolean(key, was));
                    changed++;
                } else if (item instanceof DialogPreference) {
                    // The volume seek bars of the general and timer screens
                    click(fragment, key);
                    ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)).setProgress(2);
                    // OK stores the seek bar's progress, 2, as an int, and the summary then starts
                    // with that number.
                    press(AlertDialog.BUTTON_POSITIVE);
                    assertEquals(key, 2, prefs.getInt(key, -1));
                    assertTrue(key, item.getSummary().toString().startsWith("2"));
                    changed++;
                }
            }
            // Back leaves the header's screen and returns to the header list, ready for the next
            // header.
            settings.onBackPressed();
            idle();
        }
        // A floor on how many preferences were changed. The test fails if rows disappear from the
        // lists or stop matching the three handled types.
        assertTrue("changed " + changed, changed > 30);
    }

    @Test
    public void backgroundAndThemeChangesAskToRestartIntoThatTheme() {
        // Built directly, without going through the main menu.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment general = openHeader(settings, GENERAL);
        click(general, GeneralPreferences.KEY_APP_BACKGROUND);
        // The second background entry triggers a restart prompt. Its negative button declines the
        // restart, and the theme change below is made afterwards.
        choose(1);
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.msg_restart), shadowOf(restart).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        click(general, GeneralPreferences.KEY_THEME_COLOR);
        // Theme entry 4 followed by accepting the prompt starts LaunchActivity and finishes
        // settings. The relaunch must use RedDarkThemeFactory's activity theme.
        choose(4);
        press(AlertDialog.BUTTON_POSITIVE);
        idle();

        Intent restartIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restartIntent.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // create() is enough, because the theme is applied while the activity is being created.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, restartIntent).create().get();
        assertEquals(new RedDarkThemeFactory().getActivityTheme().getThemeResId(), launch.getThemeResId());
    }

    @Test
    public void hour24ReachesTheListsAndTheWidget() {
        // commit() writes at once, so 12-hour time is in place before the main screen and the
        // widget read it.
        GeneralPreferences.getSharedPreferences(context).edit().putBoolean(GeneralPreferences.KEY_APP_HOUR24, false).commit();
        // The first alarm of type 11 is enabled and its instances fixed, so the list and the
        // widget have a time to show.
        Alarm temporary = Alarm.getAlarms(context.getContentResolver(), "type=11", null, null).get(0);
        Alarm.enableAlarm(context, temporary, true);
        AlarmStateMgr.fixTimeInstances(context, temporary);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widget = widgets.createWidget(NextAlarmWidgetProvider.class, R.layout.next_alarm_widget);
        Activity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        idle();
        // The locale's AM marker. In 12-hour form the instance appears as 9:00 followed by it.
        String am = new DateFormatSymbols().getAmPmStrings()[0];
        assertTrue(texts(main.getWindow().getDecorView()).contains("9:00 " + am));
        assertTrue(texts(widgets.getViewFor(widget)).contains(am));

        // Toggling 24-hour time in the open settings changes the main screen that is already
        // built: it then shows 09:00 without the marker, and the widget drops the marker too.
        click(openHeader(openSettings(main), GENERAL), GeneralPreferences.KEY_APP_HOUR24);
        String list = texts(main.getWindow().getDecorView());
        assertTrue(list, list.contains("09:00") && !list.contains(am));
        assertFalse(texts(widgets.getViewFor(widget)).contains(am));
    }

    @Test
    public void weekStartKeepsTheShownDayOnTheCalendarPage() {
        // The framework's clock (Time.setToNow) starts in 1970 under Robolectric: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        main.switchAlarmFragment(AllInOneActivity.ALARM_CALENDAR, System.currentTimeMillis());
        idle();
        AlarmCalendarFragment calendar = (AlarmCalendarFragment) ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentFragment();
        PreferenceFragment general = openHeader(openSettings(main), GENERAL);
        // setToNow reads the clock set above, so today matches the day the calendar opened on.
        Time today = new Time();
        today.setToNow();
        for (int start : new int[] {2, 0, 1}) { // Saturday, Sunday, Monday
            // For each week start, a result of 0 from compareToVisibleTimeRange is what the test
            // accepts as today still being on the shown page.
            click(general, GeneralPreferences.KEY_WEEK_START);
            choose(start);
            assertEquals(0, calendar.getCurrentView().compareToVisibleTimeRange(today));
        }
    }

    @Test
    public void resetTipsBringsTheTipsBack() {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        // Marks one tip as seen. Resetting the tips must remove that key, not merely set it to
        // false.
        prefs.edit().putBoolean(InfoDialogFragment.LOC_LOCK_SCREEN, true).commit();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(openHeader(settings, GENERAL), GeneralPreferences.KEY_RESET_TIPS);
        assertFalse(prefs.contains(InfoDialogFragment.LOC_LOCK_SCREEN));
    }

    @Test
    public void alarmDefaultsOpenTheDefaultAlarmAndSetWhatANewAlarmStartsWith() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The default-settings row starts AlarmSettingsActivity with an alarm of type 0 as its
        // extra.
        click(openHeader(settings, ALARM), AlarmPreferences.KEY_DEFAULT_SETTINGS);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        Alarm alarm = intent.getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS);
        assertEquals(0, alarm.type);
        Activity defaults = Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) defaults.getFragmentManager().getFragments().get(0);
        // Flips showInCalendar on the defaults screen and saves it with the Set button. A new
        // alarm added afterwards must start with the flipped value.
        boolean was = ((TwoStatePreference) fragment.findPreference("showInCalendar")).isChecked();
        click(fragment, "showInCalendar");
        defaults.findViewById(R.id.setButton).performClick();
        idle();
        assertTrue(defaults.isFinishing());

        // Starts the screen for a new alarm. The intent it starts is then built into an activity
        // so its preferences can be read.
        AlarmUtils.addAlarm(defaults, null);
        Activity added = Robolectric.buildActivity(AlarmSettingsActivity.class,
                shadowOf(defaults).getNextStartedActivity()).setup().get();
        idle();
        fragment = (PreferenceFragment) added.getFragmentManager().getFragments().get(0);
        assertEquals(!was, ((TwoStatePreference) fragment.findPreference("showInCalendar")).isChecked());
    }

    @Test
    public void clearHistoryEmptiesTheHistory() {
        // One history row, so the clear has something to remove.
        History.addAlarmHistory(context.getContentResolver(), new History(1, 1, 11, System.currentTimeMillis(), "x"));
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(openHeader(settings, ALARM), AlarmPreferences.KEY_CLEAR_HISTORY);
        // The positive button confirms the clear. Reading from 0 to Long.MAX_VALUE spans any time,
        // so an empty result means no row is left.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(History.getAlarmHistorys(context, 0, Long.MAX_VALUE).isEmpty());
    }

    /**
     * Reaches settings the way a user does, through the main menu item, and builds the started
     * intent into an activity.
     */
    static PreferenceActivity openSettings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps a header of the settings list; its screen replaces the list. */
    static PreferenceFragment openHeader(PreferenceActivity settings, int header) {
        // Clicks the header row at that position. After the looper runs, PreferenceActivity shows
        // the header's fragment in PREFS_FRAME.
        shadowOf(settings.getListView()).performItemClick(header);
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(PREFS_FRAME);
    }

    /** Taps the row of the preference with this key, as a user would. */
    static void click(PreferenceFragment fragment, String key) {
        ListView list = list(fragment);
        // Walks the adapter rather than the visible children, so off-screen rows are found too.
        // The first preference with the key is the one clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A key with no row fails the test instead of silently clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of the list dialog that is showing. */
    static void choose(int index) {
        // Relies on the list dialog being the latest dialog shown.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(null, index, index);
        idle();
    }

    /** Presses a button of the alert dialog that is showing. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The preference list is the android.R.id.list of the fragment's view; getView has no view
     * before the fragment is created.
     */
    private static ListView list(PreferenceFragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the text of every TextView in the tree, depth first and one per line, hidden views
     * included, for substring checks.
     */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
