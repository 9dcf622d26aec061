/*
 * Robolectric tests of the setting panel's buttons on a freshly started MainActivity. Each click
 * is checked in private fields of CaptureView, SettingView or the activity, and the timer also in
 * shared preferences. The expected sequences count from a start of timer 0 and three shots per
 * set.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {

    private MainActivity activity;
    private CaptureView captureView;

    @Before
    public void setUp() {
        AppHost.prepare();
        activity = AppHost.start().get();
        captureView = activity.findViewById(R.id.capture_panel);
    }

    @Test
    public void timerCyclesAndCaptureViewTakesEachValue() {
        for (int seconds : new int[]{3, 5, 10, 0}) {
            AppHost.click(activity, R.id.timer_switch);
            assertEquals(seconds, (int) ReflectionHelpers.getField(captureView, "timeStep"));
            // The -1 default tells an unsaved key apart from a saved 0 on the last step.
            assertEquals(seconds, activity.getSharedPreferences("Pre_Clone", Context.MODE_PRIVATE).getInt("pre_timer", -1));
        }
    }

    @Test
    public void shotsPerSetWrapAtMaxShotCount() {
        assertEquals(DeviceCameraUtils.pickMaxShotCount(), DeviceCameraUtils.maxShotCount);
        // Each click adds one shot up to maxShotCount and the next wraps to 3; with a maximum of
        // 5, clicks give 4, 5, then 3.
        for (int shots = 4; shots <= DeviceCameraUtils.maxShotCount; shots++) {
            AppHost.click(activity, R.id.pages_switch);
            assertEquals(shots, (int) ReflectionHelpers.getField(captureView, "pagesCount"));
        }
        AppHost.click(activity, R.id.pages_switch);
        assertEquals(3, (int) ReflectionHelpers.getField(captureView, "pagesCount"));
    }

    @Test
    public void flashClicksAreIgnoredAfterAFlip() {
        SettingView settingView = activity.findViewById(R.id.setting_panel);
        AppHost.click(activity, R.id.flash_switch);
        assertTrue(ReflectionHelpers.getField(settingView, "flashOn"));
        // Turned back off before the flip, so a flash click that was not ignored would show as on.
        AppHost.click(activity, R.id.flash_switch);

        AppHost.click(activity, R.id.cam_flip);
        assertEquals(1, MainActivity.cameraId);
        AppHost.click(activity, R.id.flash_switch);
        assertFalse(ReflectionHelpers.getField(settingView, "flashOn"));
    }

    @Test
    public void ghostDownShowsAtTheStartLowersTheGhostAndStaysOnScreenThroughATimedSet() throws Exception {
        View ghostDown = activity.findViewById(R.id.viewer_alpha_add);
        assertTrue(ghostDown.isShown());
        AppHost.click(activity, R.id.viewer_alpha_add);
        assertEquals(0.4f, ReflectionHelpers.<Float>getField(activity, "overlayAlpha"), 1e-6f);

        AppHost.shots(0.1f, 0.4f, 0.7f);
        AppHost.click(activity, R.id.timer_switch);
        // One timer click gave 3 seconds; idling 4 seconds per shot lets each countdown end with a
        // second to spare.
        for (int shot = 1; shot <= 3; shot++) {
            AppHost.click(activity, R.id.shutter);
            assertFalse(activity.findViewById(R.id.setting_panel).isShown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            AppHost.render(activity);
            if (shot == 1) {
                assertTrue(captureView.hasCapturedPhotos());
                assertTrue(ghostDown.isShown());
            }
        }
        AppHost.renderUntilEditable(activity);
        assertTrue(activity.findViewById(R.id.help).isShown());
    }
}
