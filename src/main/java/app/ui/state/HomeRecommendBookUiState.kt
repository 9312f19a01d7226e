/*
 * Wraps one recommended book as a list item whose layout id is its view type, builds its cover
 * image data lazily on first read, and forwards clicks to an optional callback. Equality and
 * hashing use the book, view type and callback but not the selected or highlighted flags, so
 * changing those flags never changes how items compare.
 */
package app.ui.state

import app.image.source.ImageResource
import app.ui.binding.ImageResData
import com.solviria.app.ui.list.ListItem
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.reader.utils.defaultCoverFor

/**
 * 推荐图书 Item
 */
class HomeRecommendBookUiState(
    val recommendBook: RecommendBookInfo,
    override val itemViewType: Int = 600,
    private var onItemClickAction: ((RecommendBookInfo) -> Unit)? = null
) : ListItem {
    // The binding list adapter takes its view type from layoutResId; the list maps it to a layout.
    override val layoutResId: Int get() = itemViewType

    /**
     * Computed once on first access and then cached for the item's lifetime.
     */
    val uiState: ImageResData by lazy(::createUiState)

    var selected = false
    var highlighted = false

    /**
     * Does nothing when no click callback was supplied.
     */
    fun performClick() {
        onItemClickAction?.invoke(recommendBook)
    }

    private fun createUiState(): ImageResData {
        // A null title becomes an empty string before a colour is derived from it, and the same
        // colour serves as both placeholder and error image; a null cover becomes an empty
        // drawable path.
        val resPlaceholder = (recommendBook.title.orEmpty()).defaultCoverFor()
        return ImageResData(
            imageRes = ImageResource.DrawablePath(recommendBook.cover.orEmpty()),
            placeholder = ImageResource.ColorSource(resPlaceholder),
            error = ImageResource.ColorSource(resPlaceholder),
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeRecommendBookUiState) return false
        if (recommendBook != other.recommendBook) return false
        if (itemViewType != other.itemViewType) return false
        // Callbacks are compared with equals, so two items wrapping the same book but holding
        // different callback objects can compare unequal.
        if (onItemClickAction != other.onItemClickAction) return false
        return true
    }

    override fun hashCode(): Int {
        var result = recommendBook.hashCode()
        result = 31 * result + itemViewType
        result = 31 * result + (onItemClickAction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HomeRecommendBookUiState(recommendBook=$recommendBook, itemViewType=$itemViewType, onItemClickAction=$onItemClickAction)"
    }

    companion object {
        /**
         * Each item gets a fresh demo book and is highlighted; a count of zero or less yields an
         * empty list because 1..count is then empty.
         */
        fun createDemoList(count: Int): List<HomeRecommendBookUiState> = buildList {
            for (no in 1..count) {
                add(HomeRecommendBookUiState(RecommendBookInfo.createDemoBookInfo()).apply { highlighted = true })
            }
        }
    }
}
