/*
 * Holds one computed table layout: mode, column and row specs, overall size, complexity flag and
 * optional caption.
 */
package table.layout

import com.solviria.reader.nativ.css.table.TableMode

data class TableLayoutResult(
    val mode: TableMode,
    val cols: List<ColSpec>,
    val rows: List<RowSpec>,
    val totalWidth: Float,
    val totalHeight: Float,
    val isComplex: Boolean,
    val caption: String? = null,
)
