/*
 * Shows library groups as a single-choice list in which one stored group id, held in
 * selectedGroupId, sets each row's colours and icons when the row is bound. A row click or
 * setSelectedGroupId stores the id, redraws every row with notifyDataSetChanged, and then reports
 * the id to the one registered GroupSelectListener. clearSelection redraws the rows without any
 * callback.
 */
package com.solviria.app.page.home.dialog

import android.view.View
import androidx.core.content.ContextCompat
import app.binding2.BindingListAdapter
import app.binding3.ItemRowBinding
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.data.model.domain.group.LibraryGroupInfo

class GroupListAdapter(
    private val hideBottomLine: Boolean,
) : BindingListAdapter<LibraryGroupInfo, ItemRowBinding>(R.layout.item_home_select_group) {

    interface GroupSelectListener {
        fun onGroupSelected(groupId: Int)
    }

    /**
     * Null means no row is selected, so every row binds with the unselected colours and icons.
     */
    private var selectedGroupId: Int? = null

    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private var listener: GroupSelectListener? = null

    override fun bindItem(binding: ItemRowBinding, item: LibraryGroupInfo, position: Int) {
        binding.labelView.text = item.name
        val selected = selectedGroupId != null && item.groupId == selectedGroupId
        binding.contentLayout.isSelected = selected
        val context = binding.root.context
        val backgroundRes = if (selected) {
            CoreR.color.core_color_item_select_bg
        } else {
            CoreR.color.core_color_item_unselect_bg
        }
        binding.contentLayout.setBackgroundColor(
            ContextCompat.getColor(context, backgroundRes)
        )
        val textRes = if (selected) {
            CoreR.color.core_color_item_text_select
        } else {
            CoreR.color.core_color_item_text_unselect
        }
        binding.labelView.setTextColor(
            ContextCompat.getColor(context, textRes)
        )
        binding.leftIcon.setImageResource(
            if (selected) R.drawable.ic_checked else R.drawable.ic_unchecked
        )
        binding.rightIcon.setImageResource(
            if (selected) R.drawable.ic_select_group_selected else R.drawable.ic_select_group_not_select
        )
        // When hideBottomLine is false the divider's visibility is never set here, so it stays as
        // the layout defines it. When it is true and there are 4 items, only position 3 hides its
        // divider.
        if (hideBottomLine) {
            val isLast = position == itemCount - 1
            binding.dividerView.visibility = if (isLast) View.GONE else View.VISIBLE
        }
        // The click handler is set again on every bind, so a recycled row always reports the item
        // it is showing now.
        binding.contentLayout.throttleClick {
            onItemClicked(item, it)
        }
    }

    /**
     * A null id clears the selection without a callback. A non-null id notifies the listener even
     * if it equals the current selection.
     */
    fun setSelectedGroupId(groupId: Int?) {
        selectedGroupId = groupId
        notifyDataSetChanged()
        groupId?.let { listener?.onGroupSelected(it) }
    }

    /**
     * No listener call is made here; SelectBookGroupDialog.onRemoveRowClicked depends on that,
     * since onGroupSelected would reset its remove choice.
     */
    fun clearSelection() {
        selectedGroupId = null
        notifyDataSetChanged()
    }

    fun getSelectedGroupId(): Int? = selectedGroupId

    fun setListener(listener: GroupSelectListener) {
        this.listener = listener
    }

    /**
     * The id is stored before the listener runs, so a listener that reads getSelectedGroupId
     * already sees the new choice.
     */
    private fun onItemClicked(item: LibraryGroupInfo, view: View) {
        selectedGroupId = item.groupId
        notifyDataSetChanged()
        listener?.onGroupSelected(item.groupId)
    }

}
