/*
 * Provides the one placeholder entry the reader lists for the system default font, and loads font
 * files by path into Typeface objects through FontManager, returning null instead of throwing.
 */
package com.solviria.app.reader.utils

import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.resource.R
import fontinfo.FontDefaults
import app.text.FontManager

/**
 * 系统自带字体加载工具。
 *
 * - [loadSystemFonts] 返回代表"系统默认字体"的虚拟 [ReaderFont]
 * - [loadTypeface] 通过路径加载字体文件为 [Typeface]，失败时返回 null
 */
object SystemFonts {

    /** 系统字体目录 */
    private val FONT_DIRS = listOf("/system/fonts", "/system/font", "/data/fonts")

    /**
     * 返回一个代表"系统默认字体"的虚拟项。
     */
    fun loadSystemFonts(): List<ReaderFont> {
        // The list always has exactly one entry, with a localised name, a null second argument,
        // the default font hash and the SYSTEM source; the other fields hold empty, -1 or 0
        // values.
        return listOf(
            ReaderFont(
                ContextCompat.getString(BaseApp.getInstance(), R.string.str_system_default),
                null,
                FontDefaults.defaultFontHash(),
                emptyList(),
                -1,
                "",
                0L,
                "Android",
                -1,
                "",
                "",
                emptyMap(),
                ReaderFont.FontSource.SYSTEM
            )
        )
    }

    /** 通过路径加载字体为 Typeface */
    fun loadTypeface(fontPath: String): Typeface? = try {
        FontManager.createTypeface(fontPath)
    } catch (_: Exception) {
        // Only Exception subclasses are caught, so an Error from FontManager still propagates;
        // callers must handle a null Typeface.
        null
    }
}
