/*
 * Receives the timer broadcasts and owns the alarm for the next time's up. TIMES_UP marks running
 * timers with no time left as time's up, then rings and posts the time's-up notification.
 * TIMER_STOP resets timers whose time is up. Every action except NOTIF_IN_USE_CANCEL ends in
 * updateTimers, which sets an alarm for the earliest running end, stops the ringing once no timer
 * is up, and shows or cancels the in-use notification. The player, vibrator and volume state are
 * static, so a later stopRinging in the same process undoes an earlier startRinging.
 */
package com.fentavo.acplus.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.NotificationUtils;
import com.fentavo.acplus.utils.SystemVolumeUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rings the timers whose time is up, with the sound, vibration and volume of TimerPreferences,
 * and shows the in-use notification of running timers while the app is away.
 */
public class TimerReceiver extends BroadcastReceiver {
    /**
     * Action of the alarm that updateTimers sets for the earliest running end.
     */
    public static final String TIMES_UP = "times_up";
    /**
     * Action sent by the stop button and by dismissing the time's-up notification.
     */
    public static final String TIMER_STOP = "timer_stop";
    public static final String NOTIF_IN_USE_SHOW = "notif_in_use_show";
    public static final String NOTIF_IN_USE_CANCEL = "notif_in_use_cancel";

    /**
     * The two ids differ so each notification replaces only itself. This one also serves as
     * request code of the content intent.
     */
    private static final int IN_USE_NOTIFICATION_ID = 2147483000;
    private static final int TIMES_UP_NOTIFICATION_ID = 2147483001;

    // Wait and vibrate times in ms, as AlarmKlaxon's weak, middle and strong patterns.
    private static final long[] sWeakPattern = new long[] { 500, 500 };
    private static final long[] sMiddlePattern = new long[] { 1000, 200 };
    /**
     * startRinging plays these with repeat index 0, so each pattern loops until cancel. The strong
     * pattern waits 50 ms and vibrates 2000 ms.
     */
    private static final long[] sStrongPattern = new long[] { 50, 2000 };

    // The ringing outlives onReceive, so it is kept per process.
    private static MediaPlayer sMediaPlayer;
    private static Vibrator sVibrator;
    /**
     * -1 means there is no stream volume for stopRinging to restore.
     */
    private static int sOldVolume = -1;
    /**
     * Result of changeStreamAffected. stopRinging calls restroeStreamAffected only while this is
     * true.
     */
    private static boolean sIsRestoreStreamSetting;
    /**
     * Keeps a second TIMES_UP from starting another player. Only stopRinging clears it.
     */
    private static boolean sIsRinging;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Handled before the timers are loaded, since cancelling needs none of them.
        if (NOTIF_IN_USE_CANCEL.equals(action)) {
            NotificationUtils.getLowNotificationManager(context).cancel(IN_USE_NOTIFICATION_ID);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<TimerObj> timers = new ArrayList<TimerObj>();
        TimerObj.getTimersFromSharedPrefs(prefs, timers);

        if (TIMES_UP.equals(action)) {
            TimerObj timesUp = null;
            for (TimerObj timer : timers) {
                // Marks every running timer at or past zero, not just the first. timesUp ends as
                // the last one in id order, and the notification names that one.
                if (timer.mState == TimerObj.STATE_RUNNING && timer.getTimeLeft() <= 0) {
                    timer.mState = TimerObj.STATE_TIMESUP;
                    // Stored as 0 rather than negative, so addMinute restarts from exactly one
                    // minute.
                    timer.mTimeLeft = 0;
                    timer.writeToSharedPref(prefs);
                    timesUp = timer;
                }
            }
            if (timesUp != null) {
                startRinging(context);
                showTimesUpNotification(context, timesUp);
            }
        } else if (TIMER_STOP.equals(action)) {
            for (TimerObj timer : timers) {
                // Only timers whose time is up go back to their set length. Running and stopped
                // timers are left as they are.
                if (timer.mState == TimerObj.STATE_TIMESUP) {
                    timer.reset();
                    timer.writeToSharedPref(prefs);
                }
            }
        }
        // NOTIF_IN_USE_SHOW needs only this.
        updateTimers(context, timers);
    }

    /**
     * Call after any change to the stored timers: schedules the next time's up, stops the ringing
     * once no timer's time is up, and refreshes the in-use notification.
     */
    public static void updateTimers(Context context) {
        // Loads the timers from the default preferences, where the callers have just written their
        // change.
        ArrayList<TimerObj> timers = new ArrayList<TimerObj>();
        TimerObj.getTimersFromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(context), timers);
        updateTimers(context, timers);
    }

    private static void updateTimers(Context context, ArrayList<TimerObj> timers) {
        // One pass finds the running timer with the smallest end and notes whether any timer is
        // up. Running ends at 5000 and 3000 elapsedRealtime make the 3000 one next.
        TimerObj next = null;
        boolean isTimesUp = false;
        for (TimerObj timer : timers) {
            if (timer.mState == TimerObj.STATE_RUNNING
                    && (next == null || timer.getTimesupTime() < next.getTimesupTime())) {
                next = timer;
            }
            isTimesUp |= timer.mState == TimerObj.STATE_TIMESUP;
        }

        Intent intent = new Intent(context, TimerReceiver.class);
        intent.setAction(TIMES_UP);
        // Same intent and request code 0 every time, so this is one PendingIntent. A new alarm
        // replaces the old one, and cancel matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no running timer, any pending alarm is cancelled.
        if (next == null) {
            am.cancel(pendingIntent);
        } else if (Utils.isMarshmallowOrLater()) {
            // The alarm type uses elapsedRealtime, the same clock as getTimesupTime.
            // setExactAndAllowWhileIdle also fires in Doze, and setExact avoids the inexact set of
            // KitKat and later.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getTimesupTime(), pendingIntent);
        } else if (Utils.isKitKatOrLater()) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getTimesupTime(), pendingIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getTimesupTime(), pendingIntent);
        }

        // Once no timer is up, for example after reset, delete or a minute added, the sound,
        // vibration and time's-up notification end.
        if (!isTimesUp) {
            stopRinging(context);
            NotificationUtils.getTimerNotificationManager(context).cancel(TIMES_UP_NOTIFICATION_ID);
        }

        // AllInOneActivity keeps "notif_app_open" true while it is in the foreground.
        boolean appOpen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notif_app_open", false);
        // The in-use notification shows only while a timer runs and the app is not open.
        if (next == null || appOpen) {
            NotificationUtils.getLowNotificationManager(context).cancel(IN_USE_NOTIFICATION_ID);
        } else {
            Calendar endTime = Calendar.getInstance();
            // The end is turned into wall-clock time from now plus the time left, because
            // getTimesupTime is on elapsedRealtime and cannot be shown as a time of day.
            endTime.setTimeInMillis(System.currentTimeMillis() + next.getTimeLeft());
            NotificationCompat.Builder builder = createNotification(context, NotificationUtils.NM_CHANNEL_LOW,
                    next, context.getString(R.string.timer_notif_ends_at, Utils.getFormattedTime(context, endTime)));
            builder.setOngoing(true);
            NotificationUtils.getLowNotificationManager(context).notify(IN_USE_NOTIFICATION_ID, builder.build());
        }
    }

    private static NotificationCompat.Builder createNotification(Context context, String channelId,
            TimerObj timer, String text) {
        // A tap opens LaunchActivity on the timer tab.
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra(AllInOneActivity.CURRENT_TAB_TAG, AllInOneActivity.TAB_TIMER);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // A null or empty label falls back to the timer title.
        builder.setSmallIcon(R.drawable.ic_tab_timer_off)
                .setContentTitle(timer.mLabel == null || timer.mLabel.length() == 0
                        ? context.getString(R.string.title_timer) : timer.mLabel)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, IN_USE_NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    private static void showTimesUpNotification(Context context, TimerObj timer) {
        Intent intent = new Intent(context, TimerReceiver.class);
        intent.setAction(TIMER_STOP);
        // Shares request code 0 with the TIMES_UP PendingIntent but has a different action, so the
        // two are separate PendingIntents.
        PendingIntent stop = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = createNotification(context, NotificationUtils.NM_CHANNEL_TIMER,
                timer, context.getString(R.string.timer_times_up));
        // Dismissing the notification sends TIMER_STOP just as the stop button does.
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDeleteIntent(stop)
                .addAction(0, context.getString(R.string.timer_stop), stop);
        NotificationUtils.getTimerNotificationManager(context).notify(TIMES_UP_NOTIFICATION_ID, builder.build());
    }

    /**
     * Loops the default alarm sound until stopped. Without "silent" a silent or vibrate ringer
     * mutes it; with it, the alarm stream is kept out of the ringer mode's mute.
     */
    private static void startRinging(Context context) {
        // A second time's up while ringing starts no new sound, though its notification is still
        // posted.
        if (sIsRinging) {
            return;
        }
        sIsRinging = true;
        SharedPreferences prefs = TimerPreferences.getSharedPreferences(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = prefs.getInt(TimerPreferences.KEY_VOLUME, 70);
        // In silent or vibrate ringer mode, "silent" off sets the volume to 0 and skips the sound.
        // "Silent" on with a volume above 0 calls changeStreamAffected.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            if (!prefs.getBoolean(TimerPreferences.KEY_SILENT, true)) {
                volume = 0;
            } else if (volume > 0) {
                sIsRestoreStreamSetting = SystemVolumeUtils.changeStreamAffected(context);
            }
        }

        if (volume > 0) {
            // stopRinging restores the stream volume unless this returned -1.
            sOldVolume = SystemVolumeUtils.changeStreamVolumeToBase(context, audioManager);
            sMediaPlayer = new MediaPlayer();
            try {
                try {
                    // If the default alarm sound fails, reset returns the player to idle and the
                    // bundled fallback ring is used.
                    sMediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                } catch (Exception e) {
                    sMediaPlayer.reset();
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.fallbackring);
                    sMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                // The same curve as AlarmKlaxon: 90 gives 0.5.
                float gain = volume < 100 ? (float) (1 - Math.log(100 - volume) / Math.log(100)) : 1f;
                sMediaPlayer.setVolume(gain, gain);
                // The stream type is set before prepare, as MediaPlayer requires.
                sMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                sMediaPlayer.setLooping(true);
                sMediaPlayer.prepare();
                sMediaPlayer.start();
            } catch (Exception e) {
                // On any failure the sound stays off, but sIsRinging stays true and the vibration
                // below still runs.
                Log.e("Failed to play the timer sound", e);
                sMediaPlayer.release();
                sMediaPlayer = null;
            }
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration does not depend on the volume. It needs the vibrate setting and a device
        // vibrator.
        if (prefs.getBoolean(TimerPreferences.KEY_VIBRATE, false) && vibrator.hasVibrator()) {
            sVibrator = vibrator;
            // Strength is stored as a string. "1" is middle, "2" is strong, and "0" or any other
            // number is weak.
            switch (Integer.parseInt(prefs.getString(TimerPreferences.KEY_VIBRATE_STRENGTH, "0"))) {
            case 1: // Middle
                sVibrator.vibrate(sMiddlePattern, 0);
                break;
            case 2: // Strong
                sVibrator.vibrate(sStrongPattern, 0);
                break;
            default: // Weak
                sVibrator.vibrate(sWeakPattern, 0);
                break;
            }
        }
    }

    private static void stopRinging(Context context) {
        // Each part is undone only if startRinging set it, so a call with nothing ringing just
        // clears the flag.
        sIsRinging = false;
        if (sMediaPlayer != null) {
            sMediaPlayer.stop();
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
        if (sVibrator != null) {
            sVibrator.cancel();
            sVibrator = null;
        }
        if (sOldVolume != -1) {
            SystemVolumeUtils.restoreStreamVolume((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            sOldVolume = -1;
        }
        if (sIsRestoreStreamSetting) {
            sIsRestoreStreamSetting = false;
            SystemVolumeUtils.restroeStreamAffected(context);
        }
    }
}
