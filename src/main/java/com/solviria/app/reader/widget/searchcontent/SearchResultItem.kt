/*
 * Holds one search hit's Locator and click callback as a list entry.
 */
package com.solviria.app.reader.widget.searchcontent

import org.readium.r2.shared.publication.Locator

data class SearchResultItem(
    var locator: Locator,
    val onClickItemAction: (Locator) -> Unit = {}
): SearchContentItem() {

    override val itemViewType: Int = 2

}
