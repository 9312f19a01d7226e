/*
 * Holds mutable banner settings with preset defaults. There are two page sources: fragment classes
 * with a FragmentManager and Lifecycle, or a list of custom Views. Autoplay, scrolling,
 * transformer and indicator options sit alongside them. Internal fields can be set and read
 * anywhere in the module, while preloadCount and currentPage stay private to this class.
 */
package ui.banner

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.smart.adapter.indicator.SmartGravity
import com.smart.adapter.indicator.SmartIndicator
import com.smart.adapter.transformer.SmartTransformer
import ui.banner.page.PageTransformer

class BannerBuilder {

    //FragmentStateAdapter模式
    internal var fragmentManager: FragmentManager? = null
    internal var lifecycle: Lifecycle? = null
    internal var fragmentClass: Class<out Fragment>? = null
    /**
     * Maps Int keys to fragment classes. It starts empty and is never reassigned, only mutated.
     */
    internal val fragmentClasses = mutableMapOf<Int, Class<out Fragment>>()

    private var preloadCount: Int = 3

    //自定义布局模式
    internal var customViews: MutableList<View>? = null
    /**
     * The default of -1 lies below any non-negative page index.
     */
    internal var initialPage: Int = -1
    internal var autoPlay: Boolean = false
    internal var autoPlaying: Boolean = false
    internal var startPosition: Int = 0
    internal var offscreenPageLimit: Int = 0
    internal var pageIndex: Int = 0
    internal var indicatorPadding: Int = 0
    internal var pageTransformer: PageTransformer? = null
    internal var hideIndicator = false
    /**
     * Defaults to true.
     */
    internal var infinite: Boolean = true//轮询滚播下的类型
    internal var lazyLoad: Boolean = false
    /**
     * Each autoplay interval of 3000 is five times the default scrollDuration of 600.
     */
    internal var autoPlayInterval: Long = 3000L
    internal var transformer: SmartTransformer? = null
    internal var scrollDuration = 600L
    internal var enableTouch: Boolean = true
    private var currentPage: Int = -1
    internal var startDelay: Long = 0
    internal var scrollEnabled: Boolean = true

    /**
     * Like initialPage, this starts at -1.
     */
    internal var selectedIndicatorIndex: Int = -1
    internal var indicatorType = SmartIndicator.CIRCLE
    internal var indicatorGravity = SmartGravity.CENTER_HORIZONTAL_BOTTOM
    internal var showIndicator: Boolean = false
}
