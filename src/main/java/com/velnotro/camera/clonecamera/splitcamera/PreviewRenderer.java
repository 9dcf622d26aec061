/*
 * Sets up a GLES 2 surface with an alpha channel and a translucent holder, then hands it the
 * renderer; the tap fields are plain package fields that the writing view and the renderer share.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL layer over the camera preview. It clears to transparent, so the preview shows through,
 * and holds the last tap that TouchInputView wrote for GlRenderer to dispatch.
 */
public class PreviewRenderer extends GLSurfaceView {
    /**
     * The tap in 0..1 of the view, with y up.
     */
    float tapX;
    float tapY;
    /**
     * 0 none, 1 double tap, 2 press, 3 release.
     */
    int gestureType;

    public PreviewRenderer(Context context, GLSurfaceView.Renderer renderer) {
        super(context);
        setEGLContextClientVersion(2);
        // An eight-bit alpha channel and a translucent holder are both needed for a transparent
        // clear to reveal the preview; depth is 16 bits, with no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Must come after the context and config calls, which GLSurfaceView rejects once a
        // renderer is set.
        setRenderer(renderer);
    }
}
