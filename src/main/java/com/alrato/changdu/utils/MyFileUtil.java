package com.alrato.changdu.utils;

import android.content.Context;
import android.os.Environment;

public class MyFileUtil {

    /** Root folder of the external storage; throws when none is mounted. */
    public static String obtainSDCardRootDirectory(Context context) throws Exception {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new Exception("external storage not mounted");
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
