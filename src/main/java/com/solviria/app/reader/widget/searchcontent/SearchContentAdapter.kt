/*
 * Renders search results from a Readium publication as a flat list that mixes chapter header rows
 * and match rows. The init block registers a layout for each view type, and bindData then picks a
 * branch by the holder's view type. Each branch casts the item to the matching class and fills the
 * generated binding. Match rows show the hit with a short lead-in of context and report clicks
 * through OnLocatorClickListener. Chapter rows only set their title and their top spacing.
 */
package com.solviria.app.reader.widget.searchcontent

import android.text.Html
import android.view.View
import app.reader.databinding.ItemSearchContentChapterBinding
import app.reader.databinding.SearchContentBinding
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import ui.list.BaseViewHolder
import ui.list.BindingListAdapter
import com.solviria.app.ui.list.ListItem
import org.readium.r2.shared.publication.Locator

class SearchContentAdapter(
    private var listener: OnLocatorClickListener
) : BindingListAdapter() {

    /** The row's view type (1 chapter, 2 result) picks its layout. */
    override fun getLayoutResId(position: Int): Int =
        (getItems()[position] as SearchContentItem).itemViewType

    /**
     * Each registration has its own try, so a failure on one view type still leaves the other
     * registered.
     */
    init {
        try {
            getViewTypeLayouts().put(
                ITEM_VIEW_TYPE_RESULT,
                R.layout.item_search_content_result
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            getViewTypeLayouts().put(
                ITEM_VIEW_TYPE_CHAPTER,
                R.layout.item_search_content_chapter
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun bindData(
        holder: BaseViewHolder,
        data: ListItem?,
        position: Int
    ) {
        // View types other than the two constants fall through, and those rows are left unbound.
        when (holder.itemViewType) {
            ITEM_VIEW_TYPE_RESULT -> {
                // This cast holds only while SearchResultItem.viewType equals
                // ITEM_VIEW_TYPE_RESULT (2).
                val resultItem = data as SearchResultItem
                val binding = holder.getBinding<SearchContentBinding>()
                // If the binding is null, the row keeps whatever its recycled view last showed.
                if (binding != null) {
                    with(resultItem) {
                        val locator = this.locator
                        // Leading context appears only when it is longer than 30 characters, and
                        // then as "..." plus its last 30; for example, 45 characters before the
                        // hit yield "..." followed by characters 16 to 45.
                        val text1 = if ((locator.text.before
                                ?.length ?: 0) > 30
                        ) "..." + Html.escapeHtml(locator.text.before!!
                            .takeLast(30)) else ""
                        // Each text piece is escaped before it is wrapped in markup, so characters
                        // such as < or & in the book text show literally and are not parsed as
                        // tags.
                        val text2 = Html.escapeHtml(locator.text.highlight ?: "")
                        val text3 = Html.escapeHtml(locator.text.after ?: "")
                        val text =
                            text1 + "<span style=\"color:#F8A055;\"><b>" + text2 + "</b></span>" + text3
                        binding.tvResult.text = Html.fromHtml(
                            text,
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                        )
                        // onClickItemAction runs on the item before the outer listener receives
                        // the tapped view and the locator.
                        binding.tvResult.throttleClick {
                            onClickItemAction(locator)
                            listener.onLocatorClick(it, locator)
                        }
                    }
                }
            }
            ITEM_VIEW_TYPE_CHAPTER -> {
                val chapterTitle = data as ChapterItem
                val binding = holder.getBinding<ItemSearchContentChapterBinding>()
                if (binding != null) {
                    with(chapterTitle) {
                        binding.tvChapter.text = this.chapter
                        // Only the row at adapter position 0 gets the small 4dp top gap. Every
                        // later chapter header gets 20dp to set it apart from the results above
                        // it.
                        val paddingTop = if (position == 0) {
                            binding.flRoot.resources.getDimension(com.solviria.app.core.R.dimen.dp_4)
                        } else {
                            binding.flRoot.resources.getDimension(com.solviria.app.core.R.dimen.dp_20)
                        }.toInt()
                        // Only the top padding changes; start, end and bottom keep the values the
                        // layout defined.
                        binding.flRoot.setPadding(
                            binding.flRoot.paddingStart,
                            paddingTop,
                            binding.flRoot.paddingEnd,
                            binding.flRoot.paddingBottom
                        )
                    }
                }
            }
        }
    }

    interface OnLocatorClickListener {
        fun onLocatorClick(view: View, locator: Locator)
    }

    companion object {
        private const val ITEM_VIEW_TYPE_CHAPTER = 1
        private const val ITEM_VIEW_TYPE_RESULT = 2
    }

}
