/*
 * Drives time signals through their firing path under Robolectric and checks what each step leaves
 * in the database, AlarmManager, players, vibrator, notifications and widget. The static helpers
 * are also used by TimeSignalTabTest. They build a signal from defaults, store it with its
 * instances and register its alarm, find that alarm again by the instance's content URI, and
 * deliver broadcasts while waiting for the AsyncHandler work they start. fire() chains delivery
 * with starting TimeSignalService from the intent the state manager left behind. The players list,
 * filled by the listener set in setUp, is the state shared between the setup and the assertions.
 */
package com.fentavo.acplus.timesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.core.DayOfWeekExt;
import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.specifiyday.SpecificDay;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A saved time signal is registered with AlarmManager; the alarm's broadcast fires it, the
 * service plays or speaks it, and it then moves to its next time, is disabled or is deleted. The
 * next time signal is published to its notification and widget.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSignalFireTest {
    /** The hour after next: every signal of a test lies at least an hour ahead of the real clock. */
    static final int HOUR = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;

    /**
     * The Robolectric application; every system service in these tests comes from it.
     */
    private Context context;
    private ContentResolver cr;
    /**
     * Holds every ShadowMediaPlayer created during the test, in creation order, so tests can
     * assert how many players started and inspect the first one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        // Every media source reports a 200 ms duration with no preparation delay, so a beep ends
        // within the looper time the test advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Registered before any signal plays, so no player can be missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A new signal from the default settings, as the tab's add menu makes it. */
    static TimeSignal signal(Context context, int type, String label, int hour, int days) {
        // Starts from the stored default settings and then overrides only what the tests vary.
        TimeSignal ts = TimeSignal.getDefaultTimeSignal(context.getContentResolver(), 0);
        // The id is -1 until the signal is saved; later lookups read ts.id, so addTimeSignal must
        // set it.
        ts.id = -1L;
        ts.type = type;
        ts.enabled = true;
        ts.label = label;
        ts.hour = hour;
        ts.minutes = 0;
        // Tests pass 0x7F (all seven low bits set) for a daily signal and 0 for a signal with no
        // repeat days.
        ts.daysOfWeek = new DayOfWeekExt(days, 0, null);
        return ts;
    }

    /** Stores the signal (an item with its instance, a group with instances at the hours given) and registers it. */
    static TimeSignal save(Context context, TimeSignal ts, int... groupHours) {
        // The signal is stored first because each group instance below is built from it and needs
        // its id.
        TimeSignal.addTimeSignal(context, ts, ts.isNormalItem());
        for (int hour : groupHours) {
            TimeSignalInstance.addInstance(context, new TimeSignalInstance(ts, hour, 0, true, true), true);
        }
        // Runs only after every instance exists, so each instance gets a time and an alarm;
        // without this call alarmFor finds nothing.
        TimeSignalStateMgr.fixTimeInstances(context, ts, true);
        return ts;
    }

    /**
     * Returns the first instance in the order the query gives, or null when the signal has none,
     * as after an auto-delete.
     */
    static TimeSignalInstance first(Context context, TimeSignal ts) {
        List<TimeSignalInstance> instances = TimeSignalInstance.getInstancesByTimeSignalId(
                context.getContentResolver(), ts.id);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** The alarm scheduled for the instance, or null. */
    static ScheduledAlarm alarmFor(Context context, TimeSignalInstance instance) {
        // Each alarm is matched on the data URI of its saved broadcast intent; for instance id 7
        // that URI is CONTENT_URI with 7 appended.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (ContentUris.withAppendedId(TimeSignalInstance.CONTENT_URI, instance.id)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
                return alarm;
            }
        }
        return null;
    }

    /** Sends the broadcast as AlarmManager or a notification action would, and waits for the state manager. */
    static void deliver(Context context, Intent intent) throws InterruptedException {
        // The receiver runs on the main looper, so idling it delivers the broadcast.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown is posted to AsyncHandler as a marker behind the work the receiver queued
        // there; await fails the test after 10 seconds.
        CountDownLatch handled = new CountDownLatch(1);
        AsyncHandler.post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // A second idle runs any main-thread work that the background step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the instance again so the intent carries its current stored time and state; tests use
     * this to move a signal past its current time without playing it.
     */
    private void skip(TimeSignalInstance instance) throws InterruptedException {
        deliver(context, TimeSignalStateMgr.createStateChangeIntent(context, "DISMISS_TIMESIGNAL",
                TimeSignalInstance.getInstance(cr, instance.id), 5));
    }

    /** Fires the instance's alarm and starts the service as the state manager asks. */
    private ServiceController<TimeSignalService> fire(TimeSignalInstance instance) throws Exception {
        // Clearing the list makes getNextStartedService below return the service this alarm
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        deliver(context, shadowOf(alarmFor(context, instance).operation).getSavedIntent());
        // The receiver must have set state 4 before the service is built from the intent it asked
        // to start.
        assertEquals(4, TimeSignalInstance.getInstance(cr, instance.id).state);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TimeSignalService> service =
                Robolectric.buildService(TimeSignalService.class, start).create().startCommand(0, 1);
        // Lets the service's main-thread work run, such as starting the player and posting the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Returns local time daysAhead days from now at hour:00:00.000; for example, at(2, 9) is 09:00
     * the day after tomorrow.
     */
    private static Calendar at(int daysAhead, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void atItsTimeASignalPlaysVibratesNotifiesAndMovesToItsNextTime() throws Exception {
        // 0x7F repeats every day, so the dismissal below moves the instance on by one day.
        TimeSignal ts = signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F);
        ts.ringtone = 2;
        ts.replay = 1;
        ts.setCorrection(false);
        ts.setVibrate(true);
        TimeSignalInstance instance = first(context, save(context, ts));
        // With correction off and no notification time, the alarm is set for the instance time
        // itself.
        assertEquals(instance.time, alarmFor(context, instance).triggerAtTime);

        ServiceController<TimeSignalService> service = fire(instance);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The playing notification is tagged "timesignal" with the instance's hashCode as its id.
        Notification playing = shadowOf(notifications()).getNotification("timesignal", instance.hashCode());
        assertTrue(playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Tea"));

        // The beep ends, then the signal is dismissed at its time and moves to the next day.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(instance.time - System.currentTimeMillis() + 2000));
        // Advancing the looper past the instance time plus 2 s lets the beep end and the dismissal
        // at that time run.
        TimeSignalInstance next = TimeSignalInstance.getInstance(cr, instance.id);
        // at(0, HOUR) only provides a Calendar; the next line replaces its value with the instance
        // time.
        Calendar tomorrow = at(0, HOUR);
        tomorrow.setTimeInMillis(instance.time);
        // Adding a calendar day keeps the wall-clock hour; for example, 15:00 today becomes 15:00
        // tomorrow.
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.getTimeInMillis(), next.time);
        // State 3 is the state of a rescheduled instance with no notification time.
        assertEquals(3, next.state);
        assertEquals(next.time, alarmFor(context, next).triggerAtTime);
        assertNull(shadowOf(notifications()).getNotification("timesignal", instance.hashCode()));

        // The dismissal asked for the service to be started again; delivering that intent makes
        // the service stop itself.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSpokenSignalSpeaksItsTextAndDuringACallIsMissedInstead() throws Exception {
        TimeSignal ts = signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F);
        ts.ringtone = TimeSignalKlaxon.RINGTONE_TTS;
        ts.ringtoneVal = "Tea is ready";
        TimeSignalInstance instance = first(context, save(context, ts));

        fire(instance);
        // The test completes TTS setup by hand, calling the listener the service registered with
        // SUCCESS; the spoken text is checked after that.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tea is ready", shadowOf(tts).getLastSpokenText());

        // The same signal a day later, during a call: it is not played but shown as missed, and moves on.
        skip(instance);
        instance = TimeSignalInstance.getInstance(cr, instance.id);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK means a call is in progress while the alarm fires.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // After the reset, a new TextToSpeech would be the only one reported, so the null check
        // proves nothing was spoken.
        ShadowTextToSpeech.reset();
        fire(instance);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Notification missed = shadowOf(notifications()).getNotification("timesignal", instance.hashCode());
        assertEquals(context.getString(R.string.ts_notify_missed),
                missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Even a missed signal moves to a later time.
        assertTrue(TimeSignalInstance.getInstance(cr, instance.id).time > instance.time);
    }

    @Test
    public void aNotificationTimeShowsTheComingSignalWhoseActionSkipsIt() throws Exception {
        TimeSignal ts = signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F);
        // 10 minutes is 600000 ms.
        ts.notificationTime = 10 * 60 * 1000;
        ts.setCorrection(false);
        TimeSignalInstance instance = first(context, save(context, ts));
        // The instance starts in state 1, and its first alarm is at time minus 600000; for a 15:00
        // signal that is 14:50.
        assertEquals(1, instance.state);
        assertEquals(instance.time - ts.notificationTime, alarmFor(context, instance).triggerAtTime);

        // That first alarm shows the upcoming notification, sets state 2 and re-arms the alarm for
        // the signal time.
        deliver(context, shadowOf(alarmFor(context, instance).operation).getSavedIntent());
        assertEquals(2, TimeSignalInstance.getInstance(cr, instance.id).state);
        assertEquals(instance.time, alarmFor(context, instance).triggerAtTime);
        Notification coming = shadowOf(notifications()).getNotification("timesignal", instance.hashCode());
        assertEquals(context.getString(R.string.ts_notify_upcoming),
                coming.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Swiped away it stays hidden until the signal; its action skips this time.
        deliver(context, shadowOf(coming.deleteIntent).getSavedIntent());
        // The notification's delete intent only changes the state to 3; the time stays.
        assertEquals(3, TimeSignalInstance.getInstance(cr, instance.id).state);
        // The first action's broadcast moves the signal past this time and removes the
        // notification.
        deliver(context, shadowOf(coming.actions[0].actionIntent).getSavedIntent());
        assertTrue(TimeSignalInstance.getInstance(cr, instance.id).time > instance.time);
        assertNull(shadowOf(notifications()).getNotification("timesignal", instance.hashCode()));
    }

    @Test
    public void theNextSignalIsPublishedToItsNotificationAndWidget() throws Exception {
        // commit() stores the setting synchronously, before the signal is saved.
        TimeSignalPreferences.getSharedPreferences(context).edit()
                .putBoolean("nextTimeSignalNotification", true).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Creates a widget instance for the provider, so the app's update reaches a view the test
        // can read.
        int widget = shadowOf(widgets).createWidget(NextTimeSignalWidgetProvider.class,
                R.layout.next_timesignal_widget);
        TimeSignal ts = save(context, signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F));
        // Lets the widget and notification updates posted while saving run.
        shadowOf(Looper.getMainLooper()).idle();

        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Tea", text(view, R.id.next_timesignal_label_txt));
        // The expected time text uses the same pattern choice as the 24-hour setting, with the
        // instance time.
        assertEquals(DateFormat.format(GeneralPreferences.is24HourFormat(context) ? "k:mm" : "h:mm",
                first(context, ts).time).toString(), text(view, R.id.next_timesignal_time_txt));
        // The next-signal notification uses tag "timesignal.next" and id 0.
        Notification next = shadowOf(notifications()).getNotification("timesignal.next", 0);
        assertTrue(next.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Tea"));

        // Switched off, nothing is next.
        ts.enabled = false;
        // Stores the switched-off flag; fixTimeInstances then runs scheduling again, so no next
        // signal remains.
        TimeSignal.enableTimeSignal(context, ts, false);
        TimeSignalStateMgr.fixTimeInstances(context, ts, true);
        shadowOf(Looper.getMainLooper()).idle();
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals(context.getString(R.string.none_next_info), text(view, R.id.next_timesignal_label_txt));
        assertNull(shadowOf(notifications()).getNotification("timesignal.next", 0));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void afterPlayingARepeatMovesToItsNextDayAndAOneShotIsDisabledOrDeleted() throws Exception {
        // On the weekdays two and four days ahead: first the nearer, once played the other.
        Calendar in2 = at(2, HOUR);
        // Both dates are at HOUR, with their weekdays taken from Calendar.DAY_OF_WEEK.
        Calendar in4 = at(4, HOUR);
        TimeSignal repeat = signal(context, TimeSignal.TYPE_ITEM, "Gym", HOUR, 0);
        // Only the weekdays of the two target dates are set; the first argument is passed as it
        // stands.
        repeat.daysOfWeek.setDaysOfWeek(true, in2.get(Calendar.DAY_OF_WEEK), in4.get(Calendar.DAY_OF_WEEK));
        TimeSignalInstance instance = first(context, save(context, repeat));
        // The nearer of the two days is chosen first.
        assertEquals(in2.getTimeInMillis(), instance.time);
        skip(instance);
        // The same instance row moves to the later day.
        assertEquals(in4.getTimeInMillis(), TimeSignalInstance.getInstance(cr, instance.id).time);

        // No days: once only, then switched off with its instance.
        TimeSignal once = save(context, signal(context, TimeSignal.TYPE_ITEM, "Once", HOUR, 0));
        instance = first(context, once);
        // The expected day is today if HOUR is still ahead of the current hour, otherwise
        // tomorrow; at 22:xx HOUR wraps to 0, so the expectation is 00:00 tomorrow.
        assertEquals(at(HOUR > Calendar.getInstance().get(Calendar.HOUR_OF_DAY) ? 0 : 1, HOUR)
                .getTimeInMillis(), instance.time);
        skip(instance);
        // With no repeat days, one skip switches the signal off, clears its instance time to 0 and
        // removes its alarm.
        assertFalse(TimeSignal.getTimeSignal(cr, once.id).enabled);
        instance = TimeSignalInstance.getInstance(cr, instance.id);
        assertFalse(instance.enabled);
        assertEquals(0L, instance.time);
        assertNull(alarmFor(context, instance));

        // Auto-delete: an item goes with its instance, a group keeps itself and loses the instance.
        TimeSignal item = signal(context, TimeSignal.TYPE_ITEM, "Item", HOUR, 0);
        // Auto-delete on an item removes the signal together with its single instance.
        item.setAutoDelete(true);
        skip(first(context, save(context, item)));
        assertNull(TimeSignal.getTimeSignal(cr, item.id));
        assertNull(first(context, item));
        TimeSignal group = signal(context, TimeSignal.TYPE_GROUP, "Group", HOUR, 0);
        group.setAutoDelete(true);
        // The group gets one instance at HOUR; after the skip only that instance is gone.
        skip(first(context, save(context, group, HOUR)));
        assertNotNull(TimeSignal.getTimeSignal(cr, group.id));
        assertNull(first(context, group));
    }

    @Test
    public void aSpecificDayGroupMovesFromOneOfItsDaysToTheNext() throws Exception {
        // addSpecificDayGroup returns a content Uri, and its last segment is the group id.
        SpecificDayMgr days = new SpecificDayMgr(context);
        long holidays = ContentUris.parseId(days.addSpecificDayGroup("Holidays"));
        // Adds two dates in the group, three and six days ahead, written in Utils' date format.
        for (int ahead : new int[] { 3, 6 }) {
            days.addSpecificDay(new SpecificDay("Day " + ahead,
                    Utils.getDateFormat().format(at(ahead, HOUR).getTime()), false, holidays), false);
        }
        TimeSignal group = signal(context, TimeSignal.TYPE_GROUP, "Holiday chime", HOUR, 0);
        // No weekday bits are set; the category value of the group makes the instance follow the
        // dates in that group.
        group.daysOfWeek = new DayOfWeekExt(0, 0, SpecificDayBaseCategory.makeDBValue(holidays));
        TimeSignalInstance instance = first(context, save(context, group, HOUR));
        // The earlier date is chosen first, and the skip moves the instance to the later date.
        assertEquals(at(3, HOUR).getTimeInMillis(), instance.time);
        skip(instance);
        assertEquals(at(6, HOUR).getTimeInMillis(), TimeSignalInstance.getInstance(cr, instance.id).time);
    }

    @Test
    public void withCorrectionPlayingStartsEarlyEnoughForEveryPlayToEndOnTime() throws Exception {
        // The wall clock (1985 ms, 2000 ms apart) three times: plays plus one interval to set up.
        TimeSignal ts = signal(context, TimeSignal.TYPE_ITEM, "Clock", HOUR, 0x7F);
        // Three replays plus one interval to set up gives four steps of 2000 ms, so a 15:00:00
        // signal is armed at 14:59:52.
        ts.ringtone = 4;
        ts.replay = 3;
        ts.setCorrection(true);
        TimeSignalInstance instance = first(context, save(context, ts));
        assertEquals(instance.time - 4 * 2000, alarmFor(context, instance).triggerAtTime);

        // A set interval is the pause after each play.
        ts.interval = 500;
        // Each step becomes 1985 + 500 = 2485 ms, so four steps start 9940 ms early.
        assertEquals(instance.time - 4 * (1985 + 500), reschedule(ts));
        // Spoken text, music and no correction start at the time itself.
        ts.ringtone = TimeSignalKlaxon.RINGTONE_TTS;
        // Each case below reuses the same stored instance, so its time is still the expected
        // value.
        assertEquals(instance.time, reschedule(ts));
        ts.ringtone = TimeSignalKlaxon.RINGTONE_MUSIC;
        assertEquals(instance.time, reschedule(ts));
        ts.ringtone = 4;
        ts.setCorrection(false);
        assertEquals(instance.time, reschedule(ts));
    }

    /** Saves the signal as the editor does and returns its alarm time. */
    private long reschedule(TimeSignal ts) {
        // Updates the stored signal, reschedules its instances and returns the trigger time of the
        // first instance's alarm.
        TimeSignal.updateTimeSignal(context, ts, true);
        TimeSignalStateMgr.fixTimeInstances(context, ts, true);
        return alarmFor(context, first(context, ts)).triggerAtTime;
    }
}
