/*
 * Blurs a bitmap in place with a stack blur, where each pixel becomes a triangular-weighted
 * average of its neighbours within the radius, done as two separable passes. The horizontal pass
 * slides a window along each row of a pixel copy and writes per-channel averages into three
 * arrays. The vertical pass slides along each column of those arrays and writes opaque pixels
 * back. Both passes share the circular window buffer, the division table and the edge-index cache,
 * so their order matters, and borders are extended by repeating the edge pixel.
 */
package com.mixpanel.android.util;

import android.graphics.Bitmap;

import java.lang.reflect.Array;

public abstract class h {
    // Stack blur: a horizontal pass into per-channel buffers, then a vertical pass back into the pixels.
    public static void a(Bitmap bitmap, int radius) {
        // A radius of 0 or less leaves the bitmap untouched.
        if (radius < 1) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        // Pixels are copied row-major with stride width, so pixel (x, y) sits at y*width+x; both
        // passes work on copies and the bitmap changes only at the end.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int widthMax = width - 1;
        int heightMax = height - 1;
        int diameter = radius + radius;
        // The window spans div = 2r+1 pixels; for radius 2 that is 5.
        int div = diameter + 1;
        int[] reds = new int[size];
        int[] greens = new int[size];
        int[] blues = new int[size];
        // Caches the clamped index of the pixel entering the window, filled on the first row or
        // column and reused for all later ones.
        int[] bounds = new int[Math.max(width, height)];
        // halfSum is r+1, and divSum = (r+1)^2 equals the sum of the triangular weights 1..r+1..1;
        // for radius 2 that is 1+2+3+2+1 = 9.
        int halfSum = diameter + 2 >> 1;
        int divSum = halfSum * halfSum;
        // A weighted channel sum is at most 255*divSum, so it always indexes this table, which
        // turns division by divSum into a lookup; with divSum 9, a sum of 900 maps to 100.
        int tableSize = divSum * 256;
        int[] divTable = new int[tableSize];
        for (int index = 0; index < tableSize; index++) {
            divTable[index] = index / divSum;
        }
        // Circular buffer of div RGB entries holding the pixels currently in the window;
        // stackPointer marks its center.
        int[][] stack = (int[][]) Array.newInstance(int.class, new int[]{div, 3});
        int radiusPlusOne = radius + 1;
        int pixelIndex = 0;
        int rowStart = 0;
        for (int y = 0; y < height; y++) {
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            for (int offset = -radius; offset <= radius; offset++) {
                // Offsets are clamped to 0..widthMax, so the first pixel of the row fills the
                // window's left half at the start of each row.
                int pixel = pixels[pixelIndex + Math.min(widthMax, Math.max(offset, 0))];
                int[] entry = stack[offset + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - Math.abs(offset);
                redSum += entry[0] * weight;
                greenSum += entry[1] * weight;
                blueSum += entry[2] * weight;
                // Entries right of the center feed the in sums, the center and left ones the out
                // sums; sliding moves weight between the two.
                if (offset > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
            }
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                reds[pixelIndex] = divTable[redSum];
                greens[pixelIndex] = divTable[greenSum];
                blues[pixelIndex] = divTable[blueSum];
                // Subtracting outSum lowers the weight of each left-half entry by one, so the
                // oldest entry, which had weight 1, drops to 0 and is removed below.
                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;
                // Adding div before the modulo keeps the slot index nonnegative; this slot holds
                // the leftmost entry and is overwritten with the entering pixel.
                int[] entry = stack[(stackPointer - radius + div) % div];
                redOutSum -= entry[0];
                greenOutSum -= entry[1];
                blueOutSum -= entry[2];
                if (y == 0) {
                    // The entering pixel is x+r+1 clamped to the last column; width 10, radius 2,
                    // x 8 gives min(11, 9) = 9.
                    bounds[x] = Math.min(x + radius + 1, widthMax);
                }
                int pixel = pixels[rowStart + bounds[x]];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                redInSum += entry[0];
                greenInSum += entry[1];
                blueInSum += entry[2];
                // Adding inSum raises each right-half weight by one, and advancing the pointer
                // then moves the new center from the in sums to the out sums.
                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;
                stackPointer = (stackPointer + 1) % div;
                int[] next = stack[stackPointer % div];
                redOutSum += next[0];
                greenOutSum += next[1];
                blueOutSum += next[2];
                redInSum -= next[0];
                greenInSum -= next[1];
                blueInSum -= next[2];
                pixelIndex++;
            }
            rowStart += width;
        }
        // The vertical pass reads the channel arrays and writes finished pixels back into pixels,
        // one column at a time.
        for (int x = 0; x < width; x++) {
            int offset = -radius;
            int rowOffset = offset * width;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            for (; offset <= radius; offset++) {
                // Negative row offsets are clamped to row 0, repeating the top row above the
                // image.
                int index = Math.max(0, rowOffset) + x;
                int[] entry = stack[offset + radius];
                entry[0] = reds[index];
                entry[1] = greens[index];
                entry[2] = blues[index];
                int weight = radiusPlusOne - Math.abs(offset);
                redSum += reds[index] * weight;
                greenSum += greens[index] * weight;
                blueSum += blues[index] * weight;
                if (offset > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                // rowOffset stops advancing at the last row, so a window taller than the image
                // repeats the bottom row.
                if (offset < heightMax) {
                    rowOffset += width;
                }
            }
            int stackPointer = radius;
            int target = x;
            for (int y = 0; y < height; y++) {
                // Alpha is forced to 0xff, so the result is opaque whatever the source alpha was.
                pixels[target] = divTable[redSum] << 16 | 0xff000000 | divTable[greenSum] << 8 | divTable[blueSum];
                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;
                int[] entry = stack[(stackPointer - radius + div) % div];
                redOutSum -= entry[0];
                greenOutSum -= entry[1];
                blueOutSum -= entry[2];
                if (x == 0) {
                    // bounds now holds row starts, (y+r+1 clamped to heightMax) times width,
                    // overwriting the horizontal values that are no longer needed.
                    bounds[y] = Math.min(y + radiusPlusOne, heightMax) * width;
                }
                int index = bounds[y] + x;
                entry[0] = reds[index];
                entry[1] = greens[index];
                entry[2] = blues[index];
                redInSum += entry[0];
                greenInSum += entry[1];
                blueInSum += entry[2];
                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;
                stackPointer = (stackPointer + 1) % div;
                int[] next = stack[stackPointer];
                redOutSum += next[0];
                greenOutSum += next[1];
                blueOutSum += next[2];
                redInSum -= next[0];
                greenInSum -= next[1];
                blueInSum -= next[2];
                target += width;
            }
        }
        // Bitmap.setPixels throws on an immutable bitmap, so callers must pass a mutable one.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
