/*
 * Reacts to the view model's current link. It maps the link to one shown in the catalogue, expands
 * the tree to reveal it, refreshes the adapter and stores the matching node and index on the
 * dialog. Unless the user is searching, it then scrolls the row towards the middle of the list
 * after the next layout.
 */
package com.solviria.app.reader.widget

import androidx.recyclerview.widget.LinearLayoutManager
import com.solviria.app.core.utils.SystemBarsUtils
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link

internal class LinkSelectionCollector(private val dialog: CatalogueDialog) : FlowCollector<Link?> {

    override suspend fun emit(value: Link?) {
        onLinkSelected(value)
    }

    private fun onLinkSelected(link: Link?) {
        // A null link leaves the current selection as it is.
        if (link == null) return
        val selected = resolveDisplayedLink(
            selectedLink = link,
            displayedLinks = dialog.`getChapters`(),
            isOnlineBook = dialog.`getViewModelProxy`().`isOnlineMode`()
        )
        val adapter = dialog.`getCatalogueAdapter`()
        dialog.`expandToTargetProxy`(adapter?.getRootNodes(), selected)
        adapter?.refresh()
        // With no adapter the index is -1, which stores a null node and skips the scroll below.
        val nodeIndex = adapter?.indexOfData(selected) ?: -1
        dialog.`setRootNode`(adapter?.getNode(nodeIndex))
        dialog.`setCurrentIndexProxy`(nodeIndex)

        if (dialog.`getCurrentIndex`() >= 0 && !dialog.`isSearching`()) {
            dialog.binding.catalogueList.post {
                scrollToCurrentChapter(dialog)
            }
        }
    }

    private fun scrollToCurrentChapter(dialog: CatalogueDialog) {
        // Checked again because searching may have started between posting and running.
        if (dialog.`isSearching`()) return
        val recycler = dialog.binding.catalogueList
        val layoutManager = recycler.layoutManager as? LinearLayoutManager
        val navBar = dialog.activity?.let(SystemBarsUtils::getNavigationBarHeight) ?: 0
        // The offset puts the row near the middle above the navigation bar: with height 2000 and
        // nav bar 120 the row's top sits at 880 px.
        layoutManager?.scrollToPositionWithOffset(
            dialog.`getCurrentIndex`(),
            layoutManager.height / 2 - navBar
        )
        dialog.updateFastScrollProxy()
    }
}
