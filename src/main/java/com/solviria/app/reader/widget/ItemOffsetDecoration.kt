/*
 * Adds top spacing of the dp_16 dimension above rows that the bookmark adapter reports as
 * first-position items, and zero above all other rows.
 */
package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.R
import kotlin.LazyThreadSafetyMode

internal class ItemOffsetDecoration(
    private val dialog: CatalogueDialog
) : RecyclerView.ItemDecoration() {

    /**
     * Read once, on first use; NONE mode skips locking because RecyclerView lays out items on the
     * main thread.
     */
    private val topSpacing by lazy(LazyThreadSafetyMode.NONE) {
        dialog.resources.getDimensionPixelSize(
            R.dimen.dp_16
        )
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Views that are being removed or are not yet bound report NO_POSITION and are skipped,
        // not looked up in the adapter.
        val position = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION }
            ?: return
        val isRootLevel = dialog.`getBookmarkAdapterProxy`().isFirstPositionItem(position)
        outRect.top = if (isRootLevel) topSpacing else 0
    }
}
