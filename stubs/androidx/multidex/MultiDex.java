// Stand-in for androidx.multidex.MultiDex (androidx multidex library): on this host all classes
// already load from one class path, so installing has nothing left to do.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
