// Stand-in for androidx.core's RoundedBitmapDrawableFactory (AAR only).
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class RoundedBitmapDrawableFactory {
    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // The drawable returned ignores setCircular, unlike androidx's, which can draw the bitmap
        // cut round.
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
