/*
 * Makes a view appear to accessibility services as a CheckBox with the given checked state. When
 * checkable is false, the view's delegate is removed instead.
 */
package app.ui.state

import android.view.View
import android.widget.CheckBox
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

fun setCheckableForAccessibility(view: View, checkable: Boolean, checked: Boolean) {
    ViewCompat.setAccessibilityDelegate(
        view,
        if (checkable) object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = CheckBox::class.java.name
                info.isCheckable = true
                // checked is captured when the delegate is built, so the function must be called
                // again whenever the state changes.
                info.isChecked = checked
            }
        } else null
    )
}
