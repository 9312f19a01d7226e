/*
 * Static binding helpers that push values into views: throttled clicks, collapsible text with a
 * more button, button tint, image loading that toggles a placeholder view, EditText updates that
 * skip identical text, height and visibility. setExpandableText sets the text at once but defers
 * its line check through the view's post queue.
 */
package app.ui.binding

import android.content.res.ColorStateList
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.solviria.app.core.extensions.exceedsMaxLines
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader

/**
 * 常用视图属性的静态设置方法
 */
object ViewBindings {

    /**
     * 设置点击监听器
     */
    @JvmStatic
    fun setClickListener(view: View, clickListener: View.OnClickListener?) {
        // A null listener still installs the throttled handler, which then does nothing on click.
        view.throttleClick { clickListener?.onClick(view) }
    }

    /**
     * 设置可折叠的文本
     */
    @JvmStatic
    fun setExpandableText(
        textView: TextView,
        text: CharSequence?,
        isExpanded: Boolean,
        moreButton: View?,
        maxLines: Int,
    ) {
        textView.text = text ?: ""
        // Deferred so the line check runs on a later UI turn, not before the new text is measured.
        textView.post {
             applyEllipsis(textView, maxLines, moreButton, isExpanded)
        }
    }
    
    private fun applyEllipsis(textView: TextView, maxLines: Int, moreButton: View?, isExpanded: Boolean) {
        val currentText = textView.text
        val exceeds = textView.exceedsMaxLines(currentText, maxLines)

        // With maxLines 3, collapsed text needing 5 lines shows the button and is capped at 3;
        // expanded or 2-line text hides the button and lifts the cap.
        moreButton?.visibility = if (exceeds && !isExpanded) View.VISIBLE else View.GONE
        textView.maxLines = if (!exceeds || isExpanded) Int.MAX_VALUE else maxLines
    }

    /**
     * 设置按钮背景色调
     */
    @JvmStatic
    fun setBackgroundTint(materialButton: MaterialButton, color: Int?) {
        // A null color leaves the existing tint untouched.
        color?.let {
            materialButton.backgroundTintList = ColorStateList.valueOf(it)
        }
    }

    /**
     * 加载图片，并在加载回调中切换占位视图的可见性。
     */
    @JvmStatic
    fun loadImage(imageView: ImageView, imageResData: ImageResData?, placeView: View?) {
        // A null ImageResData falls back to the defaults, so the loader still runs with the
        // default placeholder and error images.
        val resData = imageResData ?: ImageResData()
        // The placeholder view is shown first and hidden on either load outcome.
        placeView?.visibility = View.VISIBLE
        GlideImageLoader.loadImage(
            context = imageView.context,
            imageResource = resData.imageRes,
            imageView = imageView,
            placeholder = resData.placeholder,
            error = resData.error,
            onLoadFailed = { placeView?.visibility = View.GONE },
            onLoadSuccess = { _ -> placeView?.visibility = View.GONE }
        )
    }

    @JvmStatic
    fun setImageResourceOrClear(imageView: ImageView, resId: Int?) {
        // Null and 0 both mean no image; setting transparent clears any previous image.
        if (resId == null || resId == 0) {
            imageView.setImageResource(android.R.color.transparent)
        } else {
            imageView.setImageResource(resId)
        }
    }


    /**
     * 设置EditText的文本
     * 避免循环更新
     */
    @JvmStatic
    fun setTextIfChanged(editText: EditText, text: String?) {
        // Equal text is skipped to avoid loops between the view and its source. A null text never
        // equals the current string, so null always resets to empty.
        if (editText.text.toString() != text) {
            val selectionStart = editText.selectionStart
            editText.setText(text ?: "")
            // The cursor moves to the end of the new text.
            editText.setSelection((text ?: "").length)
        }
    }
    
    /**
     * 动态设置视图高度
     */
    @JvmStatic
    fun setViewHeight(view: View, layoutHeight: Float) {
        // Does nothing when the view has no layout params yet; the Float is truncated, so 48.9
        // becomes 48.
        view.layoutParams?.let { params ->
            params.height = layoutHeight.toInt()
            // Reassigning the params makes the view apply the new height.
            view.layoutParams = params
        }
    }
    
    /**
     * 快速设置可见性
     */
    @JvmStatic
    fun setVisible(view: View, isVisible: Boolean) {
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
