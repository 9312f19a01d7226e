/*
 * Reports whether a raw CSS value, trimmed and lowercased with the root locale, is a page-break
 * keyword; null gives false.
 */
package reader.style

import java.util.Locale

/**
 * 分页符 CSS 值判定。
 */
internal object PageBreakValues {
    fun isPageBreakValue(rawValue: String?): Boolean =
        rawValue != null && rawValue.trim().lowercase(Locale.ROOT) in
            listOf("always", "left", "right", "page", "recto", "verso")
}
