/*
 * An image button that shows the selected self-timer seconds as centered white text over its icon.
 * Each new value is stored in the Pre_Clone preferences under pre_timer. A value of 0 means no
 * timer: no text is drawn. The icon switches between the normal and changed images only when the
 * value crosses between zero and nonzero.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TimerSwitcher extends AppCompatImageView {

    private String timerText = "0";
    private int centerX;
    private int centerY;
    private Paint textPaint;
    private Paint circlePaint;
    private Paint.FontMetrics fontMetrics;

    private SharedPreferences sharedPreferences;

    public TimerSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
        sharedPreferences = context.getSharedPreferences("Pre_Clone", Context.MODE_PRIVATE);
    }

    private void initPaints() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.TRANSPARENT);
    }

    public void setTimerValue(int time) {
        if (time < 0) {
            throw new IllegalArgumentException("time must be large than 0");
        }
        // Comparing against the old text before it is replaced detects a zero/nonzero crossing;
        // going from 3 to 5 keeps the current image.
        if (time == 0 && !"0".equals(timerText)) {
            setImageResource(R.drawable.clone_time_nomal);
        } else if (time != 0 && "0".equals(timerText)) {
            setImageResource(R.drawable.clone_time_change);
        }
        timerText = String.valueOf(time);
        putTimer(time);
        invalidate();
    }

    private void putTimer(int time) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("pre_timer", time);
        // apply writes the change to disk in the background, so this call does not block the UI
        // thread.
        edit.apply();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!"0".equals(timerText)) {
            // circlePaint is transparent, so the circle draws nothing visible.
            canvas.drawCircle(centerX, centerY, centerX / 2, circlePaint);
            // Moves the baseline down by half the text height so the text is centered on centerY.
            // For example, an ascent of -30 and a descent of 8 give a sum of -22, so the baseline
            // sits 11 below centerY.
            canvas.drawText(timerText, centerX, centerY + (int) Math.abs(
                    fontMetrics.descent + fontMetrics.ascent) / 2, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2;
        // The center sits at 9/16 of the height, below the midpoint. For example, an 80 by 80 view
        // gives centerX 40, centerY 45 and a text size of 32.
        centerY = h * 9 / 16;
        textPaint.setTextSize(centerX * 4 / 5);
        fontMetrics = textPaint.getFontMetrics();
        invalidate();
    }
}
