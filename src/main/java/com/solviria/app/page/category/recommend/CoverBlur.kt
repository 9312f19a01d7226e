package com.solviria.app.page.category.recommend

import android.graphics.Bitmap
import com.solviria.app.core.utils.BitmapUtils

/**
 * The first, coarse blur of the cover behind the recommended book's details (Blurry blurs the
 * result again): the bitmap is shrunk to 1/[COVER_BLUR_FACTOR] of its size with filtering and
 * scaled back up, which smears its detail. BitmapUtils (lower's object) has no blur of its own;
 * this belongs there once lower adds one.
 */
internal fun BitmapUtils.blur(bitmap: Bitmap): Bitmap {
    val smallWidth = (bitmap.width / COVER_BLUR_FACTOR).coerceAtLeast(1)
    val smallHeight = (bitmap.height / COVER_BLUR_FACTOR).coerceAtLeast(1)
    val small = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, true)
    return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
}

private const val COVER_BLUR_FACTOR = 8
