// Stand-in for com.landicorp.android.scan.scanDecoder.GlobalState (Landi scan SDK):
// looks a resource id up by type and name in the app's own package.
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;

public class GlobalState {
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
