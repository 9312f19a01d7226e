/*
 * Defines the items of the search recommendation list: group headers, prompts and history records.
 * Each subtype fixes its SearchRecommendType, whose value is both the item value and the layout
 * id. Prompt and record items pass themselves to click callbacks given at construction.
 */
package app.search.state

import app.image.source.TextSpec
import com.solviria.app.ui.list.ListItem
import com.solviria.app.page.search.normal.fragment.recommend.uistate.SearchRecommendType

/**
 * UI State of a search recommend content.
 *
 */
sealed class SearchRecommendUiState(
    type: SearchRecommendType
) : ListItem {

    private val recommendType = type

    /**
     * The value is read once at construction, so value and layoutResId give the same number for
     * the item's whole life.
     */
    private val recommendValue = type.value

    override val value: Int get() = recommendValue

    // The binding list adapter takes its view type from layoutResId; the list maps it to a layout.
    override val layoutResId: Int get() = recommendValue

    /**
     * Carries only text and no callbacks.
     */
    data class GroupUiState(
        val content: TextSpec = TextSpec.FromString(""),
    ) : SearchRecommendUiState(type = SearchRecommendType.GROUP)

    data class PromptUiState(
        val content: TextSpec = TextSpec.FromString(""),
        private val onClickItemAction: (PromptUiState) -> Unit = {},
    ) : SearchRecommendUiState(type = SearchRecommendType.PROMPT) {

        fun performClickItem() {
            onClickItemAction.invoke(this)
        }

        // Leaves the callback out of the output, although the data-class equals still compares it.
        override fun toString(): String = "PromptUiState(content=$content)"

    }

    data class RecordUiState(
        val content: TextSpec = TextSpec.FromString(""),
        private val onClickItemAction: (RecordUiState) -> Unit = {},
        private val onClickDeleteAction: (RecordUiState) -> Unit = {},
    ) : SearchRecommendUiState(type = SearchRecommendType.RECORD) {

        fun performClickItem() {
            onClickItemAction.invoke(this)
        }

        fun performClickDelete() {
            onClickDeleteAction.invoke(this)
        }

        // Shows only content and leaves both callbacks out of the output.
        override fun toString(): String = "RecordUiState(content=$content)"

    }

}
