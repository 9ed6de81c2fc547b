/*
 * Robolectric tests that pin exact outputs: the retry-after text "120" yields 120 while null or
 * "soon" yields 0, and on a 5×5 bitmap a radius of 0 changes no pixel while a radius of 1 spreads
 * one white pixel.
 */
package com.mixpanel.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixpanelUtilTest {
    @Test
    public void retryAfterIsParsedOrZero() {
        assertEquals(120, new g.a("unavailable", "120").a());
        assertEquals(0, new g.a("unavailable", null).a());
        assertEquals(0, new g.a("unavailable", "soon").a());
    }

    @Test
    public void blurSpreadsAPixelOverItsNeighboursAndMakesThemOpaque() {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 2, Color.WHITE);
        int[] before = new int[25];
        // Offset 0 and stride 5 copy all 25 pixels row by row, so before and after can be compared
        // as whole arrays.
        bitmap.getPixels(before, 0, 5, 0, 0, 5, 5);
        h.a(bitmap, 0);
        int[] after = new int[25];
        bitmap.getPixels(after, 0, 5, 0, 0, 5, 5);
        assertArrayEquals(before, after);

        h.a(bitmap, 1);
        // Weights 1,2,1 across and then down: the centre keeps 4/16, edges 2/16, corners 1/16.
        assertEquals(Color.rgb(63, 63, 63), bitmap.getPixel(2, 2));
        assertEquals(Color.rgb(31, 31, 31), bitmap.getPixel(2, 1));
        assertEquals(Color.rgb(31, 31, 31), bitmap.getPixel(3, 2));
        assertEquals(Color.rgb(15, 15, 15), bitmap.getPixel(1, 1));
        // (0,0) is two pixels away from the white one, beyond radius 1, so its colour stays zero,
        // but its alpha is now full, which makes it opaque black.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
    }
}
