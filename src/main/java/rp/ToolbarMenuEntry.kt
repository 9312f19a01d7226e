/*
 * Models a toolbar menu node as either a plain item or a submenu that holds its own
 * ToolbarMenuConfig. Because the interface is sealed, a when over it needs only these two cases.
 */
package rp

sealed interface ToolbarMenuEntry {
    val item: ToolbarMenuItem

    data class ItemEntry(
        override val item: ToolbarMenuItem,
    ) : ToolbarMenuEntry {
        override fun toString(): String = "MenuItem(item=$item)"
    }

    data class SubmenuEntry(
        override val item: ToolbarMenuItem,
        val menu: ToolbarMenuConfig,
        val menuTitle: String?,
    ) : ToolbarMenuEntry {
        override fun toString(): String = "Submenu(item=$item, menu=$menu, menuTitle=$menuTitle)"
    }
}
