/*
 * Drives SpecificDaysActivity under Robolectric to add, switch off and refresh the days of a
 * group. Results are checked through the base class's sorted days listing and the last refresh
 * broadcast sent. Each test makes a group, either directly through the manager or by importing a
 * stub holiday calendar, then opens the screen with start. start idles the main looper and clears
 * earlier broadcasts, so only broadcasts sent by the test's own actions are checked. Days are
 * given as offsets from today in the New York zone that the base class sets.
 */
package com.fentavo.acplus.specifiyday;

import static com.fentavo.acplus.calendar.CalendarStubs.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.calendar.CalendarStubs;
import com.fentavo.acplus.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The days of a group; and the refresh of a calendar group, which adds, keeps and removes
 * days.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecificDaysTest extends SpecificDayTestBase {
    /**
     * Ids of the stub calendar and of the events that the refresh test deletes or renames, set by
     * importHolidays.
     */
    private long calendar, past, five, ten;

    @Test
    public void personalDaysAreAddedAsOneDayAPeriodAndYearly() throws Exception {
        long group = ContentUris.parseId(mgr.addSpecificDayGroup("Family"));
        Activity activity = start(group);

        // With no name typed, the day takes the group's name, as "Family" in the expected list
        // shows.
        pick(activity, null, false, false, 1);
        // A period starting tomorrow yields two rows, for days 1 and 2.
        pick(activity, "Trip", true, false, 1);
        pick(activity, "Anniversary", false, true, 1);
        // The listing is sorted as strings, so rows on the same date fall in name order:
        // Anniversary, Family, Trip.
        assertEquals("[" + date(1) + " Anniversary yearly, " + date(1) + " Family, " + date(1) + " Trip, "
                + date(2) + " Trip]", days(group));
        assertEquals("Every year", ((android.widget.TextView) activity.findViewById(R.id.every_year)).getText().toString());
        // Only the broadcasts sent since start count, and the last one must name this group alone.
        assertRefreshBroadcast(group);

        ((CheckBox) activity.findViewById(R.id.show_calendar)).performClick();
        // The checkbox change is saved once the looper runs, turning off the group's show flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mgr.getSpecificDayGroup(group).isShow());
    }

    @Test
    public void aDayPickedBeforeTheScreenTurnsIsAdded() throws Exception {
        long group = ContentUris.parseId(mgr.addSpecificDayGroup("Family"));
        Intent intent = new Intent(context, SpecificDaysActivity.class).putExtra(SpecificDaysActivity.GROUPID_EXTRAS, group);
        // setup() brings the activity to resumed, so its menu can be clicked.
        ActivityController<SpecificDaysActivity> screen = Robolectric.buildActivity(SpecificDaysActivity.class, intent).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_add_specificday);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar day = Utils.getToday();
        day.add(Calendar.DATE, 3);
        ((DatePicker) picker(screen.get()).findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        // recreate() replaces the activity, so the picker is found again in the new one. The date
        // chosen before the recreate must still be the one saved.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        picker(screen.get()).findViewById(R.id.setButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + date(3) + " Family]", days(group));
    }

    @Test
    public void aPeriodOverTheChangeToSummerTimeKeepsItsLastDay() throws Exception {
        long group = ContentUris.parseId(mgr.addSpecificDayGroup("Family"));
        // The next day an hour short: its clocks go forward to summer time.
        TimeZone zone = TimeZone.getDefault();
        Calendar day = Utils.getToday();
        // Counts the days from today to the first day after which 24 hours later has a larger UTC
        // offset. That is the last day before clocks go forward, found within a year in New York.
        int spring = 0;
        for (; zone.getOffset(day.getTimeInMillis() + DAY) <= zone.getOffset(day.getTimeInMillis()); spring++) {
            day.add(Calendar.DATE, 1);
        }
        // A two-day period starting on that day, so its second day is the hour-short one.
        pick(start(group), "Trip", true, false, spring);
        // Both days must be there; losing the short day would leave only the first date.
        assertEquals("[" + date(spring) + " Trip, " + date(spring + 1) + " Trip]", days(group));
    }

    @Test
    public void singleDaysOfAHolidayGroupAreTurnedOffAndOn() throws Exception {
        long group = importHolidays();
        Activity activity = start(group);
        ListView list = activity.findViewById(R.id.items_list);

        // Rows are in date order, Past, Today, Day five, Day ten, so child 2 is Day five.
        swipe(list, list.getChildAt(2));
        assertEquals("[" + date(-30) + " Past, " + date(0) + " Today, " + date(5) + " Day five off, " + date(10) + " Day ten]", days(group));
        assertEquals(context.getString(R.string.msg_disable_holiday, "Day five"), ShadowToast.getTextOfLatestToast());
        assertRefreshBroadcast(group);
        // A second swipe on the same row turns the day back on.
        swipe(list, list.getChildAt(2));
        assertEquals("[" + date(-30) + " Past, " + date(0) + " Today, " + date(5) + " Day five, " + date(10) + " Day ten]", days(group));
    }

    @Test
    public void refreshAddsKeepsRenamesAndRemovesDaysFromTodayOn() throws Exception {
        long group = importHolidays();
        // Past and Day five leave the calendar. After the refresh, Past stays, being before today,
        // while Day five is removed.
        new CalendarMgr(context).deleteEvent(past, five);
        ContentValues renamed = new ContentValues();
        renamed.put(CalendarContract.Events.TITLE, "Day ten renamed");
        context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ten), renamed, null, null);
        // A new event forty days ahead, which the refresh must add.
        CalendarStubs.addEvent(calendar, "Day forty", System.currentTimeMillis() + 40 * DAY, 0, true);

        Activity activity = start(group);
        // Refresh asks for confirmation first, and only the positive button runs it.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Day ten keeps its date and takes the new title, and Day forty is added.
        assertEquals("[" + date(-30) + " Past, " + date(0) + " Today, " + date(10) + " Day ten renamed, " + date(40) + " Day forty]", days(group));
        assertRefreshBroadcast(group);
    }

    /** A holiday calendar with days 30 days ago, today and in five and ten days, imported as a group. */
    private long importHolidays() {
        // A calendar with the holiday owner, so that queryHolidayCalendars finds it for the
        // import.
        calendar = CalendarStubs.addCalendar("US holidays", CalendarStubs.HOLIDAY_OWNER, true);
        long now = System.currentTimeMillis();
        past = CalendarStubs.addEvent(calendar, "Past", now - 30 * DAY, 0, true);
        CalendarStubs.addEvent(calendar, "Today", now, 0, true);
        five = CalendarStubs.addEvent(calendar, "Day five", now + 5 * DAY, 0, true);
        ten = CalendarStubs.addEvent(calendar, "Day ten", now + 10 * DAY, 0, true);
        // Imports the calendars found as groups. get(0) takes the first group, the only one made
        // in these tests.
        new SpecificDayUtils(context).InitGoogleCalendarHoliday(new CalendarMgr(context).queryHolidayCalendars(0));
        return mgr.getSpecificDayGroups().get(0).getId();
    }

    /**
     * Opens the screen for the group and idles it. Broadcasts sent so far are cleared, so that
     * assertRefreshBroadcast sees only later ones.
     */
    private Activity start(long group) {
        Intent intent = new Intent(context, SpecificDaysActivity.class).putExtra(SpecificDaysActivity.GROUPID_EXTRAS, group);
        Activity activity = Robolectric.buildActivity(SpecificDaysActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(context).clearBroadcastIntents();
        return activity;
    }

    /** Adds a day through the picker, the given days from today: one day, or with period two days. */
    private static void pick(Activity activity, String name, boolean period, boolean yearly, int from) {
        shadowOf(activity).clickMenuItem(R.id.action_add_specificday);
        shadowOf(Looper.getMainLooper()).idle();
        View picker = picker(activity);
        // With null, the name field is left as the picker shows it.
        if (name != null) {
            ((EditText) picker.findViewById(R.id.specific_day_name)).setText(name);
        }
        ((CheckBox) picker.findViewById(R.id.year_repeat_onoff)).setChecked(yearly);
        Calendar start = Utils.getToday();
        start.add(Calendar.DATE, from);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        if (period) {
            ((Spinner) picker.findViewById(R.id.input_type)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            picker.findViewById(R.id.setButton).performClick();
        }
        picker.findViewById(R.id.setButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The picker dialog fragment is found by its tag. Its view holds the name, date, type and set
     * controls.
     */
    private static View picker(Activity activity) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SpecificDayPickerFragment")).getView();
    }
}
