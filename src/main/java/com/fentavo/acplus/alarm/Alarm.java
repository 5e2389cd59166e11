package com.fentavo.acplus.alarm;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fentavo.acplus.ItemBase;
import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An alarm of the Alarms table: a single item (type 11), a group (type 10; a calendar group when
 * calendarId > 0) or one of the built-in rows (0 default, 1 calendar reminder, 2 preview). The
 * provider sends no change notifications, so every write here notifies CONTENT_URI itself.
 */
public class Alarm extends ItemBase implements AlarmContract.AlarmsColumns {
    /**
     * Bits of calendarTime: the alarm goes with the event end instead of its start, and it fires
     * by the event's reminders.
     */
    private static final int CALENDAR_END_BIT = 1;
    private static final int CALENDAR_REMINDER_BIT = 2;

    /**
     * Groups and items; the built-in rows are never listed.
     */
    private static final String USER_ALARMS = "type>=10";

    /**
     * The order must match the *_INDEX constants below.
     */
    private static final String[] QUERY_COLUMNS = {
            "_id", "type", "hour", "minutes", "label", "enabled", "color", "calendar_id",
            "calendar_time", "calendar_offset_time", "calendar_account", "last_update_time"
    };

    private static final int ID_INDEX = 0;
    private static final int TYPE_INDEX = 1;
    private static final int HOUR_INDEX = 2;
    private static final int MINUTES_INDEX = 3;
    private static final int LABEL_INDEX = 4;
    private static final int ENABLED_INDEX = 5;
    private static final int COLOR_INDEX = 6;
    private static final int CALENDAR_ID_INDEX = 7;
    private static final int CALENDAR_TIME_INDEX = 8;
    private static final int CALENDAR_OFFSET_TIME_INDEX = 9;
    private static final int CALENDAR_ACCOUNT_INDEX = 10;
    private static final int LAST_UPDATE_TIME_INDEX = 11;

    public int type;
    public int hour;
    public int minutes;
    public String label;
    public boolean enabled;
    public int color;
    public long calendarId;
    public int calendarTime;
    public long calendarOffsetTime;
    public String calendarAccount;
    public long lastUpdateTime;
    /**
     * Not a column: isCalendarReminderTime() when the alarm was read.
     */
    public boolean reminder;

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Null when there is no row with this id.
     */
    public static Alarm getAlarm(ContentResolver cr, long id) {
        List<Alarm> alarms = queryAlarms(cr, ContentUris.withAppendedId(CONTENT_URI, id), null, null, null);
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /**
     * The first row of the type, or null; callers copy the default alarm (type 0) for new alarms.
     */
    public static Alarm getDefaultAlarm(ContentResolver cr, int type) {
        List<Alarm> alarms = queryAlarms(cr, CONTENT_URI, "type=?", new String[] {Integer.toString(type)}, "_id");
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    public static int getAlarmCount(ContentResolver cr, int type) {
        return queryAlarms(cr, CONTENT_URI, "type=?", new String[] {Integer.toString(type)}, null).size();
    }

    /**
     * Groups and items only, read through the loader join so that the order may use
     * instance_time. Never null.
     */
    public static List<Alarm> getAlarms(ContentResolver cr, String selection, String[] selectionArgs, String order) {
        return queryAlarms(cr, LOADER_CONTENT_URI, selection == null ? USER_ALARMS : USER_ALARMS + " AND (" + selection + ")",
                selectionArgs, order);
    }

    public static CursorLoader getAlarmsCursorLoader(Context context) {
        return new CursorLoader(context, LOADER_CONTENT_URI, QUERY_COLUMNS, USER_ALARMS, null,
                AlarmPreferences.getListLoaderOrder(context));
    }

    private static List<Alarm> queryAlarms(ContentResolver cr, Uri uri, String selection, String[] selectionArgs, String order) {
        return readRows(cr, uri, QUERY_COLUMNS, selection, selectionArgs, order, new RowReader<Alarm>() {
            @Override
            public Alarm read(Cursor c) {
                return new Alarm(c);
            }
        });
    }

    /**
     * Makes the object of one row, for readRows.
     */
    interface RowReader<T> {
        T read(Cursor c);
    }

    /**
     * The rows of a query of the alarm provider. Never null: no cursor or no rows gives an empty
     * list.
     */
    static <T> List<T> readRows(ContentResolver cr, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String order, RowReader<T> reader) {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, order);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    rows.add(reader.read(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return rows;
    }

    public static int getDefaultCalendarTime() {
        return getCalendarTime(false, false);
    }

    public static int getCalendarTime(boolean end, boolean reminder) {
        return (end ? CALENDAR_END_BIT : 0) | (reminder ? CALENDAR_REMINDER_BIT : 0);
    }

    public static boolean isCalendarEndTime(int calendarTime) {
        return (calendarTime & CALENDAR_END_BIT) != 0;
    }

    public static boolean isCalendarReminderTime(int calendarTime) {
        return (calendarTime & CALENDAR_REMINDER_BIT) != 0;
    }

    /**
     * Adds the alarm and sets its new id, with its settings (instance id -1), repeat and filters.
     * An item gets its one instance; a calendar group gets one instance per calendar event.
     */
    public static void addAlarm(Context context, Alarm alarm, AlarmSettings settings, RepeatSettings repeatSettings,
            Collection<FilterSettings> filters) throws ParseException, RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        alarm.lastUpdateTime = System.currentTimeMillis();
        alarm.id = ContentUris.parseId(cr.insert(CONTENT_URI, getAlarmContentValues(alarm)));
        settings.alarmId = alarm.id;
        settings.instanceId = AlarmSettings.DEFAULT_INSTANCE_ID;
        AlarmSettings.addAlarmSettings(cr, settings);
        saveSettings(cr, alarm, repeatSettings, filters);
        if (alarm.isNormalItem()) {
            AlarmInstance instance = new AlarmInstance(alarm, alarm.hour, alarm.minutes, true, true);
            instance.label = alarm.label;
            AlarmInstance.addInstance(cr, instance, null, false);
        } else if (alarm.isCalendarGroup()) {
            refreshCalendarAlarm(context, alarm, false, false);
        }
        notifyChange(cr, alarm.id);
    }

    /**
     * Writes the alarm, its settings (instance id -1), repeat and filters. An item's instance
     * takes the alarm's time, label and enabled flag; a calendar group is refreshed from the
     * calendar.
     */
    public static void updateAlarm(Context context, Alarm alarm, AlarmSettings settings, RepeatSettings repeatSettings,
            Collection<FilterSettings> filters) throws ParseException, RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        alarm.lastUpdateTime = System.currentTimeMillis();
        cr.update(ContentUris.withAppendedId(CONTENT_URI, alarm.id), getAlarmContentValues(alarm), null, null);
        settings.alarmId = alarm.id;
        settings.instanceId = AlarmSettings.DEFAULT_INSTANCE_ID;
        AlarmSettings.updateAlarmSettings(cr, settings);
        saveSettings(cr, alarm, repeatSettings, filters);
        if (alarm.isNormalItem()) {
            for (AlarmInstance instance : AlarmInstance.getInstancesByAlarmId(cr, alarm.id)) {
                instance.hour = alarm.hour;
                instance.minutes = alarm.minutes;
                instance.label = alarm.label;
                instance.enabled = alarm.enabled;
                AlarmInstance.updateInstance(context, instance);
            }
        } else if (alarm.isCalendarGroup()) {
            refreshCalendarAlarm(context, alarm, false, false);
        }
        notifyChange(cr, alarm.id);
    }

    /**
     * Undo of a delete: everything goes back with its old ids.
     */
    public static void restoreAlarm(Context context, Alarm alarm, List<AlarmInstance> instances,
            List<AlarmSettings> settingsList, RepeatSettings repeatSettings, List<FilterSettings> filters) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = getAlarmContentValues(alarm);
        values.put(_ID, alarm.id);
        cr.insert(CONTENT_URI, values);
        if (settingsList != null) {
            AlarmSettings.addAlarmSettings(cr, settingsList);
        }
        saveSettings(cr, alarm, repeatSettings, filters);
        if (instances != null) {
            for (AlarmInstance instance : instances) {
                AlarmInstance.addInstance(cr, instance, null, false);
            }
        }
        notifyChange(cr, alarm.id);
    }

    /**
     * The repeat row is replaced or added; the filters replace all filters of the alarm. Null
     * leaves either as it is.
     */
    private static void saveSettings(ContentResolver cr, Alarm alarm, RepeatSettings repeatSettings,
            Collection<FilterSettings> filters) {
        String[] args = {Long.toString(alarm.id)};
        if (repeatSettings != null) {
            repeatSettings.alarmId = alarm.id;
            ContentValues values = RepeatSettings.getRepeatContentValues(repeatSettings);
            if (cr.update(RepeatSettings.CONTENT_URI, values, "alarm_id=?", args) == 0) {
                cr.insert(RepeatSettings.CONTENT_URI, values);
            }
        }
        if (filters != null) {
            cr.delete(FilterSettings.CONTENT_URI, "alarm_id=?", args);
            for (FilterSettings filter : filters) {
                filter.alarmId = alarm.id;
                FilterSettings.addFilterSettings(cr, filter);
            }
        }
    }

    public static void enableAlarm(Context context, Alarm alarm, boolean enabled) {
        ContentResolver cr = context.getContentResolver();
        alarm.enabled = enabled;
        ContentValues values = new ContentValues();
        values.put(ENABLED, enabled ? 1 : 0);
        cr.update(ContentUris.withAppendedId(CONTENT_URI, alarm.id), values, null, null);
        // An item's instance follows the item; scheduling disables instances that are off.
        if (alarm.isNormalItem()) {
            cr.update(AlarmInstance.CONTENT_URI, values, "alarm_id=?", new String[] {Long.toString(alarm.id)});
        }
        notifyChange(cr, alarm.id);
    }

    /**
     * Deletes the alarms with their instances, settings, repeat and filters. The histories stay.
     */
    public static void deleteAlarm(Context context, boolean clearPreDismiss, long... ids)
            throws RemoteException, OperationApplicationException {
        if (clearPreDismiss) {
            for (long id : ids) {
                AlarmPreferences.clearCalendarPredismissIns(context, id);
            }
        }
        deleteAlarm(context.getContentResolver(), ids);
    }

    private static void deleteAlarm(ContentResolver cr, long... ids)
            throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long id : ids) {
            String[] args = {Long.toString(id)};
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CONTENT_URI, id)).build());
            for (Uri uri : new Uri[] {AlarmInstance.CONTENT_URI, AlarmSettings.CONTENT_URI,
                    RepeatSettings.CONTENT_URI, FilterSettings.CONTENT_URI}) {
                ops.add(ContentProviderOperation.newDelete(uri).withSelection("alarm_id=?", args).build());
            }
        }
        cr.applyBatch(AlarmContract.AUTHORITY, ops);
        cr.notifyChange(CONTENT_URI, null);
    }

    /**
     * Deletes the auto-delete alarms whose repeat has ended: every instance is past the end day
     * of the repeat.
     */
    public static void deleteExpiredAlarm(ContentResolver cr) throws RemoteException, OperationApplicationException {
        long now = System.currentTimeMillis();
        List<Long> expired = new ArrayList<Long>();
        for (RepeatSettings settings : RepeatSettings.getRepeatSettings(cr, "auto_delete=1 AND end>0")) {
            boolean past = settings.supportAutoDelete();
            for (AlarmInstance instance : AlarmInstance.getInstancesByAlarmId(cr, settings.alarmId)) {
                past &= settings.isDurationTypeAutoDelete(now, instance.hour, instance.minutes);
            }
            if (past) {
                expired.add(settings.alarmId);
            }
        }
        if (!expired.isEmpty()) {
            deleteAlarm(cr, toArray(expired));
        }
    }

    /**
     * Brings a calendar group's instances in line with the calendar: one instance per event not dismissed early,
     * instances of vanished events are deleted. With keepState an instance keeps its time unless
     * its event moved; otherwise every time is computed again. hasAlarm keeps only events that
     * have reminders. Returns true when something changed.
     */
    public static boolean refreshCalendarAlarm(Context context, Alarm alarm, boolean keepState, boolean hasAlarm)
            throws ParseException, RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        Map<Long, CalendarInstance> events = new CalendarMgr(context).queryCalendarEvents(alarm.calendarId,
                alarm.isCalendarEndTime(), alarm.calendarOffsetTime, hasAlarm,
                FilterSettings.getFilterSettingsByAlarmId(cr, alarm.id));
        Map<Long, AlarmInstance> instances = new HashMap<Long, AlarmInstance>();
        List<Long> vanished = new ArrayList<Long>();
        for (AlarmInstance instance : AlarmInstance.getInstancesByAlarmId(cr, alarm.id)) {
            if (events.containsKey(instance.eventId)) {
                instances.put(instance.eventId, instance);
            } else {
                AlarmStateMgr.unregisterInstance(context, instance);
                vanished.add(instance.id);
            }
        }
        boolean changed = !vanished.isEmpty();
        if (changed) {
            AlarmInstance.deleteInstances(context, alarm.id, toArray(vanished));
        }

        for (CalendarInstance event : events.values()) {
            int hour = event.getAlarmHour(alarm.calendarTime, alarm.calendarOffsetTime);
            int minutes = event.getAlarmMinutes(alarm.calendarTime, alarm.calendarOffsetTime);
            AlarmInstance instance = instances.get(event.getEventID());
            if (instance == null && AlarmPreferences.isPredismissIns(context, alarm.id, event.getEventID())) {
                continue;
            }
            if (instance == null) {
                instance = new AlarmInstance(alarm, hour, minutes, true, true);
                instance.eventId = event.getEventID();
                instance.label = event.getTitle();
                instance.rRuleDate = event.getRRuleAndRDate();
                AlarmInstance.addInstance(cr, instance, null, false);
                changed = true;
                continue;
            }

            // A time still ahead of the event's first occurrence belongs to an occurrence that is
            // gone; a later one may be a dismissed occurrence and stays.
            Calendar eventTime = event.getEventTime(alarm.calendarTime, alarm.calendarOffsetTime);
            boolean moved = instance.hour != hour || instance.minutes != minutes
                    || instance.state < AlarmInstance.FIRED_STATE && instance.time > 0 && eventTime != null
                    && instance.time < eventTime.getTimeInMillis();
            if (moved || !keepState || !TextUtils.equals(event.getTitle(), instance.label)
                    || !event.getRRuleAndRDate().equals(instance.rRuleDate)) {
                instance.hour = hour;
                instance.minutes = minutes;
                instance.label = event.getTitle();
                instance.rRuleDate = event.getRRuleAndRDate();
                if (moved || !keepState) {
                    instance.time = 0;
                }
                AlarmInstance.updateInstance(context, instance);
                changed = true;
            }
        }
        return changed;
    }

    private static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Observers of the alarm list, of the group's own uri and of the calendar views hear this.
     */
    static void notifyChange(ContentResolver cr, long alarmId) {
        cr.notifyChange(ContentUris.withAppendedId(CONTENT_URI, alarmId), null);
    }

    static ContentValues getAlarmContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(TYPE, alarm.type);
        values.put(HOUR, alarm.hour);
        values.put(MINUTES, alarm.minutes);
        values.put(LABEL, alarm.label);
        values.put(ENABLED, alarm.enabled ? 1 : 0);
        values.put(COLOR, alarm.color);
        values.put(CALENDAR_ID, alarm.calendarId);
        values.put(CALENDAR_TIME, alarm.calendarTime);
        values.put(CALENDAR_OFFSET_TIME, alarm.calendarOffsetTime);
        values.put(CALENDAR_ACCOUNT, alarm.calendarAccount);
        values.put(LAST_UPDATE_TIME, alarm.lastUpdateTime);
        return values;
    }

    public Alarm(Cursor c) {
        id = c.getLong(ID_INDEX);
        type = c.getInt(TYPE_INDEX);
        hour = c.getInt(HOUR_INDEX);
        minutes = c.getInt(MINUTES_INDEX);
        label = c.getString(LABEL_INDEX);
        enabled = c.getInt(ENABLED_INDEX) == 1;
        color = c.getInt(COLOR_INDEX);
        calendarId = c.getLong(CALENDAR_ID_INDEX);
        calendarTime = c.getInt(CALENDAR_TIME_INDEX);
        calendarOffsetTime = c.getLong(CALENDAR_OFFSET_TIME_INDEX);
        calendarAccount = c.getString(CALENDAR_ACCOUNT_INDEX);
        lastUpdateTime = c.getLong(LAST_UPDATE_TIME_INDEX);
        reminder = isCalendarReminderTime();
    }

    /**
     * Read order must mirror writeToParcel.
     */
    public Alarm(Parcel p) {
        id = p.readLong();
        type = p.readInt();
        hour = p.readInt();
        minutes = p.readInt();
        label = p.readString();
        enabled = p.readInt() == 1;
        color = p.readInt();
        calendarId = p.readLong();
        calendarTime = p.readInt();
        calendarOffsetTime = p.readLong();
        calendarAccount = p.readString();
        lastUpdateTime = p.readLong();
        reminder = isCalendarReminderTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(hour);
        dest.writeInt(minutes);
        dest.writeString(label);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(color);
        dest.writeLong(calendarId);
        dest.writeInt(calendarTime);
        dest.writeLong(calendarOffsetTime);
        dest.writeString(calendarAccount);
        dest.writeLong(lastUpdateTime);
    }

    public boolean isDefault() {
        return type == 0;
    }

    public boolean isGroup() {
        return type == 10;
    }

    public boolean isCalendarGroup() {
        return isGroup() && calendarId > 0;
    }

    public boolean isNormalGroup() {
        return isGroup() && calendarId <= 0;
    }

    public boolean isNormalItem() {
        return type == 11;
    }

    public boolean isCalendarEndTime() {
        return isCalendarEndTime(calendarTime);
    }

    public boolean isCalendarReminderTime() {
        return isCalendarReminderTime(calendarTime);
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(isGroup() ? R.string.title_alarm_group : R.string.title_alarm);
        }
        return label;
    }
}
