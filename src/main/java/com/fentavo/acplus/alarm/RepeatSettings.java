/*
 * Holds how one alarm repeats: the repeat type, a type-specific value, an optional begin and end
 * date window, SPD type and value data, and whether the alarm may be deleted automatically.
 * Instances are loaded from and written to the repeat settings content provider and passed between
 * components as a Parcelable. On demand they are turned into a RepeatCategory object that does the
 * type-specific summary and next-occurrence math. RepeatSettings applies the begin and end window
 * around that math and adds the date range to summaries.
 */
package com.fentavo.acplus.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.fentavo.acplus.R;
import com.fentavo.acplus.core.DayOfMonth;
import com.fentavo.acplus.core.DayOfWeek;
import com.fentavo.acplus.core.EveryDay;
import com.fentavo.acplus.core.EveryFewDay;
import com.fentavo.acplus.core.NotRepeat;
import com.fentavo.acplus.core.NthDayOfWeek;
import com.fentavo.acplus.core.RepeatCategory;
import com.fentavo.acplus.core.SPDGroup;
import com.fentavo.acplus.core.SpecifiedDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RepeatSettings implements Parcelable, AlarmContract.RepeatSettingsColumns {
	/**
	 * Positions in QUERY_COLUMNS; the cursor constructor reads by these indexes, so the two must
	 * stay in the same order.
	 */
	private static final int ALARM_ID_INDEX = 0;
	private static final int TYPE_INDEX = 1;
	private static final int VALUE_INDEX = 2;
	private static final int BEGIN_INDEX = 3;
	private static final int END_INDEX = 4;
	private static final int SPD_TYPE_INDEX = 5;
	private static final int SPD_VALUE_INDEX = 6;
	private static final int AUTO_DELETE_INDEX = 7;
	private static final String[] QUERY_COLUMNS = {"alarm_id", "type", "value", "begin", "end", "spd_type", "spd_value", "auto_delete"};

	public long alarmId;
	public int type;
	public int value;
	public long begin;
	public long end;
	public int spdType;
	public String spdValue;
	public boolean autoDelete;

    public static final Creator<RepeatSettings> CREATOR = new Creator<RepeatSettings>() {
        public RepeatSettings createFromParcel(Parcel p) {
            return new RepeatSettings(p);
        }

        public RepeatSettings[] newArray(int size) {
            return new RepeatSettings[size];
        }
    };

    /**
     * Returns the first row for the alarm id, or null when nothing matches or the query yields no
     * cursor.
     */
    public static RepeatSettings getRepeatSettings(ContentResolver resolver, long id) {
        RepeatSettings settings = null;
        Cursor cursor = resolver.query(CONTENT_URI, QUERY_COLUMNS,
        		"alarm_id=" + id, null, null);

        if (cursor != null) {
        	try {
        		if (cursor.moveToFirst()) {
        			settings = new RepeatSettings(cursor);
        		}
        	} finally {
        		cursor.close();
        	}
        }

        return settings;
    }

    /**
     * Never returns null: an empty list covers both a missing cursor and no rows.
     */
    public static List<RepeatSettings> getRepeatSettings(ContentResolver resolver, String selection, String... args) {
    	List<RepeatSettings> list = new ArrayList<RepeatSettings>();
        Cursor cursor = resolver.query(CONTENT_URI, QUERY_COLUMNS, selection, args, null);

        if (cursor == null) {
        	return list;
        }

       	try {
       		if (cursor.moveToFirst()) {
        		do {
        			list.add(new RepeatSettings(cursor));
        		} while(cursor.moveToNext());
       		}
       	} finally {
        	cursor.close();
        }

        return list;
    }

    public static void addRepeatSettings(ContentResolver resolver, RepeatSettings settings) {
        ContentValues values = getRepeatContentValues(settings);
        resolver.insert(CONTENT_URI, values);
    }

    /**
     * auto_delete is stored as 1 or 0, and the cursor and parcel readers treat only 1 as true.
     */
    static ContentValues getRepeatContentValues(RepeatSettings settings) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", settings.alarmId);
        values.put("type", settings.type);
        values.put("value", settings.value);
        values.put("begin", settings.begin);
        values.put("end", settings.end);
        values.put("spd_type", settings.spdType);
        values.put("spd_value", settings.spdValue);
        values.put("auto_delete", settings.autoDelete ? 1 : 0);

        return values;
    }

    /**
     * Defaults to a one-off specified date at now, with begin and end both now, no alarm id yet
     * (-1) and auto delete on.
     */
    public RepeatSettings(long now) {
    	alarmId = -1;
    	// specified date
    	type = 1;
    	value = 0;
    	begin = now;
    	end = now;
    	spdType = 0;
    	spdValue = "";
    	autoDelete = true;
    }

    public RepeatSettings(RepeatSettings source) {
    	alarmId = source.alarmId;
    	type = source.type;
    	value = source.value;
    	begin = source.begin;
    	end = source.end;
    	spdType = source.spdType;
    	spdValue = source.spdValue;
    	autoDelete = source.autoDelete;
    }

    public RepeatSettings(Cursor c) {
    	alarmId = c.getLong(ALARM_ID_INDEX);
        type = c.getInt(TYPE_INDEX);
        value = c.getInt(VALUE_INDEX);
        begin = c.getLong(BEGIN_INDEX);
        end = c.getLong(END_INDEX);
        spdType = c.getInt(SPD_TYPE_INDEX);
        spdValue = c.getString(SPD_VALUE_INDEX);
        autoDelete = c.getInt(AUTO_DELETE_INDEX) == 1;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public RepeatSettings(Parcel p) {
    	alarmId = p.readLong();
    	type = p.readInt();
    	value = p.readInt();
    	begin = p.readLong();
    	end = p.readLong();
    	spdType = p.readInt();
    	spdValue = p.readString();
    	autoDelete = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(alarmId);
        dest.writeInt(type);
        dest.writeInt(value);
        dest.writeLong(begin);
        dest.writeLong(end);
        dest.writeInt(spdType);
        dest.writeString(spdValue);
        dest.writeInt(autoDelete ? 1 : 0);
    }

	public CharSequence getSummary(Context context) {
		RepeatCategory category = getRepeatCategory();
		if(category.supportDuration()) {
			// Duration text is appended only for categories that support a date window, placed in
			// parentheses after the category summary.
			return category.getSummary(context) + getDurationSummary(context);
		} else {
			return category.getSummary(context);
		}
	}

	private String getDurationSummary(Context context) {
		String durationString = null;
		// A bound of 0 or less counts as unset; with both unset the result is an empty string, so
		// no parentheses are added.
		if(begin > 0 && end > 0) {
			final String beginString = DateUtils.formatDateTime(context, begin, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			final String endString = DateUtils.formatDateTime(context, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			durationString = String.format(context.getString(R.string.duration_from_to), beginString, endString);
		} else if(begin > 0) {
			final String beginString = DateUtils.formatDateTime(context, begin, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			durationString = String.format(context.getString(R.string.duration_from), beginString);
		} else if(end > 0) {
			final String endString = DateUtils.formatDateTime(context, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			durationString = String.format(context.getString(R.string.duration_to), endString);
		}

		return durationString == null ? "" : " (" + durationString + ")";
	}

	/**
	 * Builds a new category object on every call from the current fields. Types 0 to 7 map to the
	 * classes below, and any other type throws IllegalStateException, which then reaches callers
	 * of getSummary, supportAutoDelete, supportDuration, isRepeat and caculateNextItem.
	 */
	private RepeatCategory getRepeatCategory() {
		RepeatCategory category = null;
		switch(type) {
		case 0:
			category = new NotRepeat();
			break;
		case 1:
			category = new SpecifiedDate(begin);
			break;
		case 2:
			category = new EveryDay(spdType, spdValue);
			break;
		case 3:
			category = new DayOfWeek(value, spdType, spdValue);
			break;
		case 4:
			category = new DayOfMonth(value, spdType, spdValue);
			break;
		case 5:
			category = new EveryFewDay(value, begin, spdType, spdValue);
			break;
		case 6:
			category = new SPDGroup(spdType, spdValue);
			break;
		case 7:
			category = new NthDayOfWeek(value, spdType, spdValue);
			break;
		default:
			throw new IllegalStateException("Illeagal type:"+type);
		}
		return category;
	}

	public boolean supportAutoDelete() {
		// Auto delete applies to one-off alarms, or to repeating ones with an end date, past which
		// caculateNextItem returns null.
		return !getRepeatCategory().isRepeat() || end > 0;
	}

	public boolean isDurationTypeAutoDelete(long currentTimeInMillis, int hour, int minute) {
		if(!autoDelete) {
			return false;
		}
		// The cutoff is the end date's day at the alarm's hour and minute, keeping the seconds and
		// milliseconds of end; e.g. with hour 7 and minute 30 the alarm becomes deletable from
		// 07:30 on the end day onward.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(end);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return currentTimeInMillis >= calendar.getTimeInMillis();
	}

	public boolean supportDuration() {
		return getRepeatCategory().supportDuration();
	}

	public boolean isRepeat() {
		return getRepeatCategory().isRepeat();
	}

	public Calendar caculateNextItem(Context context, Calendar current, int hour, int minute) {
		if(current == null) {
			current = Calendar.getInstance();
		}

		// End covers its whole day: anything at or after end plus 24 hours is out of range, so a
		// time 23 hours after end is still allowed.
		if(end > 0 && current.getTimeInMillis() >= end + DateUtils.DAY_IN_MILLIS) {
			return null;
		}

		// A new Calendar is used so the caller's instance is not moved to begin.
		if(current.getTimeInMillis() < begin) {
			current = Calendar.getInstance();
			current.setTimeInMillis(begin);
		}

		Calendar next = getRepeatCategory().caculateNextItem(context, current, hour, minute);
		// The category's result is checked against the same cutoff, since it can land past the end
		// even when the starting point did not.
		if(end > 0 && next.getTimeInMillis() >= end + DateUtils.DAY_IN_MILLIS) {
			return null;
		}
		return next;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RepeatSettings [alarmId=");
		builder.append(alarmId);
		builder.append(", type=");
		builder.append(type);
		builder.append(", value=");
		builder.append(value);
		builder.append(", begin=");
		builder.append(begin);
		builder.append(", end=");
		builder.append(end);
		builder.append(", spdType=");
		builder.append(spdType);
		builder.append(", spdValue=");
		builder.append(spdValue);
		builder.append(", autoDelete=");
		builder.append(autoDelete);
		builder.append("]");
		return builder.toString();
	}
}
