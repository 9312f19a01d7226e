/*
 * Shows an app upgrade prompt with the new version, the release notes, an update button and a
 * cancel button that is hidden for forced updates. Callers build it with newInstance, set
 * onUpdateClick and onCancelClick, and push download progress through updateDownloadState. Each
 * state is stored even while no view exists. onViewCreated replays the stored state, so a
 * recreated view shows the latest progress. viewCreated is true only between onViewCreated and
 * onDestroyView, and it gates all rendering.
 */
package com.solviria.app.widget

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import app.binding3.ButtonProgressBinding
import app.gesture.GestureDismissData
import app.log.ReaderLogger

class AppUpgradeDialog : BaseBindingDialog<ButtonProgressBinding>() {

    //更新回调
    var onUpdateClick: (() -> Unit)? = null

    //取消回调，关闭弹窗
    var onCancelClick: (() -> Unit)? = null

    // 记录当前界面销毁状态
    private var viewCreated : Boolean = false

    // 记录最新的下载状态
    private var downloadState: ApkDownloadState = ApkDownloadState.Idle

    companion object {
        fun newInstance(
            version : String,
            content : String,
            forceUpdate : Boolean
        ) : AppUpgradeDialog {
            // Values go into the arguments bundle rather than fields, so they survive when the
            // system recreates the fragment.
            return AppUpgradeDialog().apply {
                arguments = bundleOf(
                    "version" to version,
                    "content" to content,
                    "forceUpdate" to forceUpdate
                )
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.view_upgrade_progress_dialog

    override fun initWindow() {
        // Back press and outside touches never close it. With forceUpdate set, the cancel button
        // is hidden too, so the dialog cannot close itself.
        isCancelable = false
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun setupSize() {
        super.setupSize()
        // 强制设置弹窗尺寸（全屏宽度、自动高度）
        dialog?.window?.apply {
            // The attributes are reassigned, not only changed in place, so that the window applies
            // the new size.
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun bindViews() {
        // Missing arguments fall back to an empty string and forceUpdate to false, which leaves
        // cancel visible.
        val version = requireArguments().getString("version") ?: ""
        val content = requireArguments().getString("content") ?: ""
        val forceUpdate = requireArguments().getBoolean("forceUpdate")

        binding.subtitle.text = String.format(getString(com.solviria.app.resource.R.string.str_new_version), version)
        binding.title.text = content
        binding.tvCancel.isVisible = !forceUpdate
        // The dialog is dismissed first, and only then is the cancel callback run.
        binding.tvCancel.throttleClick { dismiss().also { onCancelClick?.invoke() } }
        binding.btnUpdate.throttleClick { onUpdateClick?.invoke() }
    }

    override fun getGestureDismissData(): GestureDismissData = GestureDismissData()

    override fun onDestroyView() {
        viewCreated = false
        ReaderLogger.debug(javaClass.simpleName, "onDestroyView: stop rendering download state")
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        ReaderLogger.debug(javaClass.simpleName, "onViewCreated: restore latest download state")
        // Renders any state that arrived while the view was absent, for example a Downloading
        // state pushed before the dialog was shown.
        updateDownloadState(downloadState)
    }

    @SuppressLint("SetTextI18n")
    fun updateDownloadState(state: ApkDownloadState){
        // The state is saved before the guard, so updates made while detached are not lost.
        downloadState = state
        if(!viewCreated || !isAdded) return

        // For example, Downloading(progress = 42) hides the button, shows the container, sets the
        // bar to 42 and shows "42%". Success, cancel and idle all bring back the plain update
        // button.
        when(state) {
            ApkDownloadState.Idle,
            ApkDownloadState.Canceled,
            is ApkDownloadState.DownloadSuccess -> {
                binding.btnUpdate.isVisible = true
                binding.btnUpdate.text = getString(com.solviria.app.resource.R.string.str_upgrade_now)
                binding.container.isVisible = false
            }
            is ApkDownloadState.DownloadFailed -> {
                binding.btnUpdate.isVisible = true
                binding.btnUpdate.text = getString(com.solviria.app.resource.R.string.str_dowload_failed)
                binding.container.isVisible = false
            }
            is ApkDownloadState.Downloading -> {
                binding.btnUpdate.isVisible = false
                binding.container.isVisible = true
                binding.progress.progress = state.progress
                binding.message.text = "${state.progress}%"
            }
        }
    }
}
