/*
 * Holds one row of an alarm's settings table: an instanceId of DEFAULT_INSTANCE_ID (-1) marks the
 * alarm's default row, and any other value belongs to one instance. Static helpers query through a
 * ContentResolver with QUERY_COLUMNS and build objects from the cursor by column position.
 * getSettingsContentValues maps the fields back to columns for inserts and updates. The cursor
 * constructor, copy constructor, parcel constructor and writeToParcel all list the fields in the
 * same order, so a new field must be added to every one of them in the same place. Six boolean
 * options are packed as bits of extVal.
 */
package com.fentavo.acplus.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of an alarm, either its defaults or those of one of its instances.
 */
public class AlarmSettings implements Parcelable, AlarmContract.SettingsColumns {
    /**
     * Button layout values; nothing in this class reads them.
     */
    public static final int ALERT_BUTTON_NORMAL = 1;
    public static final int ALERT_BUTTON_LARGE_SNOOZE = 2;

    /**
     * Wake-up option values; nothing in this class reads them.
     */
    public static final int ALERT_WAKEUP_CACULATION = 11000;
    public static final int ALERT_WAKEUP_SHAKE_TIME = 12000;
    public static final int ALERT_WAKEUP_SHAKE_COUNT = 13000;

    /**
     * Instance id of the alarm's default settings row.
     */
    public static final long DEFAULT_INSTANCE_ID = -1;
    /**
     * The order must match the *_INDEX constants below, because the cursor constructor reads by
     * position; for example "ringtone_value" is the 15th entry and RINGTONE_VALUE_INDEX is 14.
     */
    private static final String[] QUERY_COLUMNS = {
            "alarm_id", "instance_id", "volume", "manner", "max_snooze_count", "snooze_interval",
            "snooze_offset", "max_volume_time", "auto_silent_time", "auto_silent_behavior",
            "alert_type", "vibrator_strength", "ext_value", "ringtone", "ringtone_value", "show",
            "notification_time", "alert_type_ext"
    };

    /**
     * Each index is the previous one plus one, ending with ALERT_TYPE_EXTENSION_INDEX = 17 for the
     * 18th column; reorder them only together with QUERY_COLUMNS.
     */
    private static final int ALARM_ID_INDEX = 0;
    private static final int INSTANCE_ID_INDEX = ALARM_ID_INDEX + 1;
    private static final int VOLUME_INDEX = INSTANCE_ID_INDEX + 1;
    private static final int MANNER_INDEX = VOLUME_INDEX + 1;
    private static final int MAX_SNOOZE_COUNT_INDEX = MANNER_INDEX + 1;
    private static final int SNOOZE_INTERVAL_INDEX = MAX_SNOOZE_COUNT_INDEX + 1;
    private static final int SNOOZE_OFFSET_INDEX = SNOOZE_INTERVAL_INDEX + 1;
    private static final int MAX_VOLUME_TIME_INDEX = SNOOZE_OFFSET_INDEX + 1;
    private static final int AUTO_SILENT_TIME_INDEX = MAX_VOLUME_TIME_INDEX + 1;
    private static final int AUTO_SILENT_BEHAVIOR_INDEX = AUTO_SILENT_TIME_INDEX + 1;
    private static final int ALERT_TYPE_INDEX = AUTO_SILENT_BEHAVIOR_INDEX + 1;
    private static final int VIBRATOR_STRENGTH_INDEX = ALERT_TYPE_INDEX + 1;
    private static final int EXTENSION_VALUE_INDEX = VIBRATOR_STRENGTH_INDEX + 1;
    private static final int RINGTONE_INDEX = EXTENSION_VALUE_INDEX + 1;
    private static final int RINGTONE_VALUE_INDEX = RINGTONE_INDEX + 1;
    private static final int SHOW_INDEX = RINGTONE_VALUE_INDEX + 1;
    private static final int NOTIFICATION_TIME_INDEX = SHOW_INDEX + 1;
    private static final int ALERT_TYPE_EXTENSION_INDEX = NOTIFICATION_TIME_INDEX + 1;

    /**
     * Reads only the default row, never an instance row.
     */
    public static AlarmSettings getAlarmSettings(ContentResolver contentResolver, long id) {
        return getAlarmSettings(contentResolver, id, DEFAULT_INSTANCE_ID);
    }

    public static AlarmSettings getAlarmSettings(ContentResolver contentResolver, long id, long instanceId) {
        // The selection is built by concatenating the numeric ids. The first matching row is
        // returned, or null when no row matches or the query returns null. The cursor is closed in
        // finally even if the constructor throws.
        Cursor cursor = contentResolver.query(CONTENT_URI, QUERY_COLUMNS,  "alarm_id=" + id + " AND instance_id=" + instanceId, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new AlarmSettings(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static AlarmSettings getAvailableAlarmSettings(ContentResolver contentResolver, long id, long instanceId) {
        // Matches both the instance row and the default row and sorts by instance_id DESC, so an
        // instance's own settings win when they exist. Example: instanceId 5 finds rows 5 and -1
        // and returns 5; if only -1 exists, the default is returned.
        Cursor cursor = contentResolver.query(CONTENT_URI, QUERY_COLUMNS,  "alarm_id=" + id + " AND instance_id IN (" + instanceId + ",-1)", null, "instance_id DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new AlarmSettings(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static List<AlarmSettings> getAlarmSettingsList(ContentResolver contentResolver, long id) {
        // Sorting by instance_id ASC puts the -1 default row ahead of any non-negative instance
        // id.
        return getAlarmSettingsList(contentResolver, "alarm_id=" + id, new String[0]);
    }

    public static List<AlarmSettings> getAlarmSettingsList(ContentResolver contentResolver, String selection, String... selectionArgs) {
        Cursor cursor = contentResolver.query(CONTENT_URI, QUERY_COLUMNS, selection, selectionArgs, "alarm_id ASC, instance_id ASC");
        List<AlarmSettings> alarms = new ArrayList<AlarmSettings>();
        try {
            // Returns an empty list, never null, when the query gives no cursor or no rows.
            if (cursor == null || !cursor.moveToFirst()) {
                return alarms;
            }

            do {
                alarms.add(new AlarmSettings(cursor));
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alarms;
    }

    public static void addAlarmSettings(ContentResolver contentResolver, List<AlarmSettings> settingsList) {
        // One insert per element with no transaction, so a failure part-way leaves the earlier
        // rows written.
        for (AlarmSettings settings : settingsList) {
            addAlarmSettings(contentResolver, settings);
        }
    }

    public static void addAlarmSettings(ContentResolver contentResolver, AlarmSettings settings) {
        contentResolver.insert(AlarmContract.SettingsColumns.CONTENT_URI,  getSettingsContentValues(settings));
    }

    public static void updateAlarmSettings(ContentResolver contentResolver, AlarmSettings settings) {
        // The row is inserted only when there is none to update.
        if (contentResolver.update(AlarmContract.SettingsColumns.CONTENT_URI,  getSettingsContentValues(settings), "alarm_id=" + settings.alarmId + " AND instance_id=" + settings.instanceId, null) == 0) {
            contentResolver.insert(AlarmContract.SettingsColumns.CONTENT_URI,  getSettingsContentValues(settings));
        }
    }

    static ContentValues getSettingsContentValues(AlarmSettings settings) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", settings.alarmId);
        values.put("instance_id", settings.instanceId);
        values.put("volume", settings.volume);
        values.put("manner", settings.manner);
        values.put("max_snooze_count", settings.maxSnoozeCount);
        values.put("snooze_interval", settings.snoozeInterval);
        values.put("snooze_offset", settings.snoozeOffset);
        values.put("max_volume_time", settings.maxVolumeTime);
        values.put("auto_silent_time", settings.autoSilentTime);
        values.put("auto_silent_behavior", settings.autoSilentBehavior);
        values.put("alert_type", settings.alertType);
        values.put("vibrator_strength", settings.vibratorStrength);
        values.put("ext_value", settings.extVal);
        values.put("ringtone", settings.ringtone);
        values.put("ringtone_value", settings.ringtoneVal);
        // The boolean is stored as 1 or 0, matching how the cursor constructor decodes it.
        values.put("show", settings.show ? 1 : 0);
        values.put("notification_time", settings.notificationTime);
        values.put("alert_type_ext", settings.alertTypeExt);
        return values;
    }
    
    /**
     * Copies field by field; both strings are immutable, so sharing them is enough.
     */
    public AlarmSettings(AlarmSettings settings) {
        alarmId = settings.alarmId;
        instanceId = settings.instanceId;
        volume = settings.volume;
        manner = settings.manner;
        maxSnoozeCount = settings.maxSnoozeCount;
        snoozeInterval = settings.snoozeInterval;
        snoozeOffset = settings.snoozeOffset;
        maxVolumeTime = settings.maxVolumeTime;
        autoSilentTime = settings.autoSilentTime;
        autoSilentBehavior = settings.autoSilentBehavior;
        alertType = settings.alertType;
        vibratorStrength = settings.vibratorStrength;
        extVal = settings.extVal;
        ringtone = settings.ringtone;
        ringtoneVal = settings.ringtoneVal;
        show = settings.show;
        notificationTime = settings.notificationTime;
        alertTypeExt = settings.alertTypeExt;
    }

    /**
     * The cursor must be positioned on a row and projected with QUERY_COLUMNS, since values are
     * read by index, not by name.
     */
    public AlarmSettings(Cursor c) {
        alarmId = c.getLong(ALARM_ID_INDEX);
        instanceId = c.getLong(INSTANCE_ID_INDEX);
        volume = c.getInt(VOLUME_INDEX);
        manner = c.getInt(MANNER_INDEX);
        maxSnoozeCount = c.getInt(MAX_SNOOZE_COUNT_INDEX);
        snoozeInterval = c.getLong(SNOOZE_INTERVAL_INDEX);
        snoozeOffset = c.getLong(SNOOZE_OFFSET_INDEX);
        maxVolumeTime = c.getLong(MAX_VOLUME_TIME_INDEX);
        autoSilentTime = c.getLong(AUTO_SILENT_TIME_INDEX);
        autoSilentBehavior = c.getInt(AUTO_SILENT_BEHAVIOR_INDEX);
        alertType = c.getInt(ALERT_TYPE_INDEX);
        vibratorStrength = c.getInt(VIBRATOR_STRENGTH_INDEX);
        extVal = c.getInt(EXTENSION_VALUE_INDEX);
        ringtone = c.getInt(RINGTONE_INDEX);
        ringtoneVal = c.getString(RINGTONE_VALUE_INDEX);
        // Only a stored 1 reads as true; any other integer reads as false.
        show = c.getInt(SHOW_INDEX) == 1;
        notificationTime = c.getLong(NOTIFICATION_TIME_INDEX);
        alertTypeExt = c.getString(ALERT_TYPE_EXTENSION_INDEX);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later field.
     */
    public AlarmSettings(Parcel p) {
        alarmId = p.readLong();
        instanceId = p.readLong();
        volume = p.readInt();
        manner = p.readInt();
        maxSnoozeCount = p.readInt();
        snoozeInterval = p.readLong();
        snoozeOffset = p.readLong();
        maxVolumeTime = p.readLong();
        autoSilentTime = p.readLong();
        autoSilentBehavior = p.readInt();
        alertType = p.readInt();
        vibratorStrength = p.readInt();
        extVal = p.readInt();
        ringtone = p.readInt();
        ringtoneVal = p.readString();
        show = p.readInt() == 1;
        notificationTime = p.readLong();
        alertTypeExt = p.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(alarmId);
        dest.writeLong(instanceId);
        dest.writeInt(volume);
        dest.writeInt(manner);
        dest.writeInt(maxSnoozeCount);
        dest.writeLong(snoozeInterval);
        dest.writeLong(snoozeOffset);
        dest.writeLong(maxVolumeTime);
        dest.writeLong(autoSilentTime);
        dest.writeInt(autoSilentBehavior);
        dest.writeInt(alertType);
        dest.writeInt(vibratorStrength);
        dest.writeInt(extVal);
        dest.writeInt(ringtone);
        dest.writeString(ringtoneVal);
        // The boolean travels as 1 or 0, matching the read side.
        dest.writeInt(show ? 1 : 0);
        dest.writeLong(notificationTime);
        dest.writeString(alertTypeExt);
    }

    /**
     * Required by Parcelable so the framework can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AlarmSettings> CREATOR
            = new Parcelable.Creator<AlarmSettings>() {
        @Override
        public AlarmSettings createFromParcel(Parcel p) {
            return new AlarmSettings(p);
        }

        @Override
        public AlarmSettings[] newArray(int size) {
            return new AlarmSettings[size];
        }
    };

   
    /**
     * Bit positions inside extVal: vibrate is bit 0 (value 1) and notification sound is bit 5
     * (value 32).
     */
    static final int EXT_VIBRATE_INDEX = 0;
    static final int EXT_CRESCENDO_INDEX = 1;
    static final int EXT_AUTO_SILENT_NOTIFICATION_INDEX = 2;
    static final int EXT_HISTORY_INDEX = 3;
    static final int EXT_FIX_NOTIFICATION = 4;
    static final int EXT_NOTIFICATION_SOUND = 5;

    /* public fields */
    public long alarmId;
    public long instanceId;
    public int volume;
    public int manner;
    public int maxSnoozeCount;
    public long snoozeInterval;
    public long snoozeOffset;
    public long maxVolumeTime;
    public long autoSilentTime;
    public int autoSilentBehavior;

    public int alertType;

    public String alertTypeExt;
    public int vibratorStrength;
    public int extVal;
    public int ringtone;
    public String ringtoneVal;
    public boolean show;
    public long notificationTime;

    public boolean isVibrate() {
        // Masks one bit; with bits 0 to 5 the result is never negative, so "> 0" means the bit is
        // set.
        return (extVal & (1 << EXT_VIBRATE_INDEX)) > 0;
    }

    public boolean isCrescendo() {
        return (extVal & (1 << EXT_CRESCENDO_INDEX)) > 0;
    }

    public boolean isAutoSilentNotification() {
        return (extVal & (1 << EXT_AUTO_SILENT_NOTIFICATION_INDEX)) > 0;
    }

    public boolean isHistory() {
        return (extVal & (1 << EXT_HISTORY_INDEX)) > 0;
    }

    public boolean isFixNotification() {
        return (extVal & (1 << EXT_FIX_NOTIFICATION)) > 0;
    }

    public boolean isNotificationSound() {
        return (extVal & (1 << EXT_NOTIFICATION_SOUND)) > 0;
    }
    
    public void setVibrate(boolean vibrate) {
        setExtVal(EXT_VIBRATE_INDEX, vibrate);
    }

    public void setCrescendo(boolean crescendo) {
        setExtVal(EXT_CRESCENDO_INDEX, crescendo);
    }

    public void setAutoSilentNotification(boolean autoSilentNotification) {
        setExtVal(EXT_AUTO_SILENT_NOTIFICATION_INDEX, autoSilentNotification);
    }

    public void setHistory(boolean isHistory) {
        setExtVal(EXT_HISTORY_INDEX, isHistory);
    }

    public void setFixNotification(boolean fixNotification) {
        setExtVal(EXT_FIX_NOTIFICATION, fixNotification);
    }

    public void setNotificationSound(boolean notificationSound) {
        setExtVal(EXT_NOTIFICATION_SOUND, notificationSound);
    }

    /**
     * Sets or clears one bit and leaves the others alone. Example: extVal 3 (vibrate and
     * crescendo) becomes 1 after setCrescendo(false), then 9 after setHistory(true).
     */
    private void setExtVal(int funcIndex, boolean isSet) {
        if (isSet) {
            extVal = (extVal | (1 << funcIndex)) ;
        } else {
            extVal = (extVal & (~(1 << funcIndex)));
        }
    }

    public boolean isManner() {
        // Any non-zero value counts as on.
        return manner != 0;
    }

    public boolean isTTSTime() {
        // True only when ringtoneVal contains "TIME"; null or empty gives false.
        return ringtoneVal != null && ringtoneVal.length() > 0 && ringtoneVal.indexOf("TIME") >= 0;
    }
}
