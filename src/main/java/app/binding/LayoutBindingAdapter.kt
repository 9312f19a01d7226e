/*
 * Single-layout adapter configured at runtime: configure stores the layout id, an optional binding
 * variable and a per-view init block, and setOnConvert wraps a receiver lambda as the listener.
 * bindItem2 calls that listener for each item after the base class's binding step. configure must
 * run before the adapter asks for its view type, because getFirstViewType throws while no layout
 * is set.
 */
package app.binding

import android.view.View
import androidx.databinding.ViewDataBinding
import app.ui.adapter.ItemConvertListener
import ui.list.BaseViewHolder

class LayoutBindingAdapter<T> : BaseBindingAdapter<T, ViewDataBinding>() {

    private var layoutId2: Int? = null

    private var stableIds = false

    private var fullSpan = false

    private var onItemViewInit: ((View) -> Unit)? = null

    private var onExceptionCallback: ((Exception) -> Unit)? = null

    /**
     * Typed on T & Any so that a nullable T still hands the listener a non-null item; bindItem2
     * asserts the item with !! before calling it.
     */
    private var convertListener: ItemConvertListener<T & Any>? = null

    fun configure(
        layoutId: Int,
        variableName: Int = -1,
        itemViewInitBlock: ((View) -> Unit)? = null
    ) {
        layoutId2 = layoutId
        // -1 is the default and leaves the base class's variable id unchanged, so leaving out
        // variableName keeps any id set earlier.
        if (variableName != -1) {
            setVariableId(variableName)
        }
        onItemViewInit = itemViewInitBlock
    }

    fun setOnConvert(block: BaseViewHolder.(data: T) -> Unit) {
        setConvertListener(convertListener = object : ItemConvertListener<T & Any> {
            override fun bind(holder: BaseViewHolder, t: T & Any) {
                block(holder, t)
            }
        })
    }

    override fun onItemViewCreated(view: View) {
        super.onItemViewCreated(view)
        // Runs after the base class's hook for every created item view.
        onItemViewInit?.invoke(view)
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

    override fun onBindError(e: Exception) {
        super.onBindError(e)
        onExceptionCallback?.invoke(e)
    }

    private fun setConvertListener(convertListener: ItemConvertListener<T & Any>?) {
        this.convertListener = convertListener
    }

    override fun isSelectionEnabled(): Boolean = fullSpan

    override fun isRefreshOnClick(): Boolean = stableIds

    /**
     * Returns the layout id itself as the view type.
     */
    override fun getFirstViewType(): Int =
        layoutId2 ?: throw NullPointerException("没设置layout，我就问你是不是故意的！！！")

    override fun bindItem2(holder: BaseViewHolder, item: T, position: Int) {
        convertListener?.bind(holder, item!!)
    }

    override fun bindPayload2(payload: String, holder: BaseViewHolder, item: T, position: Int) {
    }
}
