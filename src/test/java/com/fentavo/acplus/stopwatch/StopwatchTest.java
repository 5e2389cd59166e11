/*
 * Drives the stopwatch tab of AllInOneActivity under Robolectric. Time passes only through the
 * shared idle helper, which advances the main looper's clock, and the time is started and stopped
 * through the shared tap helper. One test runs a start, two laps, a stop and a reset, reading the
 * time, state and lap texts. The other pauses and resumes the activity, then runs each service
 * start it sent through StopwatchService to check the notification.
 */
package com.fentavo.acplus.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fentavo.acplus.timer.TimerTest.idle;
import static com.fentavo.acplus.timer.TimerTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J20b: the StopWatch tab. The stopwatch starts and stops with a touch of its time, takes laps
 * while running, resets while stopped, and shows a notification while it runs with the app away.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built in each instance, so every test gets a fresh activity, already resumed and showing the
     * stopwatch tab.
     */
    private final ActivityController<AllInOneActivity> controller = Robolectric.buildActivity(AllInOneActivity.class,
            new Intent(context, AllInOneActivity.class)
                    .putExtra(AllInOneActivity.CURRENT_TAB_TAG, AllInOneActivity.TAB_STOPWATCH)).setup();
    private final AllInOneActivity activity = controller.get();

    @Test
    public void stopwatchStartsTakesLapsStopsAndResets() {
        tap(activity.findViewById(R.id.stopwatch_time));
        // Timeline: lap 1 at 1.5 s, lap 2 at 3.5 s, stop at 4.0 s. The 3 s idled after the stop
        // must not change the time.
        idle(1500);
        activity.findViewById(R.id.stopwatch_lap).performClick();
        idle(2000);
        activity.findViewById(R.id.stopwatch_lap).performClick();
        idle(500);
        tap(activity.findViewById(R.id.stopwatch_time));
        idle(3000);
        // Each step of the test clock may take a frame (~15 ms) more, so hundredths are loose.
        assertTrue(text(R.id.stopwatch_time).matches("00:04\\.0\\d"));
        assertEquals("Start", text(R.id.stopwatch_state));
        // Newest lap first, each with its own length and its total. Lap 2 is 2.0 s long at a total
        // of 3.5 s, and lap 1 is 1.5 s at 1.5 s.
        assertTrue(text(R.id.stopwatch_laps).matches(
                activity.getString(R.string.stopwatch_lap_format, 2, "00:02\\.0\\d", "00:03\\.5\\d") + "\n"
                + activity.getString(R.string.stopwatch_lap_format, 1, "00:01\\.5\\d", "00:01\\.5\\d") + "\n"));

        // Reset while stopped clears both the time and the laps.
        activity.findViewById(R.id.stopwatch_reset).performClick();
        idle(0);
        assertEquals("00:00.00", text(R.id.stopwatch_time));
        assertEquals("", text(R.id.stopwatch_laps));
    }

    @Test
    public void runningStopwatchShowsWhileAway() {
        tap(activity.findViewById(R.id.stopwatch_time));
        idle(0);
        // Pausing while running starts the service, which the next line runs so its notification
        // is posted.
        controller.pause();
        runStartedService();
        Notification notification = notification();
        assertEquals(activity.getString(R.string.stopwatch_notif_running),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification counts with a chronometer rather than a fixed time.
        assertEquals(Boolean.TRUE, notification.extras.get(Notification.EXTRA_SHOW_CHRONOMETER));

        // After a resume, the service start it sends removes the notification.
        controller.resume();
        runStartedService();
        assertNull(notification());
    }

    /** Runs StopwatchService with each intent the activity started it with, in order. */
    private void runStartedService() {
        Intent intent;
        // Drains the started-service queue. Each intent gets a freshly created service and one
        // start command.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Robolectric.buildService(StopwatchService.class, intent).create().startCommand(0, 1);
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, or null if there is none.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
