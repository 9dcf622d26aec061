package com.velnotro.camera.clonecamera.splitcamera;

/**
 * Stand-in for the analytics service, which can't be had here. It records nothing.
 */
public class Analytics {
}
