/*
 * Adds a data-binding step in front of the list adapter's item binding: bindItem writes the item
 * into the holder's binding and then calls the subclass's bindItem2, while payloads go straight to
 * bindPayload2.
 */
package app.binding

import androidx.databinding.ViewDataBinding
import ui.list.BaseListAdapter
import ui.list.BaseViewHolder

abstract class BaseBindingAdapter<T, VB : ViewDataBinding> : BaseListAdapter<T>() {

    /**
     * Stays -1 until setVariableId is called, and bindItem skips the binding step while it is -1.
     */
    private var variableId = -1

    abstract fun bindItem2(holder: BaseViewHolder, item: T, position: Int)

    abstract fun bindPayload2(payload: String, holder: BaseViewHolder, item: T, position: Int)

    override fun bindPayload(payload: String, holder: BaseViewHolder, item: T, position: Int) {
        bindPayload2(payload, holder, item, position)
    }

    fun setVariableId(variableId: Int) {
        this.variableId = variableId
    }

    override fun bindItem(holder: BaseViewHolder, item: T, position: Int) {
        if (variableId != -1) {
            holder.getBinding<ViewDataBinding>()?.apply {
                setVariable(variableId, item)
                executePendingBindings()
            }
        }
        bindItem2(holder, item, position)
    }

}
