package com.fentavo.acplus.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.fentavo.acplus.calendar.CalendarInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A filter on the events of a calendar group. Type 0 filters the title and type 1 the location:
 * intValue 0 keeps the events whose text contains textValue, 1 drops them. Type 2 filters the
 * start time and type 3 the end time of the day: textValue is "HH:mm", intValue 0 keeps the events
 * at or after it, 1 those before it.
 */
public class FilterSettings implements Parcelable, AlarmContract.FilterSettingsColumns {
    /**
     * The order must match the *_INDEX constants below.
     */
    private static final String[] QUERY_COLUMNS = {"_id", "alarm_id", "type", "int_value", "text_value"};

    private static final int ID_INDEX = 0;
    private static final int ALARM_ID_INDEX = 1;
    private static final int TYPE_INDEX = 2;
    private static final int INT_VALUE_INDEX = 3;
    private static final int TEXT_VALUE_INDEX = 4;

    public long id;
    public long alarmId;
    public int type;
    public int intValue;
    public String textValue;

    public static final Parcelable.Creator<FilterSettings> CREATOR = new Parcelable.Creator<FilterSettings>() {
        @Override
        public FilterSettings createFromParcel(Parcel p) {
            return new FilterSettings(p);
        }

        @Override
        public FilterSettings[] newArray(int size) {
            return new FilterSettings[size];
        }
    };

    /**
     * Never null.
     */
    public static List<FilterSettings> getFilterSettingsByAlarmId(ContentResolver cr, long alarmId) {
        return Alarm.readRows(cr, CONTENT_URI, QUERY_COLUMNS, "alarm_id=?", new String[] {Long.toString(alarmId)}, "type",
                new Alarm.RowReader<FilterSettings>() {
                    @Override
                    public FilterSettings read(Cursor c) {
                        return new FilterSettings(c);
                    }
                });
    }

    /**
     * Adds the filter as a new row and sets its id.
     */
    static void addFilterSettings(ContentResolver cr, FilterSettings filter) {
        ContentValues values = new ContentValues();
        values.put(ALARM_ID, filter.alarmId);
        values.put(TYPE, filter.type);
        values.put(INT_VALUE, filter.intValue);
        values.put(TEXT_VALUE, filter.textValue == null ? "" : filter.textValue);
        filter.id = ContentUris.parseId(cr.insert(CONTENT_URI, values));
    }

    public FilterSettings(long alarmId, int type, int intValue, String textValue) {
        this.id = -1;
        this.alarmId = alarmId;
        this.type = type;
        this.intValue = intValue;
        this.textValue = textValue;
    }

    public FilterSettings(Cursor c) {
        id = c.getLong(ID_INDEX);
        alarmId = c.getLong(ALARM_ID_INDEX);
        type = c.getInt(TYPE_INDEX);
        intValue = c.getInt(INT_VALUE_INDEX);
        textValue = c.getString(TEXT_VALUE_INDEX);
    }

    public FilterSettings(Parcel p) {
        id = p.readLong();
        alarmId = p.readLong();
        type = p.readInt();
        intValue = p.readInt();
        textValue = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(alarmId);
        dest.writeInt(type);
        dest.writeInt(intValue);
        dest.writeString(textValue);
    }

    /**
     * The condition on the Instances table for a text filter, or null for a time filter.
     */
    public String getSelection() {
        String column;
        if (type == 0) {
            column = CalendarContract.Instances.TITLE;
        } else if (type == 1) {
            column = CalendarContract.Instances.EVENT_LOCATION;
        } else {
            return null;
        }
        return "ifnull(" + column + ",'')" + (intValue == 0 ? " LIKE " : " NOT LIKE ")
                + DatabaseUtils.sqlEscapeString("%" + textValue + "%");
    }

    /**
     * Whether the event passes a time filter; text filters are applied by getSelection.
     */
    public boolean isAvailable(CalendarInstance instance) throws ParseException {
        if (type != 2 && type != 3) {
            return true;
        }
        Calendar filter = Calendar.getInstance();
        filter.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(textValue));
        Calendar event = Calendar.getInstance();
        event.setTimeInMillis(type == 2 ? instance.getBegin() : instance.getEnd());
        boolean after = event.get(Calendar.HOUR_OF_DAY) * 60 + event.get(Calendar.MINUTE)
                >= filter.get(Calendar.HOUR_OF_DAY) * 60 + filter.get(Calendar.MINUTE);
        return intValue == 0 ? after : !after;
    }
}
