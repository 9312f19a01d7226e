package com.solviria.reader.nativ.css.table

import table.layout.TableCellLink

/**
 * 單一 cell。`isHeader=true` 對應 `<th>`；`link != null` 表示 cell 內含連結。
 */
data class CellSpec(
    val text: String,
    val paddingPx: Float = 0f,
    val colSpan: Int = 1,
    val rowSpan: Int = 1,
    val isHeader: Boolean = false,
    val textAlign: ColAlignment = ColAlignment.LEFT,
    val lines: List<String> = listOf(text),
    val nestedTable: TableLayoutCalculator.LogicalTable? = null,
    val link: TableCellLink? = null,
)
