/*
 * Lays out a logical table in two passes: the rows are first spread onto a column grid that
 * respects row and column spans, then column widths are resolved and row heights are measured from
 * text wrapped into those widths. Both layoutAuto and layoutFixed call buildCellGrid, the private
 * cellHeight and, unless a wrapper is supplied, wrapText, so widths must be final before any
 * height is computed. Auto layout derives widths from estimated text widths, while fixed layout
 * uses caller-given widths and shares the rest of the viewport equally. The remaining helpers are
 * standalone style calculations.
 */
package com.solviria.reader.nativ.css.table

import table.layout.ColSpec
import table.layout.RowSpec
import table.layout.TableLayoutResult

/**
 * 根据逻辑表格（LogicalTable）构建 CellSpec 网格，
 * 然后计算列宽和行高。
 *
 * 双遍算法：
 * 1. 构建带合并单元格的网格，扫描各单元格估计每列的首选宽度与最小宽度
 * 2. 用最终列宽重新计算行高（换行）
 */
object TableLayoutCalculator {

    // -----------------------------------------------------------------
    // 输入类型
    // -----------------------------------------------------------------

    /** 一个逻辑行：单元格列表及其元数据。 */
    data class LogicalRow(
        val cells: List<CellSpec>,
        val isHeader: Boolean = false,
        val sectionType: TableSection = TableSection.TBODY,
    )

    /** 供布局计算使用的逻辑表格。 */
    data class LogicalTable(
        val rows: List<LogicalRow>,
        val hasColgroup: Boolean = false,
        val thWidths: List<Float?> = emptyList(),
        val columnWidthFractions: List<Float?> = emptyList(),
        val caption: String? = null,
    ) {
        /** 列数（各行 colSpan 总和的最大值）。 */
        fun getColumnCount(): Int {
            // Spans from rows above are not counted, so a row shifted right by an earlier rowSpan
            // can hold more cells than fit. For rows [A(rowSpan=2), B] and [C, D], the count is 2,
            // C lands in column 1 and D is not placed.
            return rows.maxOfOrNull { row ->
                row.cells.sumOf { it.colSpan.coerceAtLeast(1) }
            } ?: 0
        }
    }

    // -----------------------------------------------------------------
    // 被合并单元格占用的位置标记
    // -----------------------------------------------------------------

    private val OCCUPIED_CELL = CellSpec("\u0000__occupied__")

    // -----------------------------------------------------------------
    // Grid construction
    // -----------------------------------------------------------------

    fun buildCellGrid(table: LogicalTable): Array<Array<CellSpec?>> {
        val numRows = table.rows.size
        val numCols = table.getColumnCount()
        // An empty result means later passes see zero grid rows.
        if (numRows == 0 || numCols == 0) return emptyArray()

        val grid = Array(numRows) { arrayOfNulls<CellSpec?>(numCols) }

        for ((rIdx, row) in table.rows.withIndex()) {
            var colIdx = 0
            for (cell in row.cells) {
                // Skip occupied positions
                while (colIdx < numCols && grid[rIdx][colIdx] != null) colIdx++
                if (colIdx >= numCols) break

                // Spans are clamped to the grid edge so the marking loop below stays in bounds.
                val colSpan = minOf(cell.colSpan.coerceAtLeast(1), numCols - colIdx)
                val rowSpan = minOf(cell.rowSpan.coerceAtLeast(1), numRows - rIdx)

                // Place at top-left
                grid[rIdx][colIdx] = cell

                // Mark occupied cells for spans
                for (dr in 0 until rowSpan) {
                    for (dc in 0 until colSpan) {
                        if (dr == 0 && dc == 0) continue
                        if (rIdx + dr < numRows && colIdx + dc < numCols) {
                            grid[rIdx + dr][colIdx + dc] = OCCUPIED_CELL
                        }
                    }
                }
                // Jumps past every column this cell covers, so the next cell of the row starts
                // after it.
                colIdx += colSpan
            }
        }
        // Replace any leftover OCCUPIED markers with null (unassigned)
        for (r in 0 until numRows) {
            for (c in 0 until numCols) {
                // The check uses identity rather than data-class equality, so a real cell whose
                // content equals the marker is kept. Afterwards each cell appears only at its
                // top-left position and every covered slot is null, so later passes visit each
                // cell once.
                if (grid[r][c] === OCCUPIED_CELL) grid[r][c] = null
            }
        }
        return grid
    }

    // -----------------------------------------------------------------
    // 自动布局
    // -----------------------------------------------------------------

    fun layoutAuto(
        table: LogicalTable,
        viewportWidthPx: Float,
        lineHeightPx: Float? = null,
        textWidthEstimator: (String) -> Float = { it.length * 8f },
        textWrapper: ((String, Float) -> List<String>)? = null,
        cellPaddingPx: Float = 7.2f,
    ): TableLayoutResult {
        val numCols = table.getColumnCount()
        if (numCols == 0) {
            return TableLayoutResult(TableMode.AUTO, emptyList(), emptyList(), 0f, 0f, false, table.caption)
        }

        // Only used for the isComplex flag at the end.
        val isData = DataTableDetector.isDataTable(table)

        // ---------- Pass 1: Preferred & min widths ----------
        val grid = buildCellGrid(table)
        val gridRows = grid.size

        val preferred = FloatArray(numCols)
        val min = FloatArray(numCols)

        for (r in 0 until gridRows) {
            for (c in 0 until numCols) {
                val cell = grid[r][c] ?: continue
                val span = cell.colSpan.coerceAtLeast(1)

                // Uses the widest of the cell's explicit lines, or its whole text when it has no
                // lines.
                val maxTextWidth = (cell.lines.takeIf { it.isNotEmpty() } ?: listOf(cell.text)).maxOfOrNull(textWidthEstimator) ?: 0f

                // A spanned cell's need is split evenly across its columns. For a text width of
                // 80, padding 7.2 and span 2, each column wants (80+14.4)/2 = 47.2 preferred and
                // (26.67+14.4)/2 ≈ 20.5 minimum. The minimum assumes the text can wrap to a third
                // of its width.
                val pD = (maxTextWidth + 2 * cellPaddingPx) / span.toFloat()
                val mD = (maxTextWidth / 3f + 2 * cellPaddingPx) / span.toFloat()

                for (s in 0 until span) {
                    if (c + s < numCols) {
                        // Each column keeps the largest demand from any cell touching it.
                        preferred[c + s] = maxOf(preferred[c + s], pD)
                        min[c + s] = maxOf(min[c + s], mD)
                    }
                }
            }
        }

        // ---------- Width resolution ----------
        val columns: List<ColSpec> = run {
            val totalPref = preferred.sum()
            if (totalPref <= viewportWidthPx) {
                // When everything fits, the columns are stretched to fill the viewport exactly.
                // For example, preferred [100, 50] with viewport 300 gives scale 2, or [200, 100].
                val scale = if (totalPref > 0f) viewportWidthPx / totalPref else 1f
                (0 until numCols).map { c -> ColSpec(preferred[c] * scale) }
            } else {
                val totalMin = min.sum()
                if (totalMin <= viewportWidthPx) {
                    val rangeMax = preferred.sum() - totalMin
                    // Interpolates each column between its minimum and preferred width so the
                    // total equals the viewport. For example, preferred [200, 200], min [50, 50]
                    // and viewport 300 give alpha 200/300, so each column is 150.
                    val alpha = if (rangeMax > 0f) (viewportWidthPx - totalMin) / rangeMax else 0f
                    (0 until numCols).map { c ->
                        ColSpec(min[c] + (preferred[c] - min[c]) * alpha)
                    }
                } else {
                    // When even the minimums overflow, they are shrunk proportionally so the sum
                    // still equals the viewport.
                    val factor = viewportWidthPx / totalMin
                    (0 until numCols).map { c -> ColSpec(min[c] * factor) }
                }
            }
        }

        // ---------- Pass 2: Row heights ----------
        val lineHeight = lineHeightPx ?: 0f
        val wrapper: (String, Float) -> List<String> =
            textWrapper ?: { text, maxW -> wrapText(text, maxW, textWidthEstimator) }

        val rowHeights = FloatArray(gridRows)
        for (r in 0 until gridRows) {
            // Sets the row's floor height. With a line height it is that height plus padding, at
            // least 28. Without one it is derived from the first column width, so 200 px gives
            // 200*0.05+24 = 34.
            var rowMax = if (lineHeightPx != null) maxOf(lineHeightPx + 2 * cellPaddingPx, 28f)
                         else maxOf((columns.firstOrNull()?.widthPx ?: 0f) * 0.05f + 24f, 28f)
            for (c in 0 until numCols) {
                val cell = grid[r][c] ?: continue
                // Cells spanning several rows add nothing to any row's height.
                if (cell.rowSpan > 1) continue
                val span = cell.colSpan.coerceAtLeast(1).coerceAtMost(numCols - c)
                var cellWidth = 0f
                // Adds up the widths of every column the cell spans to get the cell's width.
                for (s in 0 until span) cellWidth += columns[c + s].widthPx
                val contentW = maxOf(cellWidth - 2 * cellPaddingPx, 1f)
                // The text line height is floored at 16, so 16 is used when no lineHeightPx is
                // given.
                val h = cellHeight(cell, maxOf(lineHeight, 16f), contentW, wrapper, cellPaddingPx)
                rowMax = maxOf(rowMax, h)
            }
            rowHeights[r] = rowMax
        }

        // ---------- Build row specs ----------
        val rows = table.rows.mapIndexed { i, logRow ->
            RowSpec(
                heightPx = if (i < gridRows) rowHeights[i] else 28f,
                cells = logRow.cells,
                rowIndex = i,
                isHeader = logRow.isHeader || logRow.sectionType == TableSection.THEAD,
                sectionType = logRow.sectionType,
            )
        }

        val totalW = columns.sumOf { it.widthPx.toDouble() }.toFloat()
        val totalH = rows.sumOf { it.heightPx.toDouble() }.toFloat()
        // The flag is set for data tables or when the column total exceeds the viewport.
        val overflow = isData || totalW > viewportWidthPx

        return TableLayoutResult(
            mode = TableMode.AUTO,
            cols = columns,
            rows = rows,
            totalWidth = totalW,
            totalHeight = totalH,
            isComplex = overflow,
            caption = table.caption,
        )
    }

    // -----------------------------------------------------------------
    // 固定布局
    // -----------------------------------------------------------------

    fun layoutFixed(
        table: LogicalTable,
        viewportWidthPx: Float,
        explicitWidths: List<Float?>,
        lineHeightPx: Float? = null,
        textWidthEstimator: (String) -> Float = { it.length * 8f },
        textWrapper: ((String, Float) -> List<String>)? = null,
        cellPaddingPx: Float = 7.2f,
    ): TableLayoutResult {
        // Explicit widths can add columns beyond those the rows produce.
        val numCols = maxOf(table.getColumnCount(), explicitWidths.size)
        if (numCols == 0) {
            return TableLayoutResult(TableMode.FIXED, emptyList(), emptyList(), 0f, 0f, false, table.caption)
        }

        val totalExplicit = explicitWidths.sumOf { (it ?: 0f).toDouble() }.toFloat()
        // 未指定宽度的列数 = 总列数 - 已指定宽度的数量
        val unspecifiedCount = numCols - explicitWidths.count { it != null }
        val remaining = maxOf(0f, viewportWidthPx - totalExplicit)
        val perUnspecified = if (unspecifiedCount > 0) remaining / unspecifiedCount else 0f

        val columns = (0 until numCols).map { c ->
            val w = explicitWidths.getOrNull(c) ?: perUnspecified
            ColSpec(w)
        }

        // Unlike auto layout, the floor without a line height is a flat 28.
        val lineHeight = if (lineHeightPx != null) maxOf(lineHeightPx + 2 * cellPaddingPx, 28f) else 28f
        val textLineHeight = lineHeightPx ?: 0f
        val wrapper: (String, Float) -> List<String> =
            textWrapper ?: { text, maxW -> wrapText(text, maxW, textWidthEstimator) }
        val grid = buildCellGrid(table)
        val gridRows = grid.size

        val rows = table.rows.mapIndexed { i, logRow ->
            var rowMax = lineHeight
            for (c in 0 until numCols) {
                // getOrNull is needed because the grid is sized from the rows' column count, which
                // can be smaller than numCols or zero when explicit widths add columns.
                val cell = grid.getOrNull(i)?.getOrNull(c) ?: continue
                if (cell.rowSpan > 1) continue
                val span = cell.colSpan.coerceAtLeast(1).coerceAtMost(numCols - c)
                var cellWidth = 0f
                for (s in 0 until span) cellWidth += columns[c + s].widthPx
                val contentW = maxOf(cellWidth - 2 * cellPaddingPx, 1f)
                val h = cellHeight(cell, maxOf(textLineHeight, 16f), contentW, wrapper, cellPaddingPx)
                rowMax = maxOf(rowMax, h)
            }
            RowSpec(
                heightPx = rowMax,
                cells = logRow.cells,
                rowIndex = i,
                isHeader = logRow.isHeader || logRow.sectionType == TableSection.THEAD,
                sectionType = logRow.sectionType,
            )
        }

        val totalW = columns.sumOf { it.widthPx.toDouble() }.toFloat()
        val totalH = rows.sumOf { it.heightPx.toDouble() }.toFloat()
        // Explicit widths are taken as given, so their sum can exceed the viewport and set this
        // flag.
        val overflow = totalW > viewportWidthPx || DataTableDetector.isDataTable(table)

        return TableLayoutResult(
            mode = TableMode.FIXED,
            cols = columns,
            rows = rows,
            totalWidth = totalW,
            totalHeight = totalH,
            isComplex = overflow,
            caption = table.caption,
        )
    }

    // -----------------------------------------------------------------
    // 工具方法
    // -----------------------------------------------------------------

    /** 简单文本换行：逐字符累加，超过 maxWidthPx 时断行。 */
    fun wrapText(text: String, maxWidthPx: Float, estimator: (String) -> Float): List<String> {
        // An empty string still counts as one line for height purposes.
        if (text.isEmpty()) return listOf("")
        if (maxWidthPx <= 0f) return listOf(text)
        if (estimator(text) <= maxWidthPx) return listOf(text)

        val lines = mutableListOf<String>()
        val builder = StringBuilder()
        var i = 0
        while (i < text.length) {
            builder.append(text[i])
            val candidate = builder.toString()
            // A character that overflows is removed and carried to a fresh line without advancing
            // i. The length check keeps a single over-wide character on its own line, so the loop
            // always progresses. At 8 px per character and a 20 px limit, "abcde" becomes ["ab",
            // "cd", "e"].
            if (estimator(candidate) > maxWidthPx && builder.length > 1) {
                // 当前字符移到下一行重新处理
                builder.deleteCharAt(builder.length - 1)
                lines += builder.toString()
                builder.setLength(0)
                continue
            }
            i++
        }
        if (builder.isNotEmpty()) lines += builder.toString()
        if (lines.isEmpty()) lines += text
        return lines
    }

    /** 计算单元格高度（嵌套表格按行数估算，否则按换行后的行数）。 */
    private fun cellHeight(
        cell: CellSpec,
        lineHeight: Float,
        columnContentWidth: Float,
        textWrapper: (String, Float) -> List<String>,
        cellPaddingPx: Float,
    ): Float {
        cell.nestedTable?.let {
            val innerPadding = cellPaddingPx * 2
            // A nested table is sized only by its row count. Each row gets the line height plus
            // inner padding, at least 28. With 3 rows, a line height of 16 and padding 7.2, that
            // is 3*30.4 + 14.4 = 105.6.
            val nestedH = it.rows.size.toFloat() * maxOf(lineHeight + innerPadding, 28f)
            return nestedH + innerPadding
        }
        val text = cell.lines.takeIf { it.isNotEmpty() } ?: listOf(cell.text)
        // Each source line counts at least once, and a non-empty line counts as the number of
        // lines it wraps into. Two source lines where one wraps to 3 give 4 lines, or 4*16 + 14.4
        // = 78.4 px.
        val lines = text.sumOf { line -> if (line.isEmpty()) 1 else maxOf(textWrapper(line, columnContentWidth).size, 1) }
        return lineHeight * (if (lines == 0) 1 else lines) + 2 * cellPaddingPx
    }

    // -----------------------------------------------------------------
    // Layout style helpers
    // -----------------------------------------------------------------

    fun columnWidth(columnCount: Int): Float {
        // For 8 columns this is 0.625 * 7.2 = 4.5.
        return fractionForColumns(columnCount) * 7.2f
    }

    fun fractionForColumns(columnCount: Int): Float {
        // Up to 5 columns keep the full fraction. Beyond that it shrinks as 5/n, with a floor of
        // 0.3, so 8 columns give 0.625 and 20 columns give 0.3.
        return if (columnCount <= 5) 1.0f else maxOf(5f / columnCount.toFloat(), 0.3f)
    }

    fun isStripedRow(rowIndex: Int): Boolean {
        // Striping falls on rows with odd zero-based indices 1, 3, 5 and so on, which are the even
        // rows when counting from one.
        return (rowIndex + 1) % 2 == 0
    }
}
