/*
 * Checks how the app reacts to the boot-completed and time-zone-changed broadcasts under
 * Robolectric. setUp switches on the seeded normal alarm and keeps its first instance. Each test
 * then empties or outdates what the AlarmManager shadow holds, sends a broadcast and waits on
 * AlarmEngineTest.awaitReceivers. It then reads the instance back through the content resolver and
 * compares it with the scheduled alarm or with its stored state.
 */
package com.fentavo.acplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmEngineTest;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmStateMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * InitReceiver as the system starts it: after a boot or a time-zone change every enabled alarm is
 * registered with the AlarmManager again, and state changes scheduled before are out of date.
 */
@RunWith(RobolectricTestRunner.class)
public class InitReceiverTest {
    private Application context;
    private AlarmManager am;
    private AlarmInstance instance;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The seeded item is switched on; the AlarmManager holds nothing, as after a reboot.
        for (Alarm alarm : Alarm.getAlarms(context.getContentResolver(), null, null, null)) {
            if (alarm.isNormalItem()) {
                Alarm.enableAlarm(context, alarm, true);
                // get(0) fails if enabling created no instance. If several normal items were
                // seeded, instance would hold the first instance of the last one.
                instance = AlarmInstance.getInstancesByAlarmId(context.getContentResolver(), alarm.id).get(0);
            }
        }
    }

    @Test
    public void bootAndTimeZoneChangeRegisterEnabledAlarmsAgain() throws Exception {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Cancels everything the shadow holds before each broadcast, so the alarm peeked
            // afterwards can only come from the registration that this broadcast made.
            for (ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
                am.cancel(scheduled.operation);
            }
            context.sendBroadcast(new Intent(action));
            AlarmEngineTest.awaitReceivers();

            // The instance is read fresh from the provider, because the receiver may have moved
            // its time.
            long time = AlarmInstance.getInstance(context.getContentResolver(), instance.id).time;
            ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
            assertEquals(instance.id, AlarmInstance.getId(shadowOf(next.operation).getSavedIntent().getData()));
            // Accepts either the instance's own time or exactly two hours before it (2 × 3,600,000
            // ms = 7,200,000 ms).
            assertTrue(next.triggerAtTime == time || next.triggerAtTime == time - 2 * 3600000L);
        }
    }

    @Test
    public void stateChangeScheduledBeforeABootIsIgnored() throws Exception {
        // Created before the boot. Sending it after the boot must leave the state unchanged.
        Intent old = AlarmStateMgr.createStateChangeIntent(context, AlarmStateMgr.ALARM_MANAGER_TAG, instance, 5);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmEngineTest.awaitReceivers();

        context.sendBroadcast(old);
        AlarmEngineTest.awaitReceivers();
        assertTrue(AlarmInstance.getInstance(context.getContentResolver(), instance.id).state != 5);
        // An identical intent created after the boot does move the instance to state 5. So the
        // earlier refusal came from the intent's age, not from the state itself.
        context.sendBroadcast(AlarmStateMgr.createStateChangeIntent(context, AlarmStateMgr.ALARM_MANAGER_TAG, instance, 5));
        AlarmEngineTest.awaitReceivers();
        assertEquals(5, AlarmInstance.getInstance(context.getContentResolver(), instance.id).state);
    }
}
