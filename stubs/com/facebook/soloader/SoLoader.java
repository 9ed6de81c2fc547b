// Stand-in for Facebook's SoLoader: the native libraries it loads are not part of this build.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    /**
     * Does nothing, unlike SoLoader, which sets up native library loading.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
