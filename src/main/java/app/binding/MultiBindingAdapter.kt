/*
 * Multi-type adapter over ListItem data whose per-item binding is supplied as a lambda:
 * setOnMultiConvert wraps the lambda as a MultiItemConvertListener, and bindData forwards each
 * holder and item to it. Until a listener is set, bindData does nothing.
 */
package app.binding

import com.solviria.app.ui.list.ListItem
import app.ui.adapter.MultiItemConvertListener
import ui.list.BaseViewHolder
import ui.list.BindingListAdapter

open class MultiBindingAdapter : BindingListAdapter() {

    private var multiConvertListener: MultiItemConvertListener? = null

    private var errorCallback: ((e: Exception) -> Unit)? = null

    /**
     * Replaces any earlier listener; the lambda runs with the holder as its receiver.
     */
    fun setOnMultiConvert(block: BaseViewHolder.(t: ListItem) -> Unit) {
        setMultiConvertListener(mOnMultipleConvertListener = object : MultiItemConvertListener {
            override fun bind(holder: BaseViewHolder, t: ListItem) {
                block(holder, t)
            }
        })
    }

    private fun setMultiConvertListener(mOnMultipleConvertListener: MultiItemConvertListener?) {
        multiConvertListener = mOnMultipleConvertListener
    }

    override fun bindHeader(holder: BaseViewHolder, position: Int) {
        super.bindHeader(holder, position)
        setupHolder(holder, position)
    }

    override fun bindFooter(holder: BaseViewHolder, position: Int) {
        super.bindFooter(holder, position)
        setupHolder(holder, position)
    }

    // Per-holder setup hook, currently empty
    private fun setupHolder(holder: BaseViewHolder, position: Int) {
    }

    override fun bindData(holder: BaseViewHolder, data: ListItem?, position: Int) {
        // data is asserted non-null with !!, so a null item throws here whenever a listener is
        // set.
        multiConvertListener?.bind(holder, data!!)
    }

    override fun onBindError(e: Exception) {
        super.onBindError(e)
        errorCallback?.invoke(e)
    }

}
