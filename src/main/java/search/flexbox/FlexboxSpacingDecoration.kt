/*
 * Adds horizontal padding to suggestion items in a flexbox list, so each wrapped row of
 * suggestions gets side spacing only at its ends. Offsets are cleared for items that are not
 * suggestions or not under a FlexboxLayoutManager.
 */
package search.flexbox

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.core.extensions.isFirstInLine
import com.solviria.app.core.extensions.isLastInLine
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultType

/**
 * FlexboxLayoutManager 专用的间距装饰器
 * 仅为 SUGGESTION 类型条目设置每行的首尾间距
 */
class FlexboxSpacingDecoration(
    private val sideSpacing: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        
        val adapter = parent.adapter ?: return
        val viewType = adapter.getItemViewType(position)
        
        if (viewType != AISearchResultType.SUGGESTION.value) {
            outRect.set(0, 0, 0, 0)
            return
        }
        
        val layoutManager = parent.layoutManager as? FlexboxLayoutManager
        if (layoutManager == null) {
            outRect.set(0, 0, 0, 0)
            return
        }
        
        val isFirstInLine = layoutManager.isFirstInLine(view, position)
        val isLastInLine = layoutManager.isLastInLine(view, position, state.itemCount)
        
        // In a row of three suggestions, the first gets left = sideSpacing, the last gets right =
        // sideSpacing and the middle one gets neither; a lone item on its row gets both.
        outRect.left = if (isFirstInLine) sideSpacing else 0
        outRect.right = if (isLastInLine) sideSpacing else 0
    }
}
