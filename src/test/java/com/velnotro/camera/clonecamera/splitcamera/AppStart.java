/*
 * A single test without assertions: it prepares the host, starts the app with one frame, writes a
 * PNG of the whole window and prints the file's path, and it fails only if a step throws.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host here, takes MainActivity through create, start and resume,
 * runs one GL frame, and draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        MainActivity activity = AppHost.start().get();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG shows the window as it is
        // after resume.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument doesn't change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
