/*
 * A one-row adapter shows a header label with view type 301. A visible flag, set in init after the
 * first setData, lets setHeaderVisible switch between the one-item list and an empty list only
 * when the requested state differs. The header can therefore disappear without removing the
 * adapter.
 */
package app.home.adapter

import androidx.lifecycle.LifecycleOwner
import app.binding2.BindingListAdapter
import app.binding3.SingleTextBinding
import com.solviria.app.R

class PageHeaderItem(private var data: String) : BindingListAdapter<String, SingleTextBinding>(R.layout.item_home_page_common_header) {
    private var visible = false

    init {
        setData(listOf(data))
        visible = true
    }

    override fun bindItem(binding: SingleTextBinding, item: String, position: Int) {
        binding.label.text = item
        binding.lifecycleOwner = binding.root.context as? LifecycleOwner
        binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int = 301

    fun setHeaderVisible(show: Boolean) {
        if (visible == show) return
        visible = show
        if (show) {
            setData(listOf(data))
        } else {
            setData(emptyList())
        }
    }
}
