/*
 * Feeds the SensorHelper of a started MainActivity one rotation vector, then an accelerometer and
 * magnetometer pair, both describing a flat device facing north. Both paths must leave the same
 * screen-remapped matrix in activity.currentMatrix. The landscape rotation the expected matrix
 * relies on is checked first.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorHelperTest {

    private static SensorEvent event(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    @Test
    public void bothSensorPathsHandOverTheScreensAxesInLandscape() {
        AppHost.prepare();
        MainActivity activity = AppHost.start().get();
        assertEquals(Surface.ROTATION_90, DeviceCameraUtils.displayRotation);
        SensorHelper sensors = ReflectionHelpers.getField(activity, "sensorHelper");
        // Flat and facing north, the device's axes are the world's. The screen's x is the device's
        // -y, its y the device's x.
        float[] screen = {0, 1, 0, -1, 0, 0, 0, 0, 1};

        // Three zero values give the identity quaternion, so the device matrix is the identity
        // before remapping.
        sensors.onSensorChanged(event(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0));
        assertArrayEquals(screen, activity.currentMatrix, 1e-6f);
        // Cleared so the second check cannot pass on the first path's leftover matrix.
        activity.currentMatrix = null;
        sensors.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
        // Gravity straight along z with a field pointing north (+y) and down gives the same
        // identity device matrix.
        sensors.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40));
        assertArrayEquals(screen, activity.currentMatrix, 1e-6f);
    }
}
