/*
 * Binds each node of a tree of chapter links to a catalogue row and sends its clicks back to the
 * CatalogueDialog that owns the list. bindItem reads the dialog's current index, current link and
 * chapter key to pick the highlight, the playing animation and the loading spinner. Rows with
 * children get an expand toggle with accessibility texts. A toggle click expands or collapses the
 * node through the adapter. A row click either starts an online chapter load and keeps the dialog
 * open, or stores the new current index, tells the listener and dismisses.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R as AppR
import app.event.ClickEvent
import tree.LayoutTreeAdapter
import tree.TreeAdapter
import ui.list.BaseViewHolder
import treenode.TreeNode
import org.readium.r2.shared.publication.Link

/**
 * The dialog is kept so every bind and click can read and write its selection state; context,
 * layoutRes and data go straight to LayoutTreeAdapter.
 */
internal class CatalogueTreeAdapter(
    context: Context,
    data: List<TreeNode<Link>>,
    private val dialog: CatalogueDialog,
    layoutRes: Int
) : LayoutTreeAdapter<Link>(context, layoutRes, data) {
    /**
     * Runs for each row as it is bound; rows are reused, so each visual property below is set on
     * both branches and nothing carries over from the row's previous node.
     */
    override fun bindItem(adapter: TreeAdapter<Link>, viewHolder: BaseViewHolder, position: Int, node: TreeNode<Link>) {
        dialog.`setupItemAccessibilityProxy`(viewHolder.itemView)

        val title = viewHolder.findView<TextView>(R.id.tv_link_title)
        val expanded = viewHolder.findView<RelativeLayout>(R.id.rlyt_expand_close)
        val expandImg = viewHolder.findView<ImageView>(R.id.iv_expand_close)
        val root = viewHolder.findView<RelativeLayout>(R.id.rlyt_left)
        val preImg = viewHolder.findView<LottieAnimationView>(R.id.iv_pre)
        val expandArrow = viewHolder.findView<ImageView>(R.id.iv_post)
        val progressBar = viewHolder.findView<CircularProgressIndicator>(R.id.chapter_loading)
        val pageNum = viewHolder.findView<TextView>(R.id.tv_page_num)

        // Collapse any run of line breaks in the title into a single newline
        title.text = node.data?.title?.trim()?.replace("(\\r\\n|\\n|\\r)+".toRegex(), "\n").orEmpty()
        val chapterLink = node.data
        pageNum.text = dialog.getPageLabel(chapterLink)
        dialog.`applyIndentProxy`(root, node.level)
        // The same arrow drawable points one way when collapsed (0°) and is turned 90° when
        // expanded.
        expandImg.rotation = if (node.isExpanded) 90f else 0f
        // Selection compares the adapter position with the dialog's current index, not the link,
        // so if rows shift and the index is not updated, the highlight lands on the wrong row.
        viewHolder.itemView.isSelected = dialog.`getCurrentIndex`() == position

        if (dialog.`getCurrentIndex`() == position) {
            viewHolder.itemView.setBackgroundResource(R.color.color_reader_catalogue_item)
            title.setTextColor(ContextCompat.getColor(dialog.requireContext(), R.color.color_reader_catalogue_text_sel))
            expandImg.setImageResource(R.drawable.ic_catalogue_expand_close_select)
            expandArrow.visibility = View.VISIBLE
            pageNum.visibility = View.GONE
        } else {
            viewHolder.itemView.setBackgroundResource(R.color.reader_color_dialog_bg)
            title.setTextColor(ContextCompat.getColor(dialog.requireContext(), R.color.reader_color_text_1))
            expandImg.setImageResource(R.drawable.ic_catalogue_expand_close)
            expandArrow.visibility = View.GONE
            pageNum.visibility = View.VISIBLE
        }

        // The animation follows the current link by Link equality, apart from the index highlight;
        // other rows cancel it so a reused view does not keep playing.
        if (dialog.`getCurrentLink`() == node.data) {
            preImg.visibility = View.VISIBLE
            dialog.`playAnimationProxy`(preImg)
        } else {
            preImg.cancelAnimation()
            preImg.visibility = View.GONE
        }

        // The spinner marks the row whose href string equals the chapter key that onItemClick sets
        // in online mode; it hides the arrow and page number shown above, so this block must stay
        // after the selection block.
        val chapterKey = dialog.`getChapterKey`()
        val nodeKey = node.data?.href?.toString()
        val showLoading = chapterKey == nodeKey
        progressBar.visibility = if (showLoading) View.VISIBLE else View.GONE
        if (showLoading) {
            expandArrow.visibility = View.GONE
            pageNum.visibility = View.GONE
        }

        // Null children count as empty; parent rows show the toggle and hide the animation even
        // when current, and the description names the action (collapse when expanded) while the
        // state description names the current state.
        if (node.children.orEmpty().isNotEmpty()) {
            expanded.visibility = View.VISIBLE
            preImg.visibility = View.GONE
            expanded.contentDescription = dialog.getString(
                if (node.isExpanded) R.string.str_a11y_catalogue_collapse else R.string.str_a11y_catalogue_expand
            )
            ViewCompat.setStateDescription(
                expanded,
                dialog.getString(
                    if (node.isExpanded) AppR.string.str_a11y_expanded else AppR.string.str_a11y_collapsed
                )
            )
        } else {
            expanded.visibility = View.GONE
        }

        // Listeners are set again on each bind so they capture this bind's node and position.
        expanded.throttleClick { onExpandClick(adapter, node, dialog, it) }
        viewHolder.itemView.throttleClick { onItemClick(dialog, node, position, this, it) }
    }

    /**
     * Toggles the node, tells the dialog through selectTreeNodeProxy, then posts the fast-scroll
     * update to the list's queue so it runs after the current work has finished.
     */
    private fun onExpandClick(adapter: TreeAdapter<Link>, node: TreeNode<Link>, dialog: CatalogueDialog, view: View) {
        adapter.toggleNode(node)
        dialog.`selectTreeNodeProxy`(node)
        dialog.binding.catalogueList.post {
            scrollToSelected(dialog)
        }
    }

    /**
     * Only forwards to the dialog's updateFastScrollProxy; no scrolling happens here.
     */
    private fun scrollToSelected(dialog: CatalogueDialog) {
        dialog.updateFastScrollProxy()
    }

    /**
     * Sets the searching flag and sends both analytics events before picking the online or offline
     * path.
     */
    private fun onItemClick(dialog: CatalogueDialog, node: TreeNode<Link>, position: Int, adapter: CatalogueTreeAdapter, view: View) {
        dialog.`setSearching`(true)
        Reader.emitAnalytics(ClickEvent("Reader_Click_Chapter"))
        AnalyticsUtil.trackClick("rdify_ainvest_bookContents_contents_contents")
        val link = node.data
        val key = link?.href?.toString()

        // In online mode the chapter is marked as loading and the dialog stays open
        if (dialog.`getViewModelProxy`().`isOnlineMode`() && key != null) {
            // Only one online load runs at a time: while a chapter key is set, a tap on row 8
            // after row 5 returns here and does nothing.
            if (dialog.`getChapterKey`() != null) return
            // Stores the requestId of the navigation state current at click time, or null if there
            // is none, as the last nav id.
            dialog.`setLastNavId`(dialog.`getViewModelProxy`().`onlineNavigationState`().value?.requestId)
            dialog.`setChapterKey`(key)
            dialog.`setScrollingIndex`(position)
            // Rebinds this row so the spinner block in bindItem shows for the new key.
            adapter.notifyItemChanged(position)
            dialog.`getListener`()?.onLinkSelected(link)
            return
        }

        // Gets the old index before the next line overwrites it, so this order must stay.
        dialog.`notifyRowsChangedProxy`(dialog.`getCurrentIndex`(), position)
        dialog.`setCurrentIndexRaw`(position)
        dialog.`getListener`()?.onLinkSelected(link)
        // The dialog closes only after the listener has been told.
        dialog.dismiss()
    }
}
