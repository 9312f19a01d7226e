/*
 * Holds the text, cover, labels and identifiers for one search result row, and routes clicks back
 * to the action supplied when the row was built.
 */
package app.search.ui

import app.image.source.TextSpec
import app.ui.binding.ImageResData
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

data class SearchBookItemUiState(
    val searchKey: SearchKey,
    var nativeUUID: String,
    val title: TextSpec,
    val cover: ImageResData,
    val author: TextSpec,
    val bookSourceId: String,
    val bookSource: TextSpec,
    val fileSizeLabel: TextSpec? = null,
    val fileTypeLabelList: List<TextSpec>,
    val showDMRLabel: Boolean,
    val showPrice: Boolean, // 使用 priceFormatText 是否为空来判断
    val priceFormatText: TextSpec,
    val s3Id: String,
    val md5: String,
    val thirdPartyBookDetailUrl: String,
    val showOnlineSourceCount: Boolean = false,
    val onlineSourceCountText: TextSpec = TextSpec.FromString(""),
    var onItemClickAction: (SearchBookItemUiState) -> Unit
) {
    /**
     * A null URL was mapped to an empty string, so this also covers results that had no URL.
     */
    val hasNoDetailUrl: Boolean get() = thirdPartyBookDetailUrl.isEmpty()

    /**
     * Passes the row itself, so one shared handler can tell which row was clicked.
     */
    fun onItemClick() {
        onItemClickAction(this)
    }
}
