/*
 * Models the rows of the AI search result list: book entries, group headers and suggestions. Each
 * subtype passes its fixed AISearchResultType, whose value becomes itemType. Clickable rows keep
 * their own handler and hand themselves to it on performClick. Because the handlers are
 * constructor properties of data classes, they take part in equals, so two rows with equal text
 * but different handlers are not equal.
 */
package rj

import app.image.source.TextSpec
import app.ui.binding.ImageResData
import com.solviria.app.ui.list.ListItem
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultType

sealed class AISearchResultItem(private val type: AISearchResultType) : ListItem {

    /**
     * Every instance of one subtype yields the same itemType.
     */
    override val itemType: Int = type.value

    /**
     * Book row; the group flags mark the first and last book of a group.
     */
    data class BookInfo(
        val nativeUUID: String = "",
        val title: TextSpec = TextSpec.FromString(""), // 书籍名称
        val author: TextSpec = TextSpec.FromString(""), // 作者名称
        val recommendedWords: TextSpec = TextSpec.FromString(""), // 推荐语
        val cover: ImageResData = ImageResData(), // 封面
        val isFirstInGroup: Boolean = false,
        val isLastInGroup: Boolean = false,
        private var onItemClickAction: (BookInfo) -> Unit = {}
    ) : AISearchResultItem(AISearchResultType.BOOK_INFO) {

        // The handler receives this row, so it can read the title, author and nativeUUID.
        fun performClick() {
            onItemClickAction(this)
        }
    }

    data class GroupHeader(
        val id: String = "",
        val text: TextSpec = TextSpec.FromString("")
    ) : AISearchResultItem(AISearchResultType.GROUP_HEADER)

    data class Suggestion(
        val text: TextSpec = TextSpec.FromString(""),
        private var onItemClickAction: (Suggestion) -> Unit = {},
    ) : AISearchResultItem(AISearchResultType.SUGGESTION) {

        fun performClick() {
            onItemClickAction(this)
        }
    }

    /**
     * An empty companion that extensions can attach to.
     */
    companion object
}
