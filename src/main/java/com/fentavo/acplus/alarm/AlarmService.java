/*
 * Runs one alarm at a time as a foreground service. The static startAlarm and stopAlarm build an
 * intent that carries the instance id and a private START or STOP action, and onStartCommand
 * dispatches on that action. Starting a new alarm while another is current marks the older one
 * missed and stops it before the new one takes over. While an alarm is current, a phone listener
 * watches call state and a receiver answers mute and replay broadcasts for that alarm's id.
 * stopCurrentAlarm undoes this, announces ALARM_DONE with the id and releases the CPU wake lock.
 */
package com.fentavo.acplus.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fentavo.acplus.AlarmAlertWakeLock;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.NotificationUtils;

/**
 * Alarm Service.
 *
 */
public class AlarmService extends Service {
    /**
     * Broadcast after the klaxon starts, only on the path where the alarm was not marked missed
     * because of a call.
     */
    public static final String ALARM_ALERT_ACTION = "com.fentavo.acplus.ALARM_ALERT";
    /**
     * stopCurrentAlarm broadcasts this with the stopped instance id stored under ALARM_DONE_EXTRA.
     */
    public static final String ALARM_DONE_ACTION = "com.fentavo.acplus.ALARM_DONE";
    public static final String ALARM_DONE_EXTRA = "com.fentavo.acplus.ALARM_DONE_EXTRA";
    /**
     * Holds the id of the alarm that a mute or replay broadcast targets; the receiver ignores a
     * broadcast whose id is missing (-1) or differs from the current instance.
     */
    public static final String ALARM_VOLUME_EXTRA = "com.fentavo.acplus.ALARM_VOLUME_EXTRA";
    public static final String ALARM_VOLUME_MUTE_ACTION = "com.fentavo.acplus.ALARM_VOLUME_MUTE";
    public static final String ALARM_VOLUME_REPLAY_ACTION = "com.fentavo.acplus.ALARM_VOLUME_REPLAY";

    private TelephonyManager mTelephonyManager;
    /**
     * Call state recorded when the alarm starts; the listener reacts only to states that differ
     * from it, so a call already in progress at start is not counted again.
     */
    private int mInitialCallState;

    // Current alarm data
    private AlarmInstance mCurrentAlarmInstance = null;
    /**
     * Created once in onCreate and reused for every alarm this service plays.
     */
    private AlarmKlaxon mAlarmKlaxon = null;
    
    private static final String START_ALARM_ACTION = "START_ALARM";
    private static final String STOP_ALARM_ACTION = "STOP_ALARM";

    /**
     * Takes the screen and CPU wake lock before handing off, so the device stays awake until the
     * service runs; onStartCommand releases it if the instance can't be found and nothing else is
     * playing.
     */
    public static void startAlarm(Context context, AlarmInstance instance) {
        Intent intent = AlarmInstance.createIntent(context, AlarmService.class, instance.id);
        intent.setAction(START_ALARM_ACTION);
        AlarmAlertWakeLock.acquireScreenCpuWakeLock(context);
        
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Also uses startForegroundService because the service may not be running; with no current
     * alarm, the STOP path still calls stopSelf.
     */
    public static void stopAlarm(Context context, AlarmInstance instance) {
        Intent intent = AlarmInstance.createIntent(context, AlarmService.class, instance.id);
        intent.setAction(STOP_ALARM_ACTION);

        ContextCompat.startForegroundService(context, intent);
    }

    private void startAlarm(AlarmInstance instance) {
        // Only one alarm is current at a time: the one already ringing is recorded as missed
        // because another alarm replaced it, then fully stopped.
        if (mCurrentAlarmInstance != null) {
            AlarmStateMgr.setMissedState(this, mCurrentAlarmInstance, true, R.string.alarm_missed_other);
            stopCurrentAlarm();
        }
       
        AlarmAlertWakeLock.acquireScreenCpuWakeLock(this);
        
        mCurrentAlarmInstance = instance;
        // The call state must be read before the listener is registered, because the listener
        // compares each new state against it.
        mInitialCallState = mTelephonyManager.getCallState();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Any non-idle state counts as a call. When the call preference is on, the alarm is only
        // marked missed; otherwise the notification is shown and the klaxon plays, told whether a
        // call is active.
        boolean inCall = (mInitialCallState != TelephonyManager.CALL_STATE_IDLE);
        if (inCall && AlarmPreferences.isCallState(this)) {
            AlarmStateMgr.setMissedState(this, instance, true, R.string.alarm_missed_call);
        } else {
            AlarmNotifications.showAlarmNotification(this, null, mCurrentAlarmInstance);
            mAlarmKlaxon.start(mCurrentAlarmInstance, inCall);
            sendBroadcast(new Intent(ALARM_ALERT_ACTION));
        }
    }

    private void stopCurrentAlarm() {
        // With no current alarm this returns at once, so onDestroy and a STOP to an idle service
        // make no calls.
        if (mCurrentAlarmInstance == null) {
           
            return;
        }
        
        mAlarmKlaxon.stop();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        Intent intent = new Intent(ALARM_DONE_ACTION);
        intent.putExtra(ALARM_DONE_EXTRA, mCurrentAlarmInstance.id);
        sendBroadcast(intent);
        // The instance is cleared only after its id has gone into the DONE broadcast.
        mCurrentAlarmInstance = null;

        AlarmAlertWakeLock.releaseCpuLock();
    }

    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Copies the fields to locals once, so every check below uses the same snapshot.
            AlarmInstance alarm = mCurrentAlarmInstance;
            AlarmKlaxon klaxon = mAlarmKlaxon;
            long alarmId = intent.getLongExtra(ALARM_VOLUME_EXTRA, -1);
            if (alarmId != -1 && klaxon != null && alarm != null && alarm.id == alarmId) {
                if (action.equals(ALARM_VOLUME_MUTE_ACTION)) {
                    klaxon.mute();
                } else if (action.equals(ALARM_VOLUME_REPLAY_ACTION)) {
                    klaxon.replay();
                } else {
                    Log.i("Unknown broadcast in alarm volume service: " + action);
                }
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // Example: the alarm starts while the phone is ringing (RINGING); answering gives
            // OFFHOOK, which differs, so the alarm is marked missed if the preference is on. A
            // return to IDLE never marks it.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != mInitialCallState
                    && mCurrentAlarmInstance != null
                    && AlarmPreferences.isCallState(AlarmService.this)) {
                AlarmStateMgr.setMissedState(AlarmService.this, mCurrentAlarmInstance, true,
                        R.string.alarm_missed_call);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      
        mAlarmKlaxon = new AlarmKlaxon(this);

        IntentFilter filter = new IntentFilter(ALARM_VOLUME_MUTE_ACTION);
        filter.addAction(ALARM_VOLUME_REPLAY_ACTION);
        // Registered for the whole service lifetime and unregistered in onDestroy.
        registerReceiver(mVolumeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id comes from the data URI that AlarmInstance.createIntent set in the static
        // helpers.
        long instanceId = AlarmInstance.getId(intent.getData());
        // On Android O and later, a service started with startForegroundService must enter the
        // foreground soon after, so this runs before any action is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.startForgroundWithLow(this);
        }
        if (START_ALARM_ACTION.equals(intent.getAction()))
        {
            AlarmInstance instance = AlarmInstance.getInstance(getContentResolver(), instanceId);
            
            if (instance == null) {
                Log.e("No instance found to start alarm: " + instanceId);
                // The lock is kept if another alarm is still playing, since that alarm needs it.
                if (mCurrentAlarmInstance == null) {
                    AlarmAlertWakeLock.releaseCpuLock();
                }
                return START_NOT_STICKY;
            } else if (mCurrentAlarmInstance != null && mCurrentAlarmInstance.id == instanceId) {
                Log.e("Alarm already started for instance: " + instanceId);
                return START_NOT_STICKY;
            }
            startAlarm(instance);
        } else if (STOP_ALARM_ACTION.equals(intent.getAction())) {
            // Stops when nothing is current or the ids match; a STOP for some other instance
            // leaves the current alarm ringing.
            if (mCurrentAlarmInstance == null || mCurrentAlarmInstance.id == instanceId) {
                stopCurrentAlarm();
                stopSelf();
            } else {
                Log.e("Can't stop alarm for instance: " + instanceId + " because current alarm is: " 
                        + mCurrentAlarmInstance.id);
            }
        }

        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mVolumeReceiver);
        // Stops any alarm still current, which also removes the phone listener and releases the
        // CPU lock.
        stopCurrentAlarm();
    }
}
