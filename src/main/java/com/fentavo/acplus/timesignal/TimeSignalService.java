/*
 * Foreground service that plays a fired time signal instance. The static startTimeSignal and
 * stopTimeSignal send START or STOP commands naming an instance id. onStartCommand loads the
 * instance and hands it to the private startTimeSignal, which takes a partial wake lock, registers
 * the stop receiver and an optional shake detector, shows the playing notification and starts the
 * klaxon. stopCurrentTimeSignal undoes each of those steps. Receiver and shake both dismiss
 * through TimeSignalStateMgr with state 5. After each command the service stops itself if nothing
 * is current.
 */
package com.fentavo.acplus.timesignal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.NotificationUtils;
import com.fentavo.acplus.utils.ShakeDetector;

/**
 * Time Signal Service: plays one fired instance at a time through TimeSignalKlaxon.
 */
public class TimeSignalService extends Service {
    private static final String START_TIMESIGNAL_ACTION = "START_TIMESIGNAL";
    private static final String STOP_TIMESIGNAL_ACTION = "STOP_TIMESIGNAL";

    // Current time signal data
    private TimeSignalInstance mCurrentInstance = null;
    /**
     * Created once in onCreate and reused for every instance.
     */
    private TimeSignalKlaxon mKlaxon = null;
    /**
     * Non-null only while an instance is current.
     */
    private PowerManager.WakeLock mCpuLock = null;
    /**
     * Non-null only while a signal plays with shake enabled.
     */
    private ShakeDetector mShakeDetector = null;

    /**
     * A new partial wake lock, not yet acquired.
     */
    public static PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acplus:timesignal");
    }

    public static void startTimeSignal(Context context, TimeSignalInstance instance) {
        sendCommand(context, instance, START_TIMESIGNAL_ACTION);
    }

    public static void stopTimeSignal(Context context, TimeSignalInstance instance) {
        sendCommand(context, instance, STOP_TIMESIGNAL_ACTION);
    }

    private static void sendCommand(Context context, TimeSignalInstance instance, String action) {
        // onStartCommand reads the id back from the intent data, so only the id travels, not the
        // instance.
        Intent intent = TimeSignalInstance.createIntent(context, TimeSignalService.class, instance.id);
        intent.setAction(action);
        // startForegroundService obliges the service to call startForeground on O and later, which
        // onStartCommand does before anything else.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Dismissing goes through the state manager, which then stops this instance here.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissCurrentTimeSignal();
        }
    };

    private final ShakeDetector.ShakeListener mShakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            dismissCurrentTimeSignal();
        }
    };

    private void dismissCurrentTimeSignal() {
        if (mCurrentInstance != null) {
            // State 5 is the same state the dismiss action on the upcoming notification sets.
            TimeSignalStateMgr.setTimeSignalState(this, mCurrentInstance, 5);
        }
    }

    /**
     * A signal still playing is dismissed before the new one takes over. During a call, with the
     * call setting on, the new one is marked missed and never sounds.
     */
    private void startTimeSignal(TimeSignalInstance instance) {
        if (mCurrentInstance != null) {
            TimeSignalInstance previous = mCurrentInstance;
            // The old signal is stopped first so its wake lock, receiver and shake detector are
            // released before they are created again for the new one.
            stopCurrentTimeSignal();
            TimeSignalStateMgr.setTimeSignalState(this, previous, 5);
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This path returns before mCurrentInstance is set, so onStartCommand then finds nothing
        // current and stops the service.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE
                && TimeSignalPreferences.isCallState(this)) {
            TimeSignalStateMgr.setMissedState(this, instance, R.string.ts_missed_call);
            return;
        }

        mCurrentInstance = instance;
        // The partial lock keeps the CPU running while the klaxon plays with the screen off.
        mCpuLock = createPartialWakeLock(this);
        mCpuLock.acquire();

        SharedPreferences prefs = TimeSignalPreferences.getSharedPreferences(this);
        IntentFilter filter = new IntentFilter(TimeSignalSettingsPreferences.TIMESIGNAL_DISMISS);
        // With the screen setting on, any screen on or off change dismisses the signal just like
        // the stop action.
        if (TimeSignalPreferences.isStopByScreenOnOff(prefs)) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        registerReceiver(mStopReceiver, filter);
        if (TimeSignalPreferences.isShake(prefs)) {
            mShakeDetector = new ShakeDetector(this);
            // Sensitivity comes from the general preferences, not the time signal file.
            mShakeDetector.setSensitivity(GeneralPreferences.getShakeSensitivity(this));
            mShakeDetector.start(mShakeListener);
        }

        TimeSignalNotifications.showTimeSignalNotification(this, instance);
        mKlaxon.start(instance);
    }

    /**
     * Does nothing when no signal is current.
     */
    private void stopCurrentTimeSignal() {
        if (mCurrentInstance == null) {
            return;
        }

        // Everything startTimeSignal set up is released; clearing mCurrentInstance makes a second
        // call return early, so the receiver is never unregistered twice.
        mKlaxon.stop();
        unregisterReceiver(mStopReceiver);
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
        mCurrentInstance = null;
        mCpuLock.release();
        mCpuLock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mKlaxon = new TimeSignalKlaxon(this, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long instanceId = TimeSignalInstance.getId(intent.getData());
        // Every start must reach startForeground on O and later, even one that does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.startForgroundWithLow(this);
        }
        // A start for the instance already playing is ignored, so a repeated command does not
        // restart it.
        if (START_TIMESIGNAL_ACTION.equals(intent.getAction())) {
            TimeSignalInstance instance = TimeSignalInstance.getInstance(getContentResolver(), instanceId);
            if (instance == null) {
                Log.e("No instance found to start time signal: " + instanceId);
            } else if (mCurrentInstance == null || mCurrentInstance.id != instanceId) {
                startTimeSignal(instance);
            }
        } else if (mCurrentInstance != null && mCurrentInstance.id != instanceId) {
            // A stop naming another instance cannot silence the one playing now.
            Log.i("Not stopping time signal " + mCurrentInstance.id + " for " + instanceId);
        } else {
            stopCurrentTimeSignal();
        }
        // Reached after a missed call, an unknown instance or a stop; the service keeps running
        // only while a signal plays.
        if (mCurrentInstance == null) {
            stopSelf();
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock and receiver if the service is destroyed while a signal plays.
        stopCurrentTimeSignal();
    }
}
