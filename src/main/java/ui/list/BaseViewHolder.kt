package ui.list

import android.content.Context
import android.util.SparseArray
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val viewCache = SparseArray<View>()

    private val rootView: View = itemView

    fun <V> findView(id: Int): V {
        // Lookups are cached per holder, including misses, so an id that is not found is stored as
        // null and looked up again on the next call.
        var view = viewCache[id]
        if (view == null) {
            view = rootView.findViewById(id)
            viewCache.put(id, view)
        }
        // The cast is unchecked, so a wrong V only fails where the result is used.
        return view as V
    }

    fun getContext(): Context {
        return rootView.context
    }

    fun <DB : ViewDataBinding> getBinding(): DB? {
        // An item view inflated from a binding layout (its root carries the layout tag) is bound
        // on first use; other views give null.
        return DataBindingUtil.getBinding(itemView)
            ?: if ((itemView.tag as? String)?.startsWith("layout/") == true) DataBindingUtil.bind(itemView) else null
    }

}
