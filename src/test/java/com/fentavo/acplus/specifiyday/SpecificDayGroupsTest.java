/*
 * Tests the specific-day groups screen. Each test builds SpecificDayGroupsActivity under
 * Robolectric and adds groups through the submenu of the add item's action provider, then through
 * the GroupDialogFragment dialog. The results are checked through mgr: each group's label, type,
 * keys and external id, and its list of days. Calendar groups come from calendars and events put
 * into CalendarStubs' provider. The country group is fetched from HolidayServerStub, and
 * GoogleApiUtil reaches it through a system property. Four types appear: 0 for a holiday calendar,
 * 1 for the API, 2 for personal and 3 for a calendar's all-day events, which matches the order of
 * the type names array.
 */
package com.fentavo.acplus.specifiyday;

import static com.fentavo.acplus.calendar.CalendarStubs.DAY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.calendar.CalendarStubs;
import com.fentavo.acplus.calendar.HolidayEvent;
import com.fentavo.acplus.stubs.HolidayServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The groups screen, its list and the four ways to add a group.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecificDayGroupsTest extends SpecificDayTestBase {
    @Test
    public void groupsOfTheFourTypesAreListed() throws Exception {
        // The holiday owner makes this calendar the one queryHolidayCalendars returns first.
        CalendarStubs.addCalendar("US holidays", CalendarStubs.HOLIDAY_OWNER, true);
        // Trips is not visible, so its row shows the error message in place of the info.
        long trips = CalendarStubs.addCalendar("Trips", "me@example.com", false);
        CalendarMgr calendars = new CalendarMgr(context);
        // Here and below, groups are added through mgr with empty lists of days, so only the rows'
        // labels, types and info are checked.
        mgr.addSpecificDayGroup(calendars.queryHolidayCalendars(0).get(0), Collections.<HolidayEvent>emptyList());
        mgr.addSpecificDayGroup("United States", "usa", "en", Collections.<GoogleApiHoliday>emptyList());
        long personal = ContentUris.parseId(mgr.addSpecificDayGroup("Family"));
        // One day ahead and one past: the row's info shows 1, so the past day is not counted.
        mgr.addSpecificDay(new SpecificDay("Birthday", date(1), false, personal), false);
        mgr.addSpecificDay(new SpecificDay("Past", date(-3), false, personal), false);
        mgr.addSpecificDayGroup(calendars.queryCalendar(trips, "me@example.com", "me@example.com"),
                new ArrayList<CalendarInstance>());

        Activity activity = Robolectric.buildActivity(SpecificDayGroupsActivity.class).setup().get();
        // Runs the work the screen posted while starting, so the list holds every group.
        shadowOf(Looper.getMainLooper()).idle();
        // Indexed by group type; see the four types above.
        String[] types = context.getResources().getStringArray(R.array.specificday_group_types);
        // Each row is label|type name|info, or the error text where it is visible. The holiday
        // calendar and API groups show today's date.
        assertArrayEquals(new String[] {
                "US holidays|" + types[0] + "|" + today(),
                "United States|" + types[1] + "|" + today(),
                "Family|" + types[2] + "|1",
                "Trips|" + types[3] + "|" + context.getString(R.string.msg_calendar_not_visible),
        }, rows(activity));
    }

    @Test
    public void personalGroupIsAddedRenamedAndDeletedWithUndo() throws Exception {
        Activity activity = Robolectric.buildActivity(SpecificDayGroupsActivity.class).setup().get();
        // The personal item opens a dialog that asks for the label.
        addGroup(activity, R.id.add_personal);
        setLabel(activity, "Family");
        shadowOf(Looper.getMainLooper()).idle();
        // The new group is the only one, so it is the first.
        long group = mgr.getSpecificDayGroups().get(0).getId();
        mgr.addSpecificDay(new SpecificDay("Birthday", date(1), true, group), false);

        ListView list = activity.findViewById(R.id.items_list);
        // A click on the label opens the same dialog for renaming.
        list.getChildAt(0).findViewById(R.id.group_label).performClick();
        setLabel(activity, "Family days");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Family days", mgr.getSpecificDayGroup(group).getLabel());

        // Cleared so that the check below sees only the broadcasts sent by the delete.
        shadowOf(context).clearBroadcastIntents();
        // The group is deleted at once on swipe, before the undo is offered.
        swipe(list, list.getChildAt(0));
        assertEquals(0, mgr.getSpecificDayGroups().size());
        assertRefreshBroadcast(group);
        // Undo brings back the label and the days under the same group id.
        activity.findViewById(R.id.toast_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Family days", mgr.getSpecificDayGroup(group).getLabel());
        assertEquals("Birthday", mgr.getSpecificDays(group).get(0).getName());
    }

    @Test
    public void holidayCalendarIsImported() throws Exception {
        long holidays = CalendarStubs.addCalendar("US holidays", CalendarStubs.HOLIDAY_OWNER, true);
        // A calendar that is not a holiday calendar; the dialog below must not offer it.
        CalendarStubs.addCalendar("Work", "me@example.com", true);
        long now = System.currentTimeMillis();
        // The end of 0 is ignored, because addEvent sets an all-day event's end itself.
        CalendarStubs.addEvent(holidays, "Long ago", now - 400 * DAY, 0, true);
        CalendarStubs.addEvent(holidays, "Last month", now - 30 * DAY, 0, true);
        CalendarStubs.addEvent(holidays, "Next week", now + 7 * DAY, 0, true);

        Activity activity = Robolectric.buildActivity(SpecificDayGroupsActivity.class).setup().get();
        addGroup(activity, R.id.add_calendar);
        AlertDialog dialog = groupDialog(activity);
        // Only the holiday calendar is listed.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);

        SpecificDayGroup group = mgr.getSpecificDayGroups().get(0);
        // The type is 0; key1 is the account name, key2 the owner and the external id the calendar
        // id.
        assertEquals("US holidays|0|me@example.com|" + CalendarStubs.HOLIDAY_OWNER + "|" + holidays, group.getLabel() + "|"
                + group.getType() + "|" + group.getKey1() + "|" + group.getKey2() + "|" + group.getExternalId());
        // The event from 400 days ago is not imported; the events from 30 days ago and 7 days
        // ahead are.
        assertEquals("[" + date(-30) + " Last month, " + date(7) + " Next week]", days(group.getId()));
    }

    @Test
    public void alldayEventsOfACalendarBecomeAGroup() throws Exception {
        CalendarStubs.addCalendar("US holidays", CalendarStubs.HOLIDAY_OWNER, true);
        long work = CalendarStubs.addCalendar("Work", "me@example.com", true);
        long now = System.currentTimeMillis();
        // Four all-day events (today, tomorrow, yesterday and 400 days ahead) plus one timed
        // event.
        CalendarStubs.addEvent(work, "Today", now, 0, true);
        CalendarStubs.addEvent(work, "Trip", now + DAY, 0, true);
        CalendarStubs.addEvent(work, "Meeting", now + DAY, now + DAY + 3600000L, false);
        CalendarStubs.addEvent(work, "Yesterday", now - DAY, 0, true);
        CalendarStubs.addEvent(work, "Next year", now + 400 * DAY, 0, true);

        Activity activity = Robolectric.buildActivity(SpecificDayGroupsActivity.class).setup().get();
        addGroup(activity, R.id.add_allday);
        // First the tip, closed with its button; then the calendars that have events.
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("InfoDialogFragment"))
                .getView().findViewById(R.id.setButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = groupDialog(activity);
        // Only Work is offered, because the holiday calendar has no events.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);

        SpecificDayGroup group = mgr.getSpecificDayGroups().get(0);
        assertEquals("Work|3|" + work, group.getLabel() + "|" + group.getType() + "|" + group.getExternalId());
        // Only today and tomorrow become days: the timed event, yesterday and next year are left
        // out.
        assertEquals("[" + date(0) + " Today, " + date(1) + " Trip]", days(group.getId()));
    }

    @Test
    public void countryHolidaysAreImportedThroughTheApi() throws Exception {
        HolidayServerStub server = new HolidayServerStub();
        // The property sends GoogleApiUtil's requests to the local server, which finally stops
        // below.
        System.setProperty(GoogleApiUtil.BASE_URL_PROPERTY, server.getBaseUrl());
        try {
            Activity activity = Robolectric.buildActivity(SpecificDayGroupsActivity.class).setup().get();
            addGroup(activity, R.id.add_api);
            // OK with the dialog's defaults picks the United States, in English.
            groupDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SpecificDayGroup group = mgr.getSpecificDayGroups().get(0);
            // The type is 1; key1 and key2 hold the country and language codes.
            assertEquals("United States|1|usa|en", group.getLabel() + "|" + group.getType() + "|" + group.getKey1() + "|" + group.getKey2());
            // The stand-in's four US holidays, each in the year back and the year ahead that were asked for.
            String days = days(group.getId());
            // The full list is the failure message.
            assertEquals(days, 8, days.split(", ").length);
            assertTrue(days, days.contains("Independence Day"));

            // The days screen's refresh brings back the days from today on, which the stand-in answers.
            assertEquals(4, mgr.deleteSpecificDays(group.getId()));
            // The days screen is opened on this group through the group id extra.
            Activity daysScreen = Robolectric.buildActivity(SpecificDaysActivity.class,
                    new Intent().putExtra(SpecificDaysActivity.GROUPID_EXTRAS, group.getId())).setup().get();
            shadowOf(daysScreen).clickMenuItem(R.id.action_refresh);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The refresh fills the group back to exactly the list it had before the delete.
            assertEquals(days, days(group.getId()));
        } finally {
            server.stop();
        }
    }

    /** Opens the add menu's submenu, as its action provider builds it, and picks the item. */
    static void addGroup(Activity activity, int itemId) {
        // Robolectric does not build the action provider's submenu, so the menu is created here
        // and its submenu prepared by hand before the item is clicked.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        RoboSubMenu subMenu = new RoboSubMenu(activity);
        menu.findItem(R.id.action_add_specificday_group).getActionProvider().onPrepareSubMenu(subMenu);
        ((RoboMenuItem) subMenu.findItem(itemId)).click();
        // Runs what the click posted, such as showing the group dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog groupDialog(Activity activity) {
        // Fails with a NullPointerException if no GroupDialogFragment is showing.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("GroupDialogFragment")).getDialog();
    }

    private static void setLabel(Activity activity, String label) {
        // Idled first, so the dialog shown by the preceding click is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = groupDialog(activity);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(label);
        // The caller idles afterwards, so the save has run before anything is read back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String[] rows(Activity activity) {
        ListView list = activity.findViewById(R.id.items_list);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row is built fresh from the adapter, so this does not depend on which children
            // the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView error = row.findViewById(R.id.error_msg);
            rows[i] = text(row, R.id.group_label) + "|" + text(row, R.id.group_type) + "|"
                    + (error.getVisibility() == View.VISIBLE ? error.getText() : text(row, R.id.info_msg));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String today() {
        // Today in the device's date format, the form the list shows it in.
        return DateFormat.getDateFormat(context).format(new Date());
    }

}
