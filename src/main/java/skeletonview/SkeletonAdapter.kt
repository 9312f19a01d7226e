/*
 * The adapter is configured through its setters, then shows placeholder rows. Each row is
 * layoutResId inflated into the parent, clipped to a rounded outline when cornerRadius is
 * positive, and wrapped in a ShimmerLayout unless shimmer is off. Binding starts the sweep and
 * recycling stops it. The setters do not notify the adapter, so later changes affect only rows
 * created afterwards.
 */
package skeletonview

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.recyclerview.widget.RecyclerView
import io.supercharge.shimmerlayout.ShimmerLayout

/**
 * Placeholder rows while a list loads: itemCount copies of layoutResId, with rounded corners and,
 * when enabled, a shimmer sweeping across each row every durationMs.
 */
class SkeletonAdapter : RecyclerView.Adapter<SkeletonAdapter.Holder>() {
    /**
     * With the default of 0, no rows show until setItemCount is called.
     */
    private var itemCount = 0
    private var layoutResId = 0
    private var shimmerEnabled = true
    /** 0 shows the layout as it is; other values are not defined yet. */
    private var style = 0
    private var cornerRadius = 0
    private var durationMs = 1000

    fun setItemCount(count: Int) { itemCount = count }
    fun setLayoutResId(resId: Int) { layoutResId = resId }
    fun setShimmerEnabled(enabled: Boolean) { shimmerEnabled = enabled }
    fun setStyle(style: Int) { this.style = style }
    fun setCornerRadius(radius: Int) { cornerRadius = radius }
    fun setDurationMs(duration: Int) { durationMs = duration }

    override fun getItemCount(): Int = itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        if (cornerRadius > 0) {
            row.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The outline is computed from the view's current size each time it is
                    // queried, so it follows the laid-out row. For example, radius 8 on a 300x60
                    // row rounds each corner by 8 px.
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius.toFloat())
                }
            }
            row.clipToOutline = true
        }
        if (!shimmerEnabled) return Holder(row)
        val shimmer = ShimmerLayout(parent.context).apply {
            // The wrapper takes the row's layout params, so it occupies the space the row's layout
            // asked for.
            layoutParams = row.layoutParams
            setShimmerAnimationDuration(durationMs)
            addView(row)
        }
        return Holder(shimmer)
    }

    /**
     * Only shimmer-wrapped rows animate; plain rows fail the as? cast and are skipped.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        (holder.itemView as? ShimmerLayout)?.startShimmerAnimation()
    }

    /**
     * Stopping on recycle keeps detached rows from animating.
     */
    override fun onViewRecycled(holder: Holder) {
        (holder.itemView as? ShimmerLayout)?.stopShimmerAnimation()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
