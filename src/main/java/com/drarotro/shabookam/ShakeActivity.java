/*
 * Listens to the accelerometer while the screen is in front and the session has shaking enabled.
 * It registers in onResume and unregisters in onPause. Each reading's total acceleration in units
 * of g is compared with a threshold, and shakes closer together than one second are ignored. A
 * detected shake asks QuoteManager for a random quote of the current country and passes it to the
 * session's popup toggle.
 */
package com.drarotro.shabookam;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.drarotro.shabookam.firebase.QuoteManager;

/**
 * A screen where, with shaking enabled in the settings, a shake of the device shows a random quote
 * of the user's country.
 */
public class ShakeActivity extends InstabookActivity implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final long SHAKE_INTERVAL_MS = 1000;
    private long lastShake;

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (session.shakeEnable() && sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // At rest the magnitude is about 1 g. For example, readings of 20, 15 and 9.81 m/s² give
        // about 2.04, 1.53 and 1.00 g, a magnitude near 2.74, which passes 2.7. lastShake starts
        // at 0, so the first strong reading always counts.
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY && now - lastShake > SHAKE_INTERVAL_MS) {
            lastShake = now;
            QuoteManager.readRandomQuote(quote -> {
                // Skipped when no quote came back or the screen is closing, since the quote
                // arrives later.
                if (quote != null && !isFinishing()) {
                    session.togglePopupWindowRandomQuote(this, quote);
                }
            }, currentCountry);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
