// Stand-in for appcompat's Toolbar (AAR only): Android's own Toolbar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    /**
     * Appcompat's Toolbar can also be built from a Context alone; this one needs the attribute
     * set.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
