/*
 * Checks that a shake on the home screen opens a random-quote popup only while the settings switch
 * is on, including after the home screen is replaced by a new instance. shakeShowsQuote sends one
 * accelerometer event, pauses, and reports whether a dialog with a non-empty quote is showing.
 * toggleShake flips the switch through the real settings row between a manual pause and resume of
 * the home screen. The test needs an accelerometer registered on the shadow SensorManager before
 * the first shake.
 */
package com.drarotro.shabookam.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** A shake on the home screen shows a random quote, only while the settings' switch is on. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    /** Shakes the device and says whether a random-quote popup is showing afterwards. */
    private static boolean shakeShowsQuote(Activity activity) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A single accelerometer reading of (0, 9.8, 30) is sent to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 9.8f, 30f}).build());
        // A 500 ms pause lets the popup be created and shown before the dialogs are scanned.
        AppHost.waitFor(() -> false, 500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView quote = dialog.findViewById(R.id.random_quote);
            if (dialog.isShowing() && quote != null && quote.getText().length() > 0) {
                // The popup must belong to the activity that was shaken, which matters once the
                // home screen has been replaced.
                assertSame(activity, dialog.getOwnerActivity());
                // Dismissing the popup keeps it from counting as showing on the next shake.
                dialog.dismiss();
                return true;
            }
        }
        return false;
    }

    /** Flips the shake switch in the settings, then comes back to the home screen. */
    private static void toggleShake(MainActivity home) {
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        SettingsActivity settings = SettingsTest.open(home);
        // Opening settings under Robolectric does not pause the home screen by itself. Calling
        // onPause and onResume explicitly gives home the lifecycle pair it would get while covered
        // by settings.
        instrumentation.callActivityOnPause(home);
        SettingsTest.row(settings, 10).performClick();
        SettingsTest.settle();
        settings.finish();
        instrumentation.callActivityOnResume(home);
    }

    @Test
    public void aShakeShowsAQuoteOnlyWhenEnabled() throws Exception {
        MainActivity home = AppHost.home();
        SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor, getDefaultSensor returns null and no accelerometer event could be
        // sent.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertFalse(shakeShowsQuote(home));

        toggleShake(home);
        assertTrue(shakeShowsQuote(home));
        // The home replaced (as a country change restarts it): the popup shows on the new one.
        home.finish();
        MainActivity again = (MainActivity) AppHost.start(new Intent(home, MainActivity.class));
        assertTrue(shakeShowsQuote(again));
        home = again;

        // Turning the switch off again must stop the popup on the current home screen.
        toggleShake(home);
        assertFalse(shakeShowsQuote(home));
    }
}
