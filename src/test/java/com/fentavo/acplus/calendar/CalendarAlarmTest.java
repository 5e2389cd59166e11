/*
 * Registers CalendarProviderStub with one visible calendar before each test. A helper saves a
 * calendar group alarm on that calendar, as the settings screen would. The tests then change the
 * provider and deliver its broadcasts to the manifest receivers whose filters match, or start the
 * content job. CalendarStubs.awaitAsync idles the main looper and waits for the work handed to
 * AsyncHandler. The group's instances are read back keyed by label and time of day in a TreeMap,
 * so sets of keys compare as sorted strings.
 */
package com.fentavo.acplus.calendar;

import static com.fentavo.acplus.calendar.CalendarStubs.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmService;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * A calendar group's alarm follows its calendar, and the calendar's event reminder
 * rings the reminder alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmTest {
    /**
     * Set up fresh in each test from the Robolectric application.
     */
    private Application context;
    private ContentResolver cr;
    /**
     * Id of the calendar the groups follow.
     */
    private long calendar;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = CalendarStubs.register();
        calendar = CalendarStubs.addCalendar("Work", "me@example.com", true);
    }

    @Test
    public void calendarGroupFollowsItsEventsOnProviderChangedAndTheJob() throws Exception {
        // All times are offsets from this value; the asserted 09:00 for tomorrow plus 9 h relies
        // on it being the start of tomorrow.
        long tomorrow = Utils.getTomorrow().getTimeInMillis();
        long meeting = CalendarStubs.addEvent(calendar, "Meeting", tomorrow + 9 * 3600000L, tomorrow + 10 * 3600000L, false);
        // Uses the default calendar time setting; the reminder test passes a different one.
        Alarm group = addCalendarGroup(Alarm.getDefaultCalendarTime());
        assertEquals("[Meeting 09:00]", instances(group).keySet().toString());

        // The event moves and is renamed, another one comes: the provider announces the change.
        CalendarStubs.moveEvent(meeting, tomorrow + 10 * 3600000L + 30 * 60000L, "Meeting moved");
        // DAY plus 14 h is the day after tomorrow at 14:00.
        long review = CalendarStubs.addEvent(calendar, "Review", tomorrow + DAY + 14 * 3600000L, tomorrow + DAY + 15 * 3600000L, false);
        // The data Uri matters, because delivery goes only to the manifest receivers whose filter
        // takes it.
        CalendarStubs.sendToManifestReceivers(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        CalendarStubs.awaitAsync();
        Map<String, AlarmInstance> instances = instances(group);
        // The old key "Meeting 09:00" is gone, so the refresh changed the instance rather than
        // adding a second one.
        assertEquals("[Meeting moved 10:30, Review 14:00]", instances.keySet().toString());
        // 10 × 3,600,000 plus 30 × 60,000 ms is 10:30 tomorrow.
        assertEquals(tomorrow + 10 * 3600000L + 30 * 60000L, instances.get("Meeting moved 10:30").time);
        assertEquals(tomorrow + DAY + 14 * 3600000L, instances.get("Review 14:00").time);

        // A deleted event: the content job refreshes and schedules itself again.
        new CalendarMgr(context).deleteEvent(review);
        // Robolectric creates the job service; the null passed below stands for the job
        // parameters.
        ProviderChangedJobService job = Robolectric.setupService(ProviderChangedJobService.class);
        // The job, and the wake lock it holds, last until the refresh is done.
        assertTrue(job.onStartJob(null));
        CalendarStubs.awaitAsync();
        // Set when the job reports it is finished, which happens only after the refresh work has
        // run.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("[Meeting moved 10:30]", instances(group).keySet().toString());
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is pending again under the id 1005.
        assertNotNull(jobs.getPendingJob(1005));
    }

    @Test
    public void earlyDismissedEventStaysAwayOnProviderChanged() throws Exception {
        long tomorrow = Utils.getTomorrow().getTimeInMillis();
        CalendarStubs.addEvent(calendar, "Meeting", tomorrow + 9 * 3600000L, tomorrow + 10 * 3600000L, false);
        Alarm group = addCalendarGroup(Alarm.getDefaultCalendarTime());
        // Dismisses the group's first and only instance before any provider change.
        AlarmStateMgr.setDismissState(context, AlarmInstance.getInstancesByAlarmId(cr, group.id).get(0), true);
        assertEquals("[]", instances(group).keySet().toString());

        CalendarStubs.sendToManifestReceivers(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        CalendarStubs.awaitAsync();
        // The refresh after the provider change does not bring the dismissed event back.
        assertEquals("[]", instances(group).keySet().toString());
    }

    @Test
    public void eventReminderRingsTheReminderAlarm() throws Exception {
        Calendar begin = Calendar.getInstance();
        // The event begins two hours from now, with seconds and milliseconds cleared.
        begin.add(Calendar.HOUR_OF_DAY, 2);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        long meeting = CalendarStubs.addEvent(calendar, "Meeting", begin.getTimeInMillis(), begin.getTimeInMillis() + 3600000L, false);
        addCalendarGroup(Alarm.getCalendarTime(false, true));

        // The calendar has fired its alert for the event and sends the reminder broadcast.
        long alarmTime = System.currentTimeMillis() - 10000L;
        ContentValues alert = new ContentValues();
        alert.put(CalendarContract.CalendarAlerts.EVENT_ID, meeting);
        alert.put(CalendarContract.CalendarAlerts.ALARM_TIME, alarmTime);
        alert.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_FIRED);
        cr.insert(CalendarContract.CalendarAlerts.CONTENT_URI, alert);
        // Cleared so that the next started service below is the one the reminder starts.
        shadowOf(context).clearStartedServices();
        CalendarStubs.sendToManifestReceivers(new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://com.android.calendar/" + alarmTime)).putExtra("alarmTime", alarmTime));
        CalendarStubs.awaitAsync();

        // The reminder instance built for the fired alert.
        AlarmInstance reminder = AlarmInstance.getReminderInstance(cr);
        assertEquals(5, reminder.state);
        // The label is the reminder string formatted with the event title.
        assertEquals(context.getString(R.string.label_reminder, "Meeting"), reminder.label);
        Intent ring = shadowOf(context).getNextStartedService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        // The service Uri ends in the reminder instance's id.
        assertEquals(reminder.id, ContentUris.parseId(ring.getData()));
    }

    /** A calendar group on the calendar, saved as the settings screen saves it. */
    private Alarm addCalendarGroup(int calendarTime) throws Exception {
        Alarm alarm = Alarm.getDefaultAlarm(cr, 0);
        AlarmSettings settings = AlarmSettings.getAlarmSettings(cr, alarm.id);
        alarm.id = -1;
        alarm.type = 10;
        alarm.label = "Work";
        alarm.calendarId = calendar;
        alarm.calendarAccount = "me@example.com";
        alarm.calendarTime = calendarTime;
        alarm.enabled = true;
        Alarm.addAlarm(context, alarm, settings, null, new ArrayList<>());
        // Instances are read right after this helper returns, so fixTimeInstances runs before it
        // does.
        AlarmStateMgr.fixTimeInstances(context, alarm);
        return alarm;
    }

    /** The group's instances by label and time of day. */
    private Map<String, AlarmInstance> instances(Alarm group) {
        // A TreeMap keeps keys sorted. Two instances with the same label and time of day share a
        // key, and the later one replaces the earlier.
        Map<String, AlarmInstance> map = new TreeMap<>();
        for (AlarmInstance instance : AlarmInstance.getInstancesByAlarmId(cr, group.id)) {
            // For example, label "Meeting" at hour 9, minute 0 gives "Meeting 09:00".
            map.put(String.format("%s %02d:%02d", instance.label, instance.hour, instance.minutes), instance);
        }
        return map;
    }
}
