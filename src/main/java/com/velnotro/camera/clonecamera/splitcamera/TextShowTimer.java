/*
 * A text view that can briefly flash a drawable or a color over its own content. showResource
 * loads the overlay and starts a 300 ms animator that takes the overlay's alpha from 0 up to 255
 * and back to 0. Each update invalidates the view, and draw paints the overlay across drawBounds
 * after the normal text. When the animation ends or is cancelled, the overlay is dropped, so later
 * frames show only the text.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextShowTimer extends AppCompatTextView {
    private ValueAnimator fadeAnimator;
    private Drawable overlayDrawable;
    private Rect drawBounds;

    public TextShowTimer(Context context) {
        this(context, null);
    }

    public TextShowTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimator();
    }

    private void setupAnimator() {
        setEnabled(false);
        // With three keyframes, the alpha reaches its peak of 255 at the midpoint of the
        // animation.
        fadeAnimator = ValueAnimator.ofInt(0, 255, 0);
        fadeAnimator.setDuration(300);
        fadeAnimator.addUpdateListener(new AlphaUpdateListener(this));
        fadeAnimator.addListener(new AnimationEndListener(this));
    }

    public void stopFade() {
        if (fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }
    }

    public void showResource(int resId) {
        // Uses the current size if onSizeChanged has not run yet. Before layout that size is 0 by
        // 0, and onSizeChanged replaces it later.
        if (drawBounds == null) {
            drawBounds = new Rect(0, 0, getWidth(), getHeight());
        }
        try {
            String type = getResources().getResourceTypeName(resId);
            // A resource of any other type leaves the previous overlay in place, yet the animation
            // still starts.
            if ("drawable".equalsIgnoreCase(type) || "mipmap".equalsIgnoreCase(type)) {
                overlayDrawable = getResources().getDrawable(resId);
            } else if ("color".equalsIgnoreCase(type)) {
                overlayDrawable = new ColorDrawable(getResources().getColor(resId));
            }
            fadeAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply the view's alpha without first drawing into an
        // offscreen layer.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling calls AnimationEndListener, which clears the overlay so there is nothing left
        // to draw if the view is reattached.
        fadeAnimator.cancel();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        drawBounds = new Rect(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn after super, so it covers the text rather than sitting beneath it.
        super.draw(canvas);
        if (overlayDrawable != null && drawBounds != null) {
            overlayDrawable.setBounds(drawBounds);
            overlayDrawable.draw(canvas);
        }
    }

    /**
     * A static nested class holding an explicit owner reference, so the animator reaches the view
     * only through this field.
     */
    static class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final TextShowTimer owner;

        AlphaUpdateListener(TextShowTimer owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The value comes from the 0, 255, 0 int animator, so it is always a valid drawable
            // alpha.
            int alpha = (int) animation.getAnimatedValue();
            if (owner.overlayDrawable != null) {
                owner.overlayDrawable.setAlpha(alpha);
                owner.invalidate();
            }
        }
    }

    static class AnimationEndListener extends AnimatorListenerAdapter {
        final TextShowTimer owner;

        AnimationEndListener(TextShowTimer owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Cancel and end both clear the overlay, so stopFade and a natural finish leave the
            // view in the same state.
            owner.overlayDrawable = null;
            owner.invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            owner.overlayDrawable = null;
            owner.invalidate();
        }
    }
}
