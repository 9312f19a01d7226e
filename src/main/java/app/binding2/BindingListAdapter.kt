/*
 * Generic RecyclerView adapter that inflates one data-binding layout for every row and leaves
 * filling each row to subclasses. onCreateViewHolder inflates layoutId and offers the
 * onViewHolderCreated hook, and onBindViewHolder passes the item at that position to bindItem. The
 * item list is private and changes only through setData, which replaces everything, or updateItem,
 * which replaces one slot.
 */
package app.binding2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

abstract class BindingListAdapter<T, VB : ViewDataBinding>(
    private val layoutId: Int
) : RecyclerView.Adapter<BindingListAdapter<T, VB>.BindingViewHolder>() {

    private val items = mutableListOf<T>()

    abstract fun bindItem(binding: VB, item: T, position: Int)

    final override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        val item = items[position]
        bindItem(holder.binding, item, position)
        // Runs pending binding updates now, so the row shows the new values within this bind pass
        // instead of on a later frame.
        holder.binding.executePendingBindings()
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        val binding = DataBindingUtil.inflate<VB>(
            LayoutInflater.from(parent.context),
            layoutId,
            parent,
            false
        )
        val holder = BindingViewHolder(binding)
        onViewHolderCreated(holder)
        return holder
    }

    /**
     * Runs once per new holder, before any bind, so subclasses can attach listeners here.
     */
    open fun onViewHolderCreated(holder: BindingViewHolder) {}

    fun setData(newData: List<T>) {
        items.clear()
        items.addAll(newData)
        // Full refresh: with no diff computed, every visible row is rebound.
        notifyDataSetChanged()
    }

    fun updateItem(position: Int, newData: T) {
        // Out-of-range positions are ignored, and an item equal by equals() skips the notify so
        // the row is not rebound.
        if (position in items.indices && items[position] != newData) {
            items[position] = newData
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class BindingViewHolder(val binding: VB) : RecyclerView.ViewHolder(binding.root)
}
