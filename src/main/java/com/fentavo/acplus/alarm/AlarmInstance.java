/*
 * Reads and writes rows of the instances table through the alarm provider and works out when each
 * instance rings. Queries go through queryInstances, which reuses Alarm.readRows with
 * QUERY_COLUMNS and the Cursor constructor. Writes build their values with
 * getInstanceContentValues, which stamps updateTime, and then notify the owning alarm's uri
 * through Alarm.notifyChange, some only when asked to. getAlarmTime gives the stored time, or else
 * a next time computed from the calendar event via CalendarMgr or from the alarm's RepeatSettings.
 * The notification, missed and timeout times are offsets from that time, and instances compare and
 * hash by id.
 */
package com.fentavo.acplus.alarm;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.fentavo.acplus.ItemBase;
import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One ringing time of an alarm, a row of the AlarmInstances table. An item has one instance, a
 * group several, a calendar group one per calendar event (eventId > 0). time is the next
 * scheduled ring in millis, or 0 while it is still to be computed.
 */
public class AlarmInstance extends ItemBase implements AlarmContract.InstancesColumns {
    /**
     * An alarm missed for longer than this is dismissed instead of reported missed.
     */
    private static final int MISSED_TIME_TO_LIVE_HOUR_OFFSET = 12;

    /**
     * The order must match the *_INDEX constants below. The last column exists only for the
     * orders that sort on instance_time.
     */
    private static final String[] QUERY_COLUMNS = {
            "_id", "alarm_id", "hour", "minutes", "label", "enabled", "state", "time",
            "snooze_count", "alarm_type", "event_id", "event_rrule_rdate", "use_parent_setting",
            "last_update_time", "CASE WHEN time>0 THEN time END AS " + INSTANCE_TIME
    };

    /**
     * Positions in QUERY_COLUMNS. The column at position 14, INSTANCE_TIME, has no index because
     * no constructor reads it.
     */
    private static final int ID_INDEX = 0;
    private static final int ALARM_ID_INDEX = 1;
    private static final int HOUR_INDEX = 2;
    private static final int MINUTES_INDEX = 3;
    private static final int LABEL_INDEX = 4;
    private static final int ENABLED_INDEX = 5;
    private static final int STATE_INDEX = 6;
    private static final int TIME_INDEX = 7;
    private static final int SNOOZE_COUNT_INDEX = 8;
    private static final int ALARM_TYPE_INDEX = 9;
    private static final int EVENT_ID_INDEX = 10;
    private static final int EVENT_RRULE_RDATE_INDEX = 11;
    private static final int USE_PARENT_SETTING_INDEX = 12;
    private static final int LAST_UPDATE_TIME_INDEX = 13;

    /**
     * The owning alarm's id; deletes, settings rows and change notifications are keyed on it.
     */
    public long alarmId;
    /**
     * Copied from the alarm's type; getPreviewInstance and getReminderInstance select on it,
     * alarm_type=2 and alarm_type=1.
     */
    public int alarmType;
    public int hour;
    public int minutes;
    public String label;
    public boolean enabled;
    /**
     * Starts as DISABLE_STATE; Alarm.refreshCalendarAlarm compares it with FIRED_STATE.
     */
    public int state;
    /**
     * getAlarmTime may fill this in memory; it reaches the table only with the next write of the
     * whole row.
     */
    public long time;
    public int snoozeCount;
    /**
     * -1 for instances not tied to a calendar event; isCalendarEvent tests for > 0.
     */
    public long eventId;
    /**
     * The event's recurrence text; Alarm.refreshCalendarAlarm compares it with the event's current
     * one to find changed events.
     */
    public String rRuleDate;
    /**
     * When set, addInstance adds no settings row and updateInstance deletes the instance's own
     * row.
     */
    public boolean useParentSetting;
    /**
     * Overwritten by every getInstanceContentValues call, so it holds the time of the last full
     * write.
     */
    public long updateTime;

    public static final Parcelable.Creator<AlarmInstance> CREATOR = new Parcelable.Creator<AlarmInstance>() {
        @Override
        public AlarmInstance createFromParcel(Parcel p) {
            return new AlarmInstance(p);
        }

        @Override
        public AlarmInstance[] newArray(int size) {
            return new AlarmInstance[size];
        }
    };

    /**
     * An intent for cls whose data is the instance uri.
     */
    public static Intent createIntent(Context context, Class<?> cls, long instanceId) {
        // getId recovers the id from the data uri of such an intent.
        return new Intent(context, cls).setData(ContentUris.withAppendedId(CONTENT_URI, instanceId));
    }

    public static long getId(Uri uri) {
        return ContentUris.parseId(uri);
    }

    public static AlarmInstance getInstance(ContentResolver cr, long id) {
        // Null when the provider returns no row for the id.
        return getFirst(queryInstances(cr, ContentUris.withAppendedId(CONTENT_URI, id), null, null, null));
    }

    public static AlarmInstance getInstanceByEventID(ContentResolver cr, long eventId) {
        // The first row the provider returns, or null; no order is requested.
        return getFirst(queryInstances(cr, CONTENT_URI, "event_id=?", new String[] {Long.toString(eventId)}, null));
    }

    /**
     * The instance of the built-in preview alarm (type 2).
     */
    public static AlarmInstance getPreviewInstance(ContentResolver cr) {
        return getFirst(queryInstances(cr, CONTENT_URI, "alarm_type=2", null, null));
    }

    /**
     * The instance of the built-in calendar reminder alarm (type 1).
     */
    public static AlarmInstance getReminderInstance(ContentResolver cr) {
        return getFirst(queryInstances(cr, CONTENT_URI, "alarm_type=1", null, null));
    }

    /**
     * Null on an empty list, never an exception.
     */
    private static AlarmInstance getFirst(List<AlarmInstance> instances) {
        return instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * The selection takes no arguments, so any values must be written into the string itself.
     */
    public static List<AlarmInstance> getInstances(ContentResolver cr, String selection) {
        return getInstancesWithOrder(cr, selection, null);
    }

    public static List<AlarmInstance> getInstancesWithOrder(ContentResolver cr, String selection, String order) {
        return queryInstances(cr, CONTENT_URI, selection, null, order);
    }

    public static List<AlarmInstance> getInstancesByAlarmId(ContentResolver cr, long alarmId) {
        // Uses the default order from AlarmPreferences.
        return getInstancesByAlarmIdWithOrder(cr, alarmId, AlarmPreferences.DEFAULT_INSTANCE_SORT_ORDER);
    }

    public static List<AlarmInstance> getInstancesByAlarmIdWithOrder(ContentResolver cr, long alarmId, String order) {
        return queryInstances(cr, CONTENT_URI, "alarm_id=?", new String[] {Long.toString(alarmId)}, order);
    }

    /**
     * The number of instances of the alarm that also match the selection, if there is one.
     */
    public static int getInstanceCount(ContentResolver cr, long alarmId, String selection) {
        // With alarmId 5 and selection "enabled=1" the query becomes "alarm_id=? AND (enabled=1)"
        // with argument "5"; the parentheses keep an OR inside the selection from escaping the
        // alarm_id test.
        return queryInstances(cr, CONTENT_URI, selection == null ? "alarm_id=?" : "alarm_id=? AND (" + selection + ")",
                new String[] {Long.toString(alarmId)}, null).size();
    }

    public static CursorLoader getInstancesCursorLoader(Context context, long alarmId, boolean isCalendarGroup) {
        // Uses the same projection, so loader rows can be read with the Cursor constructor and the
        // order may sort on instance_time.
        return new CursorLoader(context, CONTENT_URI, QUERY_COLUMNS, "alarm_id=?", new String[] {Long.toString(alarmId)},
                AlarmPreferences.getListInstanceLoaderOrder(context, isCalendarGroup));
    }

    private static List<AlarmInstance> queryInstances(ContentResolver cr, Uri uri, String selection,
            String[] selectionArgs, String order) {
        return Alarm.readRows(cr, uri, QUERY_COLUMNS, selection, selectionArgs, order, new Alarm.RowReader<AlarmInstance>() {
            @Override
            public AlarmInstance read(Cursor c) {
                return new AlarmInstance(c);
            }
        });
    }

    /**
     * Adds the instance and sets its id; an id other than -1 is kept (undo). Its own settings are
     * added unless it uses the parent's.
     */
    public static Uri addInstance(ContentResolver cr, AlarmInstance instance, AlarmSettings settings, boolean notify) {
        ContentValues values = getInstanceContentValues(instance);
        // An id other than INVALID_ID is written into the row, so a restored instance keeps the id
        // that its settings rows and intents refer to.
        if (instance.id != INVALID_ID) {
            values.put(_ID, instance.id);
        }
        Uri uri = cr.insert(CONTENT_URI, values);
        instance.id = ContentUris.parseId(uri);
        // settings may be null, and nothing is added then.
        if (settings != null && !instance.useParentSetting) {
            settings.alarmId = instance.alarmId;
            // The settings row is keyed by both ids, the same pair that deleteInstances and the
            // other updateInstance use.
            settings.instanceId = instance.id;
            AlarmSettings.addAlarmSettings(cr, settings);
        }
        // Alarm.addAlarm and Alarm.restoreAlarm pass false and notify once after all their writes.
        if (notify) {
            Alarm.notifyChange(cr, instance.alarmId);
        }
        return uri;
    }

    /**
     * Writes the whole row.
     */
    public static void updateInstance(Context context, AlarmInstance instance) {
        ContentResolver cr = context.getContentResolver();
        // Notifies every time, unlike the overload below; the settings rows are left as they are.
        cr.update(ContentUris.withAppendedId(CONTENT_URI, instance.id), getInstanceContentValues(instance), null, null);
        Alarm.notifyChange(cr, instance.alarmId);
    }

    /**
     * Writes the row, and the instance's own settings row, or removes it when the instance uses
     * the parent's settings.
     */
    public static void updateInstance(Context context, AlarmInstance instance, AlarmSettings settings, boolean notify) {
        ContentResolver cr = context.getContentResolver();
        cr.update(ContentUris.withAppendedId(CONTENT_URI, instance.id), getInstanceContentValues(instance), null, null);
        // With the instance's own row deleted, only the alarm's row with instance id -1 is left
        // for it. Otherwise settings must not be null.
        if (instance.useParentSetting) {
            cr.delete(AlarmSettings.CONTENT_URI, "alarm_id=? AND instance_id=?",
                    new String[] {Long.toString(instance.alarmId), Long.toString(instance.id)});
        } else {
            settings.alarmId = instance.alarmId;
            settings.instanceId = instance.id;
            AlarmSettings.updateAlarmSettings(cr, settings);
        }
        if (notify) {
            Alarm.notifyChange(cr, instance.alarmId);
        }
    }

    public static void enableInstance(Context context, AlarmInstance instance, boolean enabled) {
        ContentResolver cr = context.getContentResolver();
        instance.enabled = enabled;
        ContentValues values = new ContentValues();
        values.put(ENABLED, enabled ? 1 : 0);
        // Writes only the enabled column; state, time and last_update_time stay unchanged.
        cr.update(ContentUris.withAppendedId(CONTENT_URI, instance.id), values, null, null);
        Alarm.notifyChange(cr, instance.alarmId);
    }

    /**
     * Deletes the given instances of the alarm, or all of them when no id is given, with their
     * own settings rows.
     */
    public static void deleteInstances(Context context, long alarmId, long... ids)
            throws RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        String alarm = Long.toString(alarmId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // No ids means the whole alarm: all its instances, and every settings row except the
        // alarm's own, which has instance_id -1.
        if (ids.length == 0) {
            ops.add(ContentProviderOperation.newDelete(CONTENT_URI).withSelection("alarm_id=?", new String[] {alarm}).build());
            ops.add(ContentProviderOperation.newDelete(AlarmSettings.CONTENT_URI)
                    .withSelection("alarm_id=? AND instance_id<>-1", new String[] {alarm}).build());
        }
        // For each id, the row and that instance's own settings row.
        for (long id : ids) {
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CONTENT_URI, id)).build());
            ops.add(ContentProviderOperation.newDelete(AlarmSettings.CONTENT_URI)
                    .withSelection("alarm_id=? AND instance_id=?", new String[] {alarm, Long.toString(id)}).build());
        }
        // All the deletes go to the alarm authority as one batch, followed by a single
        // notification.
        cr.applyBatch(AlarmContract.AUTHORITY, ops);
        Alarm.notifyChange(cr, alarmId);
    }

    private static ContentValues getInstanceContentValues(AlarmInstance instance) {
        // Changes the passed instance as well, so its updateTime matches what is stored.
        instance.updateTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(ALARM_ID, instance.alarmId);
        values.put(HOUR, instance.hour);
        values.put(MINUTES, instance.minutes);
        values.put(LABEL, instance.label);
        values.put(ENABLED, instance.enabled ? 1 : 0);
        values.put(STATE, instance.state);
        // Stored as is, including 0 for a time still to be computed.
        values.put(TIME, instance.time);
        values.put(SNOOZE_COUNT, instance.snoozeCount);
        values.put(ALARM_TYPE, instance.alarmType);
        values.put(EVENT_ID, instance.eventId);
        values.put(EVENT_RRULE_RDATE, instance.rRuleDate);
        values.put(USE_PARENT_SETTING, instance.useParentSetting ? 1 : 0);
        values.put(LAST_UPDATE_TIME, instance.updateTime);
        return values;
    }

    /**
     * A new, unsaved instance (id -1) of the alarm.
     */
    public AlarmInstance(Alarm alarm, int hour, int minutes, boolean enabled, boolean useParentSetting) {
        // INVALID_ID makes addInstance let the provider choose the id.
        id = INVALID_ID;
        alarmId = alarm.id;
        alarmType = alarm.type;
        this.hour = hour;
        this.minutes = minutes;
        this.enabled = enabled;
        this.useParentSetting = useParentSetting;
        // time stays 0, so the first getAlarmTime call computes it.
        state = DISABLE_STATE;
        // Marks the instance as not tied to a calendar event.
        eventId = -1;
    }

    /**
     * Reads by position, so the cursor must use the QUERY_COLUMNS projection.
     */
    public AlarmInstance(Cursor c) {
        id = c.getLong(ID_INDEX);
        alarmId = c.getLong(ALARM_ID_INDEX);
        hour = c.getInt(HOUR_INDEX);
        minutes = c.getInt(MINUTES_INDEX);
        label = c.getString(LABEL_INDEX);
        enabled = c.getInt(ENABLED_INDEX) == 1;
        state = c.getInt(STATE_INDEX);
        // Reads the raw time column, not the INSTANCE_TIME alias, which is NULL for a time of 0.
        time = c.getLong(TIME_INDEX);
        snoozeCount = c.getInt(SNOOZE_COUNT_INDEX);
        alarmType = c.getInt(ALARM_TYPE_INDEX);
        eventId = c.getLong(EVENT_ID_INDEX);
        rRuleDate = c.getString(EVENT_RRULE_RDATE_INDEX);
        useParentSetting = c.getInt(USE_PARENT_SETTING_INDEX) == 1;
        updateTime = c.getLong(LAST_UPDATE_TIME_INDEX);
    }

    /**
     * Read order must mirror writeToParcel.
     */
    public AlarmInstance(Parcel p) {
        id = p.readLong();
        alarmId = p.readLong();
        hour = p.readInt();
        minutes = p.readInt();
        label = p.readString();
        enabled = p.readInt() == 1;
        state = p.readInt();
        time = p.readLong();
        snoozeCount = p.readInt();
        alarmType = p.readInt();
        eventId = p.readLong();
        rRuleDate = p.readString();
        useParentSetting = p.readInt() == 1;
        updateTime = p.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(alarmId);
        dest.writeInt(hour);
        dest.writeInt(minutes);
        dest.writeString(label);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(state);
        dest.writeLong(time);
        dest.writeInt(snoozeCount);
        dest.writeInt(alarmType);
        dest.writeLong(eventId);
        dest.writeString(rRuleDate);
        dest.writeInt(useParentSetting ? 1 : 0);
        dest.writeLong(updateTime);
    }

    /**
     * The stored time; when there is none yet, the next occurrence from now, which is also kept
     * in time so that the next write stores it. Null when there is no next occurrence. alarm may
     * be null.
     */
    public Calendar getAlarmTime(Context context, Alarm alarm) {
        // Zero or negative means no time has been computed yet.
        if (time <= 0) {
            Calendar next = caculateNextAlarmTime(context, alarm, null);
            if (next == null) {
                return null;
            }
            // For example, a next occurrence at 07:30 tomorrow is kept here in millis, and the
            // next full write stores it.
            time = next.getTimeInMillis();
        }
        // A new Calendar on each call, so callers such as getNotificationTime may shift it without
        // changing time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * The next occurrence from the given time (null: now), by the repeat or the calendar event.
     */
    public Calendar caculateNextAlarmTime(Context context, Alarm alarm, Calendar from) {
        // Calendar instances follow their event; any other instance follows the alarm's repeat
        // row.
        if (isCalendarEvent()) {
            return queryNextCalendarInsTime(context, alarm, from);
        }
        RepeatSettings settings = RepeatSettings.getRepeatSettings(context.getContentResolver(), alarmId);
        // Null when the alarm has no repeat row.
        return settings == null ? null : settings.caculateNextItem(context, from, hour, minutes);
    }

    public Calendar queryNextCalendarInsTime(Context context, Alarm alarm, Calendar from) {
        if (alarm == null) {
            // Loads the alarm when the caller passes none; a deleted alarm leads to null.
            alarm = Alarm.getAlarm(context.getContentResolver(), alarmId);
        }
        if (alarm == null) {
            return null;
        }
        CalendarInstance next = new CalendarMgr(context).queryNextInstance(eventId, alarm.isCalendarEndTime(),
                alarm.calendarOffsetTime, from);
        // The occurrence is turned into an alarm time with the alarm's start or end choice and
        // offset.
        return next == null ? null : next.getEventTime(alarm.calendarTime, alarm.calendarOffsetTime);
    }

    public Calendar getNotificationTime(Context context, Alarm alarm, int minutesBefore) {
        Calendar c = getAlarmTime(context, alarm);
        if (c != null) {
            // An alarm at 07:30 with minutesBefore 15 gives 07:15; a null time stays null.
            c.add(Calendar.MINUTE, -minutesBefore);
        }
        return c;
    }

    public Calendar getMissedTimeToLive(Context context, Alarm alarm) {
        Calendar c = getAlarmTime(context, alarm);
        if (c != null) {
            // An alarm at 07:30 gives 19:30; an alarm at 20:00 gives 08:00 on the next day.
            c.add(Calendar.HOUR_OF_DAY, MISSED_TIME_TO_LIVE_HOUR_OFFSET);
        }
        return c;
    }

    /**
     * When a ringing alarm is silenced: the alarm time plus the auto-silent time, or null when
     * it never is.
     */
    public Calendar getTimeout(Context context, AlarmSettings settings, Alarm alarm) {
        // autoSilentTime is in millis; zero or less means the ringing is never silenced.
        if (settings == null || settings.autoSilentTime <= 0) {
            return null;
        }
        Calendar c = getAlarmTime(context, alarm);
        if (c != null) {
            // With autoSilentTime 600000, an alarm at 07:30 is silenced at 07:40.
            c.setTimeInMillis(c.getTimeInMillis() + settings.autoSilentTime);
        }
        return c;
    }

    public boolean isCalendarEvent() {
        return eventId > 0;
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.title_alarm);
        }
        return label;
    }

    /**
     * By id, so that copies read at different times stand for the same instance; the request code
     * of the instance's scheduled intent.
     */
    @Override
    public int hashCode() {
        // Long.hashCode folds the high half into the low half, so an id from 0 to 2147483647
        // hashes to itself.
        return Long.valueOf(id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Consistent with hashCode; two unsaved instances, both with id -1, count as equal.
        return o instanceof AlarmInstance && ((AlarmInstance) o).id == id;
    }
}
