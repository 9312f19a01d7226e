package app.color

import com.solviria.reader.nativ.css.ColumnRuleStyle

/**
 * Surfaces the segment's enclosing multi-column context (for UI renderers).
 *
 * Multi-column layout fields:
 * - [columnCount]: number of columns (default 2); 1 = single-column but still bound to container.
 * - [columnGapPx]: inter-column gap in CSS px.
 * - [columnRuleWidthPx]: column-rule-width in CSS px (0 = no visible rule).
 * - [columnRuleColorInt]: parsed ARGB color for the column rule (null = unset).
 * - [columnRuleStyle]: rule line style.
 */
data class ColumnBlock(
  val blockId: Int,
  val ordinal: Int, // index among column containers sharing same container element
  val totalCount: Int, // total column children of the enclosing container element
  val splitOrdinal: Int, // distinguishes sub-page split fragments (0 when unsplit)
  /** Number of columns. 1 means single-column (but still bound to column container). */
  val columnCount: Int = 2,
  /** Inter-column gap in CSS pixels. */
  val columnGapPx: Float = 24f,
  /** Column rule width in CSS pixels (0 = no visible rule). */
  val columnRuleWidthPx: Float = 0f,
  /** Column rule color as parsed ARGB int, or null when unset. */
  val columnRuleColorInt: Int? = null,
  /** Column rule line style. NONE means no visible rule. */
  val columnRuleStyle: ColumnRuleStyle = ColumnRuleStyle.NONE,
)
