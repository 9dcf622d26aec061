/*
 * Draws the current shot count in white over the button's icon, centred across the width;
 * setPageCount stores the text and redraws.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shots-per-set button that draws the count over its icon, like TimerSwitcher. It starts at 3,
 * SettingView's first value.
 */
public class PageSwitcher extends AppCompatImageView {

    private String pageText = "3";
    private Paint textPaint;

    public PageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPageCount(int count) {
        pageText = String.valueOf(count);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // ascent is negative, so half the absolute sum of descent and ascent lowers the baseline
        // and puts the text's middle near 9/16 of the height; on a 64-pixel view that is y 36 plus
        // that half.
        canvas.drawText(pageText, getWidth() / 2, getHeight() * 9 / 16
                + (int) Math.abs(fontMetrics.descent + fontMetrics.ascent) / 2, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text size follows the width: 2/5 of it in integer pixels, 40 on a 100-pixel view.
        textPaint.setTextSize(w * 2 / 5);
    }
}
