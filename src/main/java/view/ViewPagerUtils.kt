/*
 * Both helpers read ViewPager2's private mRecyclerView field by reflection and swallow any
 * exception, so a renamed field or a failed access goes silent.
 */
package view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.lang.reflect.Field

object ViewPagerUtils {

    /**
     * 移除过度滚动
     */
    @JvmStatic
    fun removeOverScroll(viewPager2: ViewPager2) {
        try {
            val recyclerViewField: Field = ViewPager2::class.java.getDeclaredField("mRecyclerView")
            recyclerViewField.setAccessible(true)
            val recyclerView: RecyclerView = recyclerViewField.get(viewPager2) as RecyclerView
            // OVER_SCROLL_NEVER stops the inner list from showing an overscroll effect at its
            // edges.
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        } catch (e: Exception) {
            //reflection failed,not to handle it here.
        }
    }

    @JvmStatic
    fun getRecyclerView(viewPager2: ViewPager2): RecyclerView? {
        try {
            val recyclerViewField: Field = ViewPager2::class.java.getDeclaredField("mRecyclerView")
            recyclerViewField.isAccessible = true
            // A null or non-RecyclerView value makes the cast throw, which the catch turns into a
            // null return.
            return (recyclerViewField.get(viewPager2) as RecyclerView)
        } catch (e: Exception) {
            //reflection failed,not to handle it here
            return null
        }
    }
}
