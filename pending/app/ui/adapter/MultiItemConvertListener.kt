package app.ui.adapter

import item.ListItem
import ui.list.BaseViewHolder

/**
 * Receives any ListItem, so implementations must tell item kinds apart themselves.
 */
interface MultiItemConvertListener {
    fun bind(holder: BaseViewHolder, t: ListItem)
}
