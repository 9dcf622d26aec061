/*
 * Turns touches into a tap position and gesture code on a PreviewRenderer, then asks it to render.
 * This happens only while touch is enabled through setEnableTouch; otherwise, the default View
 * handling applies.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class TouchInputView extends View
{
	PreviewRenderer renderer;
	boolean touchEnabled = false;
	long lastTapTime = 0;

	public TouchInputView(Context context, PreviewRenderer r)
	{
		super(context, null);
		renderer = r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		boolean handled = true;

		if(touchEnabled)
		{
			renderer.tapX = e.getX() / getWidth();
			// Both coordinates become fractions of the view size, with Y flipped so the bottom is
			// 0. On a 1080x1920 view, (540, 480) gives 0.5, 0.75.
			renderer.tapY = 1 - (e.getY() / getHeight());

			if(e.getAction() == MotionEvent.ACTION_DOWN){
				// A press within 250 ms of the previous press gives code 1, and any other press
				// gives code 2. A release gives code 3 unless the press was code 1. Moves update
				// the position but request no render.
				if(Calendar.getInstance().getTimeInMillis() - lastTapTime < 250){
					lastTapTime = Calendar.getInstance().getTimeInMillis();
					renderer.gestureType = 1;
				}else{
					lastTapTime = Calendar.getInstance().getTimeInMillis();
					renderer.gestureType = 2;
				}
				renderer.requestRender();
			}else if(e.getAction() == MotionEvent.ACTION_UP && renderer.gestureType != 1){
				renderer.gestureType = 3;
				renderer.requestRender();
			}

		}
		else
			handled = super.onTouchEvent(e);

		return handled;
	}

	public void setEnableTouch(boolean enabled)
	{
		touchEnabled = enabled;
	}
}
