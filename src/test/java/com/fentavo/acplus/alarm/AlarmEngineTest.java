/*
 * Drives the alarm engine under Robolectric the way the system would, then checks the stored
 * AlarmInstance, the scheduled alarms, the notifications and the alert screens. saveItem writes
 * the seeded one-shot item with the shared settings object, next or scheduled reads the shadow
 * AlarmManager, and deliver fires that PendingIntent and waits for both the main looper and
 * AsyncHandler work. Tests change settings fields before ring, because saveItem is what writes
 * them. ring must come before screen or startService, since those consume the service and activity
 * starts that the delivered broadcasts queued. service is set by startService and read by player.
 */
package com.fentavo.acplus.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.fentavo.acplus.AlarmAlertWakeLock;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The alarm engine as the host drives it: the AlarmManager's broadcasts to AlarmStateMgr,
 * AlarmService started for the ring, the alert screens, the next alarm and its widget. The alarm
 * is the seeded one-shot item, saved as the settings screen saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmEngineTest {
    /**
     * Trigger times and instance times are epoch milliseconds, so MINUTE is 60,000 ms and HOUR is
     * 3,600,000 ms.
     */
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private Application context;
    private ContentResolver cr;
    private AlarmManager am;
    private Alarm alarm;
    private AlarmSettings settings;
    /**
     * Null until startService builds the service. player reaches into it, so player is only
     * meaningful after a start.
     */
    private AlarmService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Registers a 1000 ms entry for the default alarm sound's data source, so that a shadow
        // MediaPlayer pointed at it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The last normal item found is kept. The provider seeds one group and one item, as the
        // provider test expects, so alarm ends up as that item.
        for (Alarm a : Alarm.getAlarms(cr, null, null, null)) {
            if (a.isNormalItem()) {
                alarm = a;
            }
        }
        // Fetched once and then mutated by the tests. The changes reach the database only when
        // saveItem passes this object to Alarm.updateAlarm.
        settings = AlarmSettings.getAlarmSettings(cr, alarm.id);
    }

    @Test
    public void enabledAlarmIsScheduledAtItsNotificationTimeThenAtItsTime() throws Exception {
        AlarmInstance instance = saveItem(false);
        ScheduledAlarm next = next();
        // saveItem puts the alarm on the hour three hours ahead. The first broadcast is therefore
        // two hours early: a 15:00 alarm schedules it for 13:00, with 3 in its state extra.
        assertEquals(instance.time - 2 * HOUR, next.triggerAtTime);
        assertEquals(3, stateOf(next));

        // Delivering it moves the instance to state 3 and posts the upcoming notification. It also
        // schedules the next broadcast, carrying state 5, at the alarm time itself.
        deliver(next);
        assertEquals(3, instance().state);
        assertEquals(context.getString(R.string.alarm_notify_upcoming), title(notification(instance)));
        next = next();
        assertEquals(instance.time, next.triggerAtTime);
        assertEquals(5, stateOf(next));
    }

    @Test
    public void alarmFiresAtItsTime() throws Exception {
        // ring has delivered both broadcasts, so the instance is already in state 5 and one
        // history row has been written.
        AlarmInstance instance = ring(false);
        assertEquals(5, instance.state);
        assertEquals(1, History.getAlarmHistorys(context, 0, Long.MAX_VALUE).size());
        // Not answered, it is silenced after the auto-silent time.
        assertEquals(instance.time + 10 * MINUTE, next().triggerAtTime);
        assertEquals(8, stateOf(next()));

        // No alert type is set here, so the screen started for the seeded settings is the
        // slide-bar one. screen checks this class before building the activity.
        screen(AlertSlideBarActivity.class);
        assertEquals(NotificationUtils.NM_CHANNEL_ALARM, notification(instance).getChannelId());
        assertTrue(player().isPlaying());
    }

    @Test
    public void ttsAlarmSpeaksItsText() throws Exception {
        // With RINGTONE_TTS the text in ringtoneVal is spoken instead of a sound being played. The
        // assertion below shows LABEL being replaced by the alarm's label.
        settings.ringtone = AlarmKlaxon.RINGTONE_TTS;
        settings.ringtoneVal = "LABEL, get up";
        ring(false);
        startService();
        // The engine answers.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech waits for a successful onInit, which the shadow never sends by itself, so the
        // test calls the listener. No MediaPlayer exists on this path, so player() stays null.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(alarm.label + ", get up", tts.getLastSpokenText());
        assertNull(player());
    }

    @Test
    public void snoozeRingsAgainAfterTheIntervalOnTheWholeMinute() throws Exception {
        // The button alert type makes the engine open AlertButtonActivity, which has the snooze
        // button clicked below.
        settings.alertType = AlarmSettings.ALERT_BUTTON_NORMAL;
        AlarmInstance instance = ring(false);
        Activity screen = screen(AlertButtonActivity.class);
        // before and after bracket the click, because the snooze time is taken from the clock
        // during it.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.alarm_snooze).performClick();
        long after = System.currentTimeMillis();

        instance = instance();
        assertEquals(6, instance.state);
        assertEquals(1, instance.snoozeCount);
        // The new time is a whole minute in (before + 9 min, after + 10 min]. For example, a click
        // at 12:03:40 gives 12:13:00.
        assertEquals(0, instance.time % MINUTE);
        assertTrue(instance.time > before + 9 * MINUTE && instance.time <= after + 10 * MINUTE);
        assertEquals(instance.time, next().triggerAtTime);
        assertEquals(5, stateOf(next()));
        assertEquals(context.getString(R.string.alarm_notify_snoozed), title(notification(instance)));
        // Snoozing also sends AlarmService a STOP_ALARM start, so the ringing stops.
        assertEquals("STOP_ALARM", shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void snoozeLimitTakesSnoozeAway() throws Exception {
        settings.alertType = AlarmSettings.ALERT_BUTTON_NORMAL;
        // One snooze is allowed. While one is left, the ringing notification carries two actions.
        settings.maxSnoozeCount = 1;
        AlarmInstance instance = ring(false);
        Activity screen = screen(AlertButtonActivity.class);
        assertEquals(2, notification(instance).actions.length);
        screen.findViewById(R.id.alarm_snooze).performClick();

        // The next broadcast is the snooze's fire time. It rings again with snoozeCount still 1,
        // so the limit is reached: the screen hides its snooze layout and the notification keeps
        // one action.
        deliver(next());
        instance = instance();
        assertEquals(5, instance.state);
        assertEquals(1, instance.snoozeCount);
        screen = screen(AlertButtonActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_snooze_layout).getVisibility());
        assertEquals(1, notification(instance).actions.length);
    }

    @Test
    public void dismissMovesARepeatingAlarmToItsNextTime() throws Exception {
        Alarm group = null;
        for (Alarm a : Alarm.getAlarms(cr, null, null, null)) {
            if (a.isGroup()) {
                group = a;
            }
        }
        // The seeded group is switched on with button alerts and saved with its own repeat
        // settings. fixTimeInstances then gives its instances their times.
        AlarmSettings groupSettings = AlarmSettings.getAlarmSettings(cr, group.id);
        groupSettings.alertType = AlarmSettings.ALERT_BUTTON_NORMAL;
        group.enabled = true;
        Alarm.updateAlarm(context, group, groupSettings, RepeatSettings.getRepeatSettings(cr, group.id), null);
        AlarmStateMgr.fixTimeInstances(context, group);
        // The group's 07:00 instance. The weekday assertions below show that this group repeats on
        // workdays only.
        AlarmInstance morning = AlarmInstance.getInstances(cr, "alarm_id=" + group.id + " AND hour=7").get(0);
        long time = morning.time;
        // The instance's first scheduled broadcast may be the early notification one. Broadcasts
        // found by instance id are therefore delivered until the instance reaches state 5.
        while (AlarmInstance.getInstance(cr, morning.id).state != 5) {
            deliver(scheduled(morning));
        }
        screen(AlertButtonActivity.class).findViewById(R.id.alarm_stop).performClick();

        morning = AlarmInstance.getInstance(cr, morning.id);
        // Dismissing a repeating group does not switch it off. The instance goes to state 2 with
        // the next workday at 07:00, which is again scheduled two hours ahead.
        assertEquals(2, morning.state);
        assertTrue(Alarm.getAlarm(cr, group.id).enabled);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(morning.time);
        assertTrue(morning.time > time);
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertEquals(morning.time - 2 * HOUR, scheduled(morning).triggerAtTime);
    }

    @Test
    public void dismissDisablesAOneShotOrDeletesItWithAutoDelete() throws Exception {
        AlarmInstance instance = ring(false);
        // Fires the notification's dismiss action, as tapping it would.
        deliver(action(notification(instance), R.string.alarm_action_dismiss));
        instance = instance();
        assertEquals(0, instance.state);
        assertFalse(instance.enabled);
        assertFalse(Alarm.getAlarm(cr, alarm.id).enabled);

        // The item was only switched off, so it can be saved and rung again, this time with
        // autoDelete. Dismissing now removes the alarm and its instance, and instance() returns
        // null.
        instance = ring(true);
        deliver(action(notification(instance), R.string.alarm_action_dismiss));
        assertNull(Alarm.getAlarm(cr, alarm.id));
        assertNull(instance());
    }

    @Test
    public void lateAlarmStillFiresWithinFifteenSecondsAndIsMissedAfter() throws Exception {
        AlarmInstance instance = saveItem(false);
        // Ten seconds late, registering the instance still makes it ring (state 5).
        instance.time = System.currentTimeMillis() - 10000;
        AlarmInstance.updateInstance(context, instance);
        AlarmStateMgr.registerInstance(context, alarm, instance, true);
        assertEquals(5, instance().state);

        instance.state = 3;
        // Twenty seconds late, with the state put back to 3, registering gives the missed
        // notification, state 0 and a switched-off one-shot alarm.
        instance.time = System.currentTimeMillis() - 20000;
        AlarmInstance.updateInstance(context, instance);
        AlarmStateMgr.registerInstance(context, alarm, instance, true);
        assertEquals(context.getString(R.string.alarm_notify_missed), title(notification(instance)));
        assertEquals(0, instance().state);
        assertFalse(Alarm.getAlarm(cr, alarm.id).enabled);
    }

    @Test
    public void autoSilentSnoozesAgainUntilTheSnoozeLimitThenSilences() throws Exception {
        // With autoSilentBehavior 1, an unanswered ring snoozes itself rather than going silent,
        // for as long as maxSnoozeCount allows.
        settings.autoSilentBehavior = 1;
        settings.maxSnoozeCount = 1;
        AlarmInstance instance = ring(false);
        // Right after ringing, the broadcast waiting is the self-snooze (state 6) instead of the
        // silence one (state 8) seen in alarmFiresAtItsTime.
        assertEquals(6, stateOf(next()));
        deliver(next());
        instance = instance();
        assertEquals(6, instance.state);
        assertEquals(1, instance.snoozeCount);

        // The snooze rings again. With the one snooze used, the next broadcast carries 8, and
        // delivering it posts the auto-silent notification and ends the instance at state 0.
        deliver(next());
        assertEquals(5, instance().state);
        assertEquals(8, stateOf(next()));
        deliver(next());
        assertEquals(context.getString(R.string.alarm_notify_auto_silent), title(notification(instance)));
        assertEquals(0, instance().state);
    }

    @Test
    public void calculationScreenStopsTheAlarmOnceTheSumsAreAnswered() throws Exception {
        settings.alertType = AlarmSettings.ALERT_WAKEUP_CACULATION;
        // With this value the screen asks two sums, as the "0 / 2" progress below shows.
        settings.alertTypeExt = "1,2";
        AlarmInstance instance = ring(false);
        Activity screen = screen(AlertCalculationActivity.class);
        screen.findViewById(R.id.alarm_stop).performClick();
        // The question layout appears after a delay once stop is pressed, so the main looper is
        // advanced by a second before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wakeup_layout).getVisibility());

        // A wrong answer leaves the progress at 0 of 2.
        answer(screen, "0");
        assertTrue(text(screen, R.id.calculation_info).endsWith("0 / 2"));
        for (int i = 0; i < 2; i++) {
            // Each question reads "NN + NN =". The two numbers are parsed to give the right
            // answer, and the alarm stays at state 5 until the last one is answered.
            Matcher sum = Pattern.compile("(\\d{2}) \\+ (\\d{2}) =").matcher(text(screen, R.id.calculation_question));
            assertTrue(sum.matches());
            assertEquals(5, instance().state);
            answer(screen, String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))));
        }
        assertEquals(0, instance().state);
        assertEquals("STOP_ALARM", shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void shakeScreenStopsTheAlarmAfterTheShakes() throws Exception {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no accelerometer unless one is added before the screen
        // asks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        settings.alertType = AlarmSettings.ALERT_WAKEUP_SHAKE_COUNT;
        // Two shakes are required, as the comment below counts them.
        settings.alertTypeExt = "2";
        AlarmInstance instance = ring(false);
        Activity screen = screen(AlertWakeupShakeActivity.class);
        screen.findViewById(R.id.alarm_stop).performClick();

        // The detector counts every other turn and reports a shake from the third count on, so
        // two shakes take eleven readings.
        for (int i = 0; i < 11; i++) {
            assertEquals(5, instance().state);
            // Readings alternate between +20 and −20 on every axis, so each one reverses
            // direction.
            float g = i % 2 == 0 ? 20 : -20;
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {g, g, g}).build());
        }
        assertEquals(0, instance().state);
    }

    @Test
    public void dismissViewRingsAgainAfterItsMuteTimeAndStaysAudibleOverAPause() throws Exception {
        settings.alertType = AlarmSettings.ALERT_WAKEUP_CACULATION;
        settings.alertTypeExt = "1,2";
        ring(false);
        startService();
        ActivityController<AlertCalculationActivity> screen = Robolectric.buildActivity(AlertCalculationActivity.class,
                shadowOf(context).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.alarm_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing stop on the calculation screen mutes the player while the sums are shown.
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0f);

        // The 30 s of silence are over.
        ReflectionHelpers.setField(screen.get(), "mMuteStartTime", System.currentTimeMillis() - 31000);
        // With mMuteStartTime backdated past 30 seconds, a second of looper time lets the screen
        // restore the volume. The pause and resume then check that it is not muted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(player()).getLeftVolume() > 0);
    }

    @Test
    public void anAlarmDeletedBeforeItsServiceStartsLetsTheDeviceSleep() throws Exception {
        ring(false);
        // Delivering the fire broadcast takes a CPU wake lock, which is held until the service
        // runs.
        assertNotNull(ReflectionHelpers.getStaticField(AlarmAlertWakeLock.class, "sCpuWakeLock"));
        Alarm.deleteAlarm(context, false, alarm.id);
        startService();
        // The service, started after its alarm was deleted, still releases the lock.
        assertNull(ReflectionHelpers.getStaticField(AlarmAlertWakeLock.class, "sCpuWakeLock"));
    }

    @Test
    public void nextAlarmIsPublished() throws Exception {
        // These preferences turn on the next-alarm notification and the system alarm-clock entry.
        AlarmPreferences.getSharedPreferences(context).edit().putBoolean(AlarmPreferences.KEY_NEXT_NOTIFICATION, true)
                .putBoolean(AlarmPreferences.KEY_NEXT_LOCKSCREEN, true).commit();
        AlarmInstance instance = saveItem(false);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The next-alarm notification is posted under tag "alarm.next" with id 0.
        assertEquals(context.getString(R.string.alarm_notify_next), title(shadowOf(nm).getNotification("alarm.next", 0)));
        assertEquals(instance.time, am.getNextAlarmClock().getTriggerTime());
        Intent changed = null;
        // The last NEXT_ALARM_CHANGED broadcast is kept, and its parcelable extra carries the next
        // instance.
        for (Intent i : shadowOf(context).getBroadcastIntents()) {
            if (AlarmNotifications.NEXT_ALARM_CHANGED.equals(i.getAction())) {
                changed = i;
            }
        }
        assertEquals(instance.id, ((AlarmInstance) changed.getParcelableExtra(AlarmNotifications.NEXT_ALARM_EXTRA)).id);
    }

    @Test
    public void widgetShowsTheNextAlarm() throws Exception {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int widget = shadowOf(gm).createWidget(NextAlarmWidgetProvider.class, R.layout.next_alarm_widget);
        // Before any alarm is switched on, the widget shows the none_next_time text.
        assertEquals(context.getString(R.string.none_next_time), text(shadowOf(gm).getViewFor(widget), R.id.next_alarm_time_txt));

        saveItem(false);
        // Lets the widget update, posted to the main looper, run before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = shadowOf(gm).getViewFor(widget);
        // saveItem sets the minutes to 0, so the shown time ends in ":00".
        assertTrue(text(view, R.id.next_alarm_time_txt).endsWith(":00"));
        assertEquals(alarm.label, text(view, R.id.next_alarm_label_txt));
    }

    // ---- helpers

    /**
     * Saves the seeded one-shot item with settings, as the settings screen does: on, ringing on
     * the hour three hours from now.
     */
    private AlarmInstance saveItem(boolean autoDelete) throws Exception {
        Calendar at = Calendar.getInstance();
        // Adding three hours may roll into the next day; only the hour is copied. At 22:30 the
        // alarm becomes 01:00, which the instance places on the following day.
        at.add(Calendar.HOUR_OF_DAY, 3);
        alarm.hour = at.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = 0;
        alarm.enabled = true;
        RepeatSettings repeat = RepeatSettings.getRepeatSettings(cr, alarm.id);
        repeat.autoDelete = autoDelete;
        Alarm.updateAlarm(context, alarm, settings, repeat, null);
        // Lays out the instance times from the saved hour, as the settings screen's save does.
        AlarmStateMgr.fixTimeInstances(context, alarm);
        return instance();
    }

    private AlarmInstance instance() {
        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(cr, alarm.id);
        // Null once the item's instance is gone, as after an auto-delete dismiss.
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** Saves the item and delivers its scheduled notification and fire broadcasts. */
    private AlarmInstance ring(boolean autoDelete) throws Exception {
        saveItem(autoDelete);
        // The first broadcast is the early notification one and the second is the fire one it
        // scheduled. This relies on saveItem putting the alarm more than two hours ahead.
        deliver(next());
        deliver(next());
        return instance();
    }

    private ScheduledAlarm next() {
        // Peeks without removing, so repeated calls see the same alarm until a delivery changes
        // the schedule.
        return shadowOf(am).peekNextScheduledAlarm();
    }

    private ScheduledAlarm scheduled(AlarmInstance instance) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Broadcasts without data are skipped. The others are matched by the instance id
            // parsed from the intent's data URI, and the method returns null when none matches.
            if (i.getData() != null && AlarmInstance.getId(i.getData()) == instance.id) {
                return a;
            }
        }
        return null;
    }

    private static int stateOf(ScheduledAlarm alarm) {
        // Gives -1 when the saved intent has no state extra.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmStateMgr.ALARM_STATE_EXTRA, -1);
    }

    /** Sends the scheduled broadcast as the AlarmManager does and waits for the receiver's work. */
    private void deliver(ScheduledAlarm alarm) throws Exception {
        deliver(alarm.operation);
    }

    private void deliver(android.app.PendingIntent operation) throws Exception {
        operation.send();
        awaitReceivers();
    }

    /** Runs the receivers of the broadcasts sent and waits for the work they hand to AsyncHandler. */
    public static void awaitReceivers() throws InterruptedException {
        // The first idle runs the broadcast receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // A countdown posted to AsyncHandler and awaited for up to ten seconds; the test relies on
        // it running after the work the receivers posted there.
        AsyncHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The final idle runs whatever that background work posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs AlarmService with the last start the engine asked for (stops come first). */
    private void startService() {
        Intent start = null;
        // Drains every queued service start and keeps the last START_ALARM. STOP_ALARM starts are
        // skipped, so they are gone from the queue afterwards.
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) {
            if ("START_ALARM".equals(i.getAction())) {
                start = i;
            }
        }
        // Creates AlarmService and runs one onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();
    }

    /** Starts the service and opens the alert screen it starts, which must be of the given class. */
    private Activity screen(Class<? extends Activity> cls) {
        startService();
        Intent alert = shadowOf(context).getNextStartedActivity();
        // Fails when the engine opened a different alert screen than the alert type should give.
        assertEquals(cls.getName(), alert.getComponent().getClassName());
        return Robolectric.buildActivity(cls, alert).setup().get();
    }

    private MediaPlayer player() {
        // Reads the service's private klaxon and then that klaxon's private player.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mAlarmKlaxon"), "mMediaPlayer");
    }

    private Notification notification(AlarmInstance instance) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Notifications are looked up under tag "alarm", with the instance's hashCode as the id.
        return shadowOf(nm).getNotification("alarm", instance.hashCode());
    }

    private static String title(Notification n) {
        // A missing title comes back as the text "null" rather than as null.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private android.app.PendingIntent action(Notification n, int titleId) {
        for (Notification.Action a : n.actions) {
            // Actions are matched by their title text, and null is returned when no title matches.
            if (context.getString(titleId).equals(String.valueOf(a.title))) {
                return a.actionIntent;
            }
        }
        return null;
    }

    private static void answer(Activity screen, String value) {
        ((TextView) screen.findViewById(R.id.calculation_answer)).setText(value);
        // Types the answer first, then presses OK, which checks the typed text.
        screen.findViewById(R.id.calculation_ok).performClick();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, so views outside the content layout are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
