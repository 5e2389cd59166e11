/*
 * A started, unbound service: each start command posts or cancels one ongoing notification from
 * its action and the stopwatch state in the default preferences, then asks to stop.
 */
package com.fentavo.acplus.stopwatch;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.NotificationUtils;

/**
 * Shows the notification of a running stopwatch on "show_notification" (the app went away) and
 * removes it on "kill_notification" (the app is back), then stops.
 */
public class StopwatchService extends Service {
    /**
     * Fixed id, so a later command cancels the notification an earlier one posted; it is also the
     * PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 2147483002;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = NotificationUtils.getLowNotificationManager(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A null intent, any other action or a stopwatch that is not running all lead to
        // cancelling.
        if (intent != null && "show_notification".equals(intent.getAction())
                && prefs.getInt(StopwatchFragment.PREF_STATE, StopwatchFragment.STATE_RESET)
                        == StopwatchFragment.STATE_RUNNING) {
            // Tapping the notification opens LaunchActivity with the stopwatch tab selected.
            Intent tabIntent = new Intent(this, LaunchActivity.class);
            tabIntent.putExtra(AllInOneActivity.CURRENT_TAB_TAG, AllInOneActivity.TAB_STOPWATCH);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.NM_CHANNEL_LOW);
            // The chronometer counts on from the stopwatch's time.
            builder.setSmallIcon(R.drawable.ic_tab_stopwatch_off)
                    .setContentTitle(getString(R.string.title_stopwatch))
                    .setContentText(getString(R.string.stopwatch_notif_running))
                    .setWhen(System.currentTimeMillis() - StopwatchFragment.getElapsedTime(prefs))
                    .setUsesChronometer(true)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, tabIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            nm.notify(NOTIFICATION_ID, builder.build());
        } else {
            nm.cancel(NOTIFICATION_ID);
        }
        // stopSelf(startId) stops only if no newer start command has arrived; START_NOT_STICKY
        // keeps the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
