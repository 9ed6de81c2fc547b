/*
 * Drives b.a with solid-colour transformations on a small Robolectric bitmap and checks, after
 * each call, the returned flag, one pixel colour and the bitmap's alpha flag, including calls with
 * a null transformation or a null reference.
 */
package com.facebook.imagepipeline.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.common.references.CloseableReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransformationTest {
    /**
     * Builds a transformation that erases the whole bitmap to one colour and reports the given
     * modifiesTransparency value.
     */
    private static BitmapTransformation fill(int color, boolean modifiesTransparency) {
        return new BitmapTransformation() {
            public void transform(Bitmap bitmap) {
                bitmap.eraseColor(color);
            }

            public boolean modifiesTransparency() {
                return modifiesTransparency;
            }
        };
    }

    @Test
    public void transformsTheReferencedBitmapAndEnablesAlphaWhenAsked() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Alpha starts off so the later hasAlpha checks can tell the two fills apart.
        bitmap.setHasAlpha(false);
        assertTrue(b.a(fill(Color.RED, false), new CloseableReference<>(bitmap)));
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
        assertFalse(bitmap.hasAlpha());

        assertTrue(b.a(fill(Color.TRANSPARENT, true), new CloseableReference<>(bitmap)));
        assertTrue(bitmap.hasAlpha());
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));

        assertFalse(b.a(null, new CloseableReference<>(bitmap)));
        assertFalse(b.a(fill(Color.RED, false), null));
        // The pixel is still transparent from the second fill, so the two null calls left the
        // bitmap as it was.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));
    }
}
