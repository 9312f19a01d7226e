/*
 * Feeds GuestOnboardingPage items to a banner, with one page per item. onCreateHolder inflates a
 * page binding, and onBindView passes each non-null page to its holder, which sets the image and
 * three texts from the page's resource ids. Each bound page root gets an accessibility delegate
 * that removes collection position data, so accessibility services get no item count, index range
 * or collection-item info for the page.
 */
package com.solviria.app.page.home.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding3.GuestOnboardingPageBinding
import com.youth.banner.adapter.BannerAdapter

class PageBannerAdapter : BannerAdapter<GuestOnboardingPage, PageBannerAdapter.PageViewHolder>(null) {

    override fun onCreateHolder(
        parent: ViewGroup?,
        viewType: Int
    ): PageViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        val binding = GuestOnboardingPageBinding.inflate(inflater, parent, false)
        return PageViewHolder(binding)
    }

    override fun onBindView(
        holder: PageViewHolder?,
        data: GuestOnboardingPage?,
        position: Int,
        size: Int
    ) {
        // When either the data or the holder is null, binding is skipped and the holder keeps
        // whatever it last showed.
        data?.let { holder?.bind(it) }
    }

    class PageViewHolder(private val binding: GuestOnboardingPageBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(page: GuestOnboardingPage) {
            // A new delegate is attached on every bind, replacing the one from earlier binds of
            // this recycled view.
            ViewCompat.setAccessibilityDelegate(
                binding.root,
                PageAccessibilityDelegate()
            )
            binding.iconImage.setImageResource(page.imageRes)
            // titleRes fills subtitleText, descriptionRes fills actionText and eyebrowRes fills
            // titleText.
            binding.subtitleText.setText(page.titleRes)
            binding.actionText.setText(page.descriptionRes)
            binding.titleText.setText(page.eyebrowRes)
        }

        private class PageAccessibilityDelegate : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityEvent(
                host: View,
                event: AccessibilityEvent
            ) {
                super.onInitializeAccessibilityEvent(host, event)
                // A count of 0 and an index range of -1 to -1 leave events from the page with no
                // position in a collection.
                event.itemCount = 0
                event.fromIndex = -1
                event.toIndex = -1
            }

            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Null removes any row or column info that the superclass set for the page.
                info.setCollectionItemInfo(null)
            }
        }
    }
}
