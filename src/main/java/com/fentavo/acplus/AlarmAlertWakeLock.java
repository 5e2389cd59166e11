package com.fentavo.acplus;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks of the alarm engine: short partial locks for receivers, and one shared lock that
 * turns the screen on and keeps the device awake while an alarm rings.
 */
public class AlarmAlertWakeLock {
    private static final String TAG = "acplus:AlarmAlertWakeLock";

    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * A new lock, not yet acquired; the caller acquires and releases it.
     */
    public static PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Taken only if not already held; releaseCpuLock frees it.
     */
    public static synchronized void acquireScreenCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        sCpuWakeLock.acquire();
    }

    public static synchronized void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
