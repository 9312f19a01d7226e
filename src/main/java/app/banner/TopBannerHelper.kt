/*
 * Shows a full-width banner at the top of an activity's decor view. It slides the banner down into
 * place, and on a tap slides it back up and removes it. show inflates and attaches the view, then
 * posts slideIn so that the measured height is known. Callers can also pass the view that show
 * returned to slideOut themselves.
 */
package app.banner

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import app.binding4.PermissionExplanationBinding
import com.blankj.utilcode.util.BarUtils

/**
 * 顶部通知条Helper
 */
object TopBannerHelper {

    fun show(activity: Activity, title: String?, content: String?): View? {
        // Returns null without adding anything when the decor view is not a ViewGroup.
        val parentView = activity.window.decorView as? ViewGroup ?: return null
        val binding = PermissionExplanationBinding.inflate(
            LayoutInflater.from(activity),
            parentView,
            false
        )
        title?.let { binding.contentView.text = it }
        content?.let { binding.titleView.text = it }
        // Top padding is replaced by BarUtils.getStatusBarHeight() while the other sides keep the
        // layout's values.
        binding.root.setPadding(
            binding.root.paddingLeft,
            BarUtils.getStatusBarHeight(),
            binding.root.paddingRight,
            binding.root.paddingBottom
        )
        // MATCH_PARENT width with Gravity.TOP pins the banner to the top edge across the full
        // width, and its height comes from its content.
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.TOP
        binding.root.layoutParams = layoutParams

        // 添加到parentView顶部，初始不可见
        binding.root.visibility = View.INVISIBLE
        parentView.addView(binding.root)

        binding.root.setOnClickListener {
            dismissOnTap(binding.root, it)
        }

        // 动画进入
        binding.root.post {
            // Posting runs this after layout, when the height has been measured; read earlier, the
            // height would be 0 and the banner would not start off-screen.
            slideIn(binding.root)
        }

        return binding.root
    }

    private fun slideIn(banner: View) {
        // Starts the banner one full height above its place, for example at -120 for a 120 px
        // banner, then makes it visible and eases it down to 0 over 300 ms.
        banner.translationY = -banner.height.toFloat()
        banner.visibility = View.VISIBLE
        banner.animate()
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun slideOut(view: View) {
        // Returns early if the view has no ViewGroup parent, for example after it has already been
        // removed.
        val parent = view.parent as? ViewGroup ?: return
        view.animate()
            .translationY(-view.height.toFloat())
            .setDuration(300)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // Removal waits until the 300 ms slide-up ends, so the view stays in the hierarchy
                // while it animates out.
                parent.removeView(view)
            }.start()
    }

    private fun dismissOnTap(banner: View, view: View) {
        slideOut(banner)
    }
}
