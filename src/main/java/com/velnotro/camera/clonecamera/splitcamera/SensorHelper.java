/*
 * Between start and stop it receives sensor events on this listener and builds a fresh screen-axes
 * matrix from each one, so a listener can keep the arrays it is given. The rotation-vector path
 * remembers its last matrix and passes it along with the new one. The fallback path keeps the
 * latest accelerometer and magnetic readings and rebuilds the matrix whenever either one changes.
 * start picks the path once, from the sensors the device has.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the device's orientation into a 3x3 rotation matrix, row-major float[9], in the screen's
 * axes for DeviceCameraUtils.displayRotation. The rotation vector sensor gives onMatrixUpdated;
 * without it, accelerometer plus magnetic field give onOrientationChanged. Each call hands over a
 * new array.
 */
public class SensorHelper implements SensorEventListener {

    interface SensorListener {
        void onOrientationChanged(float[] matrix, boolean success);

        void onMatrixUpdated(float[] previousMatrix, float[] currentMatrix);
    }

    private final SensorManager sensorManager;
    private final SensorListener listener;
    private boolean running;
    /**
     * The last rotation-vector matrix; null until the first such event, so the first
     * onMatrixUpdated gets a null previous matrix.
     */
    private float[] matrix;
    /**
     * Latest reading of each fallback sensor; no matrix is built until both have arrived.
     */
    private float[] gravity;
    private float[] geomagnetic;

    public SensorHelper(Context context, SensorListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void start() {
        // The pair is used only when the rotation vector is absent, and nothing is registered if
        // either sensor of the pair is missing.
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null && magnetic != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
            }
        }
        running = true;
    }

    public void stop() {
        // Unregisters every sensor this listener holds, whichever path start chose.
        sensorManager.unregisterListener(this);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The old array can be passed on as is, because each event replaces matrix with a new
            // array and never writes into the old one.
            float[] previous = matrix;
            float[] device = new float[9];
            SensorManager.getRotationMatrixFromVector(device, event.values);
            matrix = toScreenAxes(device);
            listener.onMatrixUpdated(previous, matrix);
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloned so the stored reading doesn't share the event's array.
            gravity = event.values.clone();
        } else {
            geomagnetic = event.values.clone();
        }
        // Once both sensors have reported, each new reading of either one rebuilds the matrix with
        // the other's latest value; the inclination matrix isn't wanted, hence null, and success
        // passes on getRotationMatrix's result with the array.
        if (gravity != null && geomagnetic != null) {
            float[] rotation = new float[9];
            boolean success = SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
            listener.onOrientationChanged(toScreenAxes(rotation), success);
        }
    }

    /**
     * The device's axes that are the screen's x and y, by display rotation (Surface.ROTATION_*):
     * at ROTATION_90 the screen's x is the device's -y, its y the device's x.
     */
    private static final int[][] SCREEN_AXES = {
            {SensorManager.AXIS_X, SensorManager.AXIS_Y},
            {SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X},
            {SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y},
            {SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X}};

    /**
     * Remaps a device-axes matrix to the axes of the screen as the display is turned.
     */
    private static float[] toScreenAxes(float[] device) {
        // displayRotation is read at every event, so a turn of the display applies from the next
        // reading; it indexes SCREEN_AXES by its Surface.ROTATION_* value, 0 to 3.
        int[] remap = SCREEN_AXES[DeviceCameraUtils.displayRotation];
        float[] screen = new float[9];
        SensorManager.remapCoordinateSystem(device, remap[0], remap[1], screen);
        return screen;
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
