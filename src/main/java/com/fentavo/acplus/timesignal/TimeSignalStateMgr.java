/*
 * Moves each TimeSignalInstance through numbered states, using the numbering that
 * setTimeSignalState maps to its setters. Each state is saved with
 * TimeSignalInstance.updateInstance, and an exact alarm is armed that broadcasts back to this
 * receiver with the next state to enter. registerInstance compares now with the instance's
 * notification, fire and timeout times to choose a state, while setTimeSignalState jumps straight
 * to one. Alarms are keyed by instance.hashCode() and stamped with the current global intent id,
 * and handleIntent drops broadcasts whose id no longer matches. After changes,
 * updateNextTimeSignal finds the soonest upcoming enabled instance and refreshes the next-signal
 * notification and broadcast.
 */
package com.fentavo.acplus.timesignal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;

import com.fentavo.acplus.utils.AsyncHandler;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class TimeSignalStateMgr extends BroadcastReceiver {
    /**
     * Extra that carries the target state number. When it is absent, the receiver re-evaluates the
     * instance from its times instead.
     */
    public static final String TIMESIGNAL_STATE_EXTRA = "intent.extra.timesignal.state";
    public static final String TIMESIGNAL_MANAGER_TAG = "TIMESIGNAL_MANAGER";
    public static final String CHANGE_STATE_ACTION = "change_timesignal_state";

    /**
     * Extra that stamps each alarm intent with the global intent id that was current when the
     * intent was built.
     */
    private static final String TIMESIGNAL_GLOBAL_ID_EXTRA = "intent.extra.timesignal.global.id";

    public static void registerInstance(Context context, TimeSignal ts,
            TimeSignalInstance instance, boolean updateTS) {
        // An id of -1 is skipped with no change. Because this return comes before the try, the
        // next-signal refresh does not run even when updateTS is true.
        if(instance.id == -1L) {
            return;
        }

        // A disabled parent, or a disabled instance, goes to state 0. ts may be null, and then
        // only the instance's own flag decides.
        if((ts != null && !ts.enabled) || !instance.enabled) {
           setDisableState(context, instance, updateTS);
           return;
        }

        try {
            Calendar current = Calendar.getInstance();
            Calendar tiemSignalTime = instance.getTimeSignalTime(context);
            // With no fire time the instance is parked silent. Its notification is cleared only if
            // it had already reached state 4 or later.
            if(tiemSignalTime == null) {
                setSilentState(context, instance, false,
                        (instance.state > 3));
                return;
            }

            Calendar timeout = instance.getTimeout(context);
            Calendar noticationTime = instance.getNotificationTime(context);
            // an instance still firing and not yet timed out keeps firing
            if(instance.state == 4 && (timeout == null || !current.after(timeout))) {
                setFiredState(context, instance);
            } else if (current.after(timeout)) {
                setDismissState(context, instance, false);
            } else if (current.after(tiemSignalTime)) {
                setFiredState(context, instance);
            } else if (instance.notificationTime != 0
                    && current.after(noticationTime)) {
                // An instance already in state 3 stays hidden and only re-arms its fire alarm,
                // instead of showing the notification again.
                if(instance.state == 3) {
                    setHideNotificationState(context, instance, true);
                } else {
                    setNotificationState(context, instance, false);
                }
            } else {
                setSilentState(context, instance, false,
                        (instance.state > 3));
            }
        } finally {
            // Runs in finally, so the next-signal refresh happens even if a state setter throws.
            if(updateTS) {
                TimeSignalStateMgr.updateNextTimeSignal(context);
            }
        }
    }

    public static void updateNextTimeSignal(Context context) {
        // next is null when no enabled instance lies in the future. It is passed on unchanged to
        // both the notification and the broadcast.
        TimeSignalInstance next = getNextTimeSignalInstance(context);

        if (TimeSignalPreferences.isShowNextNotification(context)) {
            TimeSignalNotifications.showNextNotification(context, next);
        }
        TimeSignalNotifications.broadcastNextTimeSignal(context, next);
    }

    public static void updateNextNotification(Context context, boolean state) {
        TimeSignalInstance next = null;
        // With state false, no query is made and null is passed to the notification.
        if(state) {
            next = getNextTimeSignalInstance(context);
        }

        TimeSignalNotifications.showNextNotification(context, next);
    }

    public static TimeSignalInstance getNextTimeSignalInstance(Context context) {
        ContentResolver resolver = context.getContentResolver();
        List<TimeSignal> eTS = TimeSignal.getTimeSignals(resolver, "enabled=1");

        // The search is linear over enabled parents and their enabled instances. Only times
        // strictly after now count, and ties keep the first one found. Example at 10:00 with
        // instances at 09:00, 10:00, 10:30 and 11:00: the result is the 10:30 instance.
        long min = Long.MAX_VALUE;
        long current = System.currentTimeMillis();
        TimeSignalInstance timesignal = null;
        for(TimeSignal ts : eTS) {
            List<TimeSignalInstance> instances = TimeSignalInstance
                    .getInstances(
                        resolver,
                        "ts_id=" + ts.id + " AND enabled=1");

            for(TimeSignalInstance ti : instances) {
                long tiTime = ti.getTimeSignalTimeMillis(context);
                if(tiTime < min && tiTime > current) {
                    min = tiTime;
                    timesignal = ti;
                }
            }
        }

        return timesignal;
    }

    public static void unregisterInstance(Context context, TimeSignalInstance instance) {
        // A failure to stop playback is only logged, so clearing the notification and cancelling
        // the alarm still run.
        try {
            TimeSignalService.stopTimeSignal(context, instance);
        } catch (Exception e) {
            Log.e("stop time signal error.", e);
        }
        TimeSignalNotifications.clearNotification(context, instance);
        cancelScheduledInstance(context, instance);
    }

    public static void unregisterAllInstance(Context context, long tsid) {
        List<TimeSignalInstance> instances = TimeSignalInstance.getInstancesByTimeSignalId(context.getContentResolver(), tsid);
        for(TimeSignalInstance instance : instances) {
            unregisterInstance(context, instance);
        }
    }

    public static void setTimeSignalState(
            Context context, TimeSignalInstance instance, int state) {
        // Cases 1 to 4 store those numbers in instance.state. Case 0 stores 0, while 5 and 6
        // unregister the instance and hand it to updateParentTimeSignal.
        switch(state) {
            case 0:
                setDisableState(context, instance, true);
                break;
            case 1:
                setSilentState(context, instance, true, true);
                break;
            case 2:
                setNotificationState(context, instance, true);
                break;
            case 3:
                setHideNotificationState(context, instance, true);
                break;
            case 4:
                setFiredState(context, instance);
                break;
            case 5:
                setDismissState(context, instance, true);
                break;
            case 6:
                setMissedState(context, instance, -1);
                break;
            default:
                Log.e("Trying to change to unknown time signal state: " + state);
                break;
        }
    }

    private static void updateParentTimeSignal(Context context, TimeSignalInstance instance)
            throws RemoteException, OperationApplicationException {
        // Check to see if we still have an parent time signal that needs adjusting.
        TimeSignal timesignal = TimeSignal.getTimeSignal(context.getContentResolver(), instance.tsId);
        // If the parent no longer exists, the orphaned instance is deleted.
        if(timesignal == null) {
            TimeSignalInstance.deleteInstance(context, instance);
        } else {
            // A repeating parent moves the instance to its next occurrence if the parent is
            // enabled. Otherwise the instance is parked at state 0 with time 0, and is not
            // deleted.
            if(timesignal.daysOfWeek.isRepeat()) {
                if(timesignal.enabled) {
                    setInstanceTime(context, instance, timesignal);
                    setSilentState(context, instance, false, false);
                } else {
                    instance.state = 0;
                    instance.time = 0;
                    instance.enabled = false;
                    TimeSignalInstance.updateInstance(context, instance);
                }
            } else if(timesignal.enabled && timesignal.isSPDGroup()) {
                setInstanceTime(context, instance, timesignal);
                setSilentState(context, instance, false, false);
            } else {
                // Any other parent is treated as one-shot. With auto-delete on, a group loses only
                // this instance, while a non-group parent is deleted whole.
                if(timesignal.isAutoDelete()) {
                    // delete time signal from database
                    if(timesignal.isGroup()) {
                        TimeSignalInstance.deleteInstance(context, instance);
                    } else {
                        TimeSignal.deleteTimeSignal(context, timesignal);
                    }
                } else {
                    // Only normal items have the parent's enabled flag turned off. The instance
                    // itself is parked in every case.
                    if(timesignal.isNormalItem()) {
                        TimeSignal.enableTimeSignal(context, timesignal, false);
                    }

                    instance.state = 0;
                    instance.time = 0;
                    instance.enabled = false;
                    TimeSignalInstance.updateInstance(context, instance);
                }
            }
        }
    }

    private static void setInstanceTime(Context context, TimeSignalInstance instance, TimeSignal timesignal) {
        long current = System.currentTimeMillis();
        // If the stored fire time has already passed, the time is recomputed by caculateTSTime.
        // Otherwise the search starts one day after the still-future fire time. Example: a pending
        // Monday 8:00 makes daysOfWeek search from Tuesday 8:00 onward.
        if(instance.getTimeSignalTimeMillis(context) <= current) {
            instance.time = instance.caculateTSTime(context);
        } else {
            Calendar cal = instance.getTimeSignalTime(context);
            cal.add(Calendar.DATE, 1);
            instance.time = timesignal.daysOfWeek
                    .caculateNextItem(context, cal, instance.hour, instance.minutes).getTimeInMillis();
        }
    }

    public static void setMissedState(Context context, TimeSignalInstance instance, int state) {
        // Stop and unschedule this instance.
        unregisterInstance(context, instance);

        // The missed notification is shown after unregisterInstance, because that call clears the
        // instance's notification and would otherwise remove it.
        TimeSignalNotifications.showMissedNotification(context, instance, state);
        try {
            // Update the time signal as well.
            updateParentTimeSignal(context, instance);
        } catch (Exception e) {
            Log.e("Failed to update parent time signal.", e);
        } finally {
            // The next-signal refresh always runs here, unlike in setDismissState, where updateTS
            // decides.
            updateNextTimeSignal(context);
        }
    }

    private static void setDismissState(Context context, TimeSignalInstance instance, boolean updateTS) {
        // Stop and unschedule this instance.
        unregisterInstance(context, instance);

        try {
            // Update the time signal as well.
            updateParentTimeSignal(context, instance);
        } catch (Exception e) {
            Log.e("Failed to update parent time signal.", e);
        } finally {
            if(updateTS) {
                updateNextTimeSignal(context);
            }
        }
    }

    private static void setFiredState(Context context, TimeSignalInstance instance) {
        // The fired state is saved before the service starts, so a later re-evaluation with the
        // timeout not yet passed keeps it firing.
        instance.state = 4;
        TimeSignalInstance.updateInstance(context, instance);

        TimeSignalService.startTimeSignal(context, instance);
        // A fired instance's time is no longer after now, so the refresh moves on to the following
        // instance.
        updateNextTimeSignal(context);
    }

    private static void setHideNotificationState(Context context, TimeSignalInstance instance, boolean cancell) {
        Calendar tiemoutTime = instance.getFireTime(context);
        // With no fire time the instance falls back to state 1 and no alarm is armed. Otherwise it
        // is state 3, with an alarm that moves it to 4 at the fire time.
        instance.state = tiemoutTime == null ? 1 : 3;
        TimeSignalInstance.updateInstance(context, instance);

        if(cancell) {
            TimeSignalNotifications.clearNotification(context, instance);
        }
        if(tiemoutTime != null) {
            scheduleInstanceStateChange(context, tiemoutTime, instance,
                    4);
        }
    }

    private static void setNotificationState(Context context, TimeSignalInstance instance, boolean sound) {
        Calendar tiemoutTime = instance.getFireTime(context);
        // The priority notification is shown only when a fire time exists. sound is true for
        // explicit state changes and false when reached from registerInstance.
        instance.state = tiemoutTime == null ? 1 : 2;
        TimeSignalInstance.updateInstance(context, instance);

        if(tiemoutTime != null) {
            TimeSignalNotifications.showPriorityNotification(context, instance, sound);
            scheduleInstanceStateChange(context, tiemoutTime, instance,
                    4);
        }
    }

    private static void setSilentState(Context context,
            TimeSignalInstance instance, boolean updateTS, boolean cancell) {
        // When a notification offset is set, the instance goes to state 1 and an alarm moves it to
        // state 2 at the notification time. With no offset, the hidden-notification path arms the
        // fire alarm directly.
        if(instance.notificationTime != 0) {
            instance.state = 1;
            Calendar noticationTime = instance.getNotificationTime(context);
            TimeSignalInstance.updateInstance(context, instance);

            if(cancell) {
                TimeSignalNotifications.clearNotification(context, instance);
            }
            if(noticationTime != null) {
                scheduleInstanceStateChange(context, noticationTime, instance,
                    2);
            }
        } else {
            setHideNotificationState(context, instance, cancell);
        }

        if(updateTS) {
            updateNextTimeSignal(context);
        }
    }

    private static void setDisableState(Context context,
            TimeSignalInstance instance, boolean updateTS) {
        // Time is reset to 0, but instance.enabled is left as it was.
        unregisterInstance(context, instance);

        instance.state = 0;
        instance.time = 0;
        TimeSignalInstance.updateInstance(context, instance);

        if(updateTS) {
            updateNextTimeSignal(context);
        }
    }

    private static void scheduleInstanceStateChange(Context context, Calendar time,
            TimeSignalInstance instance, int state) {
        long timeInMillis = time.getTimeInMillis();
        Intent intent = createStateChangeIntent(context,
                TIMESIGNAL_MANAGER_TAG, instance, state);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // The request code is instance.hashCode(), and extras are not part of PendingIntent
        // identity. Scheduling again for the same instance therefore replaces the earlier alarm
        // and updates its state extra through FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                instance.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle also fires during Doze, and setExact avoids alarm batching on
        // KitKat and later. On older systems set is already exact.
        if(Utils.isMarshmallowOrLater()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else if(Utils.isKitKatOrLater()) {// KitKat or later
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else { // earlier versions
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    private static void cancelScheduledInstance(Context context, TimeSignalInstance instance) {
        // A null state is enough here, because matching uses action, data, category and request
        // code only. The cancel works only if instance.hashCode() returns the value it had when
        // the alarm was scheduled.
        Intent intent = createStateChangeIntent(context,
                TIMESIGNAL_MANAGER_TAG, instance, null);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                instance.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public static Intent createStateChangeIntent(Context context, String tag,
            TimeSignalInstance instance, Integer state) {

        Intent intent = TimeSignalInstance.createIntent(context,
                TimeSignalStateMgr.class, instance.id);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        // The current global id is stamped on each intent at build time. handleIntent later
        // compares it to decide whether the alarm still counts.
        intent.putExtra(TIMESIGNAL_GLOBAL_ID_EXTRA, Utils.getGlobalIntentId(context));
        if(state != null) {
            intent.putExtra(TIMESIGNAL_STATE_EXTRA, state.intValue());
        }

        return intent;
    }

    public static void fixTimeInstances(Context context, boolean includeTimeout) {
        ContentResolver resolver = context.getContentResolver();
        List<TimeSignal> eTS = TimeSignal.getTimeSignals(resolver, "enabled=1");
        for(TimeSignal ts: eTS) {
            String selection = "ts_id=" + ts.id + " and enabled=1";
            if(includeTimeout) {
                // only instances more than 5 minutes overdue or more than 12 hours ahead
                selection += " and time>0 and (time<=" + (System.currentTimeMillis() - 300000L)
                        + " or time>=" + (System.currentTimeMillis() + 43200000L) + ")";
            }
            List<TimeSignalInstance> instances = TimeSignalInstance.getInstances(resolver, selection);
            for(TimeSignalInstance instance : instances) {
                // updateTS is false for each instance, so the next-signal refresh runs once after
                // the loop.
                TimeSignalStateMgr.registerInstance(context, ts, instance, false);
            }
        }
        TimeSignalStateMgr.updateNextTimeSignal(context);
    }

    public static void fixTimeInstances(Context context, TimeSignal ts, boolean updateTS) {
        List<TimeSignalInstance> instances = TimeSignalInstance.getInstancesByTimeSignalId(context.getContentResolver(), ts.id);
        for(TimeSignalInstance instance : instances) {
            // Only instances enabled under an enabled parent are reset to state 1. Their time is
            // recomputed from now, with 0 when no next day exists. Others are registered as they
            // are, which disables them.
            if(ts.enabled && instance.enabled) {
                instance.state = 1;
                Calendar nextTime = ts.daysOfWeek.caculateNextItem(context, null, instance.hour, instance.minutes);
                if(nextTime == null) instance.time = 0;
                else instance.time = nextTime.getTimeInMillis();
            }
            TimeSignalStateMgr.registerInstance(context, ts, instance, false);
        }

        if(updateTS) {
            TimeSignalStateMgr.updateNextTimeSignal(context);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The partial wake lock holds
        // the CPU until the posted task has handled the intent, and both are released only after
        // handleIntent finishes.
        final BroadcastReceiver.PendingResult result = goAsync();
        final PowerManager.WakeLock wl = TimeSignalService.createPartialWakeLock(context);
        wl.acquire();
        AsyncHandler.post(new Runnable() {
            @Override public void run() {
                handleIntent(context, intent);
                result.finish();
                wl.release();
            }
        });
    }

    /* handles all the action from the intents */
    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if(CHANGE_STATE_ACTION.equals(action)) {

            Uri uri = intent.getData();
            ContentResolver resolver = context.getContentResolver();
            TimeSignalInstance tInstance = TimeSignalInstance.getInstance(resolver, TimeSignalInstance.getId(uri));
            // This happens when the instance was deleted after its alarm was armed.
            if(tInstance == null) {
                Log.e("Can not change state for unknown time signal instance: " + uri);
                return;
            }

            // Get the time signal state.
            int globalId = Utils.getGlobalIntentId(context);
            int tsGloablId = intent.getIntExtra(TIMESIGNAL_GLOBAL_ID_EXTRA, -1);
            int tsState = intent.getIntExtra(TIMESIGNAL_STATE_EXTRA, -1);
            if(tsGloablId != globalId) {  //this alarm is no long in service
                Log.i("Ignoring old Intent. IntentId: " + tsGloablId + " GlobalId: " + globalId
                        + " AlarmState: " + tsState);
                return;
            }

            // With no state extra, tsState is -1. The parent is then re-read and the instance is
            // re-evaluated from its times.
            if (tsState >= 0) {
                setTimeSignalState(context, tInstance, tsState);
            } else {
                TimeSignal ts = TimeSignal.getTimeSignal(resolver, tInstance.tsId);
                registerInstance(context, ts, tInstance, true);
            }
        }
    }
}
