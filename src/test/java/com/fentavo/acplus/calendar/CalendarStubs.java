package com.fentavo.acplus.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;

import com.fentavo.acplus.stubs.CalendarProviderStub;
import com.fentavo.acplus.utils.AsyncHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the calendar provider stand-in with calendars and events in it, and waiting for
 * the work that receivers hand to AsyncHandler.
 */
public class CalendarStubs {
    public static final long DAY = 24 * 3600 * 1000L;
    public static final String HOLIDAY_OWNER = "en.usa#holiday@group.v.calendar.google.com";

    public static ContentResolver register() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static long addCalendar(String name, String owner, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, owner);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, visible ? 1 : 0);
        return ContentUris.parseId(resolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    /** A timed event, or with allDay one stored at UTC midnight of the day of begin, as the provider keeps it. */
    public static long addEvent(long calendarId, String title, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        if (allDay) {
            long offset = TimeZone.getDefault().getOffset(begin);
            begin = (begin + offset) / DAY * DAY;
            end = begin + DAY;
        }
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        return ContentUris.parseId(resolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    public static int moveEvent(long eventId, long begin, String title) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, begin + 3600000L);
        values.put(CalendarContract.Events.TITLE, title);
        return resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
    }

    /**
     * Sends the broadcast to each receiver of the manifest whose filter takes it, as the system
     * does (Robolectric's own delivery ignores the filters' data).
     */
    public static void sendToManifestReceivers(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
        }
    }

    /** Runs the main looper, then waits until AsyncHandler has done what was posted to it. */
    public static void awaitAsync() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncHandler.post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
