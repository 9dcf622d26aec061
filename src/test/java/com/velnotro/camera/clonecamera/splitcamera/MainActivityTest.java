/*
 * Robolectric tests that start MainActivity and drive it with touches, clicks, back presses and
 * lifecycle calls. Private fields are read by reflection to reach the camera and the preview and
 * touch views. setUp runs AppHost.prepare before every test, and each test builds its own activity
 * with AppHost.start.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pixelcan.inkpageindicator.InkPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void startsWithItsPanelsAndTheCameraOpen() {
        MainActivity activity = AppHost.start().get();

        // Order matters because later children of a ViewGroup draw above earlier ones and get
        // touches first, so the touch view sits over preview and renderer and the timer text is
        // topmost.
        ViewGroup cameraRoot = activity.findViewById(R.id.camera_root);
        assertTrue(cameraRoot.getChildAt(0) instanceof CameraPreview);
        assertTrue(cameraRoot.getChildAt(1) instanceof PreviewRenderer);
        assertTrue(cameraRoot.getChildAt(2) instanceof TouchInputView);
        assertTrue(cameraRoot.getChildAt(3) instanceof TextShowTimer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_switch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.result_panel).getVisibility());
        // The preview state is kept by the shadow of the private camera field, hence the
        // reflection.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aTouchFocusesThereAndPauseReleasesTheCameraUntilResume() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Parameters params = camera.getParameters();
        // getSupportedFocusModes and getMaxNumFocusAreas read these keys, so the camera now offers
        // auto focus with one focus area.
        params.set("focus-mode-values", "auto");
        params.set("max-num-focus-areas", "1");
        camera.setParameters(params);
        CameraPreview preview = ReflectionHelpers.getField(activity, "previewView");
        long now = SystemClock.uptimeMillis();
        // Camera focus areas span -1000 to 1000 on each axis, so a down at the preview's centre
        // should map to an area centred on (0, 0); the tolerance of 20 below is 1% of that
        // 2000-unit span.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f, 0);
        preview.dispatchTouchEvent(touch);
        // Runs what the touch posted to the main looper before the focus request is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(0, area.centerX(), 20);
        assertEquals(0, area.centerY(), 20);

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        // Read again because the released camera is not reopened; resume has to store a new one.
        Camera reopened = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void backKeyIsIgnoredWhileBusyResetsAShotAndThenCloses() throws Exception {
        AppHost.shots(0.1f);
        MainActivity activity = AppHost.start().get();
        // One click selects the 3-second timer (see SettingViewTest), so the shutter starts a
        // countdown instead of shooting at once.
        AppHost.click(activity, R.id.timer_switch);
        AppHost.click(activity, R.id.shutter);

        // This press falls inside the countdown and must change nothing; idling 3 seconds then
        // lets the countdown end and the shot land.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.render(activity);
        CaptureView captureView = activity.findViewById(R.id.capture_panel);
        assertTrue(captureView.hasCapturedPhotos());
        assertFalse(activity.isFinishing());

        // With a shot held, back discards it rather than leaving; only the next press, with
        // nothing held, finishes.
        activity.onBackPressed();
        assertFalse(captureView.hasCapturedPhotos());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpGuideShowsItsPagesAndKnowClosesIt() {
        MainActivity activity = AppHost.start().get();
        AppHost.click(activity, R.id.help);

        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        ViewPager pager = guide.findViewById(R.id.vpGuideClone);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.indicator) instanceof InkPageIndicator);
        guide.findViewById(R.id.clone_Know).performClick();
        assertFalse(guide.isShowing());
    }
}
