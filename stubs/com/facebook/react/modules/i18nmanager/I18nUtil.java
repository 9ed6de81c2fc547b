// Stand-in for React Native's I18nUtil (`a` is its minified allowRTL). Without the JavaScript side,
// nothing reads the setting, so it is not kept.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {
    private static final I18nUtil INSTANCE = new I18nUtil();

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    public void a(Context context, boolean allowRTL) {
    }
}
