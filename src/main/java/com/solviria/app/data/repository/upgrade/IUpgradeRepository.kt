package com.solviria.app.data.repository.upgrade

import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.livedata.Event

/**
 * App upgrade: the version info from the server, the upgrade dialog events, and the apk download and install.
 */
interface IUpgradeRepository {
    val appVersionInfo: StateFlow<AppVersionInfo?>
    val upgradeDialogInfoEvent: StateFlow<Event<UpgradeDialogInfo>>
    val downloadApkState: StateFlow<ApkDownloadState>
    val installEvent: SharedFlow<String>
    suspend fun loadLocalUpgradeInfo()
    suspend fun checkAppVersion()
    suspend fun updateAppUpgradeCheckRecord(innerVersion: Int)
    fun cancelDownloadAPk()
    suspend fun downloadApk(downloadUrl: String)
}

