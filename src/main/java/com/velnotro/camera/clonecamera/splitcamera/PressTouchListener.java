/*
 * Keeps no state and changes only the alpha of the view it is given, so one instance can serve any
 * number of views.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pressed feedback for the setting buttons: the view is dimmed while it is held. It returns
 * false, so the click still fires.
 */
public class PressTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL also restores full opacity, as when a parent takes over the gesture
            // mid-press.
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return false;
    }
}
