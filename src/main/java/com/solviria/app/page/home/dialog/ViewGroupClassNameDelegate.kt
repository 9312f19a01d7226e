/*
 * Does the same event and node-info rewriting as RecyclerAccessibilityDelegate, but built on
 * AccessibilityDelegateCompat so it fits any View. The onboarding dialog installs it on the guide
 * banner and on the banner's inner ViewPager2.
 */
package com.solviria.app.page.home.dialog

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

// Reports the host as a plain ViewGroup so screen readers don't announce it as a list.
class ViewGroupClassNameDelegate : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // The super call runs first, and then the class name, item count and indices are
        // overwritten.
        super.onInitializeAccessibilityEvent(host, event)
        event.className = ViewGroup::class.java.name
        event.itemCount = 0
        event.fromIndex = -1
        event.toIndex = -1
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // The ViewGroup name and null collection info are set after super, so they replace
        // whatever it set.
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = ViewGroup::class.java.name
        info.setCollectionInfo(null)
    }
}
