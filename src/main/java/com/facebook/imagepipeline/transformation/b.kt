/*
 * Transforms the bitmap held by a closeable reference in place, marking it as having alpha first
 * when the transformation changes transparency, and reports whether it ran.
 */
package com.facebook.imagepipeline.transformation

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference

/**
 * Applies a [BitmapTransformation] to a referenced bitmap.
 */
object b {
    @JvmStatic
    fun a(processor: BitmapTransformation?, bitmapReference: CloseableReference<Bitmap>?): Boolean {
        if (processor != null && bitmapReference != null) {
            val bitmap: Bitmap = bitmapReference.get()
            val supportsTransparency: Boolean = processor.modifiesTransparency()
            if (supportsTransparency) {
                bitmap.setHasAlpha(true)
            }
            processor.transform(bitmap)
            return true
        }

        // Nothing is changed when either argument is null.
        return false
    }
}
