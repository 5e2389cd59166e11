package com.fentavo.acplus.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * One ring of an alarm instance, a row of the history table. type is the alarm type of the
 * instance. Every write notifies CONTENT_URI, which the calendar and daily views observe.
 */
public class History implements AlarmContract.HistoryColumns {
    /**
     * The order must match the *_INDEX constants below. The table has no text_value column.
     */
    private static final String[] QUERY_COLUMNS = {"_id", "alarm_id", "instance_id", "type", "time", "label"};

    private static final int ID_INDEX = 0;
    private static final int ALARM_ID_INDEX = 1;
    private static final int INSTANCE_ID_INDEX = 2;
    private static final int TYPE_INDEX = 3;
    private static final int TIME_INDEX = 4;
    private static final int LABEL_INDEX = 5;

    public long id;
    public long alarmId;
    public long instanceId;
    public int type;
    public long time;
    public String label;

    /**
     * Histories with start <= time < end, in the order of the history preference. Never null.
     */
    public static List<History> getAlarmHistorys(Context context, long start, long end) {
        return Alarm.readRows(context.getContentResolver(), CONTENT_URI, QUERY_COLUMNS, "time>=? AND time<?",
                new String[] {Long.toString(start), Long.toString(end)}, AlarmPreferences.getHistoryOrder(context),
                new Alarm.RowReader<History>() {
                    @Override
                    public History read(Cursor c) {
                        return new History(c);
                    }
                });
    }

    public static void addAlarmHistory(ContentResolver cr, History history) {
        ContentValues values = new ContentValues();
        values.put(ALARM_ID, history.alarmId);
        values.put(INSTANCE_ID, history.instanceId);
        values.put(TYPE, history.type);
        values.put(TIME, history.time);
        values.put(LABEL, history.label);
        history.id = ContentUris.parseId(cr.insert(CONTENT_URI, values));
        cr.notifyChange(CONTENT_URI, null);
    }

    public static void deleteHistory(ContentResolver cr, long id) {
        delete(cr, ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    /**
     * Deletes the histories of that day; null deletes all.
     */
    public static void deleteHistory(ContentResolver cr, Calendar day) {
        if (day == null) {
            delete(cr, CONTENT_URI, null, null);
            return;
        }
        Calendar start = Utils.truncDate((Calendar) day.clone());
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        delete(cr, CONTENT_URI, "time>=? AND time<?",
                new String[] {Long.toString(start.getTimeInMillis()), Long.toString(end.getTimeInMillis())});
    }

    public static void deleteAlarmHistory(ContentResolver cr, long alarmId, long instanceId) {
        delete(cr, CONTENT_URI, "alarm_id=? AND instance_id=?",
                new String[] {Long.toString(alarmId), Long.toString(instanceId)});
    }

    /**
     * Deletes the histories older than the history period. Without a period nothing is deleted.
     */
    public static void deleteExpiredAlarmHistory(Context context) {
        Calendar period = AlarmPreferences.getHistoryPeriod(context);
        if (period != null) {
            delete(context.getContentResolver(), CONTENT_URI, "time<?",
                    new String[] {Long.toString(period.getTimeInMillis())});
        }
    }

    private static void delete(ContentResolver cr, Uri uri, String selection, String[] selectionArgs) {
        cr.delete(uri, selection, selectionArgs);
        cr.notifyChange(CONTENT_URI, null);
    }

    public History(long alarmId, long instanceId, int type, long time, String label) {
        this.id = -1;
        this.alarmId = alarmId;
        this.instanceId = instanceId;
        this.type = type;
        this.time = time;
        this.label = label;
    }

    public History(Cursor c) {
        id = c.getLong(ID_INDEX);
        alarmId = c.getLong(ALARM_ID_INDEX);
        instanceId = c.getLong(INSTANCE_ID_INDEX);
        type = c.getInt(TYPE_INDEX);
        time = c.getLong(TIME_INDEX);
        label = c.getString(LABEL_INDEX);
    }
}
