package com.solviria.app.page.about

import android.app.Activity
import androidx.lifecycle.viewModelScope
import app.links.AppLinksConfig
import app.log.ReaderLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.manager.AppUpdateManager
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * What the About page shows: the app version, whether a newer one exists (its name and notes),
 * and the state of the APK download the update button starts.
 */
data class AboutUiState(
    val versionName: String = "",
    val showUpdate: Boolean = false,
    val newVersionName: String = "",
    val upgradeDesc: String = "",
    val downloadApkState: ApkDownloadState = ApkDownloadState.Idle,
)

/**
 * About page: version info from the upgrade repository (checked again when the page opens) and
 * the update action (store page or APK download, by channel, through AppUpdateManager).
 */
class AboutViewModel(
    private val upgradeRepository: IUpgradeRepository,
    private val appLinksConfig: AppLinksConfig,
) : BaseViewModel() {

    val uiState: StateFlow<AboutUiState> = combine(
        upgradeRepository.appVersionInfo,
        upgradeRepository.downloadApkState,
    ) { info, downloadState ->
        AboutUiState(
            versionName = info?.appVersionName.orEmpty(),
            showUpdate = info?.hasHigherVersion == true,
            newVersionName = info?.upgradeVersionName.orEmpty(),
            upgradeDesc = info?.upgradeDesc.orEmpty(),
            downloadApkState = downloadState,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AboutUiState())

    /** Path of a downloaded APK, once per finished download: the page installs it. */
    val toastEvents: SharedFlow<String> = upgradeRepository.installEvent

    init {
        viewModelScope.launch {
            upgradeRepository.loadLocalUpgradeInfo()
            upgradeRepository.checkAppVersion()
        }
    }

    /** A download already running is not started twice. */
    fun startInstallApk(activity: Activity) {
        if (upgradeRepository.downloadApkState.value is ApkDownloadState.Downloading) return
        ReaderLogger.info(tag, "startInstallApk: newVersion=${uiState.value.newVersionName}")
        viewModelScope.launch {
            AppUpdateManager.performUpdate(activity, appLinksConfig.apkDownloadUrl, upgradeRepository)
        }
    }
}
