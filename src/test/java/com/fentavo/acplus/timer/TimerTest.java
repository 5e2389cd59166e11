/*
 * Drives the timer tab of AllInOneActivity under Robolectric. Time is advanced with idle, and the
 * timer's alarm is fired by sending the PendingIntent from Robolectric's AlarmManager. The ringer
 * is checked through the media players created, the vibrator and the notifications by channel.
 * Before each test the default alarm sound is registered as playable, and every MediaPlayer
 * created is collected. The tests cover keypad setup with pause, plus-one, reset and delete;
 * ringing with the stored volume and vibration and with the app away; the silent ringer; and boot.
 * tap and idle are public and shared with the stopwatch tests.
 */
package com.fentavo.acplus.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J20a: the Timer tab. A timer is set on the keypad, started, paused and reset there; at zero the
 * broadcast AlarmManager sends reaches TimerReceiver, which rings with TimerPreferences' sound,
 * volume and vibration; while the app is away an ongoing notification shows the running timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ActivityController<AllInOneActivity> controller;
    private AllInOneActivity activity;

    @Before
    public void openTimerTab() {
        // Without media info for this Uri, Robolectric's MediaPlayer could not prepare the default
        // alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects every player created, so a test can check the last one or that none was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(AllInOneActivity.class, new Intent(context, AllInOneActivity.class)
                .putExtra(AllInOneActivity.CURRENT_TAB_TAG, AllInOneActivity.TAB_TIMER)).setup();
        activity = controller.get();
        idle(0);
    }

    @Test
    public void timerIsSetStartedPausedAndReset() {
        // Keys 1 and 0 set ten seconds, shown as 00:10.
        setAndStart(1, 0);
        assertEquals("Stop", text(R.id.timer_state));
        assertEquals("00:10", text(R.id.timer_time));
        // The alarm is due 10 s after now, allowing 100 ms either way.
        assertEquals(10000, scheduled().triggerAtTime - SystemClock.elapsedRealtime(), 100);

        idle(4000);
        assertEquals("00:06", text(R.id.timer_time));
        // A tap while running pauses the timer: the time stays at 00:06 and the alarm is
        // cancelled.
        tap(activity.findViewById(R.id.timer_time));
        idle(5000);
        assertEquals("Start", text(R.id.timer_state));
        assertEquals("00:06", text(R.id.timer_time));
        assertNull(scheduled());

        // Resumed, then one minute added: 6 s plus 60 s gives 01:06 and an alarm 66 s ahead.
        tap(activity.findViewById(R.id.timer_time));
        activity.findViewById(R.id.timer_plus_one).performClick();
        idle(0);
        assertEquals("01:06", text(R.id.timer_time));
        assertEquals(66000, scheduled().triggerAtTime - SystemClock.elapsedRealtime(), 100);
        // Reset puts back the set length, 00:10, and cancels the alarm.
        activity.findViewById(R.id.timer_reset).performClick();
        idle(0);
        assertEquals("00:10", text(R.id.timer_time));
        assertEquals("Start", text(R.id.timer_state));
        assertNull(scheduled());

        // With the only timer deleted, the list is empty and the setup keypad shows again.
        activity.findViewById(R.id.timer_delete).performClick();
        idle(0);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.timer_list)).getChildCount());
        assertTrue(activity.findViewById(R.id.timer_setup).isShown());
    }

    @Test
    public void timerRingsAtZeroWithItsSettingsAndShowsWhileAway() throws Exception {
        // The assertions below expect a stored volume of 90 to play at 0.5, and this vibration
        // strength to give the pattern {50, 2000}.
        TimerPreferences.getSharedPreferences(context).edit().putInt(TimerPreferences.KEY_VOLUME, 90)
                .putBoolean(TimerPreferences.KEY_VIBRATE, true).putString(TimerPreferences.KEY_VIBRATE_STRENGTH, "2")
                .apply();
        setAndStart(5);

        // Away from the app the running timer is shown; back in it, not.
        controller.pause();
        // Paused, the running timer shows on the low channel; resumed, that notification goes
        // away.
        idle(0);
        assertEquals(activity.getString(R.string.title_timer), title(NotificationUtils.NM_CHANNEL_LOW));
        controller.resume();
        idle(0);
        assertNull(title(NotificationUtils.NM_CHANNEL_LOW));
        controller.pause();
        // The activity is paused again, so the ring happens with the app away.
        ringAfter(5000);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {50, 2000}, shadowOf(vibrator).getPattern());
        Notification timesUp = notification(NotificationUtils.NM_CHANNEL_TIMER);
        assertEquals(activity.getString(R.string.timer_times_up),
                timesUp.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While ringing, the running-timer notification is no longer shown.
        assertNull(title(NotificationUtils.NM_CHANNEL_LOW));

        // Its Stop action ends the ringing and puts the timer back to its length.
        timesUp.actions[0].actionIntent.send();
        // The Stop action releases the player, stops the vibration and removes the times-up
        // notification.
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(notification(NotificationUtils.NM_CHANNEL_TIMER));
        controller.resume();
        idle(0);
        // The timer shows its set length of 5 s again.
        assertEquals("00:05", text(R.id.timer_time));
    }

    @Test
    public void silentRingerMutesTheTimerUnlessSilentIsOn() throws Exception {
        ContentResolver cr = context.getContentResolver();
        // The alarm stream's bit in the system mask of streams that the silent ringer affects.
        int alarmBit = 1 << AudioManager.STREAM_ALARM;
        // The ringer is made to mute alarms and set to silent, and the timer's silent option is
        // turned off.
        Settings.System.putInt(cr, "mode_ringer_streams_affected", alarmBit);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        TimerPreferences.getSharedPreferences(context).edit().putBoolean(TimerPreferences.KEY_SILENT, false).apply();
        setAndStart(1);
        ringAfter(1000);
        // No player was created, yet the timer still shows that its time is up.
        assertTrue(players.isEmpty());
        assertEquals(activity.getString(R.string.timer_times_up), text(R.id.timer_state));
        // A touch on the time of a timer whose time is up resets it.
        tap(activity.findViewById(R.id.timer_time));
        idle(0);
        assertNull(notification(NotificationUtils.NM_CHANNEL_TIMER));

        // With the silent option on, the next tap starts the timer again.
        TimerPreferences.getSharedPreferences(context).edit().putBoolean(TimerPreferences.KEY_SILENT, true).apply();
        tap(activity.findViewById(R.id.timer_time));
        ringAfter(1000);
        assertTrue(players.get(0).isPlaying());
        // While ringing, the alarm bit is cleared from the mask so the sound plays.
        assertEquals(0, Settings.System.getInt(cr, "mode_ringer_streams_affected") & alarmBit);
        tap(activity.findViewById(R.id.timer_time));
        idle(0);
        // Stopping the ring with a tap restores the alarm bit.
        assertEquals(alarmBit, Settings.System.getInt(cr, "mode_ringer_streams_affected") & alarmBit);
    }

    @Test
    public void bootPutsTimersBackToTheirLength() throws Exception {
        // The timer runs for 4 s before the boot broadcast arrives.
        setAndStart(1, 0);
        idle(4000);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // InitReceiver works on AsyncHandler's thread; this runs after it.
        CountDownLatch done = new CountDownLatch(1);
        // AsyncHandler runs its posts in order, so once this countdown runs, the boot work posted
        // earlier has finished.
        AsyncHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle(0);
        // After boot, the running timer is back at its full 10 s and stopped.
        assertEquals("00:10", text(R.id.timer_time));
        assertEquals("Start", text(R.id.timer_state));
    }

    /**
     * Lets the time pass, then sends the scheduled alarm's PendingIntent. scheduled() must not be
     * null here.
     */
    private void ringAfter(long millis) throws Exception {
        idle(millis);
        scheduled().operation.send();
        idle(0);
    }

    private void setAndStart(int... digits) {
        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.timer_keypad);
        for (int digit : digits) {
            // The keypad children run 1 to 9 at indexes 0 to 8, and 0 is at index 9.
            keypad.getChildAt(digit == 0 ? 9 : digit - 1).performClick();
        }
        activity.findViewById(R.id.timer_setup_start).performClick();
        idle(0);
    }

    /**
     * Advances the main looper's clock by the given time, running every task that falls due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the middle of the circle, as TextTimerView's virtual button wants. */
    public static void tap(View view) {
        // Down and up at the view's centre. The event times are 0, so the touch is as short as
        // possible.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // The next alarm scheduled through AlarmManager, or null when none is scheduled.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * The first posted notification on the channel, or null if there is none.
     */
    private Notification notification(String channel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    private String title(String channel) {
        Notification notification = notification(channel);
        // The title of that notification, or null if none is posted on the channel.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
