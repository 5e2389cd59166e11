package com.fentavo.acplus.timesignal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One time of a time signal. It carries its own copy of the settings; with useTsSetting they are
 * kept equal to the parent's on every save of the parent.
 */
public class TimeSignalInstance extends TimeSignalBase {
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + TimeSignalProvider.AUTHORITY + "/instances");

    /**
     * Past its signal time by more than this, an instance is dismissed instead of played.
     */
    private static final long TIMEOUT = 5 * 60 * 1000;

    private static final String DEFAULT_SORT_ORDER = "hour ASC, minutes ASC, _id ASC";

    public long tsId;
    public boolean useTsSetting;
    /**
     * 0 disabled, 1 silent, 2 notification, 3 hidden notification, 4 fired, 5 dismissed, 6 missed.
     */
    public int state;
    /**
     * Milliseconds of the next signal; 0 means none.
     */
    public long time;

    public TimeSignalInstance(Cursor c) {
        readBase(c);
        tsId = c.getLong(c.getColumnIndexOrThrow("ts_id"));
        useTsSetting = c.getInt(c.getColumnIndexOrThrow("use_ts_setting")) == 1;
        state = c.getInt(c.getColumnIndexOrThrow("state"));
        time = c.getLong(c.getColumnIndexOrThrow("time"));
    }

    /**
     * A new, unsaved instance of the parent, with the parent's label and settings.
     */
    public TimeSignalInstance(TimeSignal parent, int hour, int minutes, boolean useTsSetting,
            boolean enabled) {
        tsId = parent.id;
        this.hour = hour;
        this.minutes = minutes;
        label = parent.label;
        this.enabled = enabled;
        this.useTsSetting = useTsSetting;
        copySettings(parent);
    }

    public TimeSignalInstance(Parcel p) {
        readBase(p);
        tsId = p.readLong();
        useTsSetting = p.readInt() == 1;
        state = p.readInt();
        time = p.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeBase(dest);
        dest.writeLong(tsId);
        dest.writeInt(useTsSetting ? 1 : 0);
        dest.writeInt(state);
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<TimeSignalInstance> CREATOR
            = new Parcelable.Creator<TimeSignalInstance>() {
        @Override
        public TimeSignalInstance createFromParcel(Parcel p) {
            return new TimeSignalInstance(p);
        }

        @Override
        public TimeSignalInstance[] newArray(int size) {
            return new TimeSignalInstance[size];
        }
    };

    /**
     * Equal ids are the same instance, so separately loaded objects give the same pending intent
     * request code.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeSignalInstance && ((TimeSignalInstance) o).id == id;
    }

    private ContentValues getValues() {
        ContentValues values = getBaseValues();
        values.put("ts_id", tsId);
        values.put("use_ts_setting", useTsSetting ? 1 : 0);
        values.put("state", state);
        values.put("time", time);
        return values;
    }

    private static Calendar getCalendar(long millis) {
        if (millis <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Null when no time is set.
     */
    public Calendar getTimeSignalTime(Context context) {
        return getCalendar(time);
    }

    public long getTimeSignalTimeMillis(Context context) {
        return time;
    }

    public Calendar getNotificationTime(Context context) {
        return time <= 0 ? null : getCalendar(time - notificationTime);
    }

    /**
     * When playback starts. With correction a built-in ringtone starts early enough for every
     * play, plus one interval to set up, to end on the signal time.
     */
    public Calendar getFireTime(Context context) {
        if (time > 0 && isCorrection() && ringtone != TimeSignalKlaxon.RINGTONE_MUSIC
                && ringtone != TimeSignalKlaxon.RINGTONE_TTS) {
            return getCalendar(time
                    - (getRealReplay() + 1) * (long) TimeSignalKlaxon.getRingtoneInterval(this));
        }
        return getCalendar(time);
    }

    public Calendar getTimeout(Context context) {
        return time <= 0 ? null : getCalendar(time + TIMEOUT);
    }

    /**
     * The next time from now by the parent's days, or 0 when there is none.
     */
    public long caculateTSTime(Context context) {
        TimeSignal parent = TimeSignal.getTimeSignal(context.getContentResolver(), tsId);
        Calendar next = parent == null ? null
                : parent.daysOfWeek.caculateNextItem(context, null, hour, minutes);
        return next == null ? 0 : next.getTimeInMillis();
    }

    /**
     * Instances matching the selection, by time; never null.
     */
    public static List<TimeSignalInstance> getInstances(ContentResolver cr, String selection,
            String... selectionArgs) {
        List<TimeSignalInstance> result = new ArrayList<TimeSignalInstance>();
        Cursor cursor = cr.query(CONTENT_URI, null, selection, selectionArgs,
                DEFAULT_SORT_ORDER);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new TimeSignalInstance(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static List<TimeSignalInstance> getInstancesByTimeSignalId(ContentResolver cr,
            long tsId) {
        return getInstances(cr, "ts_id=?", String.valueOf(tsId));
    }

    /**
     * Returns null when the row is gone.
     */
    public static TimeSignalInstance getInstance(ContentResolver cr, long id) {
        List<TimeSignalInstance> instances = getInstances(cr, "_id=?", String.valueOf(id));
        return instances.isEmpty() ? null : instances.get(0);
    }

    public static CursorLoader getInstancesCursorLoader(Context context, long tsId) {
        return new CursorLoader(context, CONTENT_URI, null, "ts_id=?",
                new String[] { String.valueOf(tsId) },
                TimeSignalPreferences.getInstanceLoaderOrder(context));
    }

    public static void deleteInstance(Context context, TimeSignalInstance instance) {
        context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, instance.id),
                null, null);
    }

    public static void deleteInstances(Context context, long tsId, long[] ids) {
        for (long id : ids) {
            context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, id),
                    "ts_id=?", new String[] { String.valueOf(tsId) });
        }
    }

    public static void updateInstance(Context context, TimeSignalInstance instance) {
        context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, instance.id),
                instance.getValues(), null, null);
    }

    /**
     * Stores the instance and sets its id. With keepId an instance that already has an id (undo of
     * a delete) gets the same one back.
     */
    public static Uri addInstance(Context context, TimeSignalInstance instance, boolean keepId) {
        ContentValues values = instance.getValues();
        if (keepId && instance.id != INVALID_ID) {
            values.put("_id", instance.id);
        }
        Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
        instance.id = getId(uri);
        return uri;
    }

    public static void enableInstance(Context context, TimeSignalInstance instance,
            boolean enable) {
        ContentValues values = new ContentValues();
        values.put("enabled", enable ? 1 : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, instance.id),
                values, null, null);
    }

    /**
     * Pasted settings replace the group settings, so the instances stop following the group.
     */
    public static void updateInstanceSettings(Context context, TimeSignalBase settings,
            long[] ids) {
        ContentValues values = settings.getSettingsValues();
        values.put("use_ts_setting", 0);
        for (long id : ids) {
            context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, id),
                    values, null, null);
        }
    }

    /**
     * The data URI names the instance, so intents for the same instance match when cancelled.
     */
    public static Intent createIntent(Context context, Class<?> cls, long id) {
        return new Intent(context, cls).setData(ContentUris.withAppendedId(CONTENT_URI, id));
    }

    public static long getId(Uri uri) {
        return ContentUris.parseId(uri);
    }
}
