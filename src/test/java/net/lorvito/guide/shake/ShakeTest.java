/*
 * Feeds a shadow accelerometer into the shake screen. Two still readings must leave it idle, while
 * a pair of readings swinging on every axis must vibrate for 500 ms and show the open layout with
 * an animation. The screen must then fall back to idle after two seconds of main-looper time. The
 * test also checks that one sensor listener exists after setup and none after destroy, and that
 * the name page opens and closes through the menu tests' shared helper.
 */
package net.lorvito.guide.shake;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.NameVerifyActivity;
import net.lorvito.guide.activities.contents.ShakeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import static net.lorvito.guide.menu.MenuTest.opensAndCloses;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    @Test
    public void strongShakeVibratesAndSplitsWeakOneDoesNot() {
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer is added to the shadow sensor manager before the activity is built, so
        // it is there when the screen looks for one.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
        ShakeActivity shake = controller.get();
        View idle = shake.findViewById(R.id.shake_lay), open = shake.findViewById(R.id.shake_open_lay);
        // Setup must leave exactly one listener on the sensor manager.
        assertEquals(1, sensors.getListeners().size());

        // a phone held still: gravity on z, a little jitter on x and y
        send(sensors, accelerometer, 1, 0.4f, -0.3f, 9.8f);
        // Timestamps are 1 and 2 ms apart; both readings stay near gravity on z, so nothing fires.
        send(sensors, accelerometer, 2, -0.2f, 0.5f, 9.7f);
        assertFalse(vibrator.isVibrating());
        assertEquals(View.VISIBLE, idle.getVisibility());

        // a shake: every axis swings past the sensibility one way and back
        send(sensors, accelerometer, 3, 14f, 8f, 15f);
        // Between the two readings x goes from 14 to -14, y from 8 to -8 and z from 15 to -4.
        send(sensors, accelerometer, 4, -14f, -8f, -4f);
        assertTrue(vibrator.isVibrating());
        assertEquals(500, vibrator.getMilliseconds());
        assertEquals(View.GONE, idle.getVisibility());
        assertEquals(View.VISIBLE, open.getVisibility());
        assertNotNull(shake.findViewById(R.id.shake_top_lay).getAnimation());

        // Advances the main looper's clock by two seconds, running the delayed work that restores
        // the idle layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, idle.getVisibility());
        assertEquals(View.GONE, open.getVisibility());

        shake.findViewById(R.id.shake_back).performClick();
        assertTrue(shake.isFinishing());
        // Destroying the screen must remove its listener, so the empty listener list is checked
        // only after destroy.
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, long millis, float x, float y, float z) {
        // Sensor event timestamps are nanoseconds, hence millis × 1000000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z})
                .setTimestamp(millis * 1000000L).build());
    }

    @Test
    public void namePageOpensAndCloses() {
        // Passes the name page's intent and its back button id to the menu tests' helper.
        opensAndCloses(NameVerifyActivity.class, new Intent(RuntimeEnvironment.getApplication(), NameVerifyActivity.class), R.id.real_name_back);
    }
}
