/*
 * Holds camera settings in public static fields alongside device helpers. Camera code reads and
 * writes these fields (preview dimensions, target ratio, rotation, autofocus and size-search
 * flags), so all callers share one copy. The methods read CPU and memory facts from /sys and
 * /proc, compute display orientation, and convert dp to pixels. They also keep booleans in one
 * private preferences file and launch share and store intents.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.regex.Pattern;

public class DeviceCameraUtils {
  /**
   * Zero until a positive count is found, then returned without rescanning.
   */
  private static int cachedCpuCount;
  public static boolean rotated180 = false;
  public static int displayRotation;
  public static double targetAspectRatio = 0.0;
  public static int previewHeight = 0;
  public static int previewWidth = 0;
  public static boolean setupDone;
  public static int maxShotCount = 5;
  public static boolean autoFocusSupported = true;

  public static String targetManufacturer = "LGE";
  public static String targetModel = "NEXUS 4";
  public static double focalLength = 32.0;
  public static boolean usePictureSizeSearch = true;

  /**
   * Adding 0.5 before truncation rounds: 10 dp at density 2.625 gives 26.75, so 26.
   */
  public static int dpToPx(final Context context, final float dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * 0 to 2.5 MP gives 42, above 6 or negative gives 30, otherwise 35; e.g. 5.04 MP gives 35.
   */
  public static void updateFocalLength(float megaPixels) {
    if (megaPixels >= 0 && megaPixels <= 2.5) {
      focalLength = 42;
    } else if (megaPixels <= 2.5 || megaPixels > 6) {
      focalLength = 30;
    } else {
      focalLength = 35;
    }
  }

  public static void shareAppLink(Activity activity) {
    try {
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, getAppStoreUrl(activity));
      activity.startActivity(Intent.createChooser(shareIntent, "Camera"));
    } catch (final android.content.ActivityNotFoundException anfe) {

    }
  }

  /**
   * Back cameras use (orientation - degrees + 360) % 360; front cameras add the two and then
   * mirror. Example: back at 90 with ROTATION_90 gives 0; front at 270 with ROTATION_0 gives 270,
   * then 90.
   */
  public static void setCameraDisplayOrientation(Activity activity,
      int cameraId, Camera camera) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (displayRotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    int result;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360; // compensate the mirror
    } else {
      result = (info.orientation - degrees + 360) % 360;
    }
    // rotated180 is only set true here, never cleared.
    if (result == 180 || result == -180) {
      DeviceCameraUtils.rotated180 = true;
    }
    Camera.Parameters parameters = camera.getParameters();
    parameters.setRotation(result);
    camera.setDisplayOrientation(result);
    camera.setParameters(parameters);
  }

  public static void shareImage(final Activity context, String path) {
    if (TextUtils.isEmpty(path) || !path.endsWith(".jpg")) {
      return;
    }
    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/*");
    // From Android N a FileProvider content URI replaces the file URI.
    Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? FileProvider.getUriForFile(context, "com.utils.cameraclone.fileprovider",
        new File(path)) : Uri.fromFile(new File(path));
    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
    context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
  }

  public final static void putPrefBoolean(final Context context,
      final String key, final boolean value) {
    // commit writes synchronously on the calling thread.
    context.getSharedPreferences("clone_sp", Context.MODE_PRIVATE).edit()
        .putBoolean(key, value).commit();
  }

  /**
   * The default targetAspectRatio of 0.0 counts as narrow.
   */
  public static boolean isNarrowAspect() {
    return targetAspectRatio < 1.0;
  }

  public final static boolean getPrefBoolean(final Context context,
      final String key) {
    // Unset keys read as false.
    return context.getSharedPreferences("clone_sp", Context.MODE_PRIVATE)
        .getBoolean(key, false);
  }

  public static void rateApp(Activity context) {
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
          + context.getPackageName())));
    } catch (final android.content.ActivityNotFoundException anfe) {
      // Without a market handler, falls back to the web store URL.
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(getAppStoreUrl(context)));
      context.startActivity(intent);
    }
  }

  /**
   * Compares upper-cased manufacturer and model exactly with the target fields; an exception gives
   * false.
   */
  public static boolean isTargetDevice() {
    try {
      return Build.MANUFACTURER.toUpperCase()
          .equals(targetManufacturer)
          && Build.MODEL.toUpperCase().equals(targetModel);
    } catch (Exception e) {
      return false;
    }

  }

  /**
   * Counts entries in /sys/devices/system/cpu named cpu plus one digit, so at most 10. A failed
   * listing returns 1 uncached; an empty one returns 0.
   */
  public static int getCpuCount() {
    if (cachedCpuCount > 0) {
      return cachedCpuCount;
    }
    int cores = 1;
    try {
      cachedCpuCount = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
      cores = cachedCpuCount;
    } catch (Exception e) {
    }
    return cores;
  }

  static class CpuDirFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      return Pattern.matches("cpu[0-9]", pathname.getName());
    }
  }

  /**
   * Returns 7 whenever memory is at least 320000000 bytes, else 5, including when getTotalMemory
   * fails with 0.
   */
  public static int pickMaxShotCount() {
    int cores = getCpuCount();
    long memory = getTotalMemory();
    int shotCount = 5;

    if (cores > 1 && memory > 320000000) shotCount = 7;
    else if (memory >= 320000000) shotCount = 7;

    return shotCount;
  }

  public static String getAppStoreUrl(Activity activity) {
    String base = "http://play.google.com/store/apps/details?id=";
    // The prefix ends with '=', so the package name is always appended.
    if (base.endsWith("=") || base.endsWith("/")) {
      base += activity.getPackageName();
    }
    return base;
  }

  /**
   * Uses only the first line's second field: 'MemTotal: 2048000 kB' gives 2097152000. Any failure
   * gives 0.
   */
  public static long getTotalMemory() {
    long result = 0;
    try {
      BufferedReader reader = new BufferedReader(
          new FileReader("/proc/meminfo"), 8192);
      String contentLine = reader.readLine();
      String[] items = contentLine.split("\\s+");
      // MemTotal is reported in kB
      result = Integer.parseInt(items[1]) * 1024L;
      reader.close();
    } catch (Exception e) {
      result = 0;
    }
    return result;
  }

}
