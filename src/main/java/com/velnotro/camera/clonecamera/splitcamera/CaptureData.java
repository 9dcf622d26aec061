package com.velnotro.camera.clonecamera.splitcamera;

/**
 * Data for one captured image. isFrontCamera and loadedFromFile start false.
 */
public class CaptureData {
  public String jpegPath;
  public boolean loadedFromFile = false;
  public byte[] jpegData;
  public String textPath;
  public boolean isFrontCamera = false;
  public float[] originalMatrix;
  public float[] matrix;
}
