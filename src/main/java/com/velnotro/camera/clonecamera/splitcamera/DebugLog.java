/*
 * Logging stub: logDebug ignores its tag and message and produces no output.
 */
package com.velnotro.camera.clonecamera.splitcamera;

public class DebugLog {

  public static void logDebug(String tag, String message) {
  }

}
