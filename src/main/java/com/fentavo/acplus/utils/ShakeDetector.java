/*
 * Detects shakes by listening to the first accelerometer and counting quick reversals in the
 * averaged acceleration. start registers the detector and resets the match count, onSensorChanged
 * handles each sample, and stop unregisters it; state changes happen under the instance lock.
 * onShake fires on the third match and on each later one, as long as consecutive matches are at
 * most one second apart.
 */
package com.fentavo.acplus.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeDetector implements SensorEventListener {
    /* minimum number of matches */
    private static final int MIN_COUNT = 3;

    /* The listener that is used to notify when a shake is detected */
    private ShakeListener mListener;

    /* The gap which the movement data needs to exceed */
    private float mLimit = 15;

    /* Last force measured on the shaking */
    private float[] mLastValues = new float[6];

    /* Last type of movement : -1,0,1 */
    private float[] mLastDirections = new float[6];

    /* Last extreme in movement */
    private float[][] mLastExtremes = {new float[6], new float[6]};

    /* Different between the last extremes */
    private float[] mLastDiff = new float[6];

    /* Last match */
    private int mLastMatch = -1;

    /* Times events */
    private long lastEvent = -1;

    private boolean isStopped;

    private int count;

    private SensorManager sensorManager;

    /**
     * Each axis maps to 240 + value * -4, since mScale = -240 / 60. A reading of (0, 0, 9.8) then
     * averages to (720 - 39.2) / 3 ≈ 226.9, and stronger acceleration gives a smaller value.
     */
    private float mYOffset = (480 * 0.5f);
    private float mScale = -(mYOffset * (1.0f / 60));

    public interface ShakeListener {
        public void onShake ();
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void start(ShakeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("ShakeListener is null.");
        }

        if (sensorManager == null) {
            return;
        }

        isStopped = false;
        mListener = listener;
        count = 0;

        // Only the first accelerometer is used; on a device without one nothing is registered and
        // onShake never fires.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public synchronized void stop () {
        if (sensorManager == null || isStopped) {
            return;
        }

        isStopped = true;
        sensorManager.unregisterListener(this);
    }

    /**
     * Sets the minimum swing between a minimum and a maximum that can count as a match (default
     * 15); smaller values detect weaker shakes.
     */
    public void setSensitivity (float sensitivity) {
        mLimit = sensitivity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isStopped) {
            return;
        }

        synchronized (this) {
            float summaryVaule = 0;
            for (int i = 0; i < 3; i++) {
                summaryVaule += mYOffset + event.values[i] * mScale;
            }

            float vSum = summaryVaule / 3;
            int direction = (vSum > mLastValues[0] ? 1 : (vSum < mLastValues[0] ? -1 : 0));

            // True when the direction reverses, meaning the previous value was an extreme; it is
            // also true when both directions are 0, because -0 equals 0.
            if (direction == -mLastDirections[0]) {
                // Direction changed
                int extType = (direction > 0 ? 0 : 1); // minimum or
                // maximum?
                mLastExtremes[extType][0] = mLastValues[0];
                float diff = Math.abs(mLastExtremes[extType][0] - mLastExtremes[1 - extType][0]);

                if (diff > mLimit) {

                    // The new swing must be close to the previous one. For example, previous 30
                    // and new 25 passes (25 > 20 and 30 > 8.3). The first swing never matches
                    // because mLastDiff starts at 0.
                    boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[0] * 2 / 3);
                    boolean isPreviousLargeEnough = mLastDiff[0] > (diff / 3);
                    // Rejects a reversal at the opposite kind of extreme from the last match, and
                    // that rejection resets mLastMatch to -1.
                    boolean isNotContra = (mLastMatch != 1 - extType);

                    if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
                        // A match more than one second after the previous one starts a new count.
                        if (System.currentTimeMillis() - lastEvent > 1000) {
                            count = 0;
                        }

                        count++;
                        lastEvent = System.currentTimeMillis();

                        if (count >= MIN_COUNT && mListener != null) {
                            mListener.onShake(); // SHAKE!
                        }
                        mLastMatch = extType;

                    } else {
                        mLastMatch = -1;
                    }
                }
                // The swing is stored at every reversal, even one below mLimit, so the next
                // comparison uses it.
                mLastDiff[0] = diff;
            }
            mLastDirections[0] = direction;
            mLastValues[0] = vSum;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
