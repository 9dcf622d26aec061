/*
 * Calls the native core directly, without the activity. Each test starts Core with the same init
 * values, loads JPEGs from AppHost.jpeg as layers with a 3x3 matrix, saves the composite to
 * target/core-save.jpg and samples it with AppHost.darkAt. The tests cover matrix round trips,
 * mirroring on save, the sideways shift of a turned shot, and how taps edit the layers.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrarel.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The native library's own rules, through Core.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Before
    public void setUp() {
        Core.init(35, -1, 0);
    }

    private static float[] load(float squareLeft, float[] matrix, boolean isNew) {
        byte[] jpeg = AppHost.jpeg(squareLeft);
        // Only the matrix and isNew vary; the null and the three false flags are the same in every
        // call made through this helper.
        return Core.load(jpeg, jpeg.length, matrix, null, false, false, false, isNew);
    }

    private static Bitmap save(boolean mirror) {
        File file = new File("target/core-save.jpg").getAbsoluteFile();
        // The saved file is decoded back so the test can sample its pixels.
        Core.save(file.getPath(), mirror);
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void identityMatricesLeaveAPhotoAsItWas() {
        // Two identical layers with identity matrices come back unchanged, and the square stays at
        // 0.25 in the save.
        assertArrayEquals(IDENTITY, load(0.25f, IDENTITY, true), 1e-6f);
        assertArrayEquals(IDENTITY, load(0.25f, IDENTITY, true), 1e-6f);
        Bitmap picture = save(false);
        assertTrue(AppHost.darkAt(picture, 0.25f));
        assertFalse(AppHost.darkAt(picture, 0.6f));
    }

    @Test
    public void aReloadedTransformIsAppliedAsGiven() {
        load(0.25f, IDENTITY, true);
        // A shift of -32 pixels in x, 0.2 of 160, moves the square at 0.25, x 40, to x 8, a share
        // of 0.05.
        float[] shift = {1, 0, AppHost.WIDTH * -0.2f, 0, 1, 0, 0, 0, 1};
        // A reloaded layer, with isNew false, gives back its matrix exactly, at tolerance 0; the
        // clone keeps shift itself for the comparison.
        assertArrayEquals(shift, load(0.25f, shift.clone(), false), 0);
        Bitmap picture = save(false);
        assertTrue(AppHost.darkAt(picture, 0.05f));
        assertFalse(AppHost.darkAt(picture, 0.25f));
    }

    @Test
    public void aFrontCameraSaveIsMirrored() {
        load(0.1f, IDENTITY, true);
        Bitmap picture = save(true);
        // Mirroring sends the square's right edge to the left: 1 - 0.1 - 0.125 = 0.775.
        float mirrored = 1 - 0.1f - (float) AppHost.SQUARE / AppHost.WIDTH;
        assertTrue(AppHost.darkAt(picture, mirrored));
        assertFalse(AppHost.darkAt(picture, 0.1f));
    }

    @Test
    public void aTapendWithNoStrokeChangesNothing() {
        for (float square : new float[]{0.1f, 0.45f, 0.8f}) {
            load(square, IDENTITY, true);
        }
        Core.initsel();
        // The point is the centre of the square at 0.1, x 0.1625; a tapend without a tapstart
        // changes no layer.
        Core.tapend(0.1f + 10f / AppHost.WIDTH, 0.5f);
        Bitmap picture = save(false);
        assertTrue(AppHost.darkAt(picture, 0.1f));
        assertTrue(AppHost.darkAt(picture, 0.45f));
    }

    @Test
    public void undoOnNoLayersIsHarmlessAndNonJpegDataAddsNoLayer() {
        // Undo before any load must not fail; empty data then gives null, and draw reports false
        // until a real layer is loaded.
        Core.undo();
        assertNull(Core.load(new byte[0], 0, IDENTITY, null, false, false, false, true));
        assertFalse(Core.draw(false, true, false, false, 0.5f));
        assertEquals(9, load(0.25f, IDENTITY, true).length);
        assertTrue(Core.draw(false, true, false, false, 0.5f));
    }

    private static float[] turnAboutScreenY(double theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        // Row-major rotation by theta about the screen's y axis, the layout SensorHelper hands
        // out.
        return new float[]{c, 0, s, 0, 1, 0, -s, 0, c};
    }

    @Test
    public void aTurnedShotIsMovedBackSidewaysAndAMirroredFrontShotTheOtherWay() {
        double theta = 0.2;
        float shift = (float) (35 / 36.0 * Math.tan(theta)); // f * tan(theta), as a share of the width
        load(0.45f, IDENTITY, true);
        load(0.45f, turnAboutScreenY(theta), true);
        Bitmap picture = save(false);
        // With theta 0.2, tan is about 0.203 and shift about 0.197, so the turned shot's square is
        // expected near 0.253.
        assertTrue(AppHost.darkAt(picture, 0.45f - shift));
        assertFalse(AppHost.darkAt(picture, 0.45f));

        // reset clears the layers before the mirrored pair is loaded.
        Core.reset();
        byte[] jpeg = AppHost.jpeg(0.45f);
        // Setting the fifth and seventh flags gives the front-camera case: mirrored is 1 - 0.45 -
        // 0.125 = 0.425, and the turn now moves the square right, to about 0.622.
        Core.load(jpeg, jpeg.length, IDENTITY, null, true, false, true, true);
        Core.load(jpeg, jpeg.length, turnAboutScreenY(theta), null, true, false, true, true);
        float mirrored = 1 - 0.45f - (float) AppHost.SQUARE / AppHost.WIDTH;
        picture = save(false);
        assertTrue(AppHost.darkAt(picture, mirrored + shift));
        assertFalse(AppHost.darkAt(picture, mirrored));
    }

    @Test
    public void tapsFollowTheLastDrawsTurnAndADoubleTapEndsTheOpenStroke() {
        for (float square : new float[]{0.1f, 0.45f, 0.8f}) {
            load(square, IDENTITY, true);
        }
        Core.initsel();
        float x = 0.1f + 10f / AppHost.WIDTH, y = 0.5f;
        // With the fourth flag set, taps are given at (1 - x, 1 - y), here (0.8375, 0.5), and
        // still reach the square at 0.1, which the stroke clears from the save while the square at
        // 0.8 stays.
        Core.draw(true, true, false, true, 1.0f);
        Core.tapstart(1 - x, 1 - y);
        Core.tapend(1 - x, 1 - y);
        Bitmap picture = save(false);
        assertFalse(AppHost.darkAt(picture, 0.1f));
        assertTrue(AppHost.darkAt(picture, 0.8f));

        // With the fourth flag off the same square is tapped at (x, y), and a double tap between
        // tapstart and tapend leaves it dark in the save.
        Core.draw(true, true, false, false, 1.0f);
        Core.tapstart(x, y);
        Core.doubletap(x, y);
        Core.tapend(x, y);
        assertTrue(AppHost.darkAt(save(false), 0.1f));
    }
}
