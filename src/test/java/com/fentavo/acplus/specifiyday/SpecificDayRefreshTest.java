/*
 * Checks that putting the next ring day of an alarm into a specific-day group, and then sending
 * the refresh broadcast for that group, moves the rings of the items tied to it. Two alarms are
 * made through addItem: one whose repeat excludes the group and one whose repeat uses it with spd
 * type 0. A time signal is also set to exclude the group. Each item is saved and given instances
 * through its state manager, and the first ring times are read. The day is then added, the
 * broadcast is sent, the asynchronous work is awaited, and the instances are read again.
 */
package com.fentavo.acplus.specifiyday;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.alarm.RepeatSettings;
import com.fentavo.acplus.calendar.CalendarStubs;
import com.fentavo.acplus.core.DayOfWeekExt;
import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.timesignal.TimeSignalInstance;
import com.fentavo.acplus.timesignal.TimeSignalStateMgr;
import com.fentavo.acplus.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * A changed group reaches, through the REFRESH_SPD broadcast, the alarms and time signals
 * whose repeat includes or skips its days.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecificDayRefreshTest {
    /**
     * Robolectric's application; the content resolver below and every manager call in the test go
     * through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    @Test
    public void refreshBroadcastReschedulesWhatIncludesOrSkipsTheGroup() throws Exception {
        SpecificDayUtils utils = new SpecificDayUtils(context);
        utils.refreshCache(true);
        // The manager returns the new group's content Uri, and parseId takes the row id from its
        // last segment.
        long group = ContentUris.parseId(new SpecificDayMgr(context).addSpecificDayGroup("Off days"));
        // The group id in the form a repeat's spdValue stores, shared by the two alarms and the
        // time signal.
        String value = SpecificDayBaseCategory.makeDBValue(group);
        // Two hours from now, so today's hour:00 is normally still ahead. The hour wraps past
        // midnight: at 22:30, for example, hour is 0.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        int hour = at.get(Calendar.HOUR_OF_DAY);

        // Excludes the group. While the group is still empty, this gives the reference ring time
        // next.
        AlarmInstance skipping = addItem(hour, 2, SpecificDayBaseCategory.EXCLUDE_TYPE, value);
        // Uses the group with spd type 0. The assertion below shows that its instance has time 0
        // while the group has no days.
        AlarmInstance including = addItem(hour, 6, 0, value);
        // The default time signal is changed into one item at hour:00 with the same exclude repeat
        // as the skipping alarm.
        TimeSignal signal = TimeSignal.getDefaultTimeSignal(cr, 0);
        signal.type = TimeSignal.TYPE_ITEM;
        signal.enabled = true;
        signal.hour = hour;
        signal.minutes = 0;
        signal.daysOfWeek = new DayOfWeekExt(0x7f, SpecificDayBaseCategory.EXCLUDE_TYPE, value);
        TimeSignal.addTimeSignal(context, signal, true);
        // Builds the signal's instances; signalTime reads the first one.
        TimeSignalStateMgr.fixTimeInstances(context, signal, true);
        // The skipping alarm's first ring while the group is empty. Its date is the day added to
        // the group below.
        long next = AlarmInstance.getInstance(cr, skipping.id).time;
        assertEquals(0, AlarmInstance.getInstance(cr, including.id).time);
        // Both items ring at hour:00 and exclude an empty group, so their first times agree.
        assertEquals(next, signalTime(signal));

        // The day of the next ring becomes a day of the group, as the days screen adds it.
        new SpecificDayMgr(context).addSpecificDay(new SpecificDay("Off", Utils.getDateFormat().format(next), false, group), true);
        // Only the group's id travels in the broadcast; the receivers must find the affected items
        // themselves.
        utils.broadcastRefreshIntent(group);
        // The rescheduling is awaited before the instances are read again, or the old times would
        // still be there.
        CalendarStubs.awaitAsync();
        // Calendar.add on DATE keeps the wall-clock time. With next at 16:00, for example,
        // dayAfter is 16:00 the next day, even across a clock change.
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.setTimeInMillis(next);
        dayAfter.add(Calendar.DATE, 1);
        // That day is now a group day, so the excluding alarm moves to the next day.
        assertEquals(dayAfter.getTimeInMillis(), AlarmInstance.getInstance(cr, skipping.id).time);
        // The including alarm now rings exactly at the group's day.
        assertEquals(next, AlarmInstance.getInstance(cr, including.id).time);
        assertEquals(dayAfter.getTimeInMillis(), signalTime(signal));
    }

    /** An item at hour:00 with the repeat, as the settings screen saves it; its instance. */
    private AlarmInstance addItem(int hour, int repeatType, int spdType, String spdValue) throws Exception {
        // The settings are read under the default alarm's id before that id is replaced by -1.
        Alarm alarm = Alarm.getDefaultAlarm(cr, 0);
        AlarmSettings settings = AlarmSettings.getAlarmSettings(cr, alarm.id);
        alarm.id = -1;
        alarm.type = 11;
        alarm.hour = hour;
        alarm.minutes = 0;
        alarm.enabled = true;
        // begin and end are both 0; only the repeat type and the specific-day fields differ
        // between the callers.
        RepeatSettings repeat = new RepeatSettings(0);
        repeat.type = repeatType;
        repeat.begin = 0;
        repeat.end = 0;
        repeat.spdType = spdType;
        repeat.spdValue = spdValue;
        Alarm.addAlarm(context, alarm, settings, repeat, null);
        // Builds the instances. get(0) throws if none was made, which the including alarm still
        // passes with its time-0 instance.
        AlarmStateMgr.fixTimeInstances(context, alarm);
        return AlarmInstance.getInstancesByAlarmId(cr, alarm.id).get(0);
    }

    /**
     * The first instance of the signal, or an IndexOutOfBoundsException if it has none.
     */
    private long signalTime(TimeSignal signal) {
        return TimeSignalInstance.getInstancesByTimeSignalId(cr, signal.id).get(0).time;
    }
}
