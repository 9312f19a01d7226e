/*
 * Shows and hides one loading dialog under a fixed id, so each show pairs with a dismiss from the
 * same owner; the ShowLoadingAction sets cancelability and a dismiss callback.
 */
package com.solviria.app.core.uicommon.dialog.vipdialog

import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.core.R

import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import app.log.ReaderLogger

fun LifecycleOwner.dismissLoadingDialog() {
    VipDialogHelper.dismissVipDialog(this, "common_loading_dialog")
}

fun LifecycleOwner.showLoadingDialog(action: DialogAction.ShowLoadingAction = DialogAction.ShowLoadingAction()) {
    // Cancelability is applied in doOnInit, and the action's onDismiss runs after a debug log on
    // dismiss.
    VipDialogHelper.showVipDialog(this, "common_loading_dialog") {
        // 配置loading对话框的样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoadingDialog)
        
        // 设置布局
        setLayoutRes(R.layout.core_view_loading_dialog)
        
        // 根据配置设置对话框是否可取消
        doOnInit {
            // 根据action中的cancelable设置是否可以取消
            setDialogCancelable(action.cancelable)
        }

    }.apply {
        // Clearing FLAG_DIM_BEHIND leaves the screen undimmed, and NOT_FOCUSABLE with
        // NOT_TOUCH_MODAL lets key input and outside touches reach the window behind; all flags
        // are skipped if dialog is still null here.
        this.dialog?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
        }
    }.doOnDismiss {
        ReaderLogger.debug("LoadingDialogExtensions", "onDismiss")
        action.onDismiss?.invoke()
    }
}
