/*
 * Adapts banner UI states to carousel pages. Each created holder inflates the item layout and gets
 * an accessibility delegate. Binding passes non-null data on to the holder.
 */
package banner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.youth.banner.adapter.BannerAdapter
import app.binding3.BannerItemBinding
import app.ui.state.HomeBannerItemUiState

class PromoBannerAdapter : BannerAdapter<HomeBannerItemUiState, BannerViewHolder>(null) {
    private class NodeInfoDelegate : AccessibilityDelegateCompat() {

        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Runs after the default setup and drops the collection item info, so the page's node
            // carries no position inside a collection.
            info.setCollectionItemInfo(null)
        }
    }
    override fun onBindView(holder: BannerViewHolder?, data: HomeBannerItemUiState?, position: Int, size: Int) {
        // A null holder or null data leaves the page as it was and does not bind it.
        if (holder != null && data != null) { holder.bind(data) }
    }

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        val binding = BannerItemBinding.inflate(LayoutInflater.from(parent?.context), parent, false)
        ViewCompat.setAccessibilityDelegate(binding.root, NodeInfoDelegate())
        return BannerViewHolder(binding)
    }
}
