/*
 * Shows a Camera preview on this view's surface and picks picture and preview sizes from the
 * camera's supported lists. The view is its own holder callback, so surface creation and resizes
 * attach the camera given to setCamera and start the preview; with no camera set, they do nothing.
 * startPreview and stopPreview share the previewing flag to avoid repeated starts or stops.
 * configureParameters reads DeviceCameraUtils settings (preview size, target ratio, narrow-aspect
 * and target-device checks) and writes autoFocusSupported. It needs setCamera first, as it uses
 * camera without a null check.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  private SurfaceHolder surfaceHolder;
  private Camera camera;
  /**
   * True only after a successful start and until the next stopPreview.
   */
  private boolean previewing = false;

  public CameraPreview(Context context) {
    super(context);
    initHolder();
  }

  private void initHolder() {
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
  }

  /**
   * A size qualifies when width/height is strictly between 1.32 and 1.43. The first one is taken,
   * and a later one replaces it if it is wider or taller. Example: 1280x960 is taken, 1920x1080
   * (1.78) is skipped, and 1600x1200 replaces it. Returns null when nothing qualifies.
   */
  public Size findPictureSizeByRatio(List<Camera.Size> sizes) {
    if (sizes == null || sizes.size() == 0) {
      return null;
    }
    Size bestSize = null;
    for (int i = 0; i < sizes.size(); i++) {
      Size newSize = sizes.get(i);
      if (bestSize == null) {
        double ratio = newSize.width * 1.0 / newSize.height;
        if (ratio > 1.32 && ratio < 1.43) {
          bestSize = newSize;
        }
      } else {
        if (newSize.width > bestSize.width || newSize.height > bestSize.height) {
          double ratio = newSize.width * 1.0 / newSize.height;
          if (ratio > 1.32 && ratio < 1.43) {
            bestSize = newSize;
          }
        }
      }
    }
    return bestSize;
  }

  /**
   * Keeps sizes whose area is within a quarter of previewWidth*previewHeight. Among those it takes
   * the ratio nearest the target (height/width when narrow, else width/height), and ties go to the
   * larger area. Example for 1280x720: the threshold is 230400, so 1024x768 (diff 135168) passes
   * and 640x480 (diff 614400) doesn't. With a zero preview dimension nothing passes and null is
   * returned.
   */
  public Size findClosestSizeByRatio(List<Camera.Size> sizes,
      double targetAspectRatio) {
    if (sizes == null || sizes.size() == 0) {
      return null;
    }
    double minRatioDiff = Double.MAX_VALUE;
    double ratio = 0.0;
    Size bestSize = null;
    int areaThreshold = (int) (0.25 * DeviceCameraUtils.previewWidth
        * DeviceCameraUtils.previewHeight);
    for (Size s : sizes) {
      int currWidth = s.width;
      int currHeight = s.height;
      int areaDiff = Math.abs(DeviceCameraUtils.previewWidth * DeviceCameraUtils.previewHeight
          - currWidth * currHeight);
      if (areaDiff < areaThreshold) {
        if (DeviceCameraUtils.isNarrowAspect()) {
          ratio = currHeight * 1.0 / currWidth;
          double ratioDiff = Math.abs(ratio - targetAspectRatio);
          if (minRatioDiff > ratioDiff) {
            minRatioDiff = ratioDiff;
            bestSize = s;
          } else if (minRatioDiff == ratioDiff
              && currWidth * currHeight > bestSize.width * bestSize.height) {
            bestSize = s;
          }
        } else {
          ratio = currWidth * 1.0 / currHeight;
          double ratioDiff = Math.abs(ratio - targetAspectRatio);
          if (minRatioDiff > ratioDiff) {
            minRatioDiff = ratioDiff;
            bestSize = s;
          } else if (minRatioDiff == ratioDiff
              && currWidth * currHeight > bestSize.width * bestSize.height) {
            bestSize = s;
          }
        }
      }
    }
    return bestSize;
  }

  /**
   * The preferred dimensions are swapped for narrow aspect, then the target is
   * prefHeight/prefWidth. Only sizes with width equal to prefHeight or height equal to prefWidth
   * are kept, and the first with the smallest ratio difference wins. Example, narrow with 1280x720
   * preferred: the target is 1280/720 ≈ 1.778, and sizes of width 1280 or height 720 are compared
   * by height/width.
   */
  public Size findBestPreviewSize(List<Camera.Size> sizes, int prefWidth,
      int prefHeight) {
    if (sizes == null || sizes.size() == 0) {
      return null;
    }
    Size optimalSize = null;
    double minRatioDiff = Double.MAX_VALUE;
    if (DeviceCameraUtils.isNarrowAspect()) {
      int temp = prefWidth;
      prefWidth = prefHeight;
      prefHeight = temp;
    }
    double targetRatio = prefHeight * 1.0 / prefWidth;

    for (Size size : sizes) {
      if (size.width != prefHeight && size.height != prefWidth) {
        continue;
      }
      if (DeviceCameraUtils.isNarrowAspect()) {
        double ratio = size.height * 1.0 / size.width;
        double ratioDiff = Math.abs(targetRatio - ratio);
        if (minRatioDiff > ratioDiff) {
          minRatioDiff = ratioDiff;
          optimalSize = size;
        }
      } else {
        double ratio = size.width * 1.0 / size.height;
        double ratioDiff = Math.abs(targetRatio - ratio);
        if (minRatioDiff > ratioDiff) {
          minRatioDiff = ratioDiff;
          optimalSize = size;
        }
      }
    }
    return optimalSize;
  }

  /**
   * Candidates are sizes larger than both bounds whose width/height exactly equals targetRatio, or
   * of any ratio when it is -1. A later candidate replaces the pick if it is narrower or shorter.
   * Example, bounds 1024x1024 at 4:3: 1280x960 fails on height, 1600x1200 is taken, and a later
   * 2048x1536 doesn't replace it.
   */
  public Size findPictureSizeAtLeast(List<Camera.Size> sizes, int atLeastWidth,
      int atLeastHeight,
      double targetRatio) {
    if (sizes == null || sizes.size() == 0 || atLeastWidth <= 0
        || atLeastHeight <= 0) {
      return null;
    }
    Size optimalSize = null;
    for (int i = 0; i < sizes.size(); i++) {
      Size newSize = sizes.get(i);
      int width = newSize.width;
      int height = newSize.height;
      if (width > atLeastWidth && height > atLeastHeight) {
        if (targetRatio == -1) {
          if (optimalSize != null) {
            int optWidth = optimalSize.width;
            int optHeight = optimalSize.height;
            if (newSize.width < optWidth || newSize.height < optHeight) {
              optimalSize = newSize;
            }
          } else {
            optimalSize = newSize;
          }

        } else {
          double ratio = newSize.width * 1.0 / newSize.height;
          if (ratio == targetRatio) {
            if (optimalSize != null) {
              int optWidth = optimalSize.width;
              int optHeight = optimalSize.height;
              if (newSize.width < optWidth || newSize.height < optHeight) {
                optimalSize = newSize;
              }
            } else {
              optimalSize = newSize;
            }
          }
        }
      }
    }
    return optimalSize;
  }

  public void startPreview() {
    if (camera != null && !previewing) {
      try {
        camera.startPreview();
        // Set only once the call returns, so a failed start leaves it false and a later call
        // retries.
        previewing = true;
      } catch (Exception e) {
        Log.e("PreviewView", e.getMessage());
      }
    }
  }

  public void stopPreview() {
    if (camera != null && previewing) {
      try {
        camera.stopPreview();
      } catch (Exception e) {
        Log.e("PreviewView", e.getMessage());
      } finally {
        // Cleared even if stopping throws, so startPreview can run again.
        previewing = false;
      }
    }
  }

  public void configureParameters() {
    // Pre-ICS devices stop the preview before parameters change; nothing here restarts it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      stopPreview();
    }

    final Camera.Parameters params = camera.getParameters();


    // Auto focus is the fallback and sets autoFocusSupported; nothing here sets it false.
    if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      Log.e("tester", "continuous supported");
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    } else {
      Log.e("tester", "continuous not supported");
      if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        Log.e("tester", "auto supported");
        DeviceCameraUtils.autoFocusSupported = true;
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }
    }

    //choose my best camera resolution size
    if (DeviceCameraUtils.usePictureSizeSearch) {
      Camera.Size bestSize = findPictureSizeByRatio(params.getSupportedPictureSizes());
      if (bestSize == null) {
        // Fallback: an exact 4:3 size above 640x480 on one core, or above 1024x1024 otherwise,
        // else 640x480.
        bestSize = findPictureSizeAtLeast(params.getSupportedPictureSizes(),
            DeviceCameraUtils.getCpuCount() <= 1 ? 640 : 1024, DeviceCameraUtils.getCpuCount() <= 1 ? 480
                : 1024,
            1.3333333333333333);
        if (bestSize == null) {
          params.setPictureSize(640, 480);
        } else {
          params.setPictureSize(bestSize.width, bestSize.height);
        }
      } else {
        params.setPictureSize(bestSize.width, bestSize.height);
      }
    } else {
      params.setPictureSize(640, 480);
    }
    //end of find best picture size
    //choose my preview size
    if (DeviceCameraUtils.isTargetDevice()) {
      final Size bestPreviewSize = findBestPreviewSize(
          params.getSupportedPreviewSizes(), DeviceCameraUtils.previewWidth,
          DeviceCameraUtils.previewHeight);
      if (bestPreviewSize == null) {
        final Size bestPreviewSize2 = findClosestSizeByRatio(
            params.getSupportedPreviewSizes(), DeviceCameraUtils.targetAspectRatio);
        if (bestPreviewSize2 == null) {
          params.setPreviewSize(640, 480);
        } else {
          params.setPreviewSize(bestPreviewSize2.width,
              bestPreviewSize2.height);
        }
      } else {
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
      }
    } else {

      params.setPreviewSize(640, 480);
    }

    try {
      // A rejected parameter set is printed, not rethrown.
      camera.setParameters(params);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * E.g. 2592x1944 gives 5038848 / 1000000 ≈ 5.04; returns 0 without a camera or without a size in
   * the 1.32–1.43 ratio range.
   */
  public float getCameraMegaPixelCount() {
    if (camera != null) {
      Size bestSize = findPictureSizeByRatio(camera.getParameters()
          .getSupportedPictureSizes());
      if (bestSize != null) {
        return (float) (bestSize.height * bestSize.width / 1000000.0);
      }
    }
    return 0;
  }

  public void setCamera(Camera camera) {
    this.camera = camera;
  }

  /**
   * Stopping first matters: with previewing still true, startPreview would skip the restart after
   * reattaching.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    try {
      if (camera != null) {
        stopPreview();
        camera.setPreviewDisplay(holder);
        startPreview();
      }
    } catch (IOException e) {
      Log.d("PreviewView", "Error setting camera preview: " + e.getMessage());
      Log.d("PreviewView", "surfaceChanged");
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (surfaceHolder.getSurface() == null || camera == null) {
      return;
    }
    try {
      // the preview must be set only after the surface is created.
      camera.setPreviewDisplay(surfaceHolder);
      startPreview();
    } catch (Exception e) {
      Log.d("PreviewView", "Error starting camera preview: " + e.getMessage());
    }
    Log.d("PreviewView", "surfaceCreated");
  }

  /**
   * Only logs; the preview isn't stopped here.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("PreviewView", "surfaceDestroyed");
  }


}
