/*
 * Callback that binds one non-null item of type T into a view holder.
 */
package app.ui.adapter

import ui.list.BaseViewHolder

interface ItemConvertListener<T : Any> {

    fun bind(holder: BaseViewHolder, item: T)

}
