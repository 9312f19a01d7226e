package com.solviria.reader.nativ.css.table

/**
 * `columns-clearance`：窄 viewport 下是否取消作者的 multi-column 排版。
 *
 * 規則：
 * - viewport 介於 1〜699 px → [Decision.FORCE_SINGLE_COLUMN]
 * - 否則 [Decision.PRESERVE_AUTHOR]。
 */
object ColumnsClearance {

    /** clearance 的決策。 */
    enum class Decision {

        /** 強制 single column。 */
        FORCE_SINGLE_COLUMN,

        /** 維持作者 columns 值。 */
        PRESERVE_AUTHOR,
    }

    // index / glossary 相關 class 集合；目前決策不使用。
    private val sectionClasses: Set<String> = setOf("index-section", "glossary")
    /**
     * Neither class set is read by decide, so editing these has no effect on the result.
     */
    private val indexClasses: Set<String> = setOf("index", "glossary")

    /**
     * 判斷指定 DOM 節點 + viewport 是否該 clearance multi-column。
     *
     * viewportWidthPx 以 px 計（dp ↔ px 在 caller 決定）；[classes] 與 [attributes] 目前不影響結果。
     */
    fun decide(
        viewportWidthPx: Int,
        classes: List<String>,
        attributes: Map<String, String>,
    ): Decision {
        // Zero and negative widths are treated as unknown and keep the author's columns; only 1 to
        // 699 px forces a single column, so 700 px already preserves author columns.
        if (viewportWidthPx in 1 until 700) {
            return Decision.FORCE_SINGLE_COLUMN
        }
        return Decision.PRESERVE_AUTHOR
    }
}
