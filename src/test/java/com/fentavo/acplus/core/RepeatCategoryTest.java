package com.fentavo.acplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The next date of each repeat category at 07:30 from a given day, across a month end, a year end
 * and the leap day of 2088, and the days each one skips. The days lie ahead, so the rules start
 * from them and not from now. No specific days are set.
 */
public class RepeatCategoryTest {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Test
    public void notRepeatIgnoresTheBaseAndMovesAPassedMinuteToTomorrow() throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar next = new NotRepeat().caculateNextItem(null, day("2088-02-29"),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        now.add(Calendar.DATE, 1);
        assertEquals(TIME.format(now.getTime()).substring(0, 16) + ":00", TIME.format(next.getTime()));
    }

    @Test
    public void specifiedDateIsItsOwnDayEvenWhenPast() throws Exception {
        assertNext("2088-02-29", new SpecifiedDate(day("2088-02-29").getTimeInMillis()), "2087-12-31");
        assertNext("2020-01-31", new SpecifiedDate(day("2020-01-31").getTimeInMillis()), "2087-12-31");
    }

    @Test
    public void everyDayTakesTheBaseDayAndAPastBaseMeansFromNow() throws Exception {
        assertNext("2088-02-29", new EveryDay(0, null), "2088-02-29");
        Calendar next = new EveryDay(0, null).caculateNextItem(null, day("2020-01-31"), 7, 30);
        long ahead = next.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3600000L);
    }

    @Test
    public void dayOfWeekSkipsTheUnsetDays() throws Exception {
        DayOfWeek mondayAndSunday = new DayOfWeek(0x41, 0, null);
        assertNext("2087-02-02", mondayAndSunday, "2087-01-31");
        assertNext("2088-01-04", mondayAndSunday, "2087-12-31");
        assertNext("2088-02-29", mondayAndSunday, "2088-02-28");
        assertNext("2088-03-01", new DayOfWeek(0x01, 0, null), "2088-02-28");
        // No day set: no repeat, the base day stays.
        assertNext("2087-12-31", new DayOfWeek(0, 0, null), "2087-12-31");
    }

    @Test
    public void dayOfMonthSkipsMonthsWithoutTheDay() throws Exception {
        DayOfMonth the31st = new DayOfMonth(1 << 30, 0, null);
        assertNext("2087-05-31", the31st, "2087-04-01");
        assertNext("2087-12-31", the31st, "2087-12-31");
        DayOfMonth the29th = new DayOfMonth(1 << 28, 0, null);
        assertNext("2087-03-29", the29th, "2087-02-01");
        assertNext("2088-02-29", the29th, "2088-02-01");
        DayOfMonth monthEnd = new DayOfMonth(1 << 31, 0, null);
        assertNext("2087-02-28", monthEnd, "2087-02-01");
        assertNext("2088-02-29", monthEnd, "2088-02-01");
        assertNext("2088-01-01", new DayOfMonth(1, 0, null), "2087-12-02");
    }

    @Test
    public void nthDayOfWeekSkipsMonthsWithoutThatWeek() throws Exception {
        // Day bits: Monday is bit 0; week bits: the nth week is bit 6 + n, the final week bit 12.
        assertNext("2087-05-30", new NthDayOfWeek(1 << 4 | 1 << 11, 0, null), "2087-02-01");
        NthDayOfWeek lastSunday = new NthDayOfWeek(1 << 6 | 1 << 12, 0, null);
        assertNext("2087-02-23", lastSunday, "2087-02-01");
        assertNext("2088-02-29", lastSunday, "2088-02-01");
        assertNext("2088-01-01", new NthDayOfWeek(1 << 3 | 1 << 7, 0, null), "2087-12-05");
        // No week bit: the base day stays.
        assertNext("2087-12-05", new NthDayOfWeek(1 << 3, 0, null), "2087-12-05");
    }

    @Test
    public void everyFewDaysKeepsToTheCycleFromItsBegin() throws Exception {
        EveryFewDay everyThird = new EveryFewDay(3, day("2087-12-30").getTimeInMillis(), 0, null);
        assertNext("2088-01-02", everyThird, "2088-01-01");
        assertNext("2087-12-30", everyThird, "2087-12-01");
        // A cycle day whose time has passed gives way to the next one.
        Calendar late = day("2088-01-02");
        late.set(Calendar.HOUR_OF_DAY, 9);
        assertEquals("2088-01-05 07:30:00", TIME.format(everyThird.caculateNextItem(null, late, 7, 30).getTime()));
        EveryFewDay everyOther = new EveryFewDay(2, day("2087-01-29").getTimeInMillis(), 0, null);
        assertNext("2087-02-02", everyOther, "2087-02-01");
        assertNext("2088-02-29", everyOther, "2088-02-28");
    }

    private static void assertNext(String expected, RepeatCategory category, String from) throws Exception {
        Calendar next = category.caculateNextItem(null, day(from), 7, 30);
        assertEquals(expected + " 07:30:00", TIME.format(next.getTime()));
    }

    private static Calendar day(String date) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(DAY.parse(date));
        return c;
    }
}
