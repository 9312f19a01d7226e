/*
 * Pairs a table's index and source layout with its translatable text parts.
 */
package app.translation

import table.layout.TableLayoutResult

data class NativeTranslationTable(
    val tableIndex: Int,
    val sourceLayout: TableLayoutResult,
    val parts: List<NativeTranslationTablePart>
)
