package com.solviria.app.reader.page

import android.content.Context
import android.graphics.Bitmap
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor

/**
 * 自定义背景：loadCustomImageBitmap()。
 */
internal suspend fun loadCustomImageBitmap(
    appContext: Context,
    state: BackgroundImageState
): Bitmap? = CustomBackgroundImageProcessor.loadBackgroundBitmap(
    appContext,
    state
)
