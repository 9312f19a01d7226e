/*
 * Shows an in-app upgrade dialog over the top activity and carries the user from confirmation
 * through APK download to installation. The repository's upgrade event, or any change of top
 * activity, leads to checkAndShowUpgradeDialog, which shows the dialog only when the top activity
 * can host it. Otherwise it clears the event's handled flag so a later trigger retries. Download
 * states from the repository update the open dialog, and a success state dismisses it and starts
 * installApk. When the install permission is missing, the APK path is kept in pendingApkFile, and
 * handleForeground installs it once the permission is granted.
 */
package com.solviria.app.di.lifecycle

import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import analytics.AnalyticsManager
import app.links.AppLinksConfig
import app.log.ReaderLogger
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.ApkInstaller
import com.solviria.app.data.manager.AppUpdateManager
import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.data.repository.upgrade.INoUpgradeDialog
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import com.solviria.app.data.usecase.PrivacyPolicyUseCase
import com.solviria.app.widget.AppUpgradeDialog
import tracking.UpgradeAnalytics
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lifecycle.LifecycleTask

/**
 * App 升级弹窗生命周期任务
 *
 * 监听升级信息并展示升级弹窗。
 */
class AppUpgradeDialogTask(
    private val applicationScope: CoroutineScope,
    private val upgradeRepository: IUpgradeRepository,
    private val privacyPolicyUseCase: PrivacyPolicyUseCase,
    private val appLinksConfig: AppLinksConfig
) : LifecycleTask {

    companion object {
        private const val TAG = "AppUpgradeDialogTask"
    }

    /**
     * The dialog currently shown. While it is null, download states are ignored, so installation
     * is only triggered while a dialog exists. It is cleared on download success, on cancel and
     * when showing fails.
     */
    private var dialog: AppUpgradeDialog? = null
    /**
     * Only the class of the last logged state is kept, so a run of states of one class is logged
     * once rather than on every emission.
     */
    private var lastDownloadStateClass: kotlin.reflect.KClass<*>? = null

    /** 待安装的 APK 文件（等待"允许安装来自此来源"权限返回） */
    private var pendingApkFile: File? = null

    /**
     * All listeners and collectors are registered at construction and live as long as
     * applicationScope.
     */
    init {
        // 监听 Activity 变化
        ActivityTracker.addListener {
            ReaderLogger.debug(TAG, "onActivityChanged")
            // A change of top activity retries any event that was deferred because the previous
            // activity could not host the dialog.
            checkAndShowUpgradeDialog()
        }

        // 收到更新事件 → 检查并展示弹窗
        applicationScope.launch {
            // This collector runs on the scope's default dispatcher, but the dialog itself is only
            // created inside the decor-view post in showUpgradeDialog.
            upgradeRepository.upgradeDialogInfoEvent.collect {
                ReaderLogger.info(TAG, "upgradeDialogInfoEvent")
                checkAndShowUpgradeDialog()
            }
        }

        // APK 下载状态变化 → 更新弹窗 UI (on the main thread, which the dialog's views require)
        applicationScope.launch(Dispatchers.Main) {
            upgradeRepository.downloadApkState.collect { state ->
                if (dialog == null) return@collect
                if (state::class != lastDownloadStateClass) {
                    ReaderLogger.debug(TAG, "downloadApkState: $state")
                    lastDownloadStateClass = state::class
                }
                dialog?.updateDownloadState(state)
                if (state is ApkDownloadState.DownloadSuccess) {
                    ReaderLogger.info(TAG, "downloadApk success, dismiss dialog and install: ${state.filePath}")
                    // If dismiss throws, dialog is not cleared, but the install below still runs
                    // either way.
                    try {
                        dialog?.dismiss()
                        dialog = null
                    } catch (e: Exception) {
                        ReaderLogger.error(TAG, "downloadApk success,install exception!", e)
                    }
                    installApk(state.filePath)
                }
            }
        }
    }

    /**
     * 检查 Activity 是否可安全弹窗。
     */
    private fun canShowDialog(activity: AppCompatActivity): Boolean {
        // A finishing or destroyed activity must not be given a new fragment dialog.
        if (activity.isFinishing || activity.isDestroyed) {
            ReaderLogger.debug(TAG, "canShowDialog: false, activity invalid, finishing=${activity.isFinishing}, destroyed=${activity.isDestroyed}, activity=${activity::class.java.simpleName}")
            return false
        }
        // An activity that is only CREATED fails this check, and STARTED or RESUMED passes.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            ReaderLogger.debug(TAG, "canShowDialog: false, lifecycle=${activity.lifecycle.currentState}, activity=${activity::class.java.simpleName}")
            return false
        }
        return true
    }

    /**
     * 检查是否有升级信息需要显示，若有则展示对应弹窗。
     */
    private fun checkAndShowUpgradeDialog() {
        val upgradeDialogInfoEvent = upgradeRepository.upgradeDialogInfoEvent.value
        // Content is returned only while the event is unhandled. Each early return below calls
        // setHandled(false) so the same content can be shown on the next trigger.
        val data = upgradeDialogInfoEvent.getContentIfNotHandled() ?: return
        ReaderLogger.info(TAG, "checkAndShowUpgradeDialog: version=${data.version}, innerVersion=${data.innerVersion}, forceUpdate=${data.forceUpdate}")

        val activity = ActivityTracker.getTopActivity()
        // This also covers a null top activity, which is not an AppCompatActivity.
        if (activity !is AppCompatActivity) {
            ReaderLogger.warn(TAG, "checkAndShowUpgradeDialog: defer, topActivity=$activity is not AppCompatActivity")
            upgradeDialogInfoEvent.setHandled(false)
            return
        }
        // An activity that implements INoUpgradeDialog can veto the dialog for as long as it stays
        // on top.
        if (activity is INoUpgradeDialog && !activity.shouldShowUpgradeDialog()) {
            ReaderLogger.debug(TAG, "checkAndShowUpgradeDialog: defer, activity=${activity::class.java.simpleName} blocks upgrade dialog")
            upgradeDialogInfoEvent.setHandled(false)
            return
        }
        if (!canShowDialog(activity)) {
            ReaderLogger.warn(TAG, "checkAndShowUpgradeDialog: defer, activity not ready, activity=${activity::class.java.simpleName}")
            upgradeDialogInfoEvent.setHandled(false)
            return
        }

        showUpgradeDialog(activity, data)
    }

    /**
     * 安装 APK，兼容 Android 8.0+ 安装权限。
     */
    private fun installApk(apkPath: String) {
        // The install uses whichever activity is on top now, which may differ from the one that
        // showed the dialog.
        val activity = ActivityTracker.getTopActivity()
        if (activity == null) {
            ReaderLogger.warn(TAG, "installApk: skip, no current activity, apkPath=$apkPath")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0+ the app needs the "install unknown apps" permission. Without it the
            // path is saved and the settings request is made, and handleForeground finishes the
            // install after the user returns.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                ReaderLogger.info(TAG, "installApk: need install permission, save pending apk=$apkPath")
                pendingApkFile = File(apkPath)
                ApkInstaller.requestInstallPermission(activity)
                return
            }
        }

        ReaderLogger.info(TAG, "installApk: start install, apkPath=$apkPath")
        // Reached below Android 8.0, or when the permission is already granted.
        ApkInstaller.install(activity, File(apkPath))
    }

    /**
     * 展示升级提示弹窗
     */
    private fun showUpgradeDialog(activity: AppCompatActivity, upgradeDialogInfo: UpgradeDialogInfo) {
        ReaderLogger.info(TAG, "showUpgradeDialog: schedule post, activity=${activity::class.java.simpleName}, version=${upgradeDialogInfo.version}")

        activity.window?.decorView?.post {
            // This is checked again because the activity may have stopped or finished between
            // scheduling the post and running it.
            if (!canShowDialog(activity)) {
                ReaderLogger.warn(TAG, "showUpgradeDialog: post defer, activity not ready, activity=${activity::class.java.simpleName}")
                upgradeRepository.upgradeDialogInfoEvent.value.setHandled(false)
                return@post
            }
            ReaderLogger.info(TAG, "showUpgradeDialog: show dialog, version=${upgradeDialogInfo.version}")

            AnalyticsManager.getTypedService(UpgradeAnalytics::class.java).trackUpgradeShow(upgradeDialogInfo.version)

            dialog = AppUpgradeDialog.newInstance(
                version = upgradeDialogInfo.version,
                content = upgradeDialogInfo.content,
                forceUpdate = upgradeDialogInfo.forceUpdate
            )
            // The update runs in applicationScope so it outlives the dialog. Its progress comes
            // back through the downloadApkState collector in init.
            dialog?.onUpdateClick = {
                ReaderLogger.info(TAG, "upgradeDialog onConfirmClick: version=${upgradeDialogInfo.version}")
                AnalyticsManager.getTypedService(UpgradeAnalytics::class.java).trackUpgradeConfirm(upgradeDialogInfo.version)
                applicationScope.launch {
                    AppUpdateManager.performUpdate(
                        activity,
                        appLinksConfig.apkDownloadUrl,
                        upgradeRepository
                    )
                }
            }

            // Clearing the field makes the collector ignore any further download states after the
            // download is cancelled.
            dialog?.onCancelClick = {
                ReaderLogger.info(TAG, "upgradeDialog onCancelClick: version=${upgradeDialogInfo.version}")
                dialog = null
                upgradeRepository.cancelDownloadAPk()
            }

            // runCatching turns an exception from show into false. If dialog is null, the post
            // ends without recording anything.
            val showResult = dialog?.let { d -> runCatching { d.show(activity.supportFragmentManager, "AppUpgradeDialog") }.isSuccess } ?: return@post
            if (showResult) {
                ReaderLogger.info(TAG, "showUpgradeDialog: showDialog committed, update check record, innerVersion=${upgradeDialogInfo.innerVersion}")
                // The innerVersion is recorded only after show succeeded, so a failed attempt does
                // not mark this version as prompted.
                applicationScope.launch {
                    upgradeRepository.updateAppUpgradeCheckRecord(upgradeDialogInfo.innerVersion)
                }
            } else {
                ReaderLogger.warn(TAG, "showUpgradeDialog: showDialog failed, reset handled flag, version=${upgradeDialogInfo.version}")
                // The flag is reset so the next activity change or event retries showing the
                // dialog.
                upgradeRepository.upgradeDialogInfoEvent.value.setHandled(false)
                dialog = null
            }
        }
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        ReaderLogger.info(TAG, "handleForeground: isFirstForeground=$isFirstForeground")
        // Both calls run in one coroutine, so on the first foreground the local info is loaded
        // before the version check starts.
        applicationScope.launch {
            if (isFirstForeground) {
                upgradeRepository.loadLocalUpgradeInfo()
            }
            upgradeRepository.checkAppVersion()
        }

        // 若之前有待安装的 APK（等待"允许安装来自此来源"权限），回到前台后自动安装
        pendingApkFile?.let { file ->
            val activity = ActivityTracker.getTopActivity()
            if (activity == null) {
                ReaderLogger.warn(TAG, "handleForeground: pending apk install defer, no current activity")
                // This early return skips only the pending install, because the version-check
                // coroutine has already been launched. The pending file is kept for a later
                // foreground.
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.packageManager.canRequestPackageInstalls()) {
                ReaderLogger.info(TAG, "handleForeground: resume pending apk install, path=${file.absolutePath}")
                // The field is cleared before installing, so each saved APK is installed at most
                // once through this path.
                pendingApkFile = null
                ApkInstaller.install(activity, file)
            } else {
                // The pending file is kept until a foreground in which the permission has been
                // granted.
                ReaderLogger.debug(TAG, "handleForeground: pending apk wait for install permission")
            }
        }
    }

    /**
     * Going to the background only logs. Neither the pending APK nor the dialog is touched.
     */
    override fun handleBackground() {
        ReaderLogger.info(TAG, "handleBackground")
    }
}
