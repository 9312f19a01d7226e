/*
 * Describes one table column by its pixel width and alignment, left by default.
 */
package table.layout

import com.solviria.reader.nativ.css.table.ColAlignment

data class ColSpec(
    val widthPx: Float,
    val alignment: ColAlignment = ColAlignment.LEFT,
)
