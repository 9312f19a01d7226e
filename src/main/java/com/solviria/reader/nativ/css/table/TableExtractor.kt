package com.solviria.reader.nativ.css.table

import com.solviria.reader.nativ.css.table.TableLayoutCalculator.LogicalRow
import com.solviria.reader.nativ.css.table.TableLayoutCalculator.LogicalTable
import app.footnote.LinkResolver
import org.jsoup.nodes.Element
import table.layout.TableCellLink

/**
 * DOM 본문 `<table>` → [CellSpec] / [LogicalRow] / [LogicalTable] 추출.
 *
 *   - thead / tbody / tfoot / 인라인 tr 모두 outer table 에 평탄화.
 *   - 셀의 직접 자식 `<table>` 을 재귀 [parseTable]. 자식 결과를 outer cell 의
 *     [CellSpec.nestedTable] 에 보존.
 *   - 셀의 `<li>` 목록 평탄화: 각 li text 를 별도 line 으로 보존하고, 전체 text 는 공백 join.
 *     ordered/unordered marker 포함.
 *   - colspan / rowspan / width 추출.
 */
internal object TableExtractor {

    /**
     * `<table>` 요소를 [LogicalTable] 로 변환. table 이 아니거나 row 가 하나도 없으면 null.
     */
    fun parseTable(tableEl: Element): LogicalTable? {
        if (tableEl.tagName().lowercase() != "table") return null

        // 1) colgroup 안의 col width 추출.
        // 다중 colgroup 시 각 colgroup 안의 col 들을 순회하며 누적.
        val colgroups = tableEl.children().filter { it.tagName().lowercase() == "colgroup" }
        val colWidths: List<Float?> = colgroups.flatMap { colgroup ->
            colgroup.children().filter { it.tagName().lowercase() == "col" }
        }.map { parseColWidth(it) }
        val hasHeaderCol = colWidths.isNotEmpty()

        // 2) caption 추출
        val captionText = tableEl.children().firstOrNull { it.tagName().lowercase() == "caption" }
            ?.text()?.trim()?.takeIf { it.isNotEmpty() }

        // 3) row 평탄화 — thead / tbody / tfoot + 인라인 tr 모두 outer table 에 합류.
        val rows = mutableListOf<LogicalRow>()
        // header 셀의 width 를 열 위치별로 수집.
        val thWidths = mutableListOf<Float?>()
        collectRows(tableEl, rows, thWidths, TableSection.TBODY)
        if (rows.isEmpty()) return null

        return LogicalTable(
            rows,
            hasHeaderCol,
            thWidths,
            colWidths,
            captionText,
        )
    }

    private fun collectRows(
        container: Element,
        out: MutableList<LogicalRow>,
        thWidths: MutableList<Float?>,
        currentSection: TableSection,
    ) {
        for (child in container.children()) {
            val tag = child.tagName().lowercase()
            if (tag == "tr") {
                out += parseRow(child, thWidths, currentSection)
                continue
            }
            if (tag in TABLE_SECTION_TAGS) {
                collectRows(
                    child, out, thWidths,
                    when (tag) {
                        "thead" -> TableSection.THEAD
                        "tfoot" -> TableSection.TFOOT
                        else -> TableSection.TBODY
                    },
                )
            }
        }
    }

    private fun parseRow(
        trEl: Element,
        thWidths: MutableList<Float?>,
        sectionType: TableSection,
    ): LogicalRow {
        val cells = mutableListOf<CellSpec>()
        var hasHeaderCell = false
        // 자식 요소 위치 (셀이 아닌 자식도 한 칸으로 센다).
        var colIndex = 0
        for (child in trEl.children()) {
            val tag = child.tagName().lowercase()
            if (tag == "th" || tag == "td") {
                val headerCell = tag == "th" || sectionType == TableSection.THEAD
                // header 셀이 하나라도 있으면 row 전체를 header 로 취급.
                if (headerCell) hasHeaderCell = true

                val (text, lines, nestedTable) = extractCellContent(child)
                val link = extractLink(child)
                val colSpan = child.attr("colspan")
                    .toIntOrNull()?.coerceAtLeast(1) ?: 1
                val rowSpan = child.attr("rowspan")
                    .toIntOrNull()?.coerceAtLeast(1) ?: 1
                cells += CellSpec(
                    text = text,
                    colSpan = colSpan,
                    rowSpan = rowSpan,
                    isHeader = headerCell,
                    textAlign = readColAlignment(child),
                    lines = lines,
                    nestedTable = nestedTable,
                    link = link,
                )
                if (headerCell) {
                    // colIndex 가 큰 row 에서 thWidths 가 짧을 수 있음 → 패딩.
                    while (thWidths.size <= colIndex) thWidths += null
                    if (thWidths[colIndex] == null) thWidths[colIndex] = parseLength(child.attr("width"))
                }
            }
            colIndex++
        }
        return LogicalRow(
            cells = cells,
            isHeader = hasHeaderCell || sectionType == TableSection.THEAD,
            sectionType = sectionType,
        )
    }

    /**
     * 셀 텍스트 + 줄 단위 분리 + nested table 추출.
     *  - nested `<table>` 자식 → [parseTable] 재귀 호출로 자식 LogicalTable 구축.
     *    text 는 빈 문자열.
     *  - 목록 자식 → 각 항목 text 를 별도 줄로 분리하여 lines 로 보존. marker prefix 포함.
     *  - 일반 셀 → 단일 line.
     */
    private fun extractCellContent(
        el: Element,
    ): Triple<String, List<String>, LogicalTable?> {
        // 1) nested `<table>` 자식 우선 처리. direct child 만.
        val nestedTableEl = el.children().firstOrNull { it.tagName().lowercase() == "table" }
        if (nestedTableEl != null) {
            val nested = parseTable(nestedTableEl)
            if (nested != null) {
                return Triple("", listOf(""), nested)
            }
        }
        // 2) 목록 자식 평탄화. direct child 만.
        val listEl = el.children().firstOrNull {
            val tag = it.tagName().lowercase()
            tag == "ul" || tag == "ol"
        }
        if (listEl != null) {
            val ordered = listEl.tagName().lowercase() == "ol"
            val items = listEl.children().filter { it.tagName().lowercase() == "li" }
            if (items.isNotEmpty()) {
                val lineList = items.mapIndexed { i, li ->
                    val text = li.text().trim()
                    val type = if (ordered) ListMarkerRenderer.ListStyleType.DECIMAL
                               else ListMarkerRenderer.ListStyleType.DISC
                    val marker = ListMarkerRenderer.markerText(type, i + 1)
                    if (marker.isNotEmpty()) marker + " " + text else text
                }
                return Triple(lineList.joinToString(" "), lineList, null)
            }
        }
        // 3) 일반 셀 — 단일 line.
        val text = el.text().trim()
        return Triple(text, listOf(text), null)
    }

    /**
     * width attribute 값을 수치로 파싱. 빈 값 / % 값 → null.
     */
    private fun parseLength(raw: String): Float? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        if (s.contains("%")) return null // 비율은 미파싱
        if (s.endsWith("px", ignoreCase = true)) return s.dropLast(2).trim().toFloatOrNull()
        return s.toFloatOrNull()
    }

    /**
     * `<col>` 에서 width% 추출.
     *
     * 추출 우선순위:
     *   1. `width` attribute
     *   2. inline style 의 width 속성
     *
     * 반환값은 100 으로 나눈 비율. 양수만 반환, `0` / 음수 / % 미지정 → null.
     */
    private fun parseColWidth(col: Element): Float? {
        val raw = col.attr("width")?.takeIf { it.isNotBlank() }
            ?: col.attr("style")
                .split(';')
                .mapNotNull { decl ->
                    val split = decl.split(':', limit = 2)
                    if (split.size == 2 && split[0].trim().equals("width", ignoreCase = true)) {
                        split[1].trim()
                    } else null
                }
                .firstOrNull()
            ?: return null
        if (!raw.endsWith('%')) return null
        val n = raw.dropLast(1).trim().toFloatOrNull() ?: return null
        // 0 또는 음수는 미지정과 동일.
        return (n / 100f).takeIf { it > 0f }
    }

    /** 셀 또는 attribute 의 `text-align` CSS 값 추출. CSS style 우선, 없으면 align attribute. */
    private fun readColAlignment(el: Element): ColAlignment {
        val style = el.attr("style")
        val fromStyle = if (style.isBlank()) null
                        else TEXT_ALIGN_PATTERN.find(style)?.groupValues?.getOrNull(1)
                            ?.lowercase()?.trim()
        val raw = fromStyle ?: el.attr("align").lowercase().trim().takeIf { it.isNotEmpty() }
        return when (raw) {
            "center" -> ColAlignment.CENTER
            "right" -> ColAlignment.RIGHT
            // 'justify' / 'left' / 미지정 → LEFT.
            else -> ColAlignment.LEFT
        }
    }

    private val TEXT_ALIGN_PATTERN = Regex("text-align\\s*:\\s*([a-zA-Z\\-]+)")

    /** 표현 가능한 table sub-section 태그 — 평탄화 시 부모 table 의 row 로 합류. */
    private val TABLE_SECTION_TAGS: Set<String> = setOf("thead", "tbody", "tfoot")

    /**
     * 셀 안의 `<a href>` 에서 링크 추출. 비어 있지 않은 href 가 (중복 제외) 하나일 때만 반환.
     * epub:type 은 첫 anchor 의 값을 사용.
     */
    private fun extractLink(
        cell: Element,
    ): TableCellLink? {
        val anchor = cell.select("a[href]")
        val allHrefs = anchor.map { it.attr("href").trim() }
        val first = allHrefs.filter { it.isNotEmpty() }.distinct().singleOrNull() ?: return null
        val firstEl = anchor.firstOrNull()
        val epubType = firstEl?.attr("epub:type")?.takeIf { it.isNotBlank() }
        return TableCellLink(
            rawHref = first,
            linkType = LinkResolver.classifyLink(first, epubType, null),
        )
    }
}
