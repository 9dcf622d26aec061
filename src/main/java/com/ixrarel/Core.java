package com.ixrarel;

/**
 * JNI bindings to the native library "cloneutils". It is loaded once, on first use of this class,
 * and throws UnsatisfiedLinkError if it is missing.
 */
public class Core {
    static {
        System.loadLibrary("cloneutils");
    }

    public static native boolean draw(boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, float amount);

    public static native void init(float scale, int width, int height);

    public static native float[] load(byte[] data, int size, float[] firstValues, float[] secondValues, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag);

    public static native void reset();

    public static native void tapstart(float x, float y);

    public static native void tapend(float x, float y);

    public static native void initsel();

    public static native void doubletap(float x, float y);

    public static native void save(String path, boolean flag);

    public static native void undo();

}
