/*
 * Sets a view's content description and gives it a new accessibility delegate, so the view is not
 * reported as an item in a collection.
 */
package app.ui.state

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * 设置View的可访问性内容描述
 * 
 * @param view 要设置内容描述的View
 * @param description 内容描述文本
 */
fun applyContentDescription(view: View, description: String) {
    // 设置View的contentDescription属性
    view.contentDescription = description
    
    // This replaces any delegate the view already had.
    ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View, 
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // 不设置集合信息以实现单独朗读
            info.setCollectionItemInfo(null)
        }
    })
}
