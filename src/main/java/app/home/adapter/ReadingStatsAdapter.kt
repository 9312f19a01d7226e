/*
 * Renders at most one reading-stats row: a progress bar, the reading duration text, a
 * target-duration sentence with the duration highlighted, and an optional streak sentence with the
 * day count highlighted. The held uiState mirrors the single list item. updateUiState is the path
 * for changes and picks between clearing, inserting, skipping or updating position 0. Taps on the
 * root and on the goal card go to the two optional callbacks. Accessibility focus on either view
 * posts a scroll of the nearest enclosing RecyclerView to its end.
 */
package app.home.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewParent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.ReadingGoalBindingBase
import app.ui.state.HomeReadingStatsUiState
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResR

/**
 * 阅读统计项视图适配器
 * 负责渲染阅读目标与连读统计的UI，并处理点击交互。
 *
 * 做什么：
 * - 兼容Talkback：根项可被读屏独立聚焦。
 * - 点击处理：在触摸浏览开启时移除根布局的点击监听。
 * - 焦点处理：获得无障碍焦点时将列表滚动到底部。
 */
class ReadingStatsAdapter(
    initialUiState: HomeReadingStatsUiState? = null,
    private val onClickStats: (() -> Unit)? = null,
    private val onClickGoal: ((HomeReadingStatsUiState) -> Unit)? = null,
) : BindingListAdapter<HomeReadingStatsUiState, ReadingGoalBindingBase>(
    R.layout.item_home_section_reading_stats
) {

    /**
     * The state currently shown, or null when the row is absent; invisible states are never
     * stored, so null and an empty list go together.
     */
    private var uiState: HomeReadingStatsUiState? = initialUiState?.takeIf { it.isVisible }

    init {
        // With no initial state, or an invisible one, the adapter starts empty.
        uiState?.let { setData(listOf(it)) }
    }

    /**
     * Fixed view type; RecommendBookAdapter.preloadNextBooks searches the outer list for this same
     * value to find the row.
     */
    override fun getItemViewType(position: Int): Int = 305

    override fun bindItem(
        binding: ReadingGoalBindingBase,
        item: HomeReadingStatsUiState,
        position: Int,
    ) {
        val context = binding.root.context
        binding.setLifecycleOwner(binding.root.context as? LifecycleOwner)

        binding.root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(binding.root, true)
        // Touch exploration is read only when the row binds, so the root is clickable only for
        // binds done while it is off.
        if (binding.root.isTouchExplorationActive()) {
            binding.root.setOnClickListener(null)
            binding.root.isClickable = false
        } else {
            // 统计区域点击进入详情
            binding.root.setOnClickListener { invokeStatsClick(it) }
        }
        // The root and the goal card each get a fresh delegate on every bind, which replaces the
        // one from the previous bind.
        binding.root.attachAccessibilityDelegate()

        binding.goalCard.attachAccessibilityDelegate()
        binding.goalCard.setOnClickListener {
            // Passes the item this row was bound with.
            invokeGoalClick(item, it)
        }

        binding.progressView.progress = item.progress
        binding.goalTv.text = item.readingDurationText

        val formattedDuration = formatReadingTime(context, item.targetMinutes)
        val readingDurationText = context.getString(
            ResR.string.str_home_reading_goal,
            formattedDuration
        )

        // The sentence is drawn in core_color_text_3 and the duration inside it in
        // core_color_text_1.
        val colorPrimary = ContextCompat.getColor(context, CoreR.color.core_color_text_3)
        val colorOnSurface = ContextCompat.getColor(context, CoreR.color.core_color_text_1)

        val readingDurationSpannable = buildHighlightedText(
            fullText = readingDurationText,
            numberText = formattedDuration,
            normalColor = colorPrimary,
            numberColor = colorOnSurface
        )

        binding.readingDurationTv.text = readingDurationSpannable

        binding.streakTv.visibility = if (item.isStreakVisible) View.VISIBLE else View.GONE

        // A hidden streak also gets its text cleared, so a reused view never keeps a previous
        // row's streak.
        if (item.isStreakVisible) {
            val streakDaysText =
                context.getString(ResR.string.str_home_reading_streak_days, item.streakDays)
            val streakSpannable = buildStreakText(streakDaysText, item.streakDays.toString(), binding)
            binding.streakTv.text = streakSpannable
        } else {
            // Clear text when not visible
            binding.streakTv.text = null
        }

        // Applies pending binding changes now rather than on the next frame.
        binding.executePendingBindings()
    }

    /**
     * 统计区域点击回调
     * @param view 被点击的根视图
     */
    private fun invokeStatsClick(view: View) {
        // Does nothing when no stats callback was given.
        onClickStats?.invoke()
    }

    /**
     * 阅读目标卡片点击回调
     * @param item 数据对象
     * @param view 被点击的目标卡片视图
     */
    private fun invokeGoalClick(item: HomeReadingStatsUiState, view: View) {
        onClickGoal?.invoke(item)
    }

    /**
     * 阅读时间高亮文本
     * @param fullText 完整文本
     * @param numberText 高亮数字文本
     * @param normalColor 普通文本颜色
     * @param numberColor 数字颜色
     */
    private fun buildHighlightedText(
        fullText: String,
        numberText: String,
        normalColor: Int,
        numberColor: Int,
    ): SpannableStringBuilder {
        return SpannableStringBuilder(fullText).apply {
            setSpan(ForegroundColorSpan(normalColor), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Only the first occurrence of numberText is emphasized; if it is absent, the whole
            // text keeps the base color. Example: numberText "1 h 30 min" found at index 6 gets
            // colour and bold over 6 until 16.
            val index = fullText.indexOf(numberText)
            if (index >= 0) {
                val endIndex = index + numberText.length
                setSpan(
                    ForegroundColorSpan(numberColor),
                    index,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(StyleSpan(Typeface.BOLD), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * 配置streak天数文本，突出显示数字
     * @param fullText 完整的文本
     * @param numberText 高亮数字文本
     * @param binding 根视图绑定
     */
    private fun buildStreakText(
        fullText: String,
        numberText: String,
        binding: ReadingGoalBindingBase,
    ): SpannableStringBuilder {
        val context = binding.root.context
        val normalColor = ContextCompat.getColor(context, CoreR.color.core_color_text_1)
        val emphasisColor = ContextCompat.getColor(context, CoreR.color.core_color_FF862C) // 橙红色

        return SpannableStringBuilder(fullText).apply {
            setSpan(ForegroundColorSpan(normalColor), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // First match only: for streakDays 1, an earlier "1" anywhere in the sentence would
            // take the emphasis instead of the count.
            val index = fullText.indexOf(numberText)
            if (index >= 0) {
                val endIndex = index + numberText.length
                setSpan(
                    ForegroundColorSpan(emphasisColor),
                    index,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(StyleSpan(Typeface.BOLD), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * 格式化阅读时间字符串
     * @param context 上下文
     * @param minutes 阅读分钟数
     */
    private fun formatReadingTime(context: Context, minutes: Int): String {
        // Splits minutes into whole hours and the rest, then picks one of three strings. Examples:
        // 45 gives the minutes string with 45; 120 gives the hours string with 2; 90 gives the
        // hours-and-minutes string with 1 and 30.
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return when {
            hours == 0 -> {
                context.getString(ResR.string.str_reading_stats_setting_minutes, remainingMinutes)
            }

            remainingMinutes == 0 -> {
                context.getString(ResR.string.str_reading_stats_setting_hours, hours)
            }

            else -> {
                context.getString(
                    ResR.string.str_reading_stats_setting_hours_minutes,
                    hours,
                    remainingMinutes
                )
            }
        }
    }

    /**
     * 附加无障碍代理：清除 collectionItemInfo，获得无障碍焦点时滚动列表到底部
     * @receiver 需要注册代理的视图
     */
    private fun View.attachAccessibilityDelegate() {
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setCollectionItemInfo(null)
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // Posted so the scroll happens after the focus event finishes dispatching.
                    host.post { onStatsRowClick(host) }
                }
            }
        })
    }

    /**
     * 触摸浏览（读屏）是否开启
     * @receiver 用于获取系统服务的视图
     */
    private fun View.isTouchExplorationActive(): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // A missing accessibility service counts as touch exploration being off.
        return manager != null && manager.isTouchExplorationEnabled
    }

    /**
     * 获得无障碍焦点后将外层列表滚动到底部
     * @param host 获得焦点的视图
     */
    private fun onStatsRowClick(host: View) {
        // 向上查找最近的 RecyclerView
        var parent: ViewParent? = host.parent
        // Stops at the first RecyclerView, or when the chain reaches a parent that is not a View,
        // such as the window root.
        while (parent is View && parent !is RecyclerView) {
            parent = parent.parent
        }
        val rv = parent as? RecyclerView ?: return
        // Remaining scroll distance is the total range minus the visible extent minus the current
        // offset. Example: 5000 - 2000 - 2500 = 500, so the list scrolls 500 px down; 0 means it
        // is already at the end.
        val bottom = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent() - rv.computeVerticalScrollOffset()
        if (bottom > 0) rv.scrollBy(0, bottom)
    }

    /**
     * Call with each new state; the adapter holds at most one item, so every change becomes a
     * clear, an insert, nothing, or an in-place update at position 0.
     */
    fun updateUiState(uiState: HomeReadingStatsUiState) {
        val old = this.uiState

        // The state is invisible and nothing is shown, so there is nothing to remove.
        if (!uiState.isVisible && old == null) return

        if (!uiState.isVisible) {
            this.uiState = null
            setData(emptyList())
            return
        }

        if (old == null) {
            this.uiState = uiState
            setData(listOf(uiState))
            return
        }

        // The state equals what is shown (by equals), so no rebind happens.
        if (old == uiState) return

        this.uiState = uiState
        // One item is already shown, so it is updated in place instead of replacing the list.
        updateItem(0, uiState)
    }
}
