/*
 * Wraps one row of the calendar provider's Instances table, that is one occurrence of a possibly
 * repeating event, and turns its begin and end into local Calendar objects for alarm times.
 * CalendarMgr fills INSTANCES_BEGIN_WHERE or INSTANCES_END_WHERE with its range, reads rows in
 * PROJECTION order and constructs one object per row. getEventTime picks the begin or end Calendar
 * according to the alarm's where value and moves it earlier by an offset. The hour and minute
 * getters read from that result.
 */
package com.fentavo.acplus.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarInstance {

    private long mID;
    private long mEventID;
    private String mTitle;
    private String mLocation;
    private long mBegin;
    private long mEnd;
    private String mTimezone;
    private boolean mHasAlarm;
    private boolean mAllDay;

    private String mRRule;
    private String mRDate;

    /**
     * Local-time views of mBegin and mEnd. For a timed instance, either one stays null when its
     * millisecond value is 0 or less or the timezone is empty, and getEventTime passes that null
     * on.
     */
    private Calendar mBeginTime;
    private Calendar mEndTime;

    /**
     * Projection array. The index constants below follow this order.
     */
    public static final String[] PROJECTION = new String[] {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.RDATE,
    };

    private static final int ID_INDEX = 0;
    private static final int EVENT_ID_INDEX = 1;
    private static final int TITLE_INDEX = 2;
    private static final int LOCATION_INDEX = 3;
    private static final int BEGIN_INDEX = 4;
    private static final int END_INDEX = 5;
    private static final int TIMEZONE_INDEX = 6;
    private static final int HAS_ALARM_INDEX = 7;
    private static final int ALL_DAY_INDEX = 8;
    private static final int RRULE_INDEX = 9;
    private static final int RDATE_INDEX = 10;

    /**
     * Four placeholders in order: visibility, lower bound, upper bound and all-day flag.
     * CalendarMgr fills them as {"1", begin, end, "0" or "1"}, and the END variant tests the end
     * column against the same range.
     */
    public static final String INSTANCES_BEGIN_WHERE = CalendarContract.Instances.VISIBLE + "=? AND " +
            CalendarContract.Instances.BEGIN + ">=? AND " +
            CalendarContract.Instances.BEGIN + "<=? AND " +
            CalendarContract.Instances.ALL_DAY + "=?";

    public static final String INSTANCES_END_WHERE = CalendarContract.Instances.VISIBLE + "=? AND " +
            CalendarContract.Instances.END + ">=? AND " +
            CalendarContract.Instances.END + "<=? AND " +
            CalendarContract.Instances.ALL_DAY + "=?";

    public CalendarInstance(Cursor cursor) {
        mID = cursor.getLong(ID_INDEX);
        mEventID = cursor.getLong(EVENT_ID_INDEX);
        mTitle = cursor.getString(TITLE_INDEX);
        mLocation = cursor.getString(LOCATION_INDEX);
        mBegin = cursor.getLong(BEGIN_INDEX);
        mEnd = cursor.getLong(END_INDEX);
        mTimezone = cursor.getString(TIMEZONE_INDEX);
        mHasAlarm = cursor.getInt(HAS_ALARM_INDEX) != 0;
        mAllDay = cursor.getInt(ALL_DAY_INDEX) != 0;

        mRRule = cursor.getString(RRULE_INDEX);
        mRDate = cursor.getString(RDATE_INDEX);

        // For all-day rows, mBegin and mEnd are overwritten with the converted values, so getBegin
        // and getEnd return these rather than the provider's stored values.
        if (mAllDay) {
            // All-day events are stored in UTC; convert them to the current local timezone
            Time mTime = new Time();
            mBegin = Utils.convertAlldayUtcToLocal(mTime, mBegin, Time.getCurrentTimezone());
            mEnd = Utils.convertAlldayUtcToLocal(mTime, mEnd, Time.getCurrentTimezone());

            mBeginTime = Calendar.getInstance();
            mBeginTime.setTimeInMillis(mBegin);
            mEndTime = Calendar.getInstance();
            mEndTime.setTimeInMillis(mEnd);
        } else {
            // The millis taken from the event-timezone Time seed a Calendar in the device's
            // default zone, so its HOUR_OF_DAY and MINUTE read as device-local time.
            if (mBegin > 0 && !TextUtils.isEmpty(mTimezone)) {
                Time t = new Time(mTimezone);
                t.set(mBegin);
                mBeginTime = Calendar.getInstance();
                mBeginTime.setTimeInMillis(t.toMillis(false));
            }

            if (mEnd > 0 && !TextUtils.isEmpty(mTimezone)) {
                Time t = new Time(mTimezone);
                t.set(mEnd);
                mEndTime = Calendar.getInstance();
                mEndTime.setTimeInMillis(t.toMillis(false));
            }
        }
    }

    @Override
    public String toString() {
        return "CalendarInstance [mID=" + mID + ", mEventID=" + mEventID
                + ", mTitle=" + mTitle + ", mLocation=" + mLocation
                + ", mBegin=" + new Date(mBegin).toString() + ", mEnd="
                + mEnd + ", mTimezone=" + mTimezone + ", mHasAlarm="
                + mHasAlarm + ", mAllDay=" + mAllDay + ", mRRule=" + mRRule
                + ", mRDate=" + mRDate + ", mBeginTime=" + mBeginTime
                + ", mEndTime=" + mEndTime + "]";
    }

    /**
     * Joins the two recurrence fields with ", " and writes an empty string for a null one, so an
     * instance with neither yields just ", ".
     */
    public String getRRuleAndRDate() {
        StringBuilder builder = new StringBuilder();
        builder.append(mRRule == null ? "" : mRRule).append(", ")
                .append(mRDate == null ? "" : mRDate);
        return builder.toString();
    }

    public long getInstanceID() {
        return mID;
    }

    public long getEventID() {
        return mEventID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLocation() {
        return mLocation;
    }

    public long getBegin() {
        return mBegin;
    }

    public long getEnd() {
        return mEnd;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public boolean hasAlarm() {
        return mHasAlarm;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    /**
     * The offset is in milliseconds and is applied at whole-second precision: 90500 moves the time
     * back 90 seconds. The stored Calendar is cloned first so the shift leaves mBeginTime and
     * mEndTime unchanged. With an offset of 0 or less the stored object itself is returned, and
     * null is returned when that time was never set.
     */
    public Calendar getEventTime(int where, long offset) {
        Calendar time = Alarm.isCalendarEndTime(where) ? mEndTime : mBeginTime;
        if (time != null && offset > 0) {
            time = (Calendar) time.clone();
            time.add(Calendar.SECOND, -(int) (offset /1000));
        }
        return time;
    }

    /**
     * Only RRULE counts here, so an instance with an RDATE but no RRULE is not treated as
     * repeating.
     */
    public boolean isRepeat() {
        return !TextUtils.isEmpty(mRRule);
    }

    public int getAlarmHour(int where, long offset) {
        return getAlarmHour(getEventTime(where, offset));
    }

    public int getAlarmMinutes(int where, long offset) {
        return getAlarmMinutes(getEventTime(where, offset));
    }

    /**
     * A null time, such as a timed instance with no timezone, yields 0, which cannot be told apart
     * from midnight.
     */
    public int getAlarmHour(Calendar time) {
        return time == null ? 0 : time.get(Calendar.HOUR_OF_DAY);
    }

    public int getAlarmMinutes(Calendar time) {
        return time == null ? 0 : time.get(Calendar.MINUTE);
    }
}
