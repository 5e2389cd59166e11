/*
 * Robolectric UI tests that build the app's activities, then click, long-press and swipe their
 * views and check the started intents, the stored alarms and the shadow AlarmManager. AsyncTask
 * work runs inline and the main looper is idled after each action, so state is read only after the
 * queued work has run. The calendar's loader runs on a thread of its own, which is why load()
 * sleeps and idles in a bounded loop. openList has to run before row, current, add or press,
 * because it sets the controller and main fields. The list tests expect the stored data to hold a
 * group labelled Workday and an item labelled Temporary.
 */
package com.fentavo.acplus.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InstanceListActivity;
import com.fentavo.acplus.OptionsMenu;
import com.fentavo.acplus.R;
import com.fentavo.acplus.SwipeableListFragment;
import com.fentavo.acplus.calendar.CalendarStubs;
import com.fentavo.acplus.widget.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/**
 * The alarm list of the main screen, what its rows, switches and menus open, the
 * settings screen they lead to, a group's instance list and the calendar and daily views.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The shadow of the system AlarmManager, read to see whether any alarm is scheduled after
     * enabling, disabling, deleting or undoing.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Ids of the seven day views in the calendar's week view, from the first day to the last.
     */
    private static final int[] WEEK = {R.id.wd0, R.id.wd1, R.id.wd2, R.id.wd3, R.id.wd4, R.id.wd5, R.id.wd6};
    /**
     * Kept so the calendar test can pause and resume the main screen.
     */
    private ActivityController<AllInOneActivity> controller;
    private AllInOneActivity main;

    @Before
    public void setUp() {
        // AsyncTask background work then runs at once on the calling thread, and what it posts
        // back waits in the paused main looper until idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before any screen is built, so the calendar group tests can add calendars and
        // events through CalendarStubs.
        CalendarStubs.register();
    }

    /** A group row opens its instance list, an item row its settings, the menu the calendar. */
    @Test
    public void listRowsOpenTheirScreens() {
        ListView list = openList();
        // The stored data gives exactly two rows: the Workday group and the Temporary item.
        assertEquals(2, list.getChildCount());
        click(row(list, "Workday"));
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(InstanceListActivity.class.getName(), group.getComponent().getClassName());
        // A group row hands its own alarm to the instance list under PARENT_EXTRAS.
        assertEquals("Workday", ((Alarm) group.getParcelableExtra(InstanceListActivity.PARENT_EXTRAS)).label);
        click(row(list, "Temporary"));
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("Temporary", ((Alarm) item.getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS)).label);
        // An item row opens settings with both the alarm and its instance.
        assertNotNull(item.getParcelableExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS));

        OptionsMenu.of(main).performIdentifierAction(R.id.show_as_calendar, 0);
        // The fragment switch is queued, so the looper has to run before the tab's fragment is
        // checked.
        idle();
        assertTrue(current() instanceof AlarmCalendarFragment);
    }

    /** "+" opens the settings of a new item, group or calendar group; nothing is stored yet. */
    @Test
    public void addMenuOpensSettingsOfANewItemGroupOrCalendarGroup() {
        long calendarId = CalendarStubs.addCalendar("Work", "me@example.com", true);
        openList();
        // The count is taken before the "+" entries so the end of the test can show that none of
        // them stored a row.
        int alarms = Alarm.getAlarms(resolver, null, null, null).size();

        Intent item = add(R.id.add_alarm_item);
        Alarm alarm = item.getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS);
        // A new item is not yet stored, so its id is -1.
        assertEquals(-1L, alarm.id);
        assertEquals(11, alarm.type);
        assertNotNull(item.getParcelableExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS));

        Intent group = add(R.id.add_alarm_group);
        assertEquals(10, ((Alarm) group.getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS)).type);
        // A new group gets no instance, unlike a new item.
        assertNull(group.getParcelableExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS));

        // The calendar-group entry first asks which calendar to use, so no screen has been started
        // yet and add returns null.
        assertNull(add(R.id.add_calendar_group));
        ListView calendars = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, calendars.getCount());
        // The click passes the calendar id as the item id. The chosen calendar's id and name
        // become the new group's calendarId and label.
        calendars.performItemClick(calendars.getAdapter().getView(0, null, calendars), 0, calendarId);
        idle();
        alarm = shadowOf(main).getNextStartedActivity().getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS);
        assertTrue(alarm.isCalendarGroup());
        assertEquals(calendarId, alarm.calendarId);
        assertEquals("Work", alarm.label);
        // The count is unchanged: opening settings for new entries stored nothing.
        assertEquals(alarms, Alarm.getAlarms(resolver, null, null, null).size());
    }

    /** A new label saved from an item's settings reaches the list and the item is scheduled. */
    @Test
    public void editedItemIsSavedAndScheduled() {
        ListView list = openList();
        click(row(list, "Temporary"));
        // setup drives the settings screen from the started intent through create, start and
        // resume.
        Activity settingsScreen = Robolectric.buildActivity(AlarmSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragment settings = (PreferenceFragment) settingsScreen.getFragmentManager()
                .findFragmentById(android.R.id.content);
        EditTextPreference label = (EditTextPreference) settings.findPreference("label");
        ListView prefs = (ListView) settings.getView().findViewById(android.R.id.list);
        // Looks up the label preference's row and clicks it; this opens the edit dialog that
        // getDialog returns below.
        for (int i = 0; i < prefs.getCount(); i++) {
            if (prefs.getItemAtPosition(i) == label) {
                prefs.performItemClick(null, i, i);
            }
        }
        label.getEditText().setText("Gym");
        ((AlertDialog) label.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // setButton saves the alarm and closes the screen.
        settings.getView().findViewById(R.id.setButton).performClick();
        idle();

        assertTrue(settingsScreen.isFinishing());
        // Finding a row labelled Gym shows the saved label reached the list, and the saved item is
        // enabled.
        assertTrue(alarm(row(list, "Gym")).enabled);
        assertNotNull(alarmManager.getNextScheduledAlarm());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** The switch turns an item on and off; settings copied from one row paste onto another. */
    @Test
    public void switchesTurnAlarmsOnAndOffAndSettingsCopyAcrossRows() {
        ListView list = openList();
        Alarm workday = alarm(row(list, "Workday"));
        AlarmSettings workdaySettings = AlarmSettings.getAlarmSettings(resolver, workday.id);
        // Gives Workday a distinct volume so that the later paste can be detected on Temporary.
        workdaySettings.volume = 3;
        AlarmSettings.updateAlarmSettings(resolver, workdaySettings);

        // The switch view has no list_item inside it, so click() presses the switch itself.
        click(row(list, "Temporary").findViewById(R.id.onoff));
        Alarm temporary = alarm(row(list, "Temporary"));
        assertTrue(Alarm.getAlarm(resolver, temporary.id).enabled);
        assertNotNull(alarmManager.getNextScheduledAlarm());
        // The toast text also serves as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().length() > 0);
        click(row(list, "Temporary").findViewById(R.id.onoff));
        assertFalse(Alarm.getAlarm(resolver, temporary.id).enabled);
        // Once Temporary is off, the test expects no alarm to be scheduled at all.
        assertNull(alarmManager.getNextScheduledAlarm());

        SwipeableListFragment fragment = (SwipeableListFragment) current();
        // A long press selects the row for the action mode. The menu action is then sent straight
        // to the fragment with a null mode.
        row(list, "Workday").findViewById(R.id.list_item).performLongClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_copy_settings));
        assertTrue(AlarmUtils.hasCopiedSettings());
        row(list, "Temporary").findViewById(R.id.list_item).performLongClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_paste_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, AlarmSettings.getAlarmSettings(resolver, temporary.id).volume);
    }

    /**
     * A group's instance list adds to the group; a calendar group's list is refreshed from its
     * calendar and adds events in the calendar app.
     */
    @Test
    public void instanceListsAddToTheGroupOrItsCalendar() throws Exception {
        Alarm workday = Alarm.getAlarms(resolver, "label=?", new String[] {"Workday"}, null).get(0);
        Activity instances = openInstances(workday);
        // The Workday group is expected to hold two instances.
        assertEquals(2, ((ListView) instances.findViewById(R.id.swipeable_list)).getCount());
        OptionsMenu.of(instances).performIdentifierAction(R.id.add_alarm, 0);
        Intent add = shadowOf(instances).getNextStartedActivity();
        assertEquals(workday.id, ((Alarm) add.getParcelableExtra(AlarmSettingsActivity.ALARM_EXTRAS)).id);
        // Adding from a group's list opens settings for the group itself with a new instance whose
        // id is -1.
        assertEquals(-1L, ((AlarmInstance) add.getParcelableExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS)).id);

        long calendarId = CalendarStubs.addCalendar("Work", "me@example.com", true);
        // The default alarm is used as a template. Type 10 together with a calendarId makes it a
        // calendar group.
        Alarm group = Alarm.getDefaultAlarm(resolver, 0);
        group.type = 10;
        group.calendarId = calendarId;
        group.label = "Work";
        Alarm.addAlarm(context, group, AlarmSettings.getAlarmSettings(resolver, group.id), null, null);
        instances = openInstances(group);
        ListView events = (ListView) instances.findViewById(R.id.swipeable_list);
        // The calendar has no events yet, so the list starts empty.
        assertEquals(0, events.getCount());
        // The event is put one day ahead of now.
        long begin = System.currentTimeMillis() + CalendarStubs.DAY;
        CalendarStubs.addEvent(calendarId, "Meeting", begin, begin + 3600000L, false);
        OptionsMenu.of(instances).performIdentifierAction(R.id.action_refresh, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, events.getCount());

        // Adding here opens the calendar app's insert screen with the group's calendar
        // preselected.
        OptionsMenu.of(instances).performIdentifierAction(R.id.add_event, 0);
        Intent event = shadowOf(instances).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(calendarId, event.getLongExtra(CalendarContract.Events.CALENDAR_ID, -1));
    }

    /** An instance with an alert type of its own goes back to its group's settings. */
    @Test
    public void instanceTakingItsGroupsSettingsAgainIsSaved() {
        Alarm workday = Alarm.getAlarms(resolver, "label=?", new String[] {"Workday"}, null).get(0);
        AlarmSettings groupSettings = AlarmSettings.getAlarmSettings(resolver, workday.id);
        // The group's alert type gets an extra value so it differs from the instance's own
        // settings below.
        groupSettings.alertType = AlarmSettings.ALERT_WAKEUP_SHAKE_COUNT;
        groupSettings.alertTypeExt = "10";
        AlarmSettings.updateAlarmSettings(resolver, groupSettings);
        AlarmInstance instance = AlarmInstance.getInstancesByAlarmId(resolver, workday.id).get(0);
        // The instance is stored with settings of its own, a normal button alert, and
        // useParentSetting off.
        instance.useParentSetting = false;
        AlarmSettings own = AlarmSettings.getAlarmSettings(resolver, workday.id);
        own.alertType = AlarmSettings.ALERT_BUTTON_NORMAL;
        own.alertTypeExt = null;
        AlarmInstance.updateInstance(context, instance, own, false);

        Intent intent = new Intent(context, AlarmSettingsActivity.class).putExtra(AlarmSettingsActivity.ALARM_EXTRAS, workday)
                .putExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS, instance);
        Activity settingsScreen = Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
        idle();
        // use_group_settings switches the instance back to the group's settings, and setButton
        // saves this.
        settingsScreen.findViewById(R.id.use_group_settings).performClick();
        settingsScreen.findViewById(R.id.setButton).performClick();
        idle();
        assertTrue(settingsScreen.isFinishing());
        // The stored instance now takes its group's settings again.
        assertTrue(AlarmInstance.getInstance(resolver, instance.id).useParentSetting);
    }

    private static Activity openInstances(Alarm group) {
        // The list screen receives the group under PARENT_EXTRAS, and idle lets its list load.
        Activity instances = Robolectric.buildActivity(InstanceListActivity.class,
                new Intent().putExtra(InstanceListActivity.PARENT_EXTRAS, group)).setup().get();
        idle();
        return instances;
    }

    /** A swiped row is deleted and unscheduled, and Undo brings it back under its id. */
    @Test
    public void swipedAlarmIsDeletedAndUndoBringsItBack() {
        ListView list = openList();
        // The item is enabled first, so its deletion has a scheduled alarm to remove.
        click(row(list, "Temporary").findViewById(R.id.onoff));
        Alarm temporary = alarm(row(list, "Temporary"));
        assertNotNull(alarmManager.getNextScheduledAlarm());

        View row = row(list, "Temporary");
        // The gesture runs along the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // One shared down time makes the three events a single drag: from x = 10 to half the
        // list's width, then 10 px further right before release.
        touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
        touch(list, down, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y);
        touch(list, down, MotionEvent.ACTION_UP, list.getWidth() / 2f + 10, y);
        // Advancing the clock one second lets the swipe animation end and the deletion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Alarm.getAlarm(resolver, temporary.id));
        assertNull(alarmManager.getNextScheduledAlarm());

        View undoBar = current().getView().findViewById(R.id.undo_bar);
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        // toast_action is the undo bar's button.
        undoBar.findViewById(R.id.toast_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The restored row keeps its old id and label.
        assertEquals("Temporary", Alarm.getAlarm(resolver, temporary.id).label);
        assertNotNull(alarmManager.getNextScheduledAlarm());

        // Several selected rows go after a confirmation, with no undo.
        SwipeableListFragment fragment = (SwipeableListFragment) current();
        row(list, "Workday").findViewById(R.id.list_item).performLongClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmation only one alarm, Temporary, remains stored.
        assertEquals(1, Alarm.getAlarms(resolver, null, null, null).size());
    }

    /**
     * The week view shows each day's alarms, a tapped day opens its daily list, a long press
     * its menu, and the day count setting picks the three-day view.
     */
    @Test
    public void calendarShowsTheDaysAlarmsAndOpensADay() throws Exception {
        // The framework's clock (Time.setToNow) starts in 1970 under Robolectric: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Alarm workday = Alarm.getAlarms(resolver, "label=?", new String[] {"Workday"}, null).get(0);
        // Workday is enabled so that its times appear in the calendar.
        Alarm.enableAlarm(context, workday, true);
        openList();
        // Opens the calendar at a time one week from now, so its days are next week's.
        main.switchAlarmFragment(AllInOneActivity.ALARM_CALENDAR, System.currentTimeMillis() + 7 * CalendarStubs.DAY);
        idle();
        AlarmCalendarFragment calendar = (AlarmCalendarFragment) current();
        CalendarView week = calendar.getCurrentView();
        assertTrue(week instanceof CalendarWeeklyView);
        DayView first = (DayView) week.findViewById(R.id.wd0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(first.getDateTime());
        // The week view's first day falls on the week start set in the general preferences.
        assertEquals(GeneralPreferences.getWeekStart(context), day.get(Calendar.DAY_OF_WEEK));

        // Next week's weekdays list the group's two times and the weekend does not.
        DayView weekday = null;
        // Waits for the loader, up to 100 rounds of load(), as long as the first day still shows
        // just one child view.
        for (int i = 0; i < 100 && first.getChildCount() == 1; i++) {
            load();
        }
        for (int id : WEEK) {
            DayView view = (DayView) week.findViewById(id);
            day.setTimeInMillis(view.getDateTime());
            boolean weekend = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            // texts ends every line with a newline, so these checks match whole lines. The day's
            // text also serves as the failure message.
            assertEquals(texts(view), !weekend, texts(view).contains("7:00 AM Good morning\n"));
            assertEquals(texts(view), !weekend, texts(view).contains("10:00 PM Good evening\n"));
            // Keeps the last weekday found for the presses below.
            weekday = weekend ? weekday : view;
        }

        // A long press offers to add an alarm on that day, with that date as its repeat.
        press(weekday, Duration.ofSeconds(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The second entry of the day's menu adds an alarm on that day.
        items.performItemClick(null, 1, 0);
        idle();
        Intent add = shadowOf(main).getNextStartedActivity();
        RepeatSettings repeat = add.getParcelableExtra(AlarmSettingsActivity.ALARM_REPEATSETTINGS_EXTRAS);
        // The new alarm's repeat begins at the pressed day's time.
        assertEquals(weekday.getDateTime(), repeat.begin);

        // With a zero hold the touch is a tap, which opens the daily list.
        press(weekday, Duration.ZERO);
        assertTrue(current() instanceof AlarmDailyFragment);
        assertEquals(weekday.getDateTime(), ((AlarmDailyFragment) current()).getDate().getTimeInMillis());
        ListView daily = (ListView) ((AlarmDailyFragment) current()).getCurView().findViewById(R.id.alarm_list);
        // The daily list also loads off the main thread, so it is polled the same way.
        for (int i = 0; i < 100 && daily.getCount() == 0; i++) {
            load();
        }
        assertEquals(3, daily.getCount());

        // Back to the calendar; the day count is set in the settings while it is paused.
        main.onBackPressed();
        // The day count is changed while the screen is paused; the test expects resume to apply
        // it.
        controller.pause();
        AlarmPreferences.getSharedPreferences(context).edit().putString("dayCount", "3").commit();
        controller.resume();
        idle();
        // With dayCount set to "3", the calendar switches to the three-day view.
        assertTrue(((AlarmCalendarFragment) current()).getCurrentView() instanceof CalendarThreeDaysView);
    }

    /** The main screen's alarm list, drawn. */
    private ListView openList() {
        // setup runs create, start and resume. controller and main are set here for the helpers.
        controller = Robolectric.buildActivity(AllInOneActivity.class).setup();
        main = controller.get();
        idle();
        return (ListView) current().getView().findViewById(R.id.swipeable_list);
    }

    private android.app.Fragment current() {
        // The fragment shown by the main screen's tab host, which changes when the calendar or
        // daily view is switched in.
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentFragment();
    }

    /** The row showing the alarm of that label, after the list has been laid out again. */
    private View row(ListView list, String label) {
        idle();
        View root = main.getWindow().getDecorView();
        // Measures and lays out the whole window at 480 x 800, so the ListView creates child views
        // for its visible rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Only rows that fit on screen are children, so a row laid out beyond 800 px would not be
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(alarm(row).label)) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Alarm alarm(View row) {
        // Each row's tag is the fragment's ItemHolder, which holds the Alarm shown in that row.
        return (Alarm) ((SwipeableListFragment.ItemHolder) row.getTag()).getItemObject();
    }

    /** Taps "+" and one of its entries; returns the screen it opened, if any. */
    private Intent add(int entry) {
        Menu menu = OptionsMenu.of(main);
        menu.performIdentifierAction(R.id.add_alarm, 0);
        // "+" opens a submenu, and the entry is picked from that submenu.
        menu.findItem(R.id.add_alarm).getSubMenu().performIdentifierAction(entry, 0);
        idle();
        // Returns null when the entry opened a dialog instead of a screen.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void click(View view) {
        (view.findViewById(R.id.list_item) != null ? view.findViewById(R.id.list_item) : view).performClick();
        idle();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // downTime stays the same for every event of one gesture, while the event time is the
        // current uptime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String texts(DayView day) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < day.getChildCount(); i++) {
            // Every child of a day view is a TextView, and each text is followed by a newline.
            texts.append(((TextView) day.getChildAt(i)).getText()).append('\n');
        }
        return texts.toString();
    }

    /** Touches a day of the calendar for the given time, as a tap or a long press. */
    private void press(DayView day, Duration hold) {
        int[] at = new int[2];
        day.getLocationInWindow(at);
        View root = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Touches 5 px inside the day's top-left corner, in window coordinates sent to the decor
        // view.
        touch(root, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        // The clock advances by the hold between down and up: one second gives a long press, zero
        // a tap.
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        touch(root, down, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        idle();
    }

    /** Gives the calendar's loader thread time to post its result. */
    private static void load() throws InterruptedException {
        // A real sleep lets the loader thread finish its work, and idle then delivers what it
        // posted to the main looper.
        Thread.sleep(10);
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
