/*
 * Holds an optional background image and its opacity; construction rejects any opacity outside 0.0
 * to 1.0.
 */
package com.solviria.app.reader.preference

import org.readium.r2.navigator.preferences.BackgroundImage

/**
 * 书籍阅读器背景偏好设置
 *
 * @param backgroundImage 背景图片信息，默认为null表示未设置背景图片
 * @param backgroundImageOpacity 背景图片的不透明度，默认为null表示未设置不透明度
 *               取值范围为0.0到1.0之间，0.0表示完全透明，1.0表示完全不透明
 *
 * 该数据类用于存储用户在阅读器中自定义的背景设置，包括背景图片和图片的不透明度
 */
data class ReaderBackgroundPreferences(
    val backgroundImage: BackgroundImage? = null,
    val backgroundImageOpacity: Double? = null
) {
    init {
        // A null opacity skips the check, while 1.5 makes require throw.
        require(backgroundImageOpacity == null || backgroundImageOpacity in 0.0..1.0)
    }
}
