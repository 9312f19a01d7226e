/*
 * Wraps the RecyclerView's accessibility delegate so its node drops collection info and is
 * reported as a plain ViewGroup.
 */
package com.solviria.app.reader.page.language

import android.view.View
import android.view.ViewGroup
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate

class LanguageSelectAccessibilityDelegate(recyclerView: RecyclerView) :
    RecyclerViewAccessibilityDelegate(recyclerView) {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // The base call fills the node first; both overrides below must follow it or the base
        // would set them again.
        super.onInitializeAccessibilityNodeInfo(host, info)

        // 1. 清除默认集合信息
        info.setCollectionInfo(null)

        // 2. 设置为普通容器
        info.className = ViewGroup::class.java.name
    }
}
