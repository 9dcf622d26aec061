/*
 * Drives the capture panel through MainActivity: a timed shutter, a full set, and an undo before
 * the set ends. Each test starts from a prepared host with four shots whose squares sit at 0.05,
 * 0.3, 0.55 and 0.8 of the width. The files in ImageStorage's temp folder are counted to see what
 * each shot left behind.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureViewTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.shots(0.05f, 0.3f, 0.55f, 0.8f);
        activity = AppHost.start().get();
    }

    private int tempFiles() {
        // Every kept shot leaves two files here, so a count of 2n means n shots.
        return new File(ImageStorage.tempDirPath).list().length;
    }

    @Test
    public void countdownCallsEachSecondThenTakesThePicture() {
        // One press of the timer switch gives the three-second countdown that the loop checks.
        AppHost.click(activity, R.id.timer_switch);
        AppHost.click(activity, R.id.shutter);
        TextShowTimer countdown = ReflectionHelpers.getField(activity, "countdownText");
        for (String second : new String[]{"3", "2", "1"}) {
            assertEquals(second, countdown.getText().toString());
            assertFalse(activity.<CaptureView>findViewById(R.id.capture_panel).hasCapturedPhotos());
            // Each second of looper time runs one tick; no photo is counted until the last second
            // has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the third second the text is cleared and the picture has been counted.
        assertEquals("", countdown.getText().toString());
        assertTrue(activity.<CaptureView>findViewById(R.id.capture_panel).hasCapturedPhotos());
    }

    @Test
    public void eachShotLeavesASampleAndAFullSetOpensTheResult() throws Exception {
        for (int shot = 1; shot <= 3; shot++) {
            activity.findViewById(R.id.shutter).performClick();
            // onAccept comes after the picture callback has returned, on the main looper.
            assertEquals(View.GONE, activity.findViewById(R.id.result_panel).getVisibility());
            AppHost.render(activity);
            // Copied into an effectively final local so the lambda can use it.
            int pairs = shot;
            assertTrue(AppHost.renderUntil(activity, () -> tempFiles() == 2 * pairs));
        }
        // Three shots fill the default set of 3, which shows the result, hides the capture panel
        // and leaves the camera field null.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.capture_panel).getVisibility());
        assertEquals(null, ReflectionHelpers.getField(activity, "camera"));
    }

    @Test
    public void undoRemovesTheLastSampleAndLayer() throws Exception {
        for (int shot = 1; shot <= 2; shot++) {
            AppHost.click(activity, R.id.shutter);
            AppHost.render(activity);
        }
        // Two shots leave four temp files; undo removes the second shot's pair.
        assertTrue(AppHost.renderUntil(activity, () -> tempFiles() == 4));
        AppHost.click(activity, R.id.undo);
        AppHost.render(activity);
        assertEquals(2, tempFiles());

        // Two more shots complete the set of 3; the save lacks the undone 0.3 shot and has the
        // next two files, 0.55 and 0.8, after the first.
        AppHost.shootSet(activity, 2);
        AppHost.click(activity, R.id.result_save);
        AppHost.render(activity);
        // prepare emptied the pictures folder, so the only file here is this save.
        File saved = new File(ImageStorage.picturesDirPath).listFiles()[0];
        android.graphics.Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertTrue(AppHost.darkAt(picture, 0.05f));
        assertFalse(AppHost.darkAt(picture, 0.3f));
        assertTrue(AppHost.darkAt(picture, 0.55f));
        assertTrue(AppHost.darkAt(picture, 0.8f));
    }
}
