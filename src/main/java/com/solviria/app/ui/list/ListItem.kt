package com.solviria.app.ui.list

/**
 * A row of a multi-type list. A row names its type through whichever of these its adapter reads:
 * [itemViewType] (also read as [itemType] and [value]) or the layout it is drawn with,
 * [layoutResId].
 */
interface ListItem {
    val itemViewType: Int get() = 0

    val itemType: Int get() = itemViewType

    val value: Int get() = itemViewType

    val layoutResId: Int get() = 0
}
