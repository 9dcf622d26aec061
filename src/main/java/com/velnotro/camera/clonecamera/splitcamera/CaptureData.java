package com.velnotro.camera.clonecamera.splitcamera;

/**
 * Data for one captured image. isSaved and hasThumbnail start false.
 */
public class CaptureData {
  public String title;
  public boolean hasThumbnail = false;
  public byte[] jpegData;
  public String path;
  public boolean isSaved = false;
  public float[] focusDistances;
  public float[] exposureValues;
}
