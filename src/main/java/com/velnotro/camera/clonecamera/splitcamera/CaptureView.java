/*
 * Drives one capture set from the panel's buttons. The shutter either asks the listener for a
 * picture at once or starts a one-second countdown that ends in onTakePicture(true). The host
 * reports each finished shot through onPhotoCaptured until the set's size brings onAccept. From
 * the shutter press until the host calls enableCaptureControls or the countdown is cancelled, the
 * busy flag blocks the shutter, undo and reset, so a shot in progress can't be doubled or undone.
 * capturedCount is the panel's own tally: onPhotoCaptured raises it, undo and reset lower it, and
 * it decides hasCapturedPhotos and when the set is full.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Capture panel: shutter (with the countdown), ghost alpha up, undo, reset and gallery. It counts
 * the shots of a set and asks to accept the set once its size is reached.
 */
public class CaptureView extends LinearLayout implements View.OnClickListener {

    /**
     * Shots per set, 3 until setPagesCount changes it; the set is full once capturedCount reaches
     * it.
     */
    private int pagesCount = 3;
    /**
     * Countdown length in seconds; 0 takes the picture as soon as the shutter is pressed.
     */
    private int timeStep = 0;
    private int capturedCount;
    private int countDown;
    /**
     * Set from the shutter press until enableCaptureControls, or a reset.
     */
    private boolean busy;
    /**
     * Set by the shutter, cleared by resetView: the set has begun, so a reset has work to do.
     */
    private boolean setBegun;

    private View galleryButton;
    private CaptureListener captureListener;

    /**
     * Each tick reports the current second, then decrements it and reposts itself a second later;
     * with timeStep 3 the listener sees 3, 2 and 1 at 0, 1 and 2 seconds, and onTakePicture(true)
     * at 3 seconds.
     */
    private final Runnable countDownTick = new Runnable() {
        @Override
        public void run() {
            if (countDown > 0) {
                captureListener.onCountDown(countDown--);
                postDelayed(this, 1000);
            } else {
                captureListener.onTakePicture(true);
            }
        }
    };

    private final Runnable acceptSet = new Runnable() {
        @Override
        public void run() {
            captureListener.onAccept();
        }
    };

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_capture, this, true);
        findViewById(R.id.shutter).setOnClickListener(this);
        findViewById(R.id.zoom_in).setOnClickListener(this);
        findViewById(R.id.undo).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        galleryButton = findViewById(R.id.gallery);
        galleryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set do nothing and leave busy untouched.
        if (captureListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.shutter:
                if (!busy) {
                    busy = true;
                    setBegun = true;
                    if (timeStep > 0) {
                        countDown = timeStep;
                        // Running the first tick directly shows the first second at once instead
                        // of a second later.
                        countDownTick.run();
                    } else {
                        captureListener.onTakePicture(false);
                    }
                }
                break;
            case R.id.zoom_in:
                captureListener.onOverlayAlphaAdd();
                break;
            case R.id.undo:
                // Undo needs a counted shot and no shot in progress; the count drops before the
                // listener removes the shot.
                if (!busy && capturedCount > 0) {
                    capturedCount--;
                    captureListener.onUndo();
                }
                break;
            case R.id.reset:
                if (!busy) {
                    capturedCount = 0;
                    captureListener.onReset();
                }
                break;
            case R.id.gallery:
                captureListener.onOpenGallery();
                break;
        }
    }

    public void setOnCaptureListener(CaptureListener listener) {
        captureListener = listener;
    }

    public void setPagesCount(int count) {
        pagesCount = count;
    }

    public void setTimeStep(int step) {
        timeStep = step;
    }

    /**
     * Starts a new set with the panel shown. When a set had begun or the panel was hidden, the
     * listener's onReset brings back the rest of the capture screen; a fresh screen keeps its own.
     */
    public void resetView() {
        // Read before setVisibility below, after which the panel would always look visible.
        boolean needsReset = setBegun || getVisibility() != VISIBLE;
        pauseCapture();
        capturedCount = 0;
        setBegun = false;
        setVisibility(VISIBLE);
        setButtonsVisible(true);
        if (needsReset && captureListener != null) {
            captureListener.onReset();
        }
    }

    public void hideCaptureView() {
        pauseCapture();
        setVisibility(GONE);
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean hasCapturedPhotos() {
        return capturedCount > 0;
    }

    /**
     * Stops a countdown in progress.
     */
    public void pauseCapture() {
        // Removing the pending tick stops the countdown before it reaches onTakePicture; clearing
        // busy lets the shutter start again.
        removeCallbacks(countDownTick);
        busy = false;
    }

    /**
     * Counts a shot. The set's last shot leads to onAccept, posted so that it runs after the
     * picture callback has returned.
     */
    public void onPhotoCaptured() {
        capturedCount++;
        // With pagesCount 3 the third call posts acceptSet, and every later call posts it again
        // while the count stays at or above the size.
        if (capturedCount >= pagesCount) {
            post(acceptSet);
        }
    }

    /**
     * Called by the host once a shot is done; it re-enables the shutter, undo and reset.
     */
    public void enableCaptureControls() {
        busy = false;
    }

    /**
     * Shows or hides the buttons that belong before a set: the gallery.
     */
    public void setButtonsVisible(boolean visible) {
        // INVISIBLE keeps the button's space, so the rest of the panel doesn't shift when it
        // hides.
        galleryButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    interface CaptureListener {
        void onReset();

        void onCountDown(int count);

        void onTakePicture(boolean afterCountDown);

        void onUndo();

        void onAccept();

        void onOpenGallery();

        void onOverlayAlphaAdd();
    }
}
