package com.fentavo.acplus.specifiyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fentavo.acplus.calendar.CalendarStubs;
import com.fentavo.acplus.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * What the tests of the groups and days screens share: the calendar provider stand-in, a time
 * zone west of UTC, and reading and driving the screens.
 */
abstract class SpecificDayTestBase {
    Application context;
    SpecificDayMgr mgr;

    /** West of UTC, where a local midnight is not the UTC midnight that all-day events keep. */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        CalendarStubs.register();
        mgr = new SpecificDayMgr(context);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The group's days as "date name", by date. */
    static String days(long groupId) {
        List<String> days = new ArrayList<>();
        for (SpecificDay day : new SpecificDayMgr(RuntimeEnvironment.getApplication()).getSpecificDays(groupId)) {
            days.add(day.getDateStr() + " " + day.getName() + (day.isRepeat() ? " yearly" : "") + (day.isEnabled() ? "" : " off"));
        }
        Collections.sort(days);
        return days.toString();
    }

    /** Slides the row sideways off the list, as a finger does. */
    static void swipe(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void assertRefreshBroadcast(long groupId) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals(SpecificDayUtils.REFRESH_SPD_INTENT, refresh.getAction());
        assertArrayEquals(new long[] {groupId}, refresh.getLongArrayExtra(SpecificDayUtils.REFRESH_SPD_EXTRA));
    }

    static String date(int daysFromToday) {
        Calendar day = Utils.getToday();
        day.add(Calendar.DATE, daysFromToday);
        return Utils.getDateFormat().format(day.getTime());
    }
}
