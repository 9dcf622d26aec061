/*
 * Opens the camera at the given index, or returns null if Camera.open throws.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.hardware.Camera;

public final class CameraOpener
{
	public static Camera openCamera(int index)
	{
		Camera camera = null;
		
		try
		{
			camera = Camera.open(index);
		}
		catch(Exception e) { }
		
		return camera;
	}
}
