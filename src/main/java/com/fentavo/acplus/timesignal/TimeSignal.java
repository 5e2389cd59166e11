package com.fentavo.acplus.timesignal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fentavo.acplus.core.DayOfWeekExt;

import java.util.ArrayList;
import java.util.List;

/**
 * A time signal: the type 0 row holds the default settings, type 10 is a group of instances and
 * type 11 a single item with one instance. The default row is left out of every list.
 */
public class TimeSignal extends TimeSignalBase {
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + TimeSignalProvider.AUTHORITY + "/timesignals");

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_GROUP = 10;
    public static final int TYPE_ITEM = 11;

    /**
     * Leaves out the type 0 default row.
     */
    private static final String LIST_SELECTION = "type>=" + TYPE_GROUP;

    public int type;
    public DayOfWeekExt daysOfWeek;
    /**
     * Filled only to carry deleted instances for undo; never null.
     */
    public List<TimeSignalInstance> instances = new ArrayList<TimeSignalInstance>();

    public TimeSignal(Cursor c) {
        readBase(c);
        type = c.getInt(c.getColumnIndexOrThrow("type"));
        daysOfWeek = new DayOfWeekExt(c.getInt(c.getColumnIndexOrThrow("daysofweek")),
                c.getInt(c.getColumnIndexOrThrow("spd_type")),
                c.getString(c.getColumnIndexOrThrow("spd_value")));
    }

    /**
     * The days are copied, so the editor can change them without touching the original.
     */
    public TimeSignal(TimeSignal ts) {
        id = ts.id;
        hour = ts.hour;
        minutes = ts.minutes;
        label = ts.label;
        enabled = ts.enabled;
        copySettings(ts);
        type = ts.type;
        daysOfWeek = new DayOfWeekExt(ts.daysOfWeek);
        instances.addAll(ts.instances);
    }

    public TimeSignal(Parcel p) {
        readBase(p);
        type = p.readInt();
        daysOfWeek = new DayOfWeekExt(p.readInt(), p.readInt(), p.readString());
        p.readTypedList(instances, TimeSignalInstance.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeBase(dest);
        dest.writeInt(type);
        dest.writeInt(daysOfWeek.getCode());
        dest.writeInt(daysOfWeek.getSPDType());
        dest.writeString(daysOfWeek.getSPDValue());
        dest.writeTypedList(instances);
    }

    public static final Parcelable.Creator<TimeSignal> CREATOR
            = new Parcelable.Creator<TimeSignal>() {
        @Override
        public TimeSignal createFromParcel(Parcel p) {
            return new TimeSignal(p);
        }

        @Override
        public TimeSignal[] newArray(int size) {
            return new TimeSignal[size];
        }
    };

    public boolean isDefault() {
        return type == TYPE_DEFAULT;
    }

    public boolean isGroup() {
        return type == TYPE_GROUP;
    }

    public boolean isNormalItem() {
        return type == TYPE_ITEM;
    }

    public boolean isSPDGroup() {
        return daysOfWeek.isSPDGroup();
    }

    /**
     * A one-shot signal that is deleted after it has played.
     */
    public boolean isAutoDelete() {
        return isExtVal(EXT_AUTO_DELETE_INDEX);
    }

    public void setAutoDelete(boolean autoDelete) {
        setExtVal(EXT_AUTO_DELETE_INDEX, autoDelete);
    }

    private ContentValues getValues() {
        ContentValues values = getBaseValues();
        values.put("type", type);
        values.put("daysofweek", daysOfWeek.getCode());
        values.put("spd_type", daysOfWeek.getSPDType());
        values.put("spd_value", daysOfWeek.getSPDValue());
        return values;
    }

    /**
     * Time signals of type 10 and 11 matching the selection; never null.
     */
    public static List<TimeSignal> getTimeSignals(ContentResolver cr, String selection) {
        String where = selection == null ? LIST_SELECTION
                : LIST_SELECTION + " AND (" + selection + ")";
        List<TimeSignal> result = new ArrayList<TimeSignal>();
        Cursor cursor = cr.query(CONTENT_URI, null, where, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new TimeSignal(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private static TimeSignal getFirst(ContentResolver cr, Uri uri, String selection,
            String[] args) {
        Cursor cursor = cr.query(uri, null, selection, args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new TimeSignal(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the row is gone.
     */
    public static TimeSignal getTimeSignal(ContentResolver cr, long id) {
        return getFirst(cr, ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    /**
     * The row holding the default settings of the given type; the provider seeds type 0.
     */
    public static TimeSignal getDefaultTimeSignal(ContentResolver cr, int type) {
        return getFirst(cr, CONTENT_URI, "type=?", new String[] { String.valueOf(type) });
    }

    public static int getTimeSignalCount(ContentResolver cr, int type) {
        Cursor cursor = cr.query(CONTENT_URI, new String[] { "_id" }, "type=?",
                new String[] { String.valueOf(type) }, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static CursorLoader getTimeSignalsCursorLoader(Context context) {
        return new CursorLoader(context, CONTENT_URI, null, LIST_SELECTION, null,
                TimeSignalPreferences.getListLoaderOrder(context));
    }

    /**
     * Deletes the signal together with its instances.
     */
    public static void deleteTimeSignal(Context context, TimeSignal ts) {
        deleteTimeSignals(context, new long[] { ts.id });
    }

    public static void deleteTimeSignals(Context context, long[] ids) {
        ContentResolver cr = context.getContentResolver();
        for (long id : ids) {
            String[] args = { String.valueOf(id) };
            cr.delete(TimeSignalInstance.CONTENT_URI, "ts_id=?", args);
            cr.delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null);
        }
    }

    /**
     * An item's instance follows the item's switch, so a finished one-shot item can be switched
     * on again.
     */
    public static void enableTimeSignal(Context context, TimeSignal ts, boolean enable) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("enabled", enable ? 1 : 0);
        cr.update(ContentUris.withAppendedId(CONTENT_URI, ts.id), values, null, null);
        if (ts.isNormalItem()) {
            cr.update(TimeSignalInstance.CONTENT_URI, values, "ts_id=?",
                    new String[] { String.valueOf(ts.id) });
        }
    }

    /**
     * Undo of a delete: the row and its carried instances come back with their old ids.
     */
    public static void restoreTimeSignal(Context context, TimeSignal ts) {
        ContentValues values = ts.getValues();
        values.put("_id", ts.id);
        context.getContentResolver().insert(CONTENT_URI, values);
        for (TimeSignalInstance instance : ts.instances) {
            TimeSignalInstance.addInstance(context, instance, true);
        }
    }

    /**
     * Stores a new signal and sets its id. As an item it also gets one instance at its time,
     * following its settings, which is returned; otherwise null.
     */
    public static TimeSignalInstance addTimeSignal(Context context, TimeSignal ts,
            boolean asItem) {
        Uri uri = context.getContentResolver().insert(CONTENT_URI, ts.getValues());
        ts.id = ContentUris.parseId(uri);
        if (!asItem) {
            return null;
        }
        TimeSignalInstance instance = new TimeSignalInstance(ts, ts.hour, ts.minutes, true, true);
        TimeSignalInstance.addInstance(context, instance, false);
        return instance;
    }

    /**
     * Instances that follow the signal get its settings too; as an item, its instance also gets
     * the time, label and switch.
     */
    public static void updateTimeSignal(Context context, TimeSignal ts, boolean asItem) {
        ContentResolver cr = context.getContentResolver();
        cr.update(ContentUris.withAppendedId(CONTENT_URI, ts.id), ts.getValues(), null, null);
        String[] args = { String.valueOf(ts.id) };
        cr.update(TimeSignalInstance.CONTENT_URI, ts.getSettingsValues(),
                "ts_id=? AND use_ts_setting=1", args);
        if (asItem) {
            ContentValues values = new ContentValues();
            values.put("hour", ts.hour);
            values.put("minutes", ts.minutes);
            values.put("label", ts.label);
            values.put("enabled", ts.enabled ? 1 : 0);
            cr.update(TimeSignalInstance.CONTENT_URI, values, "ts_id=?", args);
        }
    }

    /**
     * Pastes settings onto each signal; each keeps its own auto-delete flag.
     */
    public static void updateTimeSignalSettings(Context context, TimeSignalBase settings,
            long[] ids) {
        for (long id : ids) {
            TimeSignal ts = getTimeSignal(context.getContentResolver(), id);
            if (ts != null) {
                boolean autoDelete = ts.isAutoDelete();
                ts.copySettings(settings);
                ts.setAutoDelete(autoDelete);
                updateTimeSignal(context, ts, false);
            }
        }
    }
}
