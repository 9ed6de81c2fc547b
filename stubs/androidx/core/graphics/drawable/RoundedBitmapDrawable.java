// Stand-in for androidx.core's RoundedBitmapDrawable (AAR only); `e` is its minified setCircular.
// It draws the bitmap as it is, uncut.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RoundedBitmapDrawable extends BitmapDrawable {
    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void e(boolean circular) {
    }
}
