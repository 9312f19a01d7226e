/*
 * RecyclerView adapter for lists that mix several data-binding layouts; subclasses map each item
 * to a view type, a layout and a binder. RecyclerView asks getItemViewType, which passes the item
 * and position to getItemType. onCreateViewHolder then inflates getLayoutRes for that type, and
 * onBindViewHolder recomputes the type and gives the untyped binding to bindItem. setData replaces
 * the whole private list and refreshes every row.
 */
package app.binding2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

abstract class MultiTypeBindingAdapter<T> :
    RecyclerView.Adapter<MultiTypeBindingAdapter<T>.ItemViewHolder>() {

    private val items = mutableListOf<T>()

    protected abstract fun getLayoutRes(viewType: Int): Int
    protected abstract fun bindItem(
        binding: ViewDataBinding,
        item: T,
        position: Int,
        viewType: Int
    )

    protected abstract fun getItemType(item: T?, position: Int): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            getLayoutRes(viewType),
            parent,
            false
        )

        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Positions outside the list are skipped without binding, so nothing is thrown here.
        if (position !in items.indices) return
        val viewType = getItemViewType(position)
        bindItem(holder.binding, items[position], position, viewType)
        holder.binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int {
        // getOrNull yields null for a missing position, so getItemType must handle a null item.
        return getItemType(items.getOrNull(position), position)
    }

    fun setData(newData: List<T>) {
        items.clear()
        items.addAll(newData)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    inner class ItemViewHolder(val binding: ViewDataBinding) :
        RecyclerView.ViewHolder(binding.root)
}
