/*
 * Shows the app version and, when an update is available, the new version's name and description,
 * all driven by the view model's uiState flow. Tapping the update button logs an analytics event
 * and asks the view model to start the install, while the download state swaps the button for a
 * progress bar. APK paths arriving on toastEvents are installed directly, or, on Android O and
 * above without install permission, parked in apkFile and retried in onResume. A gesture handler
 * on the version text leads through a password dialog to the debug page.
 */
package com.solviria.app.page.about

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import analytics.AnalyticsManager
import androidx.lifecycle.lifecycleScope
import app.about.AboutEventLogger
import app.binding3.AboutBinding
import app.config2.BasePackageConfigProvider
import app.image.source.NavigationUiState
import app.log.ReaderLogger
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.ApkInstaller
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.page.debug.DebugActivity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File

/**
 * Application about page used to inspect version information.
 */
class AboutActivity : BaseVMActivity<AboutBinding, AboutViewModel>(com.solviria.app.R.layout.activity_about) {

    companion object {
        fun navigationState(): NavigationUiState =
            NavigationUiState(AboutActivity::class.java)
    }

    override fun getBindingVariableId(): Int = 3

    override fun initVMData() {
        lifecycleScope.launch {
            // collectLatest cancels an unfinished render if a newer state arrives; null states are
            // skipped.
            viewModel.uiState.collectLatest { state ->
                state?.let {
                    binding.versionName.text = it.versionName
                    if (it.showUpdate) {
                        binding.layoutNewVersion.visibility = View.VISIBLE
                        // The new version name is substituted into the localized format string.
                        binding.tvNewVersion.text = String.format(getString(com.solviria.app.resource.R.string.str_new_version), it.newVersionName)
                        binding.tvUpgradeDesc.text = it.upgradeDesc
                    } else {
                        binding.layoutNewVersion.visibility = View.GONE
                    }
                    renderDownloadState(it.downloadApkState)
                }
            }
        }

        lifecycleScope.launch {
            // Empty paths are ignored, so only a non-empty emission starts an install.
            viewModel.toastEvents.collectLatest { filePath ->
                if (filePath.isNotEmpty()) {
                    installApk(filePath)
                }
            }
        }
    }

    private fun installApk(apkPath: String) {
        // From API 26, installing APKs needs a per-app user grant, so the path is saved in apkFile
        // and the settings screen is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            apkFile = File(apkPath)
            ApkInstaller.openInstallPermissionSettings(this)
        } else {
            ApkInstaller.install(this, File(apkPath))
        }
    }

    private var updateChecker: DebugEntryGestureHandler? = null

    override fun onPause() {
        // Resets the gesture handler and closes any leftover password dialog, which uses the same
        // tag as in initViews.
        updateChecker?.reset()
        // 直接关闭任何残留的 debug 弹窗
        VipDialogHelper.dismissVipDialog(this, "debug_entry_password")
        super.onPause()
    }

    private var apkFile: File? = null
    override fun onResume() {
        super.onResume()
        apkFile?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
                // apkFile is cleared before installing so later resumes do not install again. If
                // permission is still missing, the file stays pending for the next resume.
                apkFile = null
                ApkInstaller.install(this, it)
            }
        }
    }

    override fun initViews() {
        updateChecker = DebugEntryGestureHandler(binding.versionName) {
            // On a correct password, the dialog is dismissed by its tag before the debug page
            // opens.
            showDebugPasswordDialog(viewModel) {
                VipDialogHelper.dismissVipDialog(this, "debug_entry_password")
                ReaderLogger.debug("AboutActivity", "调试口令验证通过，进入调试页面")
                app.image.source.NavigationLauncher.startActivity(DebugActivity.route(), this@AboutActivity)
            }
        }

        binding.icpFilingText.apply {
            // The filing text is shown only when the package config enables it.
            visibility = if (BasePackageConfigProvider.getConfig().showIcpFilingNumber) View.VISIBLE else View.GONE
        }

        binding.btnUpdate.throttleClick {
            // Reads newVersionName from the current snapshot of uiState, not from a collected
            // emission.
            AnalyticsManager.getTypedService(AboutEventLogger::class.java).logUpdateClick(viewModel.uiState.value.newVersionName)
            viewModel.startInstallApk(this)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun renderDownloadState(state: ApkDownloadState) {
        // Idle, Canceled and DownloadSuccess all show the upgrade button again, so the install can
        // be retried after a success.
        when (state) {
            ApkDownloadState.Idle,
            ApkDownloadState.Canceled,
            is ApkDownloadState.DownloadSuccess -> {
                binding.btnUpdate.visibility = View.VISIBLE
                binding.btnUpdate.text = getString(com.solviria.app.resource.R.string.str_upgrade_now)
                binding.layoutDownloading.visibility = View.GONE
            }

            is ApkDownloadState.Downloading -> {
                binding.btnUpdate.visibility = View.GONE
                binding.layoutDownloading.visibility = View.VISIBLE
                // The same progress value drives the bar and the label. For example, 42 sets the
                // bar to 42 and shows "42%".
                binding.progressBar.progress = state.progress
                binding.tvProgress.text = "${state.progress}%"
            }

            is ApkDownloadState.DownloadFailed -> {
                binding.btnUpdate.visibility = View.VISIBLE
                // After a failure the button stays visible with failure text and still calls
                // startInstallApk when tapped.
                binding.btnUpdate.text = getString(com.solviria.app.resource.R.string.str_dowload_failed)
                binding.layoutDownloading.visibility = View.GONE
            }
        }
    }
}
