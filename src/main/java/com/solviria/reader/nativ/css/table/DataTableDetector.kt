package com.solviria.reader.nativ.css.table

/**
 * `<table>` 是否資料表 vs 排版 grid。
 *
 * 判定規則：
 *  1. `<colgroup>` 存在或任一 `<th>` 有寬度 → 資料表。
 *  2. columnCount ≥ 5 → 資料表。
 *  3. 最少 60% cells 是短英數代號（**保守閾值**）→ 資料表。
 *
 * 不命中 → 視為排版 grid。
 */
object DataTableDetector {
    /**
     * Whole-text match: 1 to 12 characters drawn from ASCII letters, digits, whitespace and . + -
     * _ / % * ( ). Empty text and any longer or non-ASCII text do not count.
     */
    private val cellTextPattern = Regex("^[\\s\\d.+\\-_/%\\*()A-Za-z]{1,12}$")

    fun isDataTable(table: TableLayoutCalculator.LogicalTable): Boolean {
        if (table.hasColgroup) return true
        if (table.thWidths.any { it != null }) return true
        if (table.getColumnCount() >= 5) return true

        val cells = table.rows.flatMap { it.cells }
        // A table with no cells avoids division by zero and is treated as a layout grid.
        if (cells.isEmpty()) return false
        val codeLikeCount = cells.count { cellTextPattern.matches(it.text) }
        val ratio = codeLikeCount.toFloat() / cells.size
        // The threshold is inclusive, so 3 code-like cells out of 5 (0.6) already qualify as a
        // data table.
        return ratio >= 0.6f
    }
}
