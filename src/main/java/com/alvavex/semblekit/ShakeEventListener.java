/*
 * Turns accelerometer readings into a shake callback by counting strong readings that come close
 * together. A run of readings starts with the first strong one, and each later one must arrive
 * within 200 ms of the previous. Once three are counted, onShake fires if the third came less than
 * 400 ms after the first. The public fields keep the run between calls, and resetShakeParameters
 * clears them.
 */
package com.alvavex.semblekit;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener that reports a shake: several strong movements in alternating
 * directions within a short time.
 */
public class ShakeEventListener implements SensorEventListener {

    /** Minimum acceleration change (m/s2, gravity included) counted as a movement. */
    public static final float MIN_FORCE = 10;
    /** Movements needed for a shake. */
    public static final int MIN_DIRECTION_CHANGE = 3;
    /** Longest pause between two movements of one shake, in ms. */
    public static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;
    /** Longest duration of a shake, in ms. */
    public static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;

    /**
     * A value of 0 means no run is in progress, and onSensorChanged tests for it before starting
     * one.
     */
    public long mFirstDirectionChangeTime = 0;
    public long mLastDirectionChangeTime;
    public int mDirectionChangeCount = 0;
    public float lastX = 0;
    public float lastY = 0;
    public float lastZ = 0;
    public OnShakeListener mShakeListener;

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];

        // The axis sum is compared with the last counted reading, so opposite changes on two axes
        // cancel out. After a reset the reference is 0, so the raw values, gravity included, are
        // compared.
        float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);

        if (totalMovement > MIN_FORCE) {
            long now = System.currentTimeMillis();

            // Setting both times to now makes the gap below 0, so the opening reading counts as
            // the first movement.
            if (mFirstDirectionChangeTime == 0) {
                mFirstDirectionChangeTime = now;
                mLastDirectionChangeTime = now;
            }

            long lastChangeWasAgo = now - mLastDirectionChangeTime;
            if (lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {
                mLastDirectionChangeTime = now;
                mDirectionChangeCount++;

                lastX = x;
                lastY = y;
                lastZ = z;

                // Example: readings at 0, 120 and 250 ms give gaps of 0, 120 and 130 ms. The count
                // reaches 3 at 250 ms, which is under 400, so onShake fires.
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
                    long totalDuration = now - mFirstDirectionChangeTime;
                    // If the run already lasts 400 ms or more, nothing resets here. Later
                    // movements keep counting against the same start until a pause of 200 ms or
                    // more clears the run.
                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        if (mShakeListener != null) {
                            mShakeListener.onShake();
                        }
                        resetShakeParameters();
                    }
                }
            } else {
                // The late reading is not counted as the start of a new run; the next strong
                // reading starts one.
                resetShakeParameters();
            }
        }
    }

    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
