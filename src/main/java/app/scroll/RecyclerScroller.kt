/*
 * Animates a RecyclerView with a LinearLayoutManager so a chosen item ends up centred.
 * scrollToItem checks adapter, layout manager and range. If the item is visible, it smooth-scrolls
 * right away; otherwise it jumps to the item and smooth-scrolls 200 ms later, so the animation
 * covers only a short distance. A private scroller subclass aligns the item centre with the
 * container centre and slows the speed.
 */
package app.scroll

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

object RecyclerScroller {

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int = -1

        override fun getHorizontalSnapPreference(): Int = -1

        // 目标项居中计算
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // 容器中心 - 目标中心 => 让项居中
            val viewCenter = (viewStart + viewEnd) / 2
            // Example: view 100..300 has centre 200 and box 0..1000 has centre 500, so dt is 300,
            // moving the item down to the middle.
            val boxCenter = (boxStart + boxEnd) / 2
            return boxCenter - viewCenter
        }

        // 控制滚动速度（值越大越慢）
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            return displayMetrics?.let {
                // Milliseconds per pixel: at 480 dpi this is about 0.104, so 1000 px takes about
                // 104 ms.
                50f / it.densityDpi
            } ?: super.calculateSpeedPerPixel(displayMetrics)
        }
    }

    /**
     * 创建滚动器
     */
    private fun createScroller(context: Context): LinearSmoothScroller {
        return CenterSmoothScroller(context)
    }

    /**
     * 稳健的动画滚动到指定 position
     */
    fun scrollToItem(recyclerView: RecyclerView, position: Int) {
        val adapter = recyclerView.adapter ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val itemCount = adapter.itemCount
        // Out-of-range positions are ignored; with zero items every position is rejected.
        if (position !in 0 until itemCount) return

        val smoothScroller = createScroller(recyclerView.context)
        smoothScroller.targetPosition = position

        // With nothing laid out both return -1, so the range is -1..-1 and the jump path is taken.
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        if (position in first..last) {
            // 平滑滚动
            safeSmoothScroll(layoutManager, smoothScroller)
        } else {
            // 不在可视区域：先瞬移到 targetPosition，然后延时用平滑滚动居中
            layoutManager.scrollToPositionWithOffset(position, 0)
            recyclerView.postDelayed({
                safeSmoothScroll(layoutManager, smoothScroller)
            }, 200)
        }
    }

    private fun safeSmoothScroll(layoutManager: LinearLayoutManager, scroller: LinearSmoothScroller) {
        // Any exception from starting the scroll is swallowed, so the call never throws.
        try {
            layoutManager.startSmoothScroll(scroller)
        } catch (e: Exception) {
            // 忽略滚动异常
        }
    }
}
