package ui.list

import androidx.databinding.ViewDataBinding
import com.solviria.app.ui.list.ListItem

/**
 * Databinding列表适配器
 *
 */
abstract class BindingListAdapter : BaseListAdapter<ListItem?>() {

    private val classLayoutIds = hashMapOf<String, Int>()

    // Row class name -> layout, for rows whose class alone picks the layout (addItemType).
    private val classLayouts = hashMapOf<String, Int>()

    private fun ViewDataBinding?.bindVariable(variableName: Int, item: ListItem?) {
        // If the view has no binding, both calls are skipped.
        this?.setVariable(variableName, item)
        this?.executePendingBindings()
    }

    override fun bindPayload(payload: String, holder: BaseViewHolder, t: ListItem?, position: Int) {}

    override fun bindItem(holder: BaseViewHolder, data: ListItem?, position: Int) {
        if (classLayoutIds.isNotEmpty()) {
            val binding = holder.getBinding<ViewDataBinding>()

            // Rows whose class is not registered in classLayoutIds, or null data, skip the
            // variable step and are bound only through bindData.
            classLayoutIds[data?.javaClass?.name]?.let { binding.bindVariable(it, data) }
        }

        bindData(holder, data, position)
    }

    abstract fun bindData(holder: BaseViewHolder, data: ListItem?, position: Int)

    override fun hasMultipleLayouts(): Boolean {
        return true
    }

    override fun getLayoutResId(position: Int): Int {
        val data = getItems()[position]
        // Each ListItem supplies its own layout, and that layout becomes the view type.
        return classLayouts[data?.javaClass?.name] ?: (data as ListItem).layoutResId
    }

    /** Rows of [itemClass] are drawn with [layoutRes] and bound to the binding variable [variableId]. */
    fun addItemType(itemClass: Class<*>, layoutRes: Int, variableId: Int) {
        classLayouts[itemClass.name] = layoutRes
        classLayoutIds[itemClass.name] = variableId
    }

    fun getClassLayoutIds(): HashMap<String, Int> {
        return classLayoutIds
    }
}
