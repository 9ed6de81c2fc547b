// Stand-in for Fresco's BitmapTransformation (served as an AAR only): a change made in place to a
// bitmap.
package com.facebook.imagepipeline.transformation;

import android.graphics.Bitmap;

public interface BitmapTransformation {
    void transform(Bitmap bitmap);

    boolean modifiesTransparency();
}
