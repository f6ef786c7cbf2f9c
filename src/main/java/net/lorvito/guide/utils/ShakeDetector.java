package net.lorvito.guide.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer while started and calls OnShake once shakeNumber movements
 * stronger than the sensibility have come. One detector at a time: create replaces the last one.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void OnShake();
    }

    // One swing of the hand gives many strong readings: they count as one movement within this time.
    private static final long MOVEMENT_GAP = 300;
    // Movements further apart than this start the count again.
    private static final long SHAKE_WINDOW = 1500;

    private static ShakeDetector detector;
    // In g: how much the acceleration must exceed gravity for a movement.
    private static float sensibility = 1.8f;
    private static int shakeNumber = 3;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final OnShakeListener listener;
    private int movements;
    private long lastMovement = -SHAKE_WINDOW;

    private ShakeDetector(Context context, OnShakeListener listener) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
    }

    public static void create(Context context, OnShakeListener listener) {
        destroy();
        detector = new ShakeDetector(context, listener);
    }

    public static void updateConfiguration(float sensibility, int shakeNumber) {
        ShakeDetector.sensibility = sensibility;
        ShakeDetector.shakeNumber = shakeNumber;
    }

    public static void start() {
        if (detector != null && detector.accelerometer != null)
            detector.sensorManager.registerListener(detector, detector.accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stop() {
        if (detector != null)
            detector.sensorManager.unregisterListener(detector);
    }

    public static void destroy() {
        stop();
        detector = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double force = (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.elapsedRealtime();
        if (force <= sensibility || now - lastMovement < MOVEMENT_GAP)
            return;
        if (now - lastMovement > SHAKE_WINDOW)
            movements = 0;
        lastMovement = now;
        if (++movements >= shakeNumber) {
            movements = 0;
            listener.OnShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
