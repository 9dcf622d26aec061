package com.velnotro.camera.clonecamera.splitcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.velnotro.camera.clonecamera.splitcamera.host.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the start and the tests: external storage in target/sdcard, a back
 * camera 0 and a front camera 1, the media store stand-ins, and the GL thread's calls to
 * onSurfaceCreated and onDrawFrame.
 */
class AppHost {
    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    /**
     * Test photos are 160 by 120 pixels with a 20-pixel square, and darkAt relies on the same
     * numbers.
     */
    static final int WIDTH = 160;
    static final int HEIGHT = 120;
    static final int SQUARE = 20;

    static void prepare() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        ImageStorage.clearDirectories();
        // Pictures saved by an earlier test are deleted, so a test's listFiles()[0] is its own
        // save.
        for (File photo : new File(ImageStorage.picturesDirPath).listFiles()) {
            photo.delete();
        }
        // cameraId is static, so it is set back to 0, the back camera added below.
        MainActivity.cameraId = 0;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new MediaStoreStandIn.ScanReceiver(), filter);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() has already run create, start and resume; the surface callback and a first frame
        // are called directly because no GL thread runs in the host.
        renderer(controller.get()).onSurfaceCreated(null, null);
        render(controller.get());
        return controller;
    }

    private static GLSurfaceView.Renderer renderer(MainActivity activity) {
        // Reads the activity's glView field, then GLSurfaceView's private mRenderer, the renderer
        // it was given.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "glView"), "mRenderer");
    }

    /**
     * Writes one JPEG a shot, each a grey scene with a dark square whose left edge is at the given
     * share of the width, into a new folder that the camera stand-in reads.
     */
    static void shots(float... squareLefts) throws IOException {
        // Each call gets a new folder named by nanoTime, so files from an earlier call never mix
        // in.
        File folder = new File("target/photos/" + System.nanoTime()).getAbsoluteFile();
        folder.mkdirs();
        for (int i = 0; i < squareLefts.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "shot" + i + ".jpg"))) {
                out.write(jpeg(squareLefts[i]));
            }
        }
        System.setProperty("camera.photos", folder.getPath());
    }

    static byte[] jpeg(float squareLeft) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(180, 180, 180));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 20, 20));
        // The share becomes a pixel column: 0.3 gives a square from x 48 to 68, and y runs from 48
        // to 68, 0.4 of 120.
        int left = (int) (squareLeft * WIDTH);
        new Canvas(bitmap).drawRect(left, HEIGHT * 0.4f, left + SQUARE, HEIGHT * 0.4f + SQUARE, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Whether the picture is dark at the centre of a square whose left edge is at that share.
     */
    static boolean darkAt(Bitmap picture, float squareLeft) {
        // The square's centre as shares: 0.3 gives x 0.3625 and y about 0.483, which is pixel (58,
        // 58) on a 160 by 120 picture; scaling by the picture's own size lets this read a picture
        // of any size.
        float x = squareLeft + SQUARE / 2f / WIDTH;
        float y = 0.4f + SQUARE / 2f / HEIGHT;
        // Red below 90 lies between the square's 20 and the scene's 180, which leaves room for
        // JPEG error.
        return Color.red(picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight()))) < 90;
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shoots until the set's last shot has brought the result panel, with touch editing on.
     */
    static void shootSet(MainActivity activity, int shots) throws InterruptedException {
        for (int i = 0; i < shots; i++) {
            click(activity, R.id.shutter);
            render(activity);
        }
        renderUntilEditable(activity);
    }

    /**
     * Runs the main looper and one frame, as the GL thread does after a requestRender. Frames
     * start in separate milliseconds, as the display's frames do, because the samples that a frame
     * writes are named by the millisecond.
     */
    static void render(MainActivity activity) {
        // The first idle runs work posted before the frame; the last runs what the frame posted
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() == start; ) {
            Thread.yield();
        }
        renderer(activity).onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders until the result takes touch edits, as after a set's last shot or a reload.
     */
    static boolean renderUntilEditable(MainActivity activity) throws InterruptedException {
        return renderUntil(activity, () -> ReflectionHelpers.<TouchInputView>getField(activity, "touchOverlay").touchEnabled);
    }

    /**
     * Renders until the condition holds, for work that other threads hand back.
     */
    static boolean renderUntil(MainActivity activity, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds with a 10 ms sleep each, two seconds or more, give other threads time
        // to hand back their work; the final check is returned so the caller can assert it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            render(activity);
        }
        return condition.getAsBoolean();
    }
}
