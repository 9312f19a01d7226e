/*
 * Clears the collection-item info from a view's accessibility node, so accessibility services get
 * no list or grid position for it. With hide = false, any existing delegate stays in place.
 */
package app.ui.state

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

fun hideFromAccessibility(view: View, hide: Boolean) {
    if (!hide) return

    ViewCompat.setAccessibilityDelegate(
        view,
        object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setCollectionItemInfo(null)
            }
        },
    )
}
