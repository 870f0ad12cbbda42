/*
 * Detects shakes from accelerometer events. After three strong changes, each within 700 ms of the
 * previous strong one, it vibrates for 200 ms and calls the listener. A change counts as strong
 * when it exceeds the "shake_value" preference, read on every event and defaulting to
 * AppSettings.shakeValue. setShakeListener must be called before a third strong change arrives,
 * because onShake is called without a null check.
 */
package com.zentavan.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceManager;

public class ShakeDetector implements SensorEventListener {
    private ShakeListener shakeListener;
    private Context context;
    private final int requiredShakeCount;
    private final int shakeWindowMs;
    private final int minShakeGapMs;
    private SharedPreferences prefs;
    private long currentTimeMs;
    private long elapsedMs;
    private long lastSampleTimeMs;
    private long lastShakeTimeMs;
    private float currentX;
    private float currentY;
    private float currentZ;
    private float lastX;
    private float lastY;
    private float lastZ;
    private float accelerationDelta;
    private int shakeCount;

    public ShakeDetector( Context context ) {
        this.requiredShakeCount = 3;
        this.shakeWindowMs = 700;
        this.minShakeGapMs = 200;
        this.currentTimeMs = 0;
        this.elapsedMs = 0;
        this.lastSampleTimeMs = 0;
        this.lastShakeTimeMs = 0;
        this.currentX = 0;
        this.currentY = 0;
        this.currentZ = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.lastZ = 0;
        this.accelerationDelta = 0;
        this.shakeCount = 0;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences( context );
    }

    public void setShakeListener( ShakeListener listener ) {
        this.shakeListener = listener;
    }

    public interface ShakeListener {
        public void onShake();
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy ) {

    }

    @Override
    public void onSensorChanged( SensorEvent event ) {
        this.currentTimeMs = System.currentTimeMillis();
        this.currentX = event.values[ 0 ];
        this.currentY = event.values[ 1 ];
        this.currentZ = event.values[ 2 ];
        // The first event only stores a baseline, so it never counts as a shake.
        if ( this.lastSampleTimeMs == 0 ) {
            this.lastSampleTimeMs = this.currentTimeMs;
            this.lastShakeTimeMs = this.currentTimeMs;
            this.lastX = this.currentX;
            this.lastY = this.currentY;
            this.lastZ = this.currentZ;
        } else {
            this.elapsedMs = this.currentTimeMs - this.lastSampleTimeMs;
            // A second event within the same millisecond is skipped, and the baseline stays as it
            // was.
            if ( this.elapsedMs > 0 ) {
                // Compares the sums of the axes, not the vector lengths. Example: last (0, 0, 9.8)
                // and now (15, 10, 9.8) gives 25, which exceeds the default 20 and counts.
                this.accelerationDelta = Math.abs( this.currentX + this.currentY + this.currentZ - this.lastX - this.lastY - this.lastZ );
                if ( Float.compare( this.accelerationDelta, prefs.getInt("shake_value", AppSettings.shakeValue) ) > 0 ) {
                    this.shakeCount++;
                    if ( this.shakeCount >= this.requiredShakeCount ) {
                        // The count is reset before the callback, so a listener that throws does
                        // not leave a stale count.
                        this.shakeCount = 0;
                        Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
                        vibrator.vibrate(200);
                        shakeListener.onShake();
                    }
                    this.lastShakeTimeMs = this.currentTimeMs;
                }
                // A quiet gap clears the count. Example: strong changes at 0 ms and 300 ms, then a
                // calm sample at 1000 ms, restarts counting from zero.
                if ( this.currentTimeMs - this.lastShakeTimeMs >= this.shakeWindowMs ) {
                    this.shakeCount = 0;
                }
                this.lastX = this.currentX;
                this.lastY = this.currentY;
                this.lastZ = this.currentZ;
                this.lastSampleTimeMs = this.currentTimeMs;
            }
        }
    }
}
