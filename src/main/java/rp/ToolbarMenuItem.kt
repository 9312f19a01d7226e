package rp

import android.graphics.drawable.Drawable

/** One item of a toolbar menu, found by its id; its icon can be swapped (ToolbarMenuConfig). */
data class ToolbarMenuItem(
    val id: String,
    val icon: Drawable? = null,
)
