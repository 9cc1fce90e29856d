// Stand-in for com.landicorp.android.scan.scanDecoder.PreferencesManager (Landi scan SDK): the
// scanner settings of a terminal with a back camera and its preview shown, cropping 640x480.
package com.landicorp.android.scan.scanDecoder;

public class PreferencesManager {
    private static final String PREVIEW_CUT_SIZE = "640x480";

    public static String getPreviewCutSize() {
        return PREVIEW_CUT_SIZE;
    }

    public static boolean getNoPreview() {
        return false;
    }

    public static boolean getUseGifPicture() {
        return false;
    }

    public static boolean getFrontFaceCamera() {
        return false;
    }
}
