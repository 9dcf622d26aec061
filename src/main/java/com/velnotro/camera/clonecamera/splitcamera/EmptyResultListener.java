/*
 * Implements ResultView.ResultListener with back, share and save callbacks that do nothing.
 */
package com.velnotro.camera.clonecamera.splitcamera;

public class EmptyResultListener implements ResultView.ResultListener
{
	@Override
	public void onBack()
	{
		
	}
	
	@Override
	public void onShare()
	{
		
	}
	
	@Override
	public void onSave()
	{
		
	}
}
