/*
 * Pairs a table cell link's raw href with its link type.
 */
package table.layout

import com.solviria.reader.nativ.link.LinkType

data class TableCellLink(
    val rawHref: String,
    val linkType: LinkType,
)
