package tabs

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

/**
 * Binds tab views to a ViewPager2: tab i selects page i, and the selected page's tab is the
 * selected view. The caller sets the built adapter on the pager.
 */
object TabBinder {

    class Builder(private val activity: FragmentActivity) {
        private val tabs = mutableListOf<View>()
        private var viewPager: ViewPager2? = null
        private var scrollEnabled = true
        private var smoothScroll = true

        /** Swipe between pages and animate tab switches. */
        fun withDefaultConfig() = apply {
            scrollEnabled = true
            smoothScroll = true
        }

        fun setScrollEnabled(enabled: Boolean) = apply { scrollEnabled = enabled }

        fun setSmoothScroll(smooth: Boolean) = apply { smoothScroll = smooth }

        fun addTabs(vararg tabViews: View) = apply { tabs.addAll(tabViews) }

        fun attachViewPager(pager: ViewPager2) = apply { viewPager = pager }

        fun build(factory: TabPagerAdapter.FragmentFactory): TabPagerAdapter {
            val adapter = TabPagerAdapter(activity, factory)
            val pager = viewPager ?: return adapter
            pager.isUserInputEnabled = scrollEnabled
            // Every page stays alive, so switching tabs keeps each page's state.
            pager.offscreenPageLimit = maxOf(1, factory.getFragmentCount())
            val tabViews = tabs.toList()
            val smooth = smoothScroll
            tabViews.forEachIndexed { index, tab ->
                tab.setOnClickListener { pager.setCurrentItem(index, smooth) }
            }
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    tabViews.forEachIndexed { index, tab -> tab.isSelected = index == position }
                }
            })
            return adapter
        }
    }
}
