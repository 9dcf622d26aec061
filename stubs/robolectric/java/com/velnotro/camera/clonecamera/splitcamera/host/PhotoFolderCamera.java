package com.velnotro.camera.clonecamera.splitcamera.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the camera, a device: Robolectric's ShadowCamera hands the picture callback empty
 * bytes, so this one hands over the bytes of the next JPEG file, in name order, of the folder that
 * the system property camera.photos names. Without the property it behaves as ShadowCamera does.
 * Unlike ShadowCamera, and as a device does, it keeps a camera's sensor orientation when the
 * display orientation is set.
 */
@Implements(Camera.class)
public class PhotoFolderCamera extends ShadowCamera {

    private static String folder;
    private static int next;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        int id = ReflectionHelpers.getField(this, "id");
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        super.setDisplayOrientation(degrees);
        ShadowCamera.addCameraInfo(id, info);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        String photos = System.getProperty("camera.photos");
        if (photos == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (!photos.equals(folder)) {
            folder = photos;
            next = 0;
        }
        File[] files = new File(photos).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        Arrays.sort(files);
        byte[] data;
        try {
            data = Files.readAllBytes(files[next++ % files.length].toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The picture reaches the callbacks at once on the calling thread; a device delivers later
        // and also calls the raw callback, which this path does not call.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(data, realCamera);
        }
    }
}
