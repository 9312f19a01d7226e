/*
 * Flattens a table layout into an ordered list of text parts to translate, then rebuilds the
 * layout from translations returned in that same order. buildTable emits the caption first, then
 * each cell's lines row by row. applyTranslations pairs the i-th translation with the i-th part
 * and looks the parts up again by value while walking the layout.
 */
package app.translation

import table.layout.TableLayoutResult

internal fun buildTable(
    tableIndex: Int,
    layout: TableLayoutResult
): NativeTranslationTable {
    val parts = ArrayList<NativeTranslationTablePart>().apply {
        // The caption sits outside the grid, so its indices are -1.
        layout.caption
            ?.takeIf { it.isNotBlank() }
            ?.let { caption ->
                add(
                    NativeTranslationTablePart(
                        rowIndex = -1,
                        cellIndex = -1,
                        lineIndex = -1,
                        text = caption,
                        isCaption = true
                    )
                )
            }

        layout.rows.forEachIndexed { rowIndex, row ->
            row.cells.forEachIndexed { cellIndex, cell ->
                val lines = cell.lines
                    .takeIf(List<String>::isNotEmpty)
                    ?: listOf(cell.text)

                lines.forEachIndexed { lineIndex, text ->
                    add(
                        NativeTranslationTablePart(
                            rowIndex = rowIndex,
                            cellIndex = cellIndex,
                            lineIndex = lineIndex,
                            text = text
                        )
                    )
                }
            }
        }
    }

    return NativeTranslationTable(
        tableIndex = tableIndex,
        sourceLayout = layout,
        parts = parts
    )
}

internal fun NativeTranslationTable.applyTranslations(
    translatedParts: List<String>
): TableLayoutResult? {
    // Translations are matched by position, so any count mismatch returns null rather than a
    // misaligned table.
    if (translatedParts.size != parts.size) {
        return null
    }

    val translatedByPart = parts.indices.associate { index ->
        parts[index] to translatedParts[index]
    }

    val caption = parts
        .firstOrNull(NativeTranslationTablePart::isCaption)
        ?.let(translatedByPart::get)
        ?: sourceLayout.caption

    val rows = sourceLayout.rows.mapIndexed { rowIndex, row ->
        val cells = row.cells.mapIndexed { cellIndex, cell ->
            val originalLines = cell.lines
                .takeIf(List<String>::isNotEmpty)
                ?: listOf(cell.text)

            // Rebuilding the part by value finds its translation because data class equality
            // compares all fields; if the cell text no longer matches, the original line is kept.
            val translatedLines = originalLines.mapIndexed { lineIndex, originalText ->
                val partIndex = NativeTranslationTablePart(
                    rowIndex = rowIndex,
                    cellIndex = cellIndex,
                    lineIndex = lineIndex,
                    text = originalText
                )

                translatedByPart[partIndex] ?: originalText
            }

            // The cell's text becomes its translated lines joined by single spaces.
            cell.copy(
                text = translatedLines.joinToString(separator = " "),
                lines = translatedLines
            )
        }

        row.copy(cells = cells)
    }

    return sourceLayout.copy(
        rows = rows,
        caption = caption
    )
}
