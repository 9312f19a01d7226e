/*
 * Records one jump-mode session as three page snapshots plus its trigger source: where the jump
 * came from, where it landed, and where the reader ended up. It measures page distances between
 * these snapshots. Each distance getter turns two snapshots into PageInfo and passes them to
 * pageDistance, which counts pages within one position and estimates them when the positions
 * differ. Every getter falls back to 0 when a needed snapshot is absent.
 */
package reader.session

import com.solviria.app.reader.page.bean.JumpTriggerSource
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import kotlin.math.abs
import kotlin.math.max

data class JumpModeData(
    val inJumpMode: Boolean = false,
    //阅读跳转模式退出时返回页面(跳转来源页面)
    val backToPageLocator: PageLocator? = null,
    //阅读跳转模式进入时跳转页面（跳转目标页面）
    val jumpToPageLocator: PageLocator? = null,
    //阅读跳转模式退出时跳转页面（当前跳转模式翻页后所在页面）
    val currentPageLocator: PageLocator? = null,
    //跳转事件触发来源
    val triggerSource: JumpTriggerSource = JumpTriggerSource.OTHER
) {

    //带分页数的页面信息
    data class PageLocator(
        val pageIndex: Int, //页面索引
        val totalPages: Int, //章节总页数
        val locator: Locator //页面所属章节定位器
    ) {
        /**
         * Takes href from the locator and uses 0 for a missing position, so two snapshots without
         * positions fall into the equal-position branch of pageDistance and are compared by page
         * index alone.
         */
        fun toPageInfo(): PageInfo {
            return PageInfo(
                locator.href,
                pageIndex,
                totalPages,
                locator.locations.position ?: 0
            )
        }
    }

    /**
     * Flat copy of the values pageDistance reads; position alone decides which of its three
     * branches is used.
     */
    data class PageInfo(
        val href: Url,
        val pageIndex: Int, //页面索引
        val totalPages: Int, //章节总页数
        val position: Int,
    )

    /**
     * The result does not depend on argument order: each unequal branch counts the pages after the
     * earlier side's index plus the later side's index plus one. The result is never negative.
     */
    private fun pageDistance(currentPageInfo: PageInfo, jumpToPageInfo: PageInfo): Int {
        var currentPageIndex = currentPageInfo.pageIndex
        var currentTotalPages = currentPageInfo.totalPages
        val currentPosition = currentPageInfo.position
        var jumpToPageIndex = jumpToPageInfo.pageIndex
        var jumpToTotalPages = jumpToPageInfo.totalPages
        val jumpToPosition = jumpToPageInfo.position
        /**
         * Worked case: current at index 3 of 10, position 5, and target at index 1, position 6,
         * gives (10-1-3)+(1+1)=8, then max(8, 1)=8. That is six pages after index 3 plus indices 0
         * and 1 of the target. The max keeps the result at least the position gap when chapters
         * are short.
         */
        return if (currentPosition == jumpToPosition) {
            // Equal positions compare only page indices; for example, indices 2 and 7 give 5.
            return abs(currentPageIndex - jumpToPageIndex)
        } else if (currentPosition < jumpToPosition) {
            // jump to later chapter
            // currentOffset + afterOffset (cross chapter offset)
            currentTotalPages--
            jumpToPageIndex++
            max(currentTotalPages - currentPageIndex + jumpToPageIndex, abs(currentPosition - jumpToPosition))
        } else {
            //jump to previous chapter
            // afterOffset + currentOffset (cross chapter offset)
            jumpToTotalPages--
            currentPageIndex++
            max(jumpToTotalPages - jumpToPageIndex + currentPageIndex, abs(currentPosition - jumpToPosition))
        }
    }

    /**
     * 退出跳转模式时，回退页面距离跳转目标页面的页数距离差
     */
    fun getBackWithJumpToPositionAtLeastDiff(): Int {
        val backPageLocator = backToPageLocator
        val jumpToPageLocator = jumpToPageLocator

        // Returns 0 if either snapshot is missing, which is the same value two identical pages
        // would give.
        return if (backPageLocator != null && jumpToPageLocator != null) {

            val backPageInfo = backPageLocator.toPageInfo()
            val jumpToPageInfo = jumpToPageLocator.toPageInfo()
            val diff = pageDistance(backPageInfo, jumpToPageInfo)
            ReaderLogger.debug(
                TAG,
                "getBackWithJumpToPositionAtLeastDiff: backPageInfo=$backPageInfo, jumpToPageInfo=$jumpToPageInfo, diff=$diff"
            )
            diff
        } else {
            0
        }

    }

    /**
     * 退出跳转模式时，当前页面距离回退页面的页数距离差
     */
    fun getCurrentWithBackPositionDiff(): Int {
        val currentPageLocator = currentPageLocator
        val backToPageLocator = backToPageLocator
        // Returns 0 if either locator is null. Passing current before back does not change the
        // result, because pageDistance is symmetric.
        return if (currentPageLocator != null && backToPageLocator != null) {
            val currentPageInfo = currentPageLocator.toPageInfo()
            val backToPageInfo = backToPageLocator.toPageInfo()
            val diff = pageDistance(currentPageInfo, backToPageInfo)
            ReaderLogger.debug(
                TAG,
                "getCurrentWithBackPositionDiff: currentPageInfo=$currentPageInfo, backToPageInfo=$backToPageInfo, diff=$diff"
            )
            diff
        } else {
            0
        }
    }

    /**
     * 退出跳转模式时，当前页距离跳转目标页的页数距离差
     */
    fun getCurrentWithJumpToPositionDiff(): Int {
        val currentPageLocator = currentPageLocator
        val jumpToPageLocator = jumpToPageLocator
        // Follows the same null rule as the other getters: the result is 0 unless both the current
        // and the jump-target snapshots exist.
        return if (currentPageLocator != null && jumpToPageLocator != null) {
            val currentPageInfo = currentPageLocator.toPageInfo()
            val jumpToPageInfo = jumpToPageLocator.toPageInfo()
            val diff = pageDistance(currentPageInfo, jumpToPageInfo)
            ReaderLogger.debug(
                TAG,
                "getCurrentWithJumpToPositionDiff: currentPageInfo=$currentPageInfo, jumpToPageInfo=$jumpToPageInfo, diff=$diff"
            )
            diff
        } else {
            0
        }
    }
    /**
     * Log tag written by the three debug calls in the getters.
     */
    companion object {
        private const val TAG = "JumpModeData"
    }
}
