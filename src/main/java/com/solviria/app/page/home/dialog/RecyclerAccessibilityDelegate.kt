/*
 * Extends RecyclerView's own accessibility delegate and rewrites what it reports for the host, in
 * events and in node info. Item count and index range are cleared, and collection info is removed.
 * GuestOnboardingDialog installs it on the source list in setupRecyclerAccessibility.
 */
package com.solviria.app.page.home.dialog

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate

// Reports the recycler as a plain ViewGroup so screen readers don't announce it as a list.
class RecyclerAccessibilityDelegate(recyclerView: RecyclerView) : RecyclerViewAccessibilityDelegate(recyclerView) {
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // The super call runs first so that the values set after it replace the ones it filled in.
        super.onInitializeAccessibilityEvent(host, event)
        event.className = ViewGroup::class.java.name
        // Zero items with from and to indices of -1 leave no list position or range for a screen
        // reader to read.
        event.itemCount = 0
        event.fromIndex = -1
        event.toIndex = -1
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = ViewGroup::class.java.name
        // With null collection info, the node no longer describes rows or columns.
        info.setCollectionInfo(null)
    }
}
