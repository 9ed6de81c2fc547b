// Stand-in for ShortcutBadger (the launcher badge library; its jar is not served). It keeps the
// badge count per context, where the launcher (or a test) reads it.
package me.leolin.shortcutbadger;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class ShortcutBadger {
    private static final Map<Context, Integer> COUNTS = new WeakHashMap<>();

    public static boolean applyCount(Context context, int badgeCount) {
        COUNTS.put(context, badgeCount);
        // Always true; ShortcutBadger can return false.
        return true;
    }

    public static boolean removeCount(Context context) {
        return applyCount(context, 0);
    }

    public static int getCount(Context context) {
        Integer count = COUNTS.get(context);
        return count == null ? 0 : count;
    }
}
