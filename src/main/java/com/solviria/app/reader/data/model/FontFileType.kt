/*
 * Maps a font file to one of four supported formats, each holding its lowercase extension and the
 * MIME strings accepted for it. The extension always decides first, and the MIME type is consulted
 * only when the extension is blank.
 */
package com.solviria.app.reader.data.model

import java.util.Locale

enum class FontFileType(
    val extension: String,
    private val mimeTypes: Set<String>
) {
    TTF("ttf", setOf(
        "font/ttf",
        "font/sfnt",
        "application/font-sfnt",
        "application/x-font-ttf",
        "application/x-font-truetype"
    )),
    OTF("otf", setOf(
        "font/otf",
        "application/x-font-opentype",
        "application/x-font-otf",
        "application/vnd.ms-opentype"
    )),
    WOFF("woff", setOf(
        "font/woff",
        "application/font-woff",
        "application/x-font-woff"
    )),
    WOFF2("woff2", setOf(
        "font/woff2",
        "application/font-woff2",
        "application/x-font-woff2"
    ));

    companion object {
        fun resolve(extension: String, mimeType: String): FontFileType? {
            val normalizedExtension = extension
                .trim()
                .lowercase(Locale.ROOT)

            // An extension of " TTF " normalizes to "ttf" and matches TTF directly, whatever the
            // MIME type says.
            entries.firstOrNull { it.extension == normalizedExtension }?.let { return it }

            // 只有“没有扩展名”时才允许用 MIME 推断。
            // 显式扩展名不是受支持的字体类型时直接返回 null。
            if (normalizedExtension.isNotEmpty()) {
                return null
            }

            // Parameters are cut off, so "Font/TTF; charset=x" becomes "font/ttf" and resolves to
            // TTF.
            val normalizedMimeType = mimeType
                .substringBefore(';')
                .trim()
                .lowercase(Locale.ROOT)

            return entries.firstOrNull { it.mimeTypes.contains(normalizedMimeType) }
        }
    }
}
