/*
 * Binds a single ListItem into a view holder, with no type parameter.
 */
package app.ui.adapter

import com.solviria.app.ui.list.ListItem
import ui.list.BaseViewHolder

interface MultiItemConvertListener {
    fun bind(holder: BaseViewHolder, t: ListItem)
}
