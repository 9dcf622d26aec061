/*
 * Runs a multi-shot camera capture: each picture is queued together with the orientation matrix
 * taken at the shutter, then handed to Core on the GL thread for blending into one result.
 * Callbacks on the UI thread from the capture panel, settings bar, result panel and touch only set
 * boolean pending flags or edit the two photo lists, and then call glView.requestRender.
 * GlRenderer.onDrawFrame handles those flags in a fixed order: gestures, one-time init, reset,
 * composite, undo, alpha, one queued photo, finish, save and export. Small Runnables posted
 * through TaskCallbacks carry view changes back to the UI thread, and TimerTasks on the activity's
 * Timer set alpha 1.0 and request another draw. The camera is opened in onResume and released in
 * onPause, onAccept and reloadProject; resetCapture(true) reopens it.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrarel.Core;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.startapp.build.RateDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends FragmentActivity {

    /**
     * Created each time showGuide opens the guide dialog; nothing else reads it.
     */
    private CustomPagerAdapter customPagerAdapter;
    /**
     * Runs the tasks that follow a finished set or a save, on one thread for the activity.
     */
    private final Timer timer = new Timer();
    /**
     * Set by the renderer for each processed photo and appended to savedPhotos; it holds only the
     * jpeg and text paths, not the image bytes or matrices.
     */
    CaptureData currentPhoto;

    /**
     * Each pending flag is set outside the GL thread, followed by a requestRender, and is read and
     * cleared by GlRenderer.onDrawFrame when it acts on it.
     */
    private boolean savePending;
    private boolean resetPending;
    private boolean alphaPending;
    private boolean undoPending;
    private boolean finishPending;
    private boolean compositePending;
    private boolean processPending;
    private boolean exportPending;

    /**
     * Set true by the first onDrawFrame. Until then openCamera also updates the focal length and
     * creates Analytics on every open.
     */
    private boolean cameraInitialized;
    /**
     * Set in onSurfaceCreated; startFocus does nothing until it is true.
     */
    private boolean surfaceReady;

    /**
     * 0 means off; 1 means the flash mode was set to torch or on by toggleFlash.
     */
    private int flashMode;
    /**
     * Read from Camera.getNumberOfCameras in initViews; switchCamera needs at least 2.
     */
    private int cameraCount;

    /**
     * Set by the renderer once a finished set is shown. Back presses and onBack then reset or ask
     * to save instead of leaving or clearing the panel.
     */
    private boolean exitPending;
    /**
     * One-shot flag from the save-and-return choice: SaveFinishRunnable clears it and resets the
     * capture instead of going back to alpha 1.0.
     */
    private boolean exitAfterSave;
    /**
     * True from reloadProject until onTakePicture runs with an empty pendingPhotos; onAccept is
     * ignored while it is set.
     */
    private boolean reloadingProject;
    /**
     * Cleared whenever a back press or onBack uses it to reset.
     */
    private boolean resultSaved;

    /**
     * Last argument to Core.draw for composite, undo, alpha and processing draws. Resets restore
     * 0.5, finished and saved results use 1.0, and the two alpha buttons move it by 0.1 within 0.2
     * to 0.8.
     */
    private float overlayAlpha = 0.5f;

    /**
     * Toggled between 0 and 1. Id 1 skips flash toggling and is passed to Core.save. It is also
     * stored in CaptureData.isFrontCamera, which feeds Core.load.
     */
    public static int cameraId;
    /**
     * Null while released; every release path also sets it to null so later checks skip camera
     * calls.
     */
    private Camera camera;
    private boolean busyFlag;
    /**
     * Built lazily on the first onSave and reused; SaveFinishRunnable dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Takes the currentMatrix reference at the moment onTakePicture fires; onPictureTaken stores
     * it in the queued CaptureData.
     */
    float[] pictureMatrix;
    /**
     * Latest matrix from either SensorHelper callback. If it is still null at capture, the
     * renderer substitutes an identity matrix.
     */
    float[] currentMatrix;

    private SensorHelper sensorHelper;
    private DisplayMetrics metrics;
    private Display display;

    /**
     * Each callback is an inner class holding the activity, built once per instance and reused for
     * every picture, focus and touch.
     */
    private Camera.ShutterCallback shutterCallback = new ShutterListener(this);

    private Camera.PictureCallback pictureCallback = new PictureListener(this);

    private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);

    /**
     * Attached when the camera opens and on reset or on an undo that empties the set;
     * onPictureTaken removes it, so tap-to-focus is off while a set is in progress.
     */
    private View.OnTouchListener touchListener = new FocusTouchListener(this);

    private CaptureView.CaptureListener captureListener = new CaptureListenerImpl(this);

    private EmptyResultListener resultListener = new ResultListenerImpl(this);

    /**
     * Resized by openCamera to the preview aspect. initViews stacks the preview, GL view, touch
     * overlay and countdown text inside it in that order.
     */
    private ViewGroup cameraRoot;
    private CameraPreview previewView;
    private PreviewRenderer glView;

    private TouchInputView touchOverlay;
    private TextShowTimer countdownText;

    private SettingView settingView;
    private CaptureView captureView;
    private ResultView resultView;

    /**
     * Photos waiting for Core.load, either fresh captures or reloaded samples; the renderer takes
     * them first in, first out, one per frame.
     */
    private List<CaptureData> pendingPhotos = Collections.synchronizedList(new ArrayList<CaptureData>());
    /**
     * Path-only entries for photos already loaded into Core, in order; undo removes the last one
     * and deletes its two files.
     */
    private List<CaptureData> savedPhotos = Collections.synchronizedList(new ArrayList<CaptureData>());

    /**
     * Converts dp with the display density through TypedValue; for example 50 dp at density 3.0
     * gives 150 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // Maps the touched region into camera focus-area coordinates and starts an auto focus.
    private void startFocus(final Rect focusRegion) {
        if (DeviceCameraUtils.autoFocusSupported) {
            // The work is posted and runs later, so camera and surfaceReady are checked when it
            // runs, not when the touch arrives.
            TaskCallbacks.post(new Runnable() {

                @Override
                public void run() {
                    if (camera != null && surfaceReady) {
                        // Any focus run still going is cancelled before the mode and areas are
                        // changed.
                        camera.cancelAutoFocus();
                        Camera.Parameters params = camera.getParameters();
                        if (params != null) {
                            List<String> focusModes = params.getSupportedFocusModes();
                            if (focusModes != null && focusModes.contains("auto")) {
                                // Devices reporting zero focus areas get no focus request at all.
                                if (params.getMaxNumFocusAreas() != 0) {
                                    Rect regionScaled = new Rect();
                                    // Integer arithmetic into -1000..1000. With a preview 1080
                                    // wide, left = 540 gives 540 * 2000 / 1080 - 1000 = 0.
                                    regionScaled.set(focusRegion.left * 2000 / previewView.getWidth() - 1000, focusRegion.top * 2000 / previewView.getHeight() - 1000, focusRegion.right * 2000 / previewView.getWidth() - 1000, focusRegion.bottom * 2000 / previewView.getHeight() - 1000);
                                    List<Camera.Area> area = new ArrayList<Camera.Area>();
                                    // A single area with weight 1000 covers the touched rectangle.
                                    area.add(new Camera.Area(regionScaled, 1000));
                                    DebugLog.logDebug("PreviewView", "focus auto");
                                    params.setFocusMode("auto");
                                    params.setFocusAreas(area);
                                    try {
                                        camera.setParameters(params);
                                        camera.autoFocus(autoFocusCallback);
                                    } catch (Exception ex) {
                                        // If auto focus with an area is rejected, the camera falls
                                        // back to continuous-picture with no areas, when that mode
                                        // is supported.
                                        if (focusModes.contains("continuous-picture")) {
                                            DebugLog.logDebug("PreviewView", "focus cont in catch");
                                            params.setFocusMode("continuous-picture");
                                            params.setFocusAreas(null);
                                            camera.cancelAutoFocus();
                                            try {
                                                camera.setParameters(params);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called on the GL thread right after Core.save writes the file, so the new image gets
     * registered with the media store.
     */
    private void scanMedia(String filepath) {
        MediaStoreUtils.scanMediaFile(this, filepath);
    }

    /**
     * openCamera is set only when the caller has already released the camera, as onAccept and
     * reloadProject do.
     */
    private void resetCapture(boolean openCamera) {
        // Stored samples are cleared first, so a later openCamera finds no set to reload.
        ImageStorage.clearDirectories();
        unlockExposure();

        if (openCamera) {
            openCamera();
        }

        // previewView is shown again because onAccept and reloadProject hid it.
        overlayAlpha = 0.5f;
        previewView.setVisibility(View.VISIBLE);
        captureView.resetView();
    }

    private void switchCamera() {
        // With fewer than two cameras the flip does nothing.
        if (cameraCount >= 2) {

            if (MainActivity.cameraId == 0) {
                MainActivity.cameraId = 1;
            } else {
                // Leaving id 1 with flashMode 1 on a camera with no flash modes puts flashMode
                // back to 0.
                if (flashMode == 1 && camera != null && !hasFlash()) {
                    camera.getParameters().setFlashMode("off");
                    flashMode = 0;
                }
                MainActivity.cameraId = 0;
            }

            // The old camera is stopped and released before the other id is opened; two cameras
            // are never held at once.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }

            camera = CameraOpener.openCamera(MainActivity.cameraId);
            // With no camera for this id, the preview is left without one until a flip or resume
            // opens one.
            if (camera == null) {
                previewView.setCamera(null);
                return;
            }
            // Orientation and preview setup repeat what openCamera does, but the touch listener,
            // layout size and sensors are left as they were.
            DeviceCameraUtils.setCameraDisplayOrientation(this, MainActivity.cameraId, camera);

            try {
                camera.setPreviewDisplay(previewView.getHolder());
                previewView.setBackgroundColor(Color.TRANSPARENT);
                previewView.setCamera(camera);
                previewView.configureParameters();
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleFlash() {
        // Id 1 is skipped entirely, so flashMode does not change while that camera is open.
        if (camera != null && cameraId == 1)
            return;

        if (camera != null && hasFlash()) {
            Camera.Parameters params = camera.getParameters();

            // Turning on prefers torch over on. If neither is listed, flashMode stays 0 and the
            // unchanged parameters are still written back.
            if (flashMode == 0) {
                // The list is not null here because hasFlash has already checked it.
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes.contains("torch")) {
                    params.setFlashMode("torch");
                    flashMode = 1;
                } else if (flashModes.contains("on")) {
                    params.setFlashMode("on");
                    flashMode = 1;
                }
            } else {
                params.setFlashMode("off");
                flashMode = 0;
            }

            camera.setParameters(params);
        }
    }

    /**
     * Opens the camera for cameraId, attaches the preview and sizes the layout, then either
     * reloads a stored set or starts a fresh preview. Any failure, including a null camera turned
     * into IllegalStateException, is only printed, and the activity is left without a camera.
     */
    private void openCamera() {
        DebugLog.logDebug("PreviewView", "initiateCam");

        try {
            camera = CameraOpener.openCamera(MainActivity.cameraId);

            if (camera == null) {
                throw new IllegalStateException();
            }

            // For any id other than 1, the settings view is told to show flash as off on open.
            if (cameraId != 1) {
                settingView.turnFlashOff();
            }

            DeviceCameraUtils.setCameraDisplayOrientation(this, cameraId, camera);

            try {
                camera.setPreviewDisplay(previewView.getHolder());
                previewView.setBackgroundColor(Color.TRANSPARENT);
                previewView.setCamera(camera);
                previewView.configureParameters();
                previewView.setOnTouchListener(touchListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 640x480 is the fallback when the parameters give no preview size.
            int width = 640;
            int height = 480;

            if (camera.getParameters() != null && camera.getParameters().getPreviewSize() != null) {
                width = camera.getParameters().getPreviewSize().width;
            }
            if (camera.getParameters() != null && camera.getParameters().getPreviewSize() != null) {
                height = camera.getParameters().getPreviewSize().height;
            }

            double previewRatio = width * 1.0 / height;

            int layoutWidth;
            int layoutHeight;
            layoutWidth = DeviceCameraUtils.previewWidth;
            layoutHeight = DeviceCameraUtils.previewHeight;

            // The layout keeps the preview's aspect within the screen. For example, a 2160x1080
            // screen (ratio 2.0) with a 1280x960 preview (1.333) gives width (int)(1080 * 1.333) =
            // 1440 and height 1080. A 1280x800 screen (1.6) with a 1920x1080 preview (1.778) gives
            // width 1280 and height (int)(1280 / 1.778) = 720.
            if (previewRatio < DeviceCameraUtils.targetAspectRatio) {
                layoutWidth = (int) (DeviceCameraUtils.previewHeight * previewRatio);
            } else if (previewRatio > DeviceCameraUtils.targetAspectRatio) {
                layoutWidth = DeviceCameraUtils.previewWidth;
                layoutHeight = (int) (layoutWidth / previewRatio);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            params.gravity = Gravity.CENTER;
            cameraRoot.setLayoutParams(params);

            if (!sensorHelper.isRunning()) {
                sensorHelper.start();
            }
            // The renderer then resets Core, draws with alpha 0.0 and disables overlay touch.
            resetPending = true;
            glView.requestRender();

            // When a sample set is ready, reloadProject releases the camera that was just opened
            // and queues the stored samples, and no preview is started.
            if (ImageStorage.isSampleSetReady()) {
                reloadProject();
            } else {
                captureView.resetView();

                try {
                    camera.startPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The focal length has to be set before the first frame, because Core.init reads it
            // there.
            if (!cameraInitialized) {
                DeviceCameraUtils.updateFocalLength(previewView.getCameraMegaPixelCount());
                new Analytics();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces both photo lists with the stored samples, releases the camera and sets
     * processPending and finishPending. The renderer then loads each sample, one per frame, and
     * shows the result. reloadingProject stays set so onAccept cannot run the same teardown again.
     */
    private void reloadProject() {
        DebugLog.logDebug("PreviewView", "reloadProject");

        reloadingProject = true;
        Collection<CaptureData> savedSamples = ImageStorage.loadSamples();

        pendingPhotos.clear();
        savedPhotos.clear();
        pendingPhotos.addAll(savedSamples);

        if (camera != null) {
            previewView.stopPreview();
            camera.release();

            previewView.setCamera(null);
            previewView.setVisibility(View.INVISIBLE);
            camera = null;
        }

        processPending = true;
        finishPending = true;

        glView.requestRender();
        captureView.hideCaptureView();
        settingView.hideToolbar();
        resultView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a non-null camera; every caller checks that first. Returns true only if torch or on is
     * among the supported flash modes.
     */
    private boolean hasFlash() {
        Camera.Parameters params = camera.getParameters();
        return (params.getSupportedFlashModes() != null && (params.getSupportedFlashModes().contains("torch") || params.getSupportedFlashModes().contains("on")));
    }

    private void initViews() {
        // Both sensor callbacks only replace currentMatrix; the previous matrix and the success
        // flag are ignored.
        sensorHelper = new SensorHelper(this, new SensorHelper.SensorListener() {
            final MainActivity activity = MainActivity.this;

            @Override
            public void onOrientationChanged(float[] matrix, boolean success) {
                activity.currentMatrix = matrix;
            }

            @Override
            public void onMatrixUpdated(float[] previousMatrix, float[] currentMatrix) {
                activity.currentMatrix = currentMatrix;
            }
        });
        display = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int padding = (int) dpToPx(getApplicationContext(), 50);
        // The space left on each side if a 4:3 area as tall as the screen were centered. For
        // example, a 1024x768 screen at density 2 gives (1024 - 1023) / 2 = 0, which is under the
        // 100 px padding, so margin = 100 - 0 + 4 = 104, with a left margin of 104 and top and
        // bottom margins of 52 each.
        int sideMargin = (metrics.widthPixels - (int) (metrics.heightPixels * 1.33333333)) / 2;
        int margin = 0;
        if (sideMargin < padding) {
            margin = padding - sideMargin + 4;
        }
        // These screen sizes and their ratio are what openCamera fits the preview layout against.
        DeviceCameraUtils.previewHeight = metrics.heightPixels;
        DeviceCameraUtils.previewWidth = metrics.widthPixels;
        DeviceCameraUtils.targetAspectRatio = metrics.widthPixels * 1.0 / metrics.heightPixels;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (margin > 0) {
            params.leftMargin = margin;
            params.topMargin = margin / 2;
            params.bottomMargin = margin / 2;
        }

        previewView = new CameraPreview(this);
        // The preview is a media overlay and the GL view is set on top. Because the GL surface
        // clears to transparent black, the camera image shows wherever Core draws nothing.
        previewView.setZOrderMediaOverlay(true);
        cameraRoot.addView(previewView, params);

        glView = new PreviewRenderer(this, new GlRenderer(this));
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, which is why every
        // pending-flag setter calls it.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setZOrderMediaOverlay(false);
        glView.setZOrderOnTop(true);
        cameraRoot.addView(glView, params);

        touchOverlay = new TouchInputView(this, glView);
        cameraRoot.addView(touchOverlay, params);

        countdownText = new TextShowTimer(this);
        countdownText.setTextSize(200);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        cameraRoot.addView(countdownText, params);

        cameraCount = Camera.getNumberOfCameras();
    }

    /**
     * Called when onTakePicture finds no photo waiting, so exposure and white balance stay fixed
     * for the shots that follow. Before API 17, or with no camera, it does nothing.
     */
    private void lockExposure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        if (params != null) {
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(true);
            }
            if (params.isAutoWhiteBalanceLockSupported()) {
                params.setAutoWhiteBalanceLock(true);
            }
            camera.setParameters(params);
        }
    }

    /**
     * The lock is released on a posted task, which checks the camera again when it runs and
     * restarts the preview after writing the parameters.
     */
    private void unlockExposure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (camera != null && camera.getParameters() != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (camera != null && camera.getParameters() != null) {
                            Camera.Parameters params = camera.getParameters();
                            if (params.isAutoExposureLockSupported()) {
                                params.setAutoExposureLock(false);
                            }
                            if (params.isAutoWhiteBalanceLockSupported()) {
                                params.setAutoWhiteBalanceLock(false);
                            }
                            camera.setParameters(params);
                            camera.startPreview();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            TaskCallbacks.post(task);
        }
    }

    private void confirmExit() {
        // The positive button only dismisses. The negative button sets exitAfterSave and
        // savePending, so the renderer saves, and SaveFinishRunnable then resets the capture.
        new AlertDialog.Builder(this).setTitle("Are you sure to return?").setMessage("If return directly, unsaved photos will be lost!").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
            }
        }).setNegativeButton("Back and Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                exitPending = false;
                exitAfterSave = true;
                savePending = true;
                glView.requestRender();
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the capture panel reports it is busy.
        if (!captureView.isBusy()) {
            // With a result showing, a saved result resets at once and an unsaved one asks first.
            // Otherwise captured photos are cleared, and only with none does back go to the rate
            // dialog, and to the normal back action if that dialog is not shown.
            if (exitPending) {
                if (resultSaved) {
                    resultSaved = false;
                    exitPending = false;
                    resetCapture(true);
                } else {
                    confirmExit();
                }
            } else {
                if (captureView.hasCapturedPhotos()) {
                    resetCapture(false);
                } else {
                    try {
                        if (!RateDialog.build(MainActivity.this).showRate()) {
                            super.onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features are requested before setContentView, which the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        cameraRoot = (ViewGroup) findViewById(R.id.camera_root);
        settingView = (SettingView) findViewById(R.id.setting_panel);
        settingView.setOnSettingListener(new SettingListenerImpl(this));
        captureView = (CaptureView) findViewById(R.id.capture_panel);
        captureView.setOnCaptureListener(captureListener);
        resultView = (ResultView) findViewById(R.id.result_panel);
        resultView.setOnResultListener(resultListener);
        // maxShotCount is set before initViews builds the views.
        DeviceCameraUtils.maxShotCount = DeviceCameraUtils.pickMaxShotCount();
        // initViews adds its views to cameraRoot, so cameraRoot must be looked up first.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showGuide() {
        // A dialog with a pager of guide pages and an ink page indicator; tapping the clone_Know
        // image closes it.
        final Dialog dialogGuide = new Dialog(this);
        dialogGuide.setContentView(R.layout.dialog_clone_guide);
        final ViewPager vpGuide = (ViewPager) dialogGuide.findViewById(R.id.vpGuideClone);
        InkPageIndicator indicator = (InkPageIndicator) dialogGuide.findViewById(R.id.indicator);
        ImageView clone_Know = (ImageView) dialogGuide.findViewById(R.id.clone_Know);
        customPagerAdapter = new CustomPagerAdapter(this);
        vpGuide.setAdapter(customPagerAdapter);
        indicator.setViewPager(vpGuide);
        clone_Know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogGuide.dismiss();
            }
        });
        dialogGuide.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebug("PreviewView", "onPause");

        // Pause order: GL view, sensors, camera release, capture panel, then countdown text;
        // onResume reopens the camera through openCamera.
        if (glView != null) {
            glView.setVisibility(View.INVISIBLE);
            glView.onPause();
        }

        if (sensorHelper.isRunning()) {
            sensorHelper.stop();
        }

        if (camera != null) {
            previewView.stopPreview();
            camera.release();

            previewView.setCamera(null);
            camera = null;
        }

        // Any countdown in progress is paused and its text cleared, so no picture is taken while
        // the camera is released.
        captureView.pauseCapture();
        countdownText.setText("");
        countdownText.stopFade();
        // resultSaved persists across pause and resume under this key.
        DeviceCameraUtils.putPrefBoolean(this, "sp_key_save", resultSaved);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The GL view resumes before openCamera, because openCamera requests renders for the reset
        // or the reload.
        if (glView != null) {
            glView.onResume();
            glView.setVisibility(View.VISIBLE);
        }

        DebugLog.logDebug("PreviewView", "onResume");
        reopenCamera();
        // resultSaved is read back after openCamera, so a reload started there sees the value from
        // before the pause until this line runs.
        resultSaved = DeviceCameraUtils.getPrefBoolean(this, "sp_key_save");
    }

    private void reopenCamera() {
        openCamera();
    }

    /**
     * Handles events from the capture panel; each one changes activity state on the UI thread and,
     * where Core is involved, sets a flag for the renderer.
     */
    class CaptureListenerImpl implements CaptureView.CaptureListener {
        final MainActivity activity;

        CaptureListenerImpl(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Clears stored images, releases the exposure lock, puts back tap-to-focus and asks the
         * renderer for a Core reset at the default alpha before hiding the result panel.
         */
        @Override
        public void onReset() {
            activity.countdownText.setText("");
            activity.countdownText.stopFade();
            ImageStorage.clearDirectories();
            activity.unlockExposure();
            activity.previewView.setOnTouchListener(touchListener);
            activity.resetPending = true;
            activity.overlayAlpha = 0.5f;
            activity.glView.requestRender();

            activity.resultView.setVisibility(View.GONE);
            activity.settingView.showControls();
        }

        /**
         * The settings bar is hidden while a countdown runs; each tick shows the current count.
         */
        @Override
        public void onCountDown(int count) {
            DebugLog.logDebug("PreviewView", "onCountDown " + count);

            settingView.setVisibility(View.INVISIBLE);
            countdownText.setText(String.valueOf(count));
        }

        @Override
        public void onTakePicture(boolean afterCountDown) {
            if (afterCountDown) {
                countdownText.setText("");
            }

            countdownText.showResource(R.color.translucent_white);

            // An empty queue also ends a reload, so onAccept works again once the user takes new
            // pictures.
            if (pendingPhotos.size() == 0) {
                reloadingProject = false;
                lockExposure();
            }

            pictureMatrix = currentMatrix;

            // A failure here, such as a released camera, is printed and no picture callback
            // follows.
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUndo() {
            // The renderer removes the last saved entry and deletes its files only if one is
            // present.
            undoPending = true;
            glView.requestRender();

            // Checked on the UI thread before the renderer removes an entry, so 1 means this undo
            // empties the set.
            if (savedPhotos.size() <= 1) {
                ImageStorage.clearDirectories();
                unlockExposure();
                previewView.setOnTouchListener(touchListener);
            }
        }

        /**
         * The same teardown as reloadProject, unless a reload is in progress: release the camera,
         * process whatever is queued, then show the result panel.
         */
        @Override
        public void onAccept() {
            if (!reloadingProject) {
                DebugLog.logDebug("PreviewView", "onAccept");
                countdownText.setText("");

                if (camera != null) {
                    previewView.stopPreview();
                    camera.release();

                    previewView.setCamera(null);
                    previewView.setVisibility(View.INVISIBLE);
                    camera = null;
                }

                processPending = true;
                finishPending = true;

                glView.requestRender();
                captureView.hideCaptureView();
                settingView.hideToolbar();
                resultView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onOpenGallery() {
            startActivity(new Intent(activity, PicturesActivity.class));
        }

        @Override
        public void onOverlayAlphaAdd() {
            alphaPending = true;
            overlayAlpha += 0.1f;
            if (overlayAlpha > 0.8f) {
                overlayAlpha = 0.8f;
            }
            glView.requestRender();
        }
    }

    class ShutterListener implements Camera.ShutterCallback {
        final MainActivity activity;

        ShutterListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onShutter() {
        }
    }

    class PictureListener implements Camera.PictureCallback {
        final MainActivity activity;

        PictureListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The focus mode is set to fixed when supported, otherwise to auto.
            Camera.Parameters params = activity.camera.getParameters();
            if (params != null) {
                if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains("fixed")) {
                    DebugLog.logDebug("PreviewView", "fixed");
                    params.setFocusMode("fixed");
                    activity.camera.setParameters(params);
                } else if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains("auto")) {
                    DebugLog.logDebug("PreviewView", "auto pic callback");
                    params.setFocusMode("auto");
                    activity.camera.setParameters(params);
                }
            }
            // Tap-to-focus stays off until a reset or an undo that empties the set.
            previewView.setOnTouchListener(null);
            captureView.onPhotoCaptured();
            settingView.hideExceptAlpha();

            // The new photo carries the JPEG bytes, the matrix from the shutter press and whether
            // id 1 took it; it is processed on a later frame.
            CaptureData photo = new CaptureData();
            photo.jpegData = data;
            photo.matrix = pictureMatrix;
            photo.isFrontCamera = cameraId == 1;
            pendingPhotos.add(photo);
            processPending = true;
            glView.requestRender();

            captureView.enableCaptureControls();
            // The Camera API stops the preview for a picture, so it is restarted here.
            activity.camera.startPreview();
            countdownText.stopFade();
        }
    }

    class AutoFocusListener implements Camera.AutoFocusCallback {
        final MainActivity activity;

        AutoFocusListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    }

    class FocusTouchListener implements View.OnTouchListener {
        final MainActivity activity;

        FocusTouchListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return false;
            }

            if (activity.camera != null) {
                Camera.Parameters params = activity.camera.getParameters();

                if (params != null && params.getMaxNumFocusAreas() != 0) {
                    float x = event.getX();
                    float y = event.getY();
                    float touchMajor = event.getTouchMinor();
                    int left, right, top, bottom;
                    if (x >= touchMajor / 2) {
                        right = (int) (x + touchMajor / 2);
                        left = (int) (x - touchMajor / 2);
                    } else {
                        right = (int) (x + x / 2);
                        left = (int) (x - x / 2);
                    }
                    if (y >= touchMajor / 2) {
                        top = (int) (y - touchMajor / 2);
                        bottom = (int) (y + touchMajor / 2);
                    } else {
                        top = (int) (y - y / 2);
                        bottom = (int) (y + y / 2);
                    }
                    // Only the bottom and right edges are clamped to the preview size; the top and
                    // left stay at zero or more by construction.
                    if (bottom > previewView.getHeight()) {
                        bottom = previewView.getHeight();
                    }
                    if (right > previewView.getWidth()) {
                        right = previewView.getWidth();
                    }
                    if (left <= right && top <= bottom) {
                        startFocus(new Rect(left, top, right, bottom));
                    }
                }
            }

            // Returning false leaves the touch unconsumed.
            return false;
        }
    }

    class ResultListenerImpl extends EmptyResultListener {
        final MainActivity activity;

        ResultListenerImpl(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBack() {
            if (activity.resultSaved) {
                activity.resultSaved = false;
                activity.exitPending = false;
                activity.resetCapture(true);
            } else {
                activity.confirmExit();
            }
        }

        @Override
        public void onShare() {
            activity.exportPending = true;
            activity.glView.requestRender();
        }

        @Override
        public void onSave() {
            if (activity.progressDialog == null) {
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage(activity.getString(R.string.dialog_saving));
                activity.progressDialog.setCancelable(false);
            }

            activity.progressDialog.show();
            activity.savePending = true;
            // resultSaved lets the next back press or onBack reset without asking.
            activity.resultSaved = true;
            activity.glView.requestRender();
        }
    }

    /**
     * These runnables are posted from the GL thread so the overlay and capture panel are changed
     * only on the UI thread.
     */
    class DisableTouchRunnable implements Runnable {
        final GlRenderer renderer;

        DisableTouchRunnable(GlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            renderer.activity.touchOverlay.setEnableTouch(false);
        }
    }

    class ShowButtonsRunnable implements Runnable {
        final GlRenderer renderer;

        ShowButtonsRunnable(GlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            renderer.activity.captureView.setButtonsVisible(true);
        }
    }

    class HideButtonsRunnable implements Runnable {
        final GlRenderer renderer;

        HideButtonsRunnable(GlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            renderer.activity.captureView.setButtonsVisible(false);
        }
    }

    /**
     * Posted by ShowResultTask; it is the only path that turns overlay touch back on.
     */
    class EnableTouchRunnable implements Runnable {
        final ShowResultTask parent;

        EnableTouchRunnable(ShowResultTask parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            parent.renderer.activity.touchOverlay.setEnableTouch(true);
        }
    }

    /**
     * Scheduled by the renderer once all queued photos of a finished set are loaded.
     */
    class ShowResultTask extends TimerTask {
        final GlRenderer renderer;

        ShowResultTask(GlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            renderer.activity.overlayAlpha = 1.0F;
            renderer.activity.compositePending = true;
            renderer.activity.glView.requestRender();
            TaskCallbacks.post(new EnableTouchRunnable(this));
        }
    }

    class SaveFinishRunnable implements Runnable {
        final GlRenderer renderer;

        SaveFinishRunnable(GlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            if (renderer.activity.progressDialog != null) {
                renderer.activity.progressDialog.dismiss();
            }

            Toast.makeText(renderer.activity, "Saved in folder: " + ImageStorage.picturesDirPath, Toast.LENGTH_LONG).show();

            // exitAfterSave is cleared before the reset, so only that one save ends in a reset.
            if (renderer.activity.exitAfterSave) {
                renderer.activity.exitAfterSave = false;
                renderer.activity.resetCapture(true);
            } else {
                // Otherwise the alpha switch goes through the Timer and then back to the renderer,
                // as after a finished set but without touching the overlay.
                renderer.activity.timer.schedule(new ResetAlphaTask(this), 0L);
            }
        }

        class ResetAlphaTask extends TimerTask {
            final SaveFinishRunnable parent;

            ResetAlphaTask(SaveFinishRunnable parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                parent.renderer.activity.overlayAlpha = 1.0F;
                parent.renderer.activity.compositePending = true;
                parent.renderer.activity.glView.requestRender();
            }
        }

    }

    // Consumes the pending flags set from the UI thread on the GL thread.
    class GlRenderer implements GLSurfaceView.Renderer {
        final MainActivity activity;
        int viewHeight;
        int viewWidth;

        GlRenderer(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            boolean newShot = true;
            // glView.gestureType is zeroed before it is handled, so one gesture is acted on per
            // frame. 1 runs doubletap then tapend, 2 tapstart and 3 tapend, followed by a draw at
            // alpha 1.0.
            if (activity.glView.gestureType > 0) {
                int gestureType = activity.glView.gestureType;
                activity.glView.gestureType = 0;
                if (gestureType == 1) {
                    Core.doubletap(activity.glView.tapX, activity.glView.tapY);
                    Core.tapend(activity.glView.tapX, activity.glView.tapY);
                } else if (gestureType == 2) {
                    Core.tapstart(activity.glView.tapX, activity.glView.tapY);
                } else if (gestureType == 3) {
                    Core.tapend(activity.glView.tapX, activity.glView.tapY);
                }

                // Binding framebuffer 0 points drawing at the window surface before Core.draw,
                // whatever framebuffer was bound before.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Core.draw(true, true, false, DeviceCameraUtils.rotated180, 1.0F);
            }

            // Core.init reads DeviceCameraUtils.focalLength, which openCamera sets while
            // cameraInitialized is still false. Init happens once per activity instance, followed
            // by a reset.
            if (!activity.cameraInitialized) {
                activity.cameraInitialized = true;
                DebugLog.logDebug("PreviewView", "Globals.FOCAL_LENGTH=" + DeviceCameraUtils.focalLength);
                BigDecimal focal_length = new BigDecimal(DeviceCameraUtils.focalLength);
                // More than one CPU and a total memory over 320000000 select the arguments -1, 0;
                // otherwise 0, 1 is used.
                if (DeviceCameraUtils.getCpuCount() > 1 && DeviceCameraUtils.getTotalMemory() > 320000000L) {
                    Core.init(focal_length.floatValue(), -1, 0);
                } else {
                    Core.init(focal_length.floatValue(), 0, 1);
                }
                Core.reset();
            }

            // A reset draws with 0.0 as the last argument and disables touch. Touch comes back
            // only through ShowResultTask after a finished set.
            if (activity.resetPending) {
                activity.resetPending = false;
                Core.reset();

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Core.draw(true, true, false, DeviceCameraUtils.rotated180, 0.0f);
                TaskCallbacks.post(new DisableTouchRunnable(this));
            }

            if (activity.compositePending) {
                activity.compositePending = false;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Core.draw(true, true, false, DeviceCameraUtils.rotated180, activity.overlayAlpha);
            }

            if (activity.undoPending) {
                activity.undoPending = false;
                Core.undo();

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Core.draw(false, true, false, DeviceCameraUtils.rotated180, activity.overlayAlpha);

                // This early return leaves any later flags (alpha, process, finish, save, export)
                // set. They are handled on the next onDrawFrame, not this one.
                if (activity.savedPhotos.size() == 0) {
                    return;
                }

                // Removes the newest saved entry, deletes its jpeg and text files, and shows the
                // capture buttons again.
                CaptureData photo = activity.savedPhotos.remove(activity.savedPhotos.size() - 1);
                ImageStorage.deleteFile(photo.jpegPath);
                ImageStorage.deleteFile(photo.textPath);
                TaskCallbacks.post(new ShowButtonsRunnable(this));
            }

            if (activity.alphaPending) {
                activity.alphaPending = false;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Core.draw(false, true, false, DeviceCameraUtils.rotated180, activity.overlayAlpha);
            }

            // One photo is loaded per frame. While more remain, the flag is set again with another
            // render request, so a queue of N photos takes N frames.
            if (activity.processPending) {
                activity.processPending = false;

                if (activity.pendingPhotos.size() > 0) {
                    CaptureData photo = activity.pendingPhotos.remove(0);
                    // A photo taken before any sensor callback gets the 3x3 identity matrix.
                    if (photo.matrix == null) {
                        photo.matrix = new float[9];
                        photo.matrix[0] = 1.0f;
                        photo.matrix[1] = 0.0f;
                        photo.matrix[2] = 0.0f;
                        photo.matrix[3] = 0.0f;
                        photo.matrix[4] = 1.0f;
                        photo.matrix[5] = 0.0f;
                        photo.matrix[6] = 0.0f;
                        photo.matrix[7] = 0.0f;
                        photo.matrix[8] = 1.0f;
                    }

                    // The clone makes originalMatrix a separate array from the one passed to
                    // Core.load.
                    photo.originalMatrix = photo.matrix.clone();
                    // newShot starts true on every frame and is cleared only for a photo with
                    // loadedFromFile. Such a photo keeps its own matrix, skips the redraw and is not
                    // written back by saveSample.
                    if (photo.loadedFromFile)
                        newShot = false;
                    float[] loadedMatrix = Core.load(photo.jpegData, photo.jpegData.length, photo.matrix, null, photo.isFrontCamera, false, photo.isFrontCamera, newShot);

                    if (!photo.loadedFromFile) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GLES20.glViewport(0, 0, viewWidth, viewHeight);
                        Core.draw(false, true, false, DeviceCameraUtils.rotated180, activity.overlayAlpha);
                    }

                    CaptureData savedSample = new CaptureData();

                    // Both files share one base path from newTempFilePath, differing only by .jpg
                    // and .txt.
                    String baseName = ImageStorage.newTempFilePath();
                    savedSample.jpegPath = baseName + ".jpg";
                    savedSample.textPath = baseName + ".txt";
                    savedSample.jpegData = photo.jpegData;

                    if (photo.loadedFromFile) {
                        savedSample.matrix = photo.matrix;
                    } else {
                        savedSample.matrix = loadedMatrix;
                    }

                    savedSample.originalMatrix = photo.originalMatrix;
                    savedSample.isFrontCamera = photo.isFrontCamera;
                    currentPhoto = new CaptureData();
                    currentPhoto.jpegPath = savedSample.jpegPath;
                    currentPhoto.textPath = savedSample.textPath;
                    // savedPhotos keeps only the paths; the bytes and matrices go only to
                    // saveSample.
                    activity.savedPhotos.add(currentPhoto);

                    if (newShot) {
                        // Writing runs on AsyncExecutor, off the GL thread.
                        AsyncExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ImageStorage.saveSample(savedSample);
                            }
                        });
                    }

                    TaskCallbacks.post(new HideButtonsRunnable(this));

                    if (activity.pendingPhotos.size() > 0) {
                        activity.processPending = true;
                        activity.glView.requestRender();
                    }
                }
            }

            // Finishing waits until the queue is empty. Reloading three samples, for example,
            // removes one per frame, and on the third frame the queue reaches zero with no new
            // request, so this block runs in that same frame.
            if (activity.finishPending && activity.pendingPhotos.size() == 0) {
                activity.exitPending = true;
                activity.finishPending = false;
                Core.initsel();
                // The task runs on a Timer thread right away. It switches to alpha 1.0, requests a
                // redraw and posts the touch re-enable to the UI thread.
                activity.timer.schedule(new ShowResultTask(this), 0L);
            }

            // The finish runnable is posted with a 500 ms delay. It dismisses the progress dialog
            // and either resets the capture or returns to alpha 1.0.
            if (activity.savePending) {
                activity.savePending = false;
                String filename = ImageStorage.newPhotoFilePath();
                // The second argument is true only while id 1 is the active camera.
                Core.save(filename, cameraId == 1);
                activity.scanMedia(filename);
                TaskCallbacks.postDelayed(new SaveFinishRunnable(this), 500L);
            }

            if (activity.exportPending) {
                activity.exportPending = false;
                String filename = ImageStorage.newResultFilePath();
                Core.save(filename, cameraId == 1);
                DeviceCameraUtils.shareImage(activity, filename);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // These sizes feed every glViewport call in onDrawFrame.
            viewWidth = width;
            viewHeight = height;
            gl.glViewport(0, 0, width, height);
            DebugLog.logDebug("PreviewView", "onSurfaceChanged" + width + ":" + height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            // Only the color buffer is cleared, to transparent black.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // This lets startFocus run from now on.
            activity.surfaceReady = true;
            DebugLog.logDebug("PreviewView", "onSurfaceCreated");
        }
    }

    /**
     * Does the same as the save-and-return button in confirmExit.
     */
    class ConfirmSaveListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        ConfirmSaveListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.exitPending = false;
            activity.exitAfterSave = true;
            activity.savePending = true;
            activity.glView.requestRender();
        }
    }

    class ConfirmDiscardListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        ConfirmDiscardListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // This matches the reset done when resultSaved is set.
            activity.exitPending = false;
            activity.resetCapture(true);
        }
    }

    /**
     * Passes setting bar events to the camera, capture panel and renderer.
     */
    class SettingListenerImpl implements SettingView.SettingListener {
        final MainActivity activity;

        SettingListenerImpl(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCamFlip() {
            activity.switchCamera();
        }

        @Override
        public void onFlashToggled() {
            activity.toggleFlash();
        }

        @Override
        public void onViewerAlphaAdd() {
            alphaPending = true;
            // Each press subtracts 0.1 from overlayAlpha, floored at 0.2.
            overlayAlpha -= 0.1f;
            // For example, 0.25 minus 0.1 gives about 0.15, which the floor raises to 0.2.
            if (overlayAlpha < 0.2f) {
                overlayAlpha = 0.2f;
            }
            glView.requestRender();
        }

        @Override
        public void onPageChanged(int page) {
            // The selected page value is handed to the capture panel as its page count.
            captureView.setPagesCount(page);
        }

        @Override
        public void onTimerChanged(int time) {
            // The chosen timer value is handed to the capture panel as its time step.
            captureView.setTimeStep(time);
        }

        @Override
        public void onHelpClicked() {
            showGuide();
        }
    }

}
