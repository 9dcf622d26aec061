/*
 * Declares a class with only an empty no-argument constructor and no state.
 */
package com.velnotro.camera.clonecamera.splitcamera;

public class EmptyPlaceholder
{
	public EmptyPlaceholder()
	{
	}
}
