package org.renvaren.app.lib.common.c;

import org.renvaren.app.lib.common.utils.StringUtils;

public class c {

    private static boolean mLibraryLoaded = false; // keep track if we have loaded the native library
    private static String mLibraryFilename = null;

    public static void obfuscate(byte[] data, int recChars) {
        initLibrary();
        init(data, recChars);
    }

    public static void deobfuscate(byte[] data, int recChars) {
        initLibrary();
        initMobile(data, recChars);
    }

    public static void setLibraryFilename(String filename) {
        mLibraryFilename = filename;
    }

    public static native void init(byte[] data, int recChars);
    public static native void initMobile(byte[] data, int recChars);

    private static void initLibrary() {
        if (!mLibraryLoaded) {
            // A filename given through setLibraryFilename is loaded by its exact path; it must be
            // set before the first call, because the flag below prevents any later load.
            if (StringUtils.isNotBlank(mLibraryFilename)) {
                System.load(mLibraryFilename);
            }
            else {
                System.loadLibrary("fntmangr");
            }
            mLibraryLoaded = true;
        }
    }
}
