/*
 * Shows footnote HTML in a scrollable PopupWindow, styled from the reader style config and placed
 * above or below the tapped anchor. show builds the view, measures it against screen-size caps and
 * positions it. While the popup is open, later show calls only swap the text through
 * updateContent. Link spans are rebuilt so that clicks reach the listener from
 * setLinkClickListener. Dismissal, whether by dismiss() or by a tap outside, runs
 * onPopupDismissed, which clears the popup and text view so the next show starts fresh.
 */
package com.solviria.app.reader.page.note

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as LinkColorProvider

class FootnotePopup(
    private val activity: Activity,
) {
    private var popup: PopupWindow? = null
    private var textView: TextView? = null
    private var linkClickListener: ((String) -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null

    private fun buildFootnoteText(
        ctx: Context,
        html: String,
    ): CharSequence {
        val spanned =
            Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_LEGACY,
            )

        val builder = SpannableStringBuilder(spanned)
        val spans =
            builder.getSpans(
                0,
                builder.length,
                URLSpan::class.java,
            )

        // In-document anchors (a url starting with '#') lose their link. Every other URL span is
        // swapped for a subclass at the same range and with the same flags. Spans with a null url
        // stay as parsed.
        spans.forEach { urlSpan ->
            val url = urlSpan.url
            if (url != null && url.startsWith("#")) {
                // 移除文内锚点链接
                builder.removeSpan(urlSpan)
            } else if (url != null) {
                val start = builder.getSpanStart(urlSpan)
                val end = builder.getSpanEnd(urlSpan)
                val flags = builder.getSpanFlags(urlSpan)
                builder.removeSpan(urlSpan)
                builder.setSpan(
                    object : URLSpan(url) {
                        // The listener is read on each click, so a listener set after the text was
                        // built still applies. With no listener set, URLSpan's default handling
                        // runs.
                        override fun onClick(widget: View) {
                            val listener = linkClickListener
                            if (listener != null) listener(url) else super.onClick(widget)
                        }
                    },
                    start,
                    end,
                    flags,
                )
            }
        }

        return builder
    }

    /**
     * 创建内容视图
     */
    private fun createContentView(content: NativeNavigatorFragment.FootnoteContent): View {
        val ctx = activity
        // This is 16dp of padding in pixels, for example 44 px at density 2.75.
        val padding = (16 * ctx.resources.displayMetrics.density).toInt()

        val textView =
            TextView(ctx).apply {
                setPadding(padding, padding, padding, padding)
                textSize = LinkColorProvider.getTextSize()
                setTextColor(LinkColorProvider.getTextColor())
                text = buildFootnoteText(ctx, content.html)
                movementMethod = LinkMovementMethod.getInstance()
            }

        // Kept so that updateContent can replace the text without rebuilding the popup.
        this.textView = textView

        return ScrollView(ctx).apply {
            addView(textView)
            isVerticalScrollBarEnabled = true
            // 设置ScrollView背景色
            setBackgroundColor(LinkColorProvider.getBackgroundColor())
        }
    }

    /**
     * 计算 PopupWindow 位置
     */
    private fun calculatePlacement(
        parent: View,
        anchor: Rect,
        popup: PopupWindow,
    ): Triple<Int, Int, Int> {
        // Opens downward when the space below fits the popup or is at least as large as the space
        // above. Upward, the offset is measured from the screen bottom under BOTTOM gravity, so
        // the popup ends 24 px above the anchor. With screenH 2000, anchor top 1500 and bottom
        // 1550, and a popup of 800, spaceBelow is 450 < 800 and spaceAbove is 1500, so y = 2000 -
        // 1500 + 24 = 524. x is always 0.
        val screenH = parent.context.resources.displayMetrics.heightPixels
        val popupH = popup.height
        val spaceBelow = screenH - anchor.bottom
        val spaceAbove = anchor.top
        val margin = 24

        val shouldDownward = spaceBelow >= popupH || spaceBelow >= spaceAbove

        val yOffset =
            if (shouldDownward) {
                anchor.bottom + margin
            } else {
                screenH - anchor.top + margin
            }

        val gravity =
            if (shouldDownward) {
                Gravity.TOP or Gravity.START
            } else {
                Gravity.BOTTOM or Gravity.START
            }

        return Triple(0, yOffset, gravity)
    }

    /**
     * 显示注脚弹窗
     */
    fun show(
        parent: View,
        content: NativeNavigatorFragment.FootnoteContent,
        anchorRect: Rect,
    ) {
        // A second show while the popup is open only swaps the text; the position and size stay as
        // first computed.
        if (popup?.isShowing == true) {
            updateContent(content)
            return
        }

        val contentView = createContentView(content)

        // The caps are 90% of screen width and 60% of screen height, for example 972 x 1440 on a
        // 1080 x 2400 screen. AT_MOST lets short footnotes measure smaller.
        val widthConstraint = (parent.context.resources.displayMetrics.widthPixels * 0.9f).toInt()
        val heightConstraint = (parent.context.resources.displayMetrics.heightPixels * 0.6f).toInt()

        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(widthConstraint, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(heightConstraint, View.MeasureSpec.AT_MOST),
        )

        val popupWidth = contentView.measuredWidth.coerceAtMost(widthConstraint)
        val popupHeight = contentView.measuredHeight.coerceAtMost(heightConstraint)

        // A zero measurement falls back to WRAP_CONTENT. The popup is focusable and
        // outside-touchable, so a tap outside dismisses it and fires onPopupDismissed.
        val createdPopup =
            PopupWindow(
                contentView,
                if (popupWidth > 0) popupWidth else ViewGroup.LayoutParams.WRAP_CONTENT,
                if (popupHeight > 0) popupHeight else ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
            ).apply {
                isOutsideTouchable = true
                setBackgroundDrawable(
                    ColorDrawable(LinkColorProvider.getBackgroundColor()),
                )
                elevation = 16f
                setOnDismissListener {
                    this@FootnotePopup.onPopupDismissed()
                }
            }

        // An empty anchor rect gives no position to follow, so the popup is centred.
        if (anchorRect.isEmpty) {
            createdPopup.showAtLocation(
                parent,
                Gravity.CENTER,
                0,
                0,
            )
        } else {
            val (x, y, gravity) = calculatePlacement(parent, anchorRect, createdPopup)
            createdPopup.showAtLocation(parent, gravity, x, y)
        }

        // Stored only after showing; isShowing on this reference decides the update-in-place
        // branch above.
        popup = createdPopup
    }

    /**
     * 更新内容
     */
    fun updateContent(content: NativeNavigatorFragment.FootnoteContent) {
        // Does nothing before the first show or after dismissal has cleared textView. Style values
        // are re-read, so config changes apply.
        textView?.let { tv ->
            val ctx = tv.context
            tv.text = buildFootnoteText(ctx, content.html)
            tv.textSize = LinkColorProvider.getTextSize()
            tv.setTextColor(LinkColorProvider.getTextColor())
        }
    }

    /**
     * 设置链接点击监听器
     */
    fun setLinkClickListener(listener: ((String) -> Unit)?) {
        linkClickListener = listener
    }

    fun setDismissListener(listener: (() -> Unit)?) {
        dismissListener = listener
    }

    /**
     * 关闭弹窗
     */
    fun dismiss() {
        popup?.dismiss()
    }

    private fun onPopupDismissed() {
        // The dismiss listener runs before the references are cleared, and a null popup makes the
        // next show build a new window.
        dismissListener?.invoke()
        popup = null
        textView = null
    }
}

// Footnote text size (sp), text and background colours follow the native reader's style config.
private fun LinkColorProvider.getTextSize(): Float = textSize.toFloat()
private fun LinkColorProvider.getTextColor(): Int = textColor
private fun LinkColorProvider.getBackgroundColor(): Int = bgColor
