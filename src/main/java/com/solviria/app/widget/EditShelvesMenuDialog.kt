/*
 * Shows a shelf-editing menu at the bottom of the screen, bound to the HomeViewModel it shares
 * with its parent fragment. initWindow disables dimming and lets touches outside the dialog reach
 * the window below, so the screen behind stays usable. Each onStart places the window at the
 * bottom with a slide-up animation, then reports the content height through onHeightChanged.
 * isShowing finds the dialog by a fixed tag, so it only works when the dialog was shown with that
 * tag.
 */
package com.solviria.app.widget

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.solviria.app.R
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.page.home.HomeViewModel
import app.binding3.HomeLinearBaseBinding
import app.gesture.GestureDismissData

class EditShelvesMenuDialog : BaseBindingDialog<HomeLinearBaseBinding>() {

    /**
     * Receives the root view's height in pixels once per onStart, right away or after the next
     * layout pass.
     */
    var onHeightChanged: ((Int) -> Unit)? = null

    // 与父Fragment共享HomeViewModel
    private val homeViewModel: HomeViewModel by viewModels(ownerProducer = { requireParentFragment() })

    companion object {}

    override fun getGestureDismissData(): GestureDismissData = GestureDismissData()

    override fun getLayoutId() = R.layout.dialog_shelves_edit_menu

    override fun onDialogAttached() {
        super.onDialogAttached()
    }

    override fun initWindow() {
        //调整系统栏
        dialog?.window?.apply {
            // 允许View延伸到导航栏区域
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            // This assignment replaces all earlier UI visibility flags instead of adding to them.
            decorView.systemUiVisibility = flags

            // 绘制系统栏背景，取消半透明导航栏
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            // 取消背景变暗，弹窗外的触摸事件交给下层窗口
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With FLAG_NOT_TOUCH_MODAL, touches outside the dialog's bounds are sent to the
            // windows behind it.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
    }

    override fun bindViews() {
        // Lets LiveData used in the layout expressions update with the view's lifecycle.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = homeViewModel
    }

    /**
     * 弹窗显示时的外观设置
     */
    override fun onStart() {
        super.onStart()
        // 设置弹窗在底部
        dialog?.window?.apply {
            // 1. 设置重力为底部
            setGravity(Gravity.BOTTOM)
            // 2. 自定义进入动画（底部弹出）
            setWindowAnimations(R.style.DialogEnterFromBottomToUpAnim)
            // 3. 背景不变暗
            setDimAmount(0f) // 取消默认阴影
        }

        binding.root.apply {
            // A view that is already laid out with no pending layout already has its final height,
            // so the height can be read directly.
            if (this.isLaidOut && !this.isLayoutRequested) {
                // 布局已完成，直接获取高度
                onHeightChanged?.invoke(binding.root.height)
            }else {
                // 布局未完成，添加监听
                this.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    // The listener removes itself on the first layout, so one onStart reports the
                    // height only once.
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        // 移除监听（避免重复触发）
                        v.removeOnLayoutChangeListener(this)

                        // 获取测量后的高度
                        onHeightChanged?.invoke(v.height)
                    }
                })
            }
        }
    }


    fun isShowing(fragmentManager: FragmentManager): Boolean {
        // The tag must match the one passed when the dialog is shown, or this returns false.
        val fragment = fragmentManager.findFragmentByTag("EditShelvesMenuDialog")
        return fragment is DialogFragment && fragment.isAdded
    }

    fun setOnDismiss(o: (() -> Unit)?) {
        setDismissCallback(o)
    }
}
