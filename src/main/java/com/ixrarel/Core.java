/*
 * Declares the Java entry points into the native cloneutils library. Every method is a static
 * native call with no Java body, so all of its behavior lives in native code.
 */
package com.ixrarel;

public class Core {
    static {
        // Runs once, when the class is first initialized; if the library cannot be found, this
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("cloneutils");
    }

    public static native boolean draw(boolean composite, boolean secondFlag, boolean thirdFlag, boolean rotated180, float alpha);

    public static native void init(float focalLength, int width, int height);

    public static native float[] load(byte[] jpegData, int size, float[] matrix, float[] secondValues, boolean capture, boolean secondFlag, boolean selfie, boolean newShot);

    public static native void reset();

    public static native void tapstart(float x, float y);

    public static native void tapend(float x, float y);

    public static native void initsel();

    public static native void doubletap(float x, float y);

    public static native void save(String path, boolean mirror);

    public static native void undo();

}
