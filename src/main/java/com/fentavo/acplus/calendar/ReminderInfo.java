/*
 * Loads one event's reminders from the calendar provider into a TreeSet. equals and hashCode use
 * both eventId and minutes, but the TreeSet orders and de-duplicates by compareTo, which looks
 * only at minutes. The set therefore holds one entry per distinct minutes value, largest first,
 * and getMinutes turns each value into display text.
 */
package com.fentavo.acplus.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Reminders;

import com.fentavo.acplus.R;

import java.util.Set;
import java.util.TreeSet;

public class ReminderInfo implements Comparable<ReminderInfo>{

    private long eventId;

    private int minutes;

    /**
     * Column order matches the constructor's indices 0 and 1.
     */
    private static final String[] PROJECTION = { Reminders.EVENT_ID, Reminders.MINUTES };

    public ReminderInfo(Cursor cursor) {
        eventId = cursor.getLong(0);
        minutes = cursor.getInt(1);
    }

    /**
     * A null cursor gives an empty set. The contains check goes through compareTo, so rows
     * repeating a minutes value are dropped; e.g. 30, 10, 30 yields {30, 10}.
     */
    public static Set<ReminderInfo> queryReminders(ContentResolver cr, long eventId) {
        final Set<ReminderInfo> infos = new TreeSet<ReminderInfo>();
        Cursor cursor = Reminders.query(cr, eventId, PROJECTION);
        if (cursor == null) {
            return infos;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    ReminderInfo reminder = new ReminderInfo(cursor);
                    if (!infos.contains(reminder)) {
                        infos.add(reminder);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return infos;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * -1 gives the default-reminder text, 1 the singular string, and any other value the plural
     * string; e.g. 15 fills R.string.minutes with "15".
     */
    public String getMinutes(Context context) {
        if (minutes == -1) {
            return context.getString(R.string.default_system_reminder);
        } else {
            return (minutes == 1) ? context.getString(R.string.minute) : context.getString(
                    R.string.minutes, Integer.toString(minutes));
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = eventId;
        // Folds the 64-bit eventId into an int by XORing its high and low halves.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + minutes;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReminderInfo other = (ReminderInfo) obj;
        if (eventId != other.eventId) {
            return false;
        }
        if (minutes != other.minutes) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(ReminderInfo another) {
        if (minutes == another.minutes) {
            return 0;
        } else {
            // Descending order: 30 against 10 returns -1, so 30 sorts first.
            return minutes > another.minutes ? -1 : 1;
        }
    }

}
