package com.solviria.app.page.about

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.lifecycle.viewModelScope
import app.links.AppLinksConfig
import app.log.ReaderLogger
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.UrlOpener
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

    /**
     * The debug page's pass phrase is not part of this source tree, so the entry is decided by the
     * build: a debuggable build lets it through, a release build never opens the debug page.
     */
    fun isDebugEntryAllowed(context: Context, passPhrase: String): Boolean {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        ReaderLogger.info(tag, "isDebugEntryAllowed: debuggable=$debuggable, entered=${passPhrase.length} chars")
        return debuggable
    }

    /** The links under the version: terms of use, privacy policy, and the ICP filing lookup. */
    fun openTermsOfUse() {
        UrlOpener.openUrl(BaseApp.getInstance(), appLinksConfig.termOfService)
    }

    fun openPrivacyPolicy() {
        UrlOpener.openUrl(BaseApp.getInstance(), appLinksConfig.privacyPolicy)
    }

    /** The public lookup of ICP filing numbers (the text shows only where the build files one). */
    fun openIcpFiling() {
        UrlOpener.openUrl(BaseApp.getInstance(), ICP_FILING_LOOKUP_URL)
    }

    /** A download already running is not started twice. */
    fun startInstallApk(activity: Activity) {
        if (upgradeRepository.downloadApkState.value is ApkDownloadState.Downloading) return
        ReaderLogger.info(tag, "startInstallApk: newVersion=${uiState.value.newVersionName}")
        viewModelScope.launch {
            AppUpdateManager.performUpdate(activity, appLinksConfig.apkDownloadUrl, upgradeRepository)
        }
    }

    private companion object {
        const val ICP_FILING_LOOKUP_URL = "https://beian.miit.gov.cn/"
    }
}
