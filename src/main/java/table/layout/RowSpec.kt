/*
 * Describes one table row's pixel height and cells; the defaults make it a non-header body row at
 * index 0.
 */
package table.layout

import com.solviria.reader.nativ.css.table.CellSpec
import com.solviria.reader.nativ.css.table.TableSection

data class RowSpec(
    val heightPx: Float,
    val cells: List<CellSpec>,
    val rowIndex: Int = 0,
    val isHeader: Boolean = false,
    val sectionType: TableSection = TableSection.TBODY,
)
