/*
 * Describes a toolbar menu as groups plus a tree of entries, and returns copies with one item's
 * icon replaced. withItemIcon walks the children depth-first through replaceChildIcon and
 * updateElementIcon, which recurse into each submenu's own config. Lists and entries that are not
 * touched are reused. Identity checks let an unchanged tree come back as the very same instance.
 */
package rp

import android.graphics.drawable.Drawable

data class ToolbarMenuConfig(
    val groups: List<ToolbarMenuGroupConfig>,
    val children: List<ToolbarMenuEntry>,
) {
    fun withItemIcon(itemId: String, icon: Drawable?): ToolbarMenuConfig {
        val newChildren = replaceChildIcon(children, itemId, icon)
        if (newChildren === children) return this
        return copy(children = newChildren)
    }

    // Returns the same list instance when nothing changed, so callers can compare by identity.
    private fun replaceChildIcon(
        children: List<ToolbarMenuEntry>,
        itemId: String,
        icon: Drawable?,
    ): List<ToolbarMenuEntry> {
        // Returns on the first child that changes. If children [A, B] both contain itemId, only
        // A's subtree is copied, and B keeps its old icon.
        children.forEachIndexed { index, child ->
            val newChild = updateElementIcon(child, itemId, icon)
            if (newChild !== child) {
                val newList = children.toMutableList()
                newList[index] = newChild
                return newList
            }
        }
        return children
    }

    private fun updateElementIcon(
        element: ToolbarMenuEntry,
        itemId: String,
        icon: Drawable?,
    ): ToolbarMenuEntry {
        // When the entry's own item matches, the entry is rebuilt and its submenu is not searched.
        if (element.item.id == itemId) {
            // Reference comparison: passing the same Drawable returns the entry unchanged, so
            // withItemIcon returns this.
            if (icon === element.item.icon) return element
            val newItem = element.item.copy(icon = icon)
            return when (element) {
                is ToolbarMenuEntry.ItemEntry -> element.copy(item = newItem)
                is ToolbarMenuEntry.SubmenuEntry -> element.copy(item = newItem)
            }
        }
        if (element is ToolbarMenuEntry.SubmenuEntry) {
            // Calling the private method on the nested config is allowed because it belongs to the
            // same class.
            val newMenu = element.menu.replaceChildIcon(
                element.menu.children,
                itemId,
                icon,
            )
            if (newMenu !== element.menu.children) {
                return element.copy(
                    menu = element.menu.copy(children = newMenu),
                )
            }
        }
        return element
    }

    override fun toString(): String =
        "StackHeaderToolbarMenuConfig(groups=$groups, children=$children)"
}
