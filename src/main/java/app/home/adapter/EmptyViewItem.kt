/*
 * A one-row adapter shows an empty-state view bound to the HomeViewModel, with an import card and
 * notice text that can be turned on or off. setNotice only stores values, and onViewHolderCreated
 * applies them once, when the holder is made. For that reason setNotice must run before creation
 * to take effect. When a RecyclerView is given, creation also posts a pass that stretches this row
 * to fill the height the rows before it leave unused.
 */
package app.home.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.HomeEmptyStateBindingBase
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel

class EmptyViewItem(
    private val homeViewModel: HomeViewModel,
    private var recyclerView: RecyclerView? = null,
) : BindingListAdapter<HomeViewModel, HomeEmptyStateBindingBase>(R.layout.item_home_empty_view) {

    private var noticeContent: String? = null
    private var showImportButton: Boolean = true

    init {
        setData(listOf(homeViewModel))
    }

    /**
     * Only stores the values; a holder that already exists is not updated.
     */
    fun setNotice(noticeContent: String?, showImportBt: Boolean) {
        this.showImportButton = showImportBt
        this.noticeContent = noticeContent
    }

    override fun bindItem(binding: HomeEmptyStateBindingBase, item: HomeViewModel, position: Int) {
        binding.viewModel = item
    }

    override fun getItemViewType(position: Int): Int = 500

    private var position: Int = RecyclerView.NO_POSITION

    override fun onViewHolderCreated(holder: BindingViewHolder) {
        super.onViewHolderCreated(holder)
        val rv = recyclerView ?: return
        // Posted so that heights are read after the RecyclerView has laid out its children. The
        // card and notice settings below are applied right away.
        rv.post { fillRemainingHeight(holder, rv) }

        holder.binding.card.visibility = if (showImportButton) View.VISIBLE else View.GONE
        // A null or empty notice leaves the layout's default description text in place.
        if (!noticeContent.isNullOrEmpty()) {
            holder.binding.emptyDesc.text = noticeContent
        }
    }

    /** 讓空狀態 View 填滿 RecyclerView 剩餘可視高度 */
    private fun fillRemainingHeight(holder: BindingViewHolder, rv: RecyclerView) {
        val rvHeight = rv.height
        if (rvHeight <= 0) return

        val adapter = rv.adapter ?: return
        var usedHeight = 0
        val itemCount = adapter.getItemCount()
        for (i in 0 until itemCount) {
            // Sums the rows before the first item with view type 500. Rows with no attached view
            // holder are skipped and add nothing.
            if (adapter.getItemViewType(i) == 500) break
            val vh = rv.findViewHolderForAdapterPosition(i) ?: continue
            val child = vh.itemView
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            usedHeight += child.height + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        // Example: RecyclerView height 2000 and one 300 px header with 50 px top and bottom
        // margins gives 2000 - 400 = 1600 as this row's height. If the rows already fill the view,
        // the height is left unchanged.
        val remaining = rvHeight - usedHeight
        if (remaining > 0) {
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                height = remaining
            }
        }
    }

    companion object
}
