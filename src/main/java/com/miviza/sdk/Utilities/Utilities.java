package com.miviza.sdk.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, kept as strings in its own shared preferences.
 */
public final class Utilities {
    private static final Utilities INSTANCE = new Utilities();

    public static Utilities getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences(Context context) {
        // All SDK values go in one private preferences file. Because apply updates memory at once,
        // a read right after a save sees the new value.
        return context.getSharedPreferences("openkey_sdk", Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defaultValue, Context context) {
        return preferences(context).getString(key, defaultValue);
    }

    /** Values are saved as strings, so a number is read back by parsing. */
    public int getValue(String key, int defaultValue, Context context) {
        // For example, "3" reads back as 3. A stored non-number makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getValue(key, String.valueOf(defaultValue), context));
    }

    public void saveValue(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }
}
