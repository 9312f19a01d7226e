/*
 * Swaps a RecyclerView between a loading view and the real content adapter. The loading view is
 * the header adapter followed by a placeholder skeleton adapter. The Builder collects both
 * adapters and the skeleton settings, configures the SkeletonAdapter, and returns a switcher that
 * is already showing the skeleton. Callers call hide to show the content and may call show again
 * later.
 */
package skeleton

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import skeletonview.AdapterSwitcher
import skeletonview.SkeletonAdapter

class SkeletonSwitcher private constructor(private val recyclerView: RecyclerView, private val headerAdapter: RecyclerView.Adapter<*>, private val contentAdapter: ConcatAdapter, private val skeletonAdapter: SkeletonAdapter) : AdapterSwitcher {
    /**
     * Builds a new ConcatAdapter on every call, with the header rows ahead of the skeleton rows.
     */
    override fun show() { val finalAdapter = ConcatAdapter(headerAdapter, skeletonAdapter); recyclerView.adapter = finalAdapter }

    override fun hide() {
        // Replaces the whole adapter, so the header and skeleton adapters are both detached.
        recyclerView.adapter = contentAdapter
    }

    class Builder(private val recyclerView: RecyclerView) {
        private var headerAdapter: RecyclerView.Adapter<*>? = null
        private var contentAdapter: ConcatAdapter? = null
        /**
         * style, cornerRadius and durationMs have no setters in this Builder, so build always
         * passes 0, 20 and 1000 to the skeleton.
         */
        private var itemCount = 10
        private var layoutResId = 0
        private var style = 0
        private var frozen = false
        private var shimmerEnabled = true
        private var cornerRadius = 20
        private var durationMs = 1000

        fun headerAdapter(adapter: RecyclerView.Adapter<*>) = apply { headerAdapter = adapter }
        fun contentAdapter(adapter: ConcatAdapter) = apply { contentAdapter = adapter }
        fun itemCount(count: Int) = apply { itemCount = count }
        fun frozen(frozen: Boolean) = apply { this.frozen = frozen }
        fun layoutResId(resId: Int) = apply { layoutResId = resId }
        fun shimmerEnabled(enable: Boolean) = apply { shimmerEnabled = enable }

        fun build(): SkeletonSwitcher {
            val skeleton = SkeletonAdapter().apply {
                this.setItemCount(itemCount)
                this.setLayoutResId(layoutResId)
                this.setShimmerEnabled(shimmerEnabled)
                this.setStyle(style)
                this.setCornerRadius(cornerRadius)
                this.setDurationMs(durationMs)
            }
            // Both adapters are required. build throws IllegalArgumentException if either is
            // unset, and only after the skeleton has been configured.
            val headerAdapter = headerAdapter ?: throw IllegalArgumentException("HeaderAdapter cannot be null")
            val concatAdapter = contentAdapter ?: throw IllegalArgumentException("actualConcatAdapter cannot be null")
            val switcher = SkeletonSwitcher(
                recyclerView = recyclerView,
                headerAdapter = headerAdapter,
                contentAdapter = concatAdapter,
                skeletonAdapter = skeleton
            )
            // Shows the skeleton straight away, so the caller gets a switcher already in the
            // loading state.
            switcher.show()
            return switcher
        }
    }
}
