/*
 * Robolectric tests of the result stage: setUp takes a set of three shots from the positions in
 * SQUARES. Each test saves, taps, shares or restarts, then checks the written JPEG at those
 * positions with AppHost.darkAt. save() needs the pictures folder to hold one file and deletes it
 * after decoding, so a test may save twice and compare.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ResultViewTest {

    /**
     * One position per shot as a fraction of the width; the touch math below treats each as a
     * square's left edge.
     */
    private static final float[] SQUARES = {0.1f, 0.45f, 0.8f};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.shots(SQUARES);
        controller = AppHost.start();
        activity = controller.get();
        AppHost.shootSet(activity, 3);
    }

    private Bitmap save() throws Exception {
        AppHost.click(activity, R.id.result_save);
        AppHost.render(activity);
        File[] saved = new File(ImageStorage.picturesDirPath).listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // Emptying the folder lets the next save() again find exactly one file.
        saved[0].delete();
        return picture;
    }

    @Test
    public void saveWritesEveryShotsSubjectAndScansIt() throws Exception {
        AppHost.click(activity, R.id.result_save);
        AppHost.render(activity);
        File saved = new File(ImageStorage.picturesDirPath).listFiles()[0];
        // Being the only JPEG the media store lists shows that saving also scanned the file.
        assertEquals(Collections.singletonList(saved.getPath()), MediaStoreUtils.queryJpegPaths(activity));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(AppHost.WIDTH, picture.getWidth());
        for (float square : SQUARES) {
            assertTrue(AppHost.darkAt(picture, square));
        }
    }

    @Test
    public void tapReachesTheRendererAndChangesTheResultThere() throws Exception {
        View touch = ReflectionHelpers.getField(activity, "touchOverlay");
        PreviewRenderer glView = ReflectionHelpers.getField(activity, "glView");
        // Centre of the first square: left edge plus half its side, as fractions of the picture,
        // scaled to the overlay; if SQUARE were a tenth of WIDTH, x would be 15% across. The y
        // line does the same from a top edge at 0.4 of the height.
        float x = (SQUARES[0] + AppHost.SQUARE / 2f / AppHost.WIDTH) * touch.getWidth();
        float y = (0.4f + AppHost.SQUARE / 2f / AppHost.HEIGHT) * touch.getHeight();
        long now = SystemClock.uptimeMillis();

        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(2, glView.gestureType);
        assertEquals(x / touch.getWidth(), glView.tapX, 1e-6);
        // The renderer's y runs upward, hence 1 minus the fraction down the screen.
        assertEquals(1 - y / touch.getHeight(), glView.tapY, 1e-6);
        // This render takes the pending down gesture, leaving 0 before up sets its own value.
        AppHost.render(activity);
        assertEquals(0, glView.gestureType);
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(3, glView.gestureType);
        AppHost.render(activity);

        Bitmap picture = save();
        assertFalse(AppHost.darkAt(picture, SQUARES[0]));
        assertTrue(AppHost.darkAt(picture, SQUARES[1]));
    }

    @Test
    public void shareSavesIntoTheResultFolderAndOffersItsContentUri() {
        AppHost.click(activity, R.id.result_share);
        AppHost.render(activity);
        File[] shared = new File(ImageStorage.resultDirPath).listFiles();
        assertEquals(1, shared.length);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.utils.cameraclone.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(shared[0].getName()));
    }

    @Test
    public void anUnfinishedSetIsReloadedOnTheNextStart() throws Exception {
        // Waits for six files in the temp folder so the whole set is on disk before the activity
        // is torn down.
        assertTrue(AppHost.renderUntil(activity, () -> new File(ImageStorage.tempDirPath).list().length == 6));
        Bitmap before = save();
        for (CaptureData sample : ImageStorage.loadSamples()) {
            assertTrue(sample.loadedFromFile);
        }

        // Full teardown and a new activity, so only what reached disk can bring the set back.
        controller.pause().stop().destroy();
        activity = AppHost.start().get();
        assertTrue(AppHost.renderUntilEditable(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_panel).getVisibility());
        Bitmap after = save();
        for (float square : SQUARES) {
            assertTrue(AppHost.darkAt(after, square));
        }
        for (int x = 0; x < AppHost.WIDTH; x++) {
            for (int y = 0; y < AppHost.HEIGHT; y++) {
                // A margin of 24 of 255 on red allows for JPEG differences, while a lost or moved
                // square would far exceed it.
                assertEquals(Color.red(before.getPixel(x, y)), Color.red(after.getPixel(x, y)), 24);
            }
        }
    }
}
