/*
 * Robolectric tests that store repeat settings through the alarm classes and check the times
 * computed from them. addItem saves a default alarm, changed into an item at 07:30 with the given
 * repeat, and reads back its first instance, so the time tests go through Alarm.addAlarm and
 * AlarmInstance. The specific-day test instead calls RepeatSettings.caculateNextItem directly
 * through assertNext. Dates are parsed by day() as local midnight, and times are compared as
 * yyyy-MM-dd HH:mm strings, so the expected times are in the default time zone.
 */
package com.fentavo.acplus.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;

import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.specifiyday.SpecificDay;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * How an instance's next time comes from the repeat settings stored for its alarm: within begin
 * and end, a stored (snoozed) time first, specific days skipped or added, and when an ended
 * repeat deletes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRepeatTest {
    /**
     * Both formats use the default time zone, as Calendar.getInstance in day() does, so a parsed
     * day and a formatted time agree.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        // The resolver taken from this context is the one handed to Alarm, AlarmSettings and
        // AlarmInstance for their stored rows.
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
    }

    @Test
    public void nextTimeKeepsWithinBeginAndEnd() throws Exception {
        // Mondays at 07:30 from Wednesday 2087-12-31 to Wednesday 2088-01-14.
        AlarmInstance instance = addItem(repeat(3, 0x01, "2087-12-31", "2088-01-14"));
        // getAlarmTime looks for the first Monday not before the begin day: from Wednesday
        // 2087-12-31 that is Monday 2088-01-05.
        assertEquals("2088-01-05 07:30", TIME.format(instance.getAlarmTime(context, null).getTime()));
        // getAlarmTime also leaves its result in instance.time.
        assertEquals("2088-01-05 07:30", TIME.format(instance.time));
        // Counting from Tuesday 01-06, the next Monday is 01-12, which is still before the end on
        // 01-14.
        assertEquals("2088-01-12 07:30", format(instance.caculateNextAlarmTime(context, null, day("2088-01-06"))));
        // The next Monday lies past the end, and so does any day after the end day.
        assertNull(instance.caculateNextAlarmTime(context, null, day("2088-01-13")));
        assertNull(instance.caculateNextAlarmTime(context, null, day("2088-01-15")));
    }

    @Test
    public void storedTimeComesFirstUntilComputedAgain() throws Exception {
        AlarmInstance instance = addItem(repeat(2, 0, "2087-12-31", null));
        // day() gives local midnight, so adding 8 hours in milliseconds stores 08:00 on
        // 2088-02-29.
        instance.time = day("2088-02-29").getTimeInMillis() + 8 * 3600000L; // snoozed to 08:00
        // A stored time is returned as it stands instead of being computed from the repeat.
        assertEquals("2088-02-29 08:00", format(instance.getAlarmTime(context, null)));
        // caculateNextAlarmTime ignores the stored time; with no start day it counts from the
        // begin day and gives 2087-12-31 07:30.
        assertEquals("2087-12-31 07:30", format(instance.caculateNextAlarmTime(context, null, null)));

        // These are the settings addItem stored for the new item.
        AlarmSettings settings = AlarmSettings.getAlarmSettings(cr, instance.alarmId);
        // The timeout counts from the stored 08:00 and not from the computed time: ten minutes
        // later under these settings.
        assertEquals("2088-02-29 08:10", format(instance.getTimeout(context, settings, null)));
        // With autoSilentTime 0, getTimeout returns null.
        settings.autoSilentTime = 0;
        assertNull(instance.getTimeout(context, settings, null));
        // The missed time to live also counts from the stored time: 12 hours after 08:00.
        assertEquals("2088-02-29 20:00", format(instance.getMissedTimeToLive(context, null)));

        // The reminder alarm has no repeat: no time until one is stored.
        assertNull(AlarmInstance.getReminderInstance(cr).getAlarmTime(context, null));
    }

    @Test
    public void autoDeleteOnlyForAOneOffOrARepeatWithAnEnd() throws Exception {
        // once begins and ends on the same day. repeat() turns autoDelete on only when an end is
        // given, so open has it off.
        RepeatSettings once = repeat(1, 0, "2088-02-29", "2088-02-29");
        RepeatSettings open = repeat(2, 0, "2087-12-31", null);
        RepeatSettings ending = repeat(2, 0, "2087-12-31", "2088-02-29");
        assertTrue(once.supportAutoDelete());
        assertFalse(open.supportAutoDelete());
        assertTrue(ending.supportAutoDelete());

        // From the alarm's time on the end day.
        long end = day("2088-02-29").getTimeInMillis();
        // The arguments are the current time and the alarm's hour and minute. At 07:00 on the end
        // day the 07:30 alarm is still ahead, so nothing is deleted yet.
        assertFalse(ending.isDurationTypeAutoDelete(end + 7 * 3600000L, 7, 30));
        // At exactly 07:30 on the end day the repeat counts as over.
        assertTrue(ending.isDurationTypeAutoDelete(end + 7 * 3600000L + 30 * 60000L, 7, 30));
        // With autoDelete off, a passed end changes nothing, even a whole day (86400000 ms) after
        // the end day began.
        ending.autoDelete = false;
        assertFalse(ending.isDurationTypeAutoDelete(end + 86400000L, 7, 30));
    }

    @Test
    public void specificDaysAreSkippedOrAddedAsTheRepeatSays() throws Exception {
        // Stores one group holding 2088-01-01 and 2088-02-29. makeDBValue turns the group id into
        // the form a repeat keeps in spdValue.
        SpecificDayMgr days = new SpecificDayMgr(context);
        long group = ContentUris.parseId(days.addSpecificDayGroup("Holidays"));
        days.addSpecificDay(new SpecificDay("New Year", "2088-01-01", false, group), false);
        days.addSpecificDay(new SpecificDay("Leap", "2088-02-29", false, group), false);
        String value = SpecificDayBaseCategory.makeDBValue(group);
        int include = SpecificDayBaseCategory.INCLUDE_TYPE;
        int exclude = SpecificDayBaseCategory.EXCLUDE_TYPE;

        // New Year is excluded, so counting from 2088-01-01 the result moves on to 01-02.
        assertNext("2088-01-02", 2, 0, exclude, value, "2087-12-30", "2088-01-01");
        // When included, New Year comes before the next Monday, 01-05, so it is chosen.
        assertNext("2088-01-01", 3, 0x01, include, value, "2087-12-30", "2087-12-31");
        assertNext("2088-01-06", 3, 0x08 | 0x02, exclude, value, "2087-12-30", "2088-01-01");
        assertNext("2088-02-01", 4, 1, exclude, value, "2087-12-30", "2087-12-02");
        assertNext("2088-02-05", 7, 1 << 3 | 1 << 7, exclude, value, "2087-12-30", "2087-12-05");
        // Every other day from 2087-12-30: an excluded cycle day costs a whole cycle.
        assertNext("2088-01-03", 5, 2, exclude, value, "2087-12-30", "2088-01-01");
        // When included, 2088-01-01 is picked as the first day from 12-31.
        assertNext("2088-01-01", 5, 3, include, value, "2087-12-30", "2087-12-31");
        assertNext("2088-02-29", 6, 0, 0, value, "2087-12-30", "2088-01-02");
    }

    /**
     * Builds an open repeat from begin, sets its specific-day rule, and checks caculateNextItem at
     * 07:30 counting from the day from. The "type/value" message labels the case that fails.
     */
    private static void assertNext(String expected, int type, int value, int spdType, String spdValue,
            String begin, String from) throws Exception {
        RepeatSettings repeat = repeat(type, value, begin, null);
        repeat.spdType = spdType;
        repeat.spdValue = spdValue;
        assertEquals(type + "/" + value, expected + " 07:30",
                format(repeat.caculateNextItem(RuntimeEnvironment.getApplication(), day(from), 7, 30)));
    }

    /** An item at 07:30 saved with the repeat, as the settings screen saves it; its instance. */
    private AlarmInstance addItem(RepeatSettings repeat) throws Exception {
        // The default alarm serves as a template. Its settings are read under its own id before
        // the id is set to -1, the id a new item carries in the settings screen's intent.
        Alarm alarm = Alarm.getDefaultAlarm(cr, 0);
        AlarmSettings settings = AlarmSettings.getAlarmSettings(cr, alarm.id);
        alarm.id = -1;
        alarm.type = 11;
        alarm.hour = 7;
        alarm.minutes = 30;
        Alarm.addAlarm(context, alarm, settings, repeat, null);
        // Reads back by alarm.id, so this relies on addAlarm writing the new id into the alarm
        // object.
        return AlarmInstance.getInstancesByAlarmId(cr, alarm.id).get(0);
    }

    private static RepeatSettings repeat(int type, int value, String begin, String end) throws Exception {
        // The constructor takes the begin time. end stays 0 when none is given, and autoDelete
        // follows whether an end was given.
        RepeatSettings repeat = new RepeatSettings(day(begin).getTimeInMillis());
        repeat.type = type;
        repeat.value = value;
        repeat.end = end == null ? 0 : day(end).getTimeInMillis();
        repeat.autoDelete = end != null;
        return repeat;
    }

    /**
     * Returns midnight of the date in the default time zone. A malformed date makes parse throw,
     * which fails the test.
     */
    private static Calendar day(String date) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(DAY.parse(date));
        return c;
    }

    private static String format(Calendar c) {
        return TIME.format(c.getTime());
    }
}
