/*
 * Carries optional settings for a toolbar menu item, where a null field means that setting was not
 * given. The text, icon and tint fields use ToolbarValue with a nullable type argument, so the
 * whole option being absent is a different type from the value it carries. icon and the four tint
 * fields have no default values, so every caller must pass them.
 */
package rp

import android.graphics.drawable.Drawable
import com.swmansion.rnscreens.gamma.stack.header.toolbar.StackHeaderToolbarMenuItemShowAsAction

data class ToolbarMenuElementOptions(
    val title: ToolbarValue<String?>? = null,
    val titleCondensed: ToolbarValue<String?>? = null,
    val tooltipText: ToolbarValue<String?>? = null,
    val hidden: Boolean? = null,
    val disabled: Boolean? = null,
    val showAsAction: StackHeaderToolbarMenuItemShowAsAction? = null,
    val icon: ToolbarValue<Drawable?>?,
    val iconTintColorNormal: ToolbarValue<Int?>?,
    val iconTintColorPressed: ToolbarValue<Int?>?,
    val iconTintColorFocused: ToolbarValue<Int?>?,
    val iconTintColorDisabled: ToolbarValue<Int?>?,
    val checked: Boolean? = null,
    val menuTitle: ToolbarValue<String?>? = null,
) {
    /**
     * True when at least one of the four tint wrappers is present. It checks only the outer
     * wrappers for null, not what they contain.
     */
    fun hasIconTint(): Boolean =
        iconTintColorNormal != null ||
            iconTintColorPressed != null ||
            iconTintColorFocused != null ||
            iconTintColorDisabled != null

    override fun toString(): String =
        "StackHeaderToolbarMenuElementOptions(title=$title, titleCondensed=$titleCondensed, " +
            "tooltipText=$tooltipText, hidden=$hidden, disabled=$disabled, showAsAction=$showAsAction, " +
            "icon=$icon, iconTintColorNormal=$iconTintColorNormal, iconTintColorPressed=$iconTintColorPressed, " +
            "iconTintColorFocused=$iconTintColorFocused, iconTintColorDisabled=$iconTintColorDisabled, " +
            "checked=$checked, menuTitle=$menuTitle)"
}
