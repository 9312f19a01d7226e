/*
 * Draws one table as a column of a reading page, and finds which cell link a tap hits. draw gets a
 * precomputed TableLayoutResult, either the explicit override or the shared engine's layout for
 * the current chapter. It refreshes the cached Paints, then computes column edges scaled to the
 * column's width and row edges from unscaled heights. It then paints the caption, background,
 * stripes, borders and each cell's text or nested table. draw and findLinkAt both rebuild the cell
 * grid through TableLayoutCalculator.buildCellGrid and clamp spans to the table edge. findLinkAt
 * reads the caption paint that draw builds, so its caption offset stays 0 until draw has run.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import com.solviria.reader.nativ.legado.model.ReadBook

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import androidx.annotation.Keep

import app.reader.engine.ReaderEngineState

import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.css.table.CellSpec
import com.solviria.reader.nativ.css.table.ColAlignment
import com.solviria.reader.nativ.css.table.TableLayoutCalculator
import com.solviria.reader.nativ.css.table.TableSection
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider


import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

import reader.style.ThemeColorTokens
import reader.style.ThemePalettes

import table.layout.TableCellLink
import table.layout.TableLayoutResult

/**
 * 表格渲染：
 *  - 交替行底纹、表头底色、1px 边线
 *  - 单元格 text-align（默认左对齐）
 *  - 支持 colspan / rowspan
 *  - 嵌套表以缩小字号绘制，并支持单元格链接命中
 *  - 有 caption 时加粗居中画在表格上方
 *  - 表格内文字使用基准字号 × fractionForColumns 动态缩放
 */
@Keep
data class TableColumn(
    override var start: Float,
    override var end: Float,
    val tableIdx: Int,
    val layoutOverride: TableLayoutResult? = null
) : BaseColumn {

    /**
     * resolveLayout checks only chapterPosition on this line: a negative value means no layout
     * unless layoutOverride is set.
     */
    override var textLine: TextLine = TextLine.emptyTextLine

    // ── paint 缓存：按 (theme, baseTextSize, contentScale) 失效 ──
    @Transient
    private var cachedTheme: Theme? = null
    /**
     * Key of the paint cache. The sentinel -1f never equals a real size, because base sizes are
     * clamped to at least 12f. These fields are declared in the class body, not the primary
     * constructor, so data-class equals, hashCode and copy ignore them, and a copy starts with an
     * empty cache.
     */
    @Transient
    private var cachedBaseTextSize: Float = -1f
    @Transient
    private var cachedContentScale: Float = -1f

    /**
     * Every paint below is built together in ensurePaints. The draw helpers dereference them with
     * !!, so ensurePaints must run before any drawing.
     */
    @Transient
    private var cellTextPaintCache: Paint? = null
    @Transient
    private var linkTextPaintCache: Paint? = null
    @Transient
    private var headerTextPaintCache: Paint? = null
    @Transient
    private var captionPaintCache: Paint? = null
    @Transient
    private var borderPaintCache: Paint? = null
    @Transient
    private var headerBgPaintCache: Paint? = null
    @Transient
    private var tableBackgroundPaintCache: Paint? = null
    @Transient
    private var stripePaintCache: Paint? = null
    @Transient
    private var footSeparatorPaintCache: Paint? = null
    @Transient
    private var nestedCellTextPaintCache: Paint? = null
    @Transient
    private var nestedHeaderTextPaintCache: Paint? = null

    /**
     * Pure helpers that take all geometry as arguments, so hit testing and wrapping can run
     * without a drawn instance.
     */
    companion object {
        /** 按表格几何查找 ([x], [y]) 处单元格的链接，未命中时为 null。 */
        internal fun findLinkAt(
            table: TableLayoutResult,
            originX: Float,
            availableWidth: Float,
            x: Float,
            y: Float
        ): TableCellLink? {
            if (table.cols.isEmpty() || table.rows.isEmpty() || y < 0f) return null
            // Only widths are scaled to fill availableWidth; row heights are used as laid out.
            // Example: columns 100 and 100 with totalWidth 200 and availableWidth 300 give scale
            // 1.5 and edges originX, originX+150, originX+300.
            val scale = if (table.totalWidth > 0f) availableWidth / table.totalWidth else 1f
            val colLefts = FloatArray(table.cols.size + 1)
            colLefts[0] = originX
            for (index in table.cols.indices) {
                colLefts[index + 1] = colLefts[index] + table.cols[index].widthPx * scale
            }
            // Row tops start at 0, so y must already be relative to the table's first row, with no
            // caption offset.
            val rowTops = FloatArray(table.rows.size + 1)
            for (index in table.rows.indices) {
                rowTops[index + 1] = rowTops[index] + table.rows[index].heightPx
            }
            val grid = TableLayoutCalculator.buildCellGrid(
                TableLayoutCalculator.LogicalTable(
                    table.rows.map { row ->
                        TableLayoutCalculator.LogicalRow(
                            row.cells,
                            row.isHeader,
                            row.sectionType
                        )
                    }
                )
            )
            val totalRows = table.rows.size
            val totalCols = table.cols.size
            // Scans in row-major order and returns the link of the first cell whose spanned
            // rectangle holds the point. Lefts and tops are inclusive and rights and bottoms
            // exclusive, so a point on a shared edge belongs to the right or lower cell.
            for (rowIndex in 0 until totalRows) {
                for (colIndex in 0 until totalCols) {
                    val cell = grid.getOrNull(rowIndex)?.getOrNull(colIndex) ?: continue
                    // Spans below 1 count as 1, and a span is cut at the last row or column, so
                    // the edge-array index never goes past its size.
                    val colSpan = cell.colSpan.coerceAtLeast(1).coerceAtMost(totalCols - colIndex)
                    val rowSpan = cell.rowSpan.coerceAtLeast(1).coerceAtMost(totalRows - rowIndex)
                    val cellLeft = colLefts[colIndex]
                    val cellRight = colLefts[colIndex + colSpan]
                    val cellTop = rowTops[rowIndex]
                    val cellBottom = rowTops[rowIndex + rowSpan]
                    if (x >= cellLeft && x < cellRight &&
                        y >= cellTop && y < cellBottom
                    ) return cell.link
                }
            }
            return null
        }

        /** 把 [text] 按 [maxWidth] 切成多行；单字符超宽也至少占一行，不死循环。 */
        fun wrapToWidth(text: String, paint: Paint, maxWidth: Float): List<String> {
            // Empty text still yields one empty line. A non-positive width disables wrapping
            // rather than splitting every character.
            if (text.isEmpty()) return listOf("")
            if (maxWidth <= 0f) return listOf(text)
            if (paint.measureText(text) <= maxWidth) return listOf(text)
            val lines = ArrayList<String>()
            val current = StringBuilder()
            // Greedy per-character break. With 8px characters and maxWidth 20, "abcde" yields
            // "ab", "cd", "e": adding the third character reaches 24 > 20, so that character
            // starts the next line.
            for (ch in text) {
                current.append(ch)
                // The length check keeps a single character wider than maxWidth on its own line
                // instead of emitting an empty line and looping on it.
                if (paint.measureText(current.toString()) > maxWidth && current.length > 1) {
                    current.deleteCharAt(current.length - 1)
                    lines += current.toString()
                    current.setLength(0)
                    current.append(ch)
                }
            }
            if (current.isNotEmpty()) lines += current.toString()
            if (lines.isEmpty()) lines += text
            return lines
        }
    }

    override fun draw(view: ContentTextView, canvas: Canvas) {
        // With no resolvable layout, or a layout with no rows or columns, nothing is drawn.
        val layout = resolveLayout() ?: return
        if (layout.cols.isEmpty() || layout.rows.isEmpty()) return

        val tokens = ThemePalettes.paletteFor(ReaderEngineState.theme)
        val contentScale = TableLayoutCalculator.fractionForColumns(layout.cols.size)
        // 单元格内边距
        val cellPadding = TableLayoutCalculator.columnWidth(layout.cols.size)

        // paint 缓存按 (theme, baseTextSize, contentScale) 失效
        ensurePaints(view, tokens, contentScale)

        // Clamped to 1 so a collapsed column still yields a positive scale and the drawing math
        // stays finite.
        val availableWidth = (end - start).coerceAtLeast(1f)
        val scale = if (layout.totalWidth > 0f) availableWidth / layout.totalWidth else 1f

        // 表格宽度 = availableWidth（铺满内容区）
        val tableLeft = start
        // ── caption：有则独立一行加粗居中 ──
        var captionHeight = 0f
        // The caption baseline is lh minus descent, that is -ascent, so the glyph tops sit at y =
        // 0. A caption wider than the table starts at the left edge instead of a negative offset.
        // findLinkAt repeats the lh + 7.2f height, so the two must change together.
        layout.caption?.takeIf { it.isNotBlank() }?.let { cap ->
            val cp = captionPaintCache!!
            val fm = cp.fontMetrics
            val lh = fm.descent - fm.ascent
            val baseline = captionHeight + lh - cp.fontMetrics.descent
            val cw = cp.measureText(cap)
            val cx = tableLeft + ((availableWidth - cw) / 2f).coerceAtLeast(0f)
            canvas.drawText(cap, cx, baseline, cp)
            captionHeight += lh + 7.2f
        }

        // ── 列边界 x ──
        val colCount = layout.cols.size
        val rowCount = layout.rows.size
        val colLeftX = FloatArray(colCount + 1)
        colLeftX[0] = tableLeft
        for (index in 0 until colCount) {
            colLeftX[index + 1] = colLeftX[index] + layout.cols[index].widthPx * scale
        }

        // ── 行的上边界 y（前缀和）──
        val rowTopY = FloatArray(rowCount + 1)
        // The grid starts below the caption, so the caption shifts every row, border and cell
        // down.
        rowTopY[0] = captionHeight
        for (index in 0 until rowCount) {
            rowTopY[index + 1] = rowTopY[index] + layout.rows[index].heightPx
        }
        val tableRight = tableLeft + availableWidth
        val tableBottom = rowTopY[rowCount]

        // ── 表格区域底色（表格宽度内统一底色，stripe 行叠加在其上）──
        canvas.drawRect(
            tableLeft,
            captionHeight,
            tableRight,
            tableBottom,
            tableBackgroundPaintCache!!
        )

        // The logical table is rebuilt from the laid-out rows so that buildCellGrid can place
        // spanned cells at their grid positions.
        val logicalRows = layout.rows.map {
            TableLayoutCalculator.LogicalRow(it.cells, it.isHeader, it.sectionType)
        }
        val logicalTable = TableLayoutCalculator.LogicalTable(logicalRows)
        val grid = TableLayoutCalculator.buildCellGrid(logicalTable)

        // ── 行级绘制（背景 + 每个单元格）──
        for (rowIndex in 0 until rowCount) {
            val row = layout.rows[rowIndex]
            val rowTop = rowTopY[rowIndex]
            val rowBottom = rowTopY[rowIndex + 1]

            // 斑马纹：按 rowIndex 判定，表头行与 THEAD 不画
            if (TableLayoutCalculator.isStripedRow(row.rowIndex) &&
                !row.isHeader && row.sectionType != TableSection.THEAD
            ) {
                // 按该行各单元格（含 colspan）涂底
                var colIndex = 0
                // Walks the row by cells, jumping over each colspan, and fills each cell's full
                // width. Empty grid slots advance by one column and get no stripe.
                while (colIndex < colCount) {
                    val cell = grid.getOrNull(rowIndex)?.getOrNull(colIndex)
                    if (cell == null) { colIndex++; continue }
                    val span = cell.colSpan.coerceAtLeast(1).coerceAtMost(colCount - colIndex)
                    val cellLeft = colLeftX[colIndex]
                    val cellRight = colLeftX[colIndex + span]
                    canvas.drawRect(cellLeft, rowTop, cellRight, rowBottom, stripePaintCache!!)
                    colIndex += span
                }
            }

            // TFOOT 与 body 交界画加粗分隔线
            if (row.sectionType == TableSection.TFOOT && rowIndex > 0) {
                canvas.drawLine(tableLeft, rowTop, tableRight, rowTop, footSeparatorPaintCache!!)
            }

            // 单元格边框 + 文字
            var colIndex = 0
            // Per cell, the order is header fill, then four border lines, then content, so the
            // border stays visible over the fill. Row-spanned cells extend down to rowTopY at
            // rowIndex + rowSpan.
            while (colIndex < colCount) {
                val cell = grid.getOrNull(rowIndex)?.getOrNull(colIndex)
                if (cell == null) { colIndex++; continue }
                val colSpan = cell.colSpan.coerceAtLeast(1).coerceAtMost(colCount - colIndex)
                val rowSpan = cell.rowSpan.coerceAtLeast(1).coerceAtMost(rowCount - rowIndex)
                val cellLeft = colLeftX[colIndex]
                val cellRight = colLeftX[colIndex + colSpan]
                val cellBottom = rowTopY[rowIndex + rowSpan]
                val cellW = cellRight - cellLeft
                val cellH = cellBottom - rowTop

                // 表头格铺表头底色
                if (cell.isHeader) {
                    canvas.drawRect(cellLeft, rowTop, cellRight, cellBottom, headerBgPaintCache!!)
                }

                // 单元格四边边框
                canvas.drawLine(cellLeft, rowTop, cellRight, rowTop, borderPaintCache!!)
                canvas.drawLine(cellLeft, rowTop, cellLeft, cellBottom, borderPaintCache!!)
                canvas.drawLine(cellLeft, cellBottom, cellRight, cellBottom, borderPaintCache!!)
                canvas.drawLine(cellRight, rowTop, cellRight, cellBottom, borderPaintCache!!)

                // A cell with a nested table draws that table in place of its own text.
                val nested = cell.nestedTable
                if (nested != null) {
                    drawNestedTable(canvas, cellLeft, rowTop, cellW, cellH, nested, cellPadding)
                } else {
                    drawCellText(canvas, cell, cellLeft, rowTop, cellW, cellH, cellPadding)
                }

                colIndex += colSpan
            }
        }
    }

    private fun drawCellText(
            canvas: Canvas,
            cell: CellSpec,
            cellLeft: Float,
            cellTop: Float,
            cellW: Float,
            cellH: Float,
            cellPadding: Float
    ) {
        // 普通单元格：自动换行 + 按 textAlign 横向定位
        val paint = when {
            // A link cell uses the link paint even when it is also a header, so it loses the bold
            // header style.
            cell.link != null -> linkTextPaintCache!!
            cell.isHeader -> headerTextPaintCache!!
            else -> cellTextPaintCache!!
        }
        val innerWidth = (cellW - 2 * cellPadding).coerceAtLeast(1f)
        // Explicit lines take priority; cell.text is used only when lines is empty. Each source
        // line is wrapped separately, so existing breaks are kept.
        val rawLines = cell.lines.ifEmpty { listOf(cell.text) }
        val wrappedLines = ArrayList<String>(rawLines.size)
        for (line in rawLines) {
            wrappedLines += wrapToWidth(line, paint, innerWidth)
        }
        if (wrappedLines.isEmpty()) return

        val fm = paint.fontMetrics
        val lineHeight = fm.descent - fm.ascent
        // 多行从顶部 padding 起排；单行垂直居中
        val firstBaseline = if (wrappedLines.size > 1) {
            cellTop + cellPadding + lineHeight - paint.fontMetrics.descent
        } else {
            val centerY = (cellTop + cellTop + cellH) / 2f
            centerY - (paint.ascent() + paint.descent()) / 2f
        }
        for ((lineIndex, lineText) in wrappedLines.withIndex()) {
            if (lineText.isEmpty()) continue
            val textWidth = paint.measureText(lineText)
            // Centered text ignores the padding and centers on the whole cell width. Right-aligned
            // text keeps the padding from the right edge.
            val drawX = when (cell.textAlign) {
                ColAlignment.CENTER -> cellLeft + (cellW - textWidth) / 2f
                ColAlignment.RIGHT -> cellLeft + cellW - cellPadding - textWidth
                else -> cellLeft + cellPadding
            }
            canvas.drawText(lineText, drawX, firstBaseline + lineIndex * lineHeight, paint)
        }
    }

    private fun drawNestedTable(
            canvas: Canvas,
            cellLeft: Float,
            cellTop: Float,
            cellW: Float,
            cellH: Float,
            nested: TableLayoutCalculator.LogicalTable,
            cellPadding: Float
    ) {
        // The nested table fills the cell's padded inner box. It is laid out again on each draw,
        // at innerW with the nested paint's line height as its row unit.
        val innerLeft = cellLeft + cellPadding
        val innerTop = cellTop + cellPadding
        val innerW = (cellW - 2 * cellPadding).coerceAtLeast(1f)
        val innerTextPaint = nestedCellTextPaintCache!!
        val innerHeaderPaint = nestedHeaderTextPaintCache!!
        val sf = innerTextPaint.fontMetrics
        val innerLineH = sf.descent - sf.ascent
        val nestedLayout = TableLayoutCalculator.layoutAuto(
            nested,
            innerW,
            innerLineH,
            { innerTextPaint.measureText(it) }
        )
        if (nestedLayout.cols.isEmpty() || nestedLayout.rows.isEmpty()) return

        // Nested column widths are stretched to innerW, the same way the outer table's widths are
        // stretched to availableWidth.
        val nScale = if (nestedLayout.totalWidth > 0f) innerW / nestedLayout.totalWidth else 1f
        val colEdges = FloatArray(nestedLayout.cols.size + 1)
        colEdges[0] = innerLeft
        for (i in nestedLayout.cols.indices) {
            colEdges[i + 1] = colEdges[i] + nestedLayout.cols[i].widthPx * nScale
        }
        val rowEdges = FloatArray(nestedLayout.rows.size + 1)
        rowEdges[0] = innerTop
        for (i in nestedLayout.rows.indices) {
            rowEdges[i + 1] = rowEdges[i] + nestedLayout.rows[i].heightPx
        }

        val innerBottom = cellTop + cellH - cellPadding
        val nestedGrid = TableLayoutCalculator.buildCellGrid(nested)
        val innerColCount = nestedLayout.cols.size
        val innerRowCount = nestedLayout.rows.size

        // Rows that start at or below the inner bottom are skipped. Cell bottoms are clamped to
        // innerBottom, so an oversized nested table is cut off at the cell's padding instead of
        // spilling out.
        for (innerRow in 0 until innerRowCount) {
            val rTop = rowEdges[innerRow]
            val rBot = rowEdges[innerRow + 1].coerceAtMost(innerBottom)
            if (rTop >= innerBottom) break
            for (innerCol in 0 until innerColCount) {
                val cell = nestedGrid.getOrNull(innerRow)?.getOrNull(innerCol) ?: continue
                val span = cell.colSpan.coerceAtLeast(1).coerceAtMost(innerColCount - innerCol)
                val rowSpan = cell.rowSpan.coerceAtLeast(1).coerceAtMost(innerRowCount - innerRow)
                val cl = colEdges[innerCol]
                val cr = colEdges[innerCol + span]
                val cb = rowEdges[innerRow + rowSpan].coerceAtMost(innerBottom)
                if (cell.isHeader) {
                    canvas.drawRect(cl, rTop, cr, cb, headerBgPaintCache!!)
                }
                canvas.drawLine(cl, rTop, cr, rTop, borderPaintCache!!)
                canvas.drawLine(cl, rTop, cl, cb, borderPaintCache!!)
                canvas.drawLine(cl, cb, cr, cb, borderPaintCache!!)
                canvas.drawLine(cr, rTop, cr, cb, borderPaintCache!!)
                val text = cell.text
                if (text.isNotEmpty()) {
                    // Nested cells show a single line. Text is cut with an ellipsis to the cell
                    // width minus padding on both sides, then centered vertically in the possibly
                    // clamped cell.
                    val p = if (cell.isHeader) innerHeaderPaint else innerTextPaint
                    val maxTextW = (cr - cl - 2 * cellPadding).coerceAtLeast(1f)
                    val display = truncateToWidth(text, p, maxTextW)
                    val baseline = (cb + rTop) / 2f - (p.ascent() + p.descent()) / 2f
                    val tw = p.measureText(display)
                    val tx = when (cell.textAlign) {
                        ColAlignment.CENTER -> cl + (cr - cl - tw) / 2f
                        ColAlignment.RIGHT -> cr - cellPadding - tw
                        else -> cl + cellPadding
                    }
                    canvas.drawText(display, tx, baseline, p)
                }
            }
        }
        RectF()
    }

    private fun truncateToWidth(text: String, paint: Paint, maxWidth: Float): String {
        // Text that already fits is returned as is. If even the ellipsis alone does not fit, the
        // result is empty.
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "\u2026"
        val ellipsisW = paint.measureText(ellipsis)
        if (ellipsisW > maxWidth) return ""
        val target = maxWidth - ellipsisW
        // 二分裁剪
        var lo = 0
        var hi = text.length
        while (lo < hi) {
            val mid = (lo + hi + 1) ushr 1
            if (paint.measureText(text.substring(0, mid)) <= target) lo = mid else hi = mid - 1
        }
        return text.substring(0, lo) + ellipsis
    }

    /**
     * 单元格文字点击命中检测，返回命中的 [TableCellLink]，未命中时为 null。
     */
    fun findLinkAt(x: Float, y: Float): TableCellLink? {
        // Converts the tap to table-relative y by removing the caption block, using the same
        // height formula as draw, then delegates to the companion hit test with this column's x
        // range.
        val layout = resolveLayout() ?: return null
        // caption 占顶部一块；从点击 y 里减去后再算几何
        var captionH = 0f
        layout.caption?.takeIf { it.isNotBlank() }?.let {
            val pp = captionPaintCache
            if (pp != null) {
                val fm = pp.fontMetrics
                if (fm != null) captionH = fm.descent - fm.ascent + 7.2f
            }
        }
        return findLinkAt(layout, start, (end - start).coerceAtLeast(1f), x, y - captionH)
    }

    private fun resolveLayout(): TableLayoutResult? {
        // An explicit layout wins. Otherwise the layout is looked up in shared engine state by the
        // current chapter index and tableIdx, and can be null if that state has none.
        if (layoutOverride != null) return layoutOverride
        if (textLine.chapterPosition < 0) return null
        val chapterIndex = ReadBook.durChapterIndex
        return ReaderEngineState.chapterTableLayoutTable?.getLayout(chapterIndex, tableIdx)
    }

    /**
     * 当字号 / 主题 / contentScale 变化时，重建所有缓存 Paint 的颜色 + 字号。
     */
    private fun ensurePaints(view: ContentTextView, tokens: ThemeColorTokens, contentScale: Float) {
        val bodyPaint = ChapterProvider.getTextPaint()
        // The body text size is floored at 12f before scaling, so tiny body text cannot shrink
        // table text further.
        val baseTextSize = bodyPaint.textSize.coerceAtLeast(12f)
        val theme = ReaderEngineState.theme
        // The cache is reused only when theme, base size and contentScale all match and the key
        // paints exist; otherwise every paint is rebuilt.
        if (cachedTheme == theme &&
            cachedBaseTextSize == baseTextSize &&
            cachedContentScale == contentScale &&
            cellTextPaintCache != null &&
            linkTextPaintCache != null &&
            tableBackgroundPaintCache != null
        ) return

        cachedTheme = ReaderEngineState.theme
        cachedBaseTextSize = baseTextSize
        cachedContentScale = contentScale

        // Example: a base size of 40 with contentScale 0.8 gives a cell text size of 40 × 0.85 ×
        // 0.8 = 27.2.
        val scaledTableFontSize = baseTextSize * 0.85f * contentScale

        cellTextPaintCache = Paint(bodyPaint).apply {
            color = tokens.textColor
            textSize = scaledTableFontSize
            isAntiAlias = true
        }

        // Copied from the cell text paint, so it must be built after that paint and shares its
        // size and typeface.
        linkTextPaintCache = Paint(cellTextPaintCache).apply {
            color = ReaderStyleConfig.linkColor
            isUnderlineText = true
        }

        headerBgPaintCache = Paint().apply {
            color = tokens.tableHeaderBg
            style = Paint.Style.FILL
            isAntiAlias = false
        }

        headerTextPaintCache = Paint(bodyPaint).apply {
            color = tokens.textColor
            textSize = scaledTableFontSize
            isAntiAlias = true
            isFakeBoldText = true
        }

        captionPaintCache = Paint(bodyPaint).apply {
            color = tokens.textColor
            // The caption size depends only on the base size, not on contentScale, so the column
            // count does not change the caption.
            textSize = baseTextSize * 0.9f
            isAntiAlias = true
            isFakeBoldText = true
        }

        borderPaintCache = Paint().apply {
            color = tokens.borderColor
            style = Paint.Style.STROKE
            strokeWidth = 1f
            isAntiAlias = true
        }

        tableBackgroundPaintCache = Paint().apply {
            // 表格底色取正文底色
            color = tokens.bgColor
            style = Paint.Style.FILL
            isAntiAlias = false
        }

        stripePaintCache = Paint().apply {
            color = tokens.tableStripe
            style = Paint.Style.FILL
            isAntiAlias = false
        }

        // The copy keeps the border color and style and only doubles the stroke width, so it must
        // be built after the border paint.
        footSeparatorPaintCache = Paint(borderPaintCache).apply { strokeWidth = 2f }

        // 嵌套小表：字号为基准字号 × 0.7 × contentScale
        nestedCellTextPaintCache = Paint(cellTextPaintCache).apply {
            textSize = baseTextSize * 0.70f * contentScale
        }
        nestedHeaderTextPaintCache = Paint(headerTextPaintCache).apply {
            textSize = baseTextSize * 0.70f * contentScale
        }
    }
}
