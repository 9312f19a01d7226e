/*
 * Keeps the app-upgrade state for the UI: a summary of installed versus available version, a
 * one-shot upgrade dialog event, APK download progress and an install request that carries the APK
 * path. loadLocalUpgradeInfo seeds the summary from stored preferences. checkAppVersion sends the
 * installed version code to the remote source, saves the reply locally, rebuilds the summary only
 * when the stored info changed, and then decides whether to raise the dialog event. For a
 * non-forced update, that decision reads the check record written by updateAppUpgradeCheckRecord,
 * so a dialog already shown for a version is suppressed. downloadApk names its file after the
 * innerVersion in the summary, so the summary should be set before a download starts.
 */
package com.solviria.app.data.repository.upgrade

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.datasource.local.upgrade.UpgradeLocalDataSource
import com.solviria.app.data.datasource.remote.upgrade.UpgradeRemoteDataSource
import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.data.model.mapper.toUpgradeDialogInfo
import com.solviria.app.data.model.mapper.toUpgradeInfoPref
import com.solviria.app.data.model.pref.UpgradeCheckRecordPref
import com.solviria.app.data.model.pref.UpgradeInfoPref
import download.DownloaderProvider
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import app.livedata.Event
import locale.AppLanguageProvider
import app.log.ReaderLogger
import app.storage.CacheDirectories

/**
 * App版本升级仓库，负责本地/云端数据同步
 */
class UpgradeRepository(
    private val appContext: Context, private val appDirectoryManager: CacheDirectories,
    private val upgradeRemoteSource: UpgradeRemoteDataSource,
    private val upgradeLocalSource: UpgradeLocalDataSource
) : IUpgradeRepository {
    /**
     * A plain Boolean with no synchronization; it only blocks a second checkAppVersion that starts
     * while the first is suspended, and the finally block clears it on every exit path, exceptions
     * included.
     */
    private var isChecking = false // 防并发检查
    private val apkDownloader: IDownloader = DownloaderProvider.get() // APK下载器实例

    // 当前App版本信息（包含版本号、是否需要更新等）
    private val _appVersionInfo = MutableStateFlow<AppVersionInfo?>(null)
    /**
     * Stays null until loadLocalUpgradeInfo runs, or until a successful check finds that the
     * stored info changed.
     */
    override val appVersionInfo: StateFlow<AppVersionInfo?> = _appVersionInfo.asStateFlow()

    // 升级弹窗信息事件（从服务器获取并通知UI显示升级弹窗）
    private val _upgradeDialogInfoEvent = MutableStateFlow(Event<UpgradeDialogInfo>(null))
    /**
     * Starts as an Event wrapping null and is replaced only when the dialog decision returns true.
     */
    override val upgradeDialogInfoEvent: StateFlow<Event<UpgradeDialogInfo>> =
        _upgradeDialogInfoEvent.asStateFlow()

    // APK下载状态（使用领域模型ApkDownloadState）
    private val _downloadApkState = MutableStateFlow<ApkDownloadState>(ApkDownloadState.Idle)
    /**
     * Moves from Idle to Downloading(percent) and then to DownloadSuccess, Canceled or
     * DownloadFailed; nothing here resets it to Idle.
     */
    override val downloadApkState: StateFlow<ApkDownloadState> = _downloadApkState.asStateFlow()


    // 安装APK事件（APK文件路径）
    private val _installEvent = createSharedFlow<String>()
    /**
     * Paths are sent with tryEmit, so whether a slow or late collector receives one depends on the
     * buffer that createSharedFlow configures.
     */
    override val installEvent: SharedFlow<String> = _installEvent.asSharedFlow()

    /**
     * 从本地加载升级信息并更新App版本信息
     */
    override suspend fun loadLocalUpgradeInfo() {
        // With nothing stored, a default UpgradeInfoPref is used, so a summary is still published
        // whatever its default fields hold.
        val localUpgradeInfoPref = upgradeLocalSource.getUpgradeInfo()
        checkAndUpdateAppVersionInfo(localUpgradeInfoPref ?: UpgradeInfoPref())
    }

    /**
     * 根据升级信息更新App版本信息（判断是否有新版本）
     * @param upgradeInfo 升级信息偏好（本地存储的升级信息数据）
     */
    private fun checkAndUpdateAppVersionInfo(upgradeInfo: UpgradeInfoPref) {
        // 构建新的版本信息并更新（使用领域模型AppVersionInfo）
        val newAppVersionInfo = AppVersionInfo(
            upgradeVersionName = upgradeInfo.version ?: "",
            appVersionName = AppUtils.getAppVersionName(),
            hasHigherVersion = upgradeInfo.needUpdate == 1, // Convert Int to Boolean
            upgradeDesc = upgradeInfo.content ?: "",
            innerVersion = upgradeInfo.innerVersion ?: 0,
        )
        // hasHigherVersion is true only when needUpdate is exactly 1, so null, 0 or 2 all give
        // false; a null version or content becomes an empty string and a null innerVersion becomes
        // 0.
        ReaderLogger.info(TAG, "checkAndUpdateAppVersionInfo: newAppVersionInfo=$newAppVersionInfo")
        _appVersionInfo.value = newAppVersionInfo
    }

    override suspend fun checkAppVersion() {
        ReaderLogger.info(TAG, "checkAppVersion: isChecking=$isChecking")
        if (isChecking) {
            ReaderLogger.warn(TAG, "checkAppVersion: is checking app version")
            return
        }
        isChecking = true
        try {
        // 获取本地内部版本号（用于与云端对比）
        val innerVersion = AppUtils.getAppVersionCode()
        val appLanguage = AppLanguageProvider.getAppLanguage(appContext)
        ReaderLogger.info(TAG, "checkAppVersion: innerVersion=$innerVersion, appLanguage=$appLanguage")
        // Only the installed version code is sent; appLanguage is read here but only logged.
        val upgradeInfoResult = upgradeRemoteSource.appUpgrade(
            appVersionCode = innerVersion,
        )
        // Any non-success result ends the check here without touching any state flow or stored
        // data.
        val resultData = upgradeInfoResult.map { it.toUpgradeDialogInfo() }
        if (resultData !is Result.Success) {
            isChecking = false
            return
        }
        val upgradeDialogInfo = resultData.data

        // 检查并更新本地升级信息
        checkAndUpdateUpgradeInfo(upgradeDialogInfo)

        // 检查并更新升级弹窗信息
        checkAndUpdateUpgradeDialogInfo(upgradeDialogInfo)

        } finally {
            isChecking = false
        }
    }


    /**
     * 检查并更新本地升级信息
     * @param upgradeDialogInfo 升级弹窗信息（云端返回的升级信息）
     */
    private suspend fun checkAndUpdateUpgradeInfo(upgradeDialogInfo: UpgradeDialogInfo) {
        ReaderLogger.debug(TAG, "checkAndUpdateUpgradeInfo")
        val upgradeInfoPref = upgradeDialogInfo.toUpgradeInfoPref()
        // The Boolean from checkAndSaveUpgradeInfoPref decides whether the summary is rebuilt;
        // when it reports no change, appVersionInfo keeps its previous value.
        val hasUpdate = upgradeLocalSource.checkAndSaveUpgradeInfoPref(upgradeInfoPref)
        if (hasUpdate) {
            // 更新App版本信息
            checkAndUpdateAppVersionInfo(upgradeInfoPref)
        }
    }

    /**
     * 检查并更新升级弹窗信息
     * @param upgradeDialogInfo 升级弹窗信息（云端返回的升级信息）
     * @return 是否需要显示升级弹窗
     */
    private suspend fun checkAndUpdateUpgradeDialogInfo(upgradeDialogInfo: UpgradeDialogInfo): Boolean {
        val needUpdate = upgradeDialogInfo.needUpdate
        val showUpgradePopup = upgradeDialogInfo.showUpgradePopup
        val forceUpdate = upgradeDialogInfo.forceUpdate
        var needShowUpgradeDialog = false
        // needUpdate and showUpgradePopup must both hold. A forced update always shows. Otherwise
        // the dialog shows when the server innerVersion differs from the recorded
        // checkedInnerVersion, or when the record says it was not yet shown. Example: record (42,
        // shown) with server 42 is suppressed; server 43 is shown.
        if (needUpdate && showUpgradePopup) {
            if (forceUpdate) {
                needShowUpgradeDialog = true
            } else {
                val lastCheckInnerVersion = upgradeLocalSource.getAppUpgradeCheckRecord()
                if (upgradeDialogInfo.innerVersion != lastCheckInnerVersion.checkedInnerVersion || !lastCheckInnerVersion.isUpgradeDialogShownCurrentVersion) {
                    needShowUpgradeDialog = true
                } else {
                    val info = "current version has already displayed an upgrade pop-up window innerVersion=${upgradeDialogInfo.innerVersion}"
                    ReaderLogger.debug(TAG, "checkAppVersion: $info")
                }
            }
        }
        ReaderLogger.debug(
            TAG,
            "checkAndUpdateUpgradeDialogInfo: needUpdate=$needUpdate, showUpgradePopup=$showUpgradePopup, forceUpdate=$forceUpdate, needShowUpgradeDialog=$needShowUpgradeDialog"
        )
        if (needShowUpgradeDialog) {
            // 触发弹窗事件（通知UI层显示升级对话框）
            _upgradeDialogInfoEvent.value = Event(upgradeDialogInfo)
        }
        return needShowUpgradeDialog
    }

    /**
     * 更新App升级检测记录
     * @param innerVersion 内部版本号（开发者内部版本号）
     */
    override suspend fun updateAppUpgradeCheckRecord(innerVersion: Int) {
        ReaderLogger.info(TAG, "updateAppUpgradeCheckRecord: innerVersion=$innerVersion")
        val appUpgradeCheckRecord = UpgradeCheckRecordPref(
            checkedInnerVersion = innerVersion,
            isUpgradeDialogShownCurrentVersion = true
        )
        // The new record replaces the old one and marks this innerVersion as shown, which is what
        // suppresses the non-forced dialog for it in later checks.
        upgradeLocalSource.saveAppUpgradeCheckRecord(appUpgradeCheckRecord)
    }

    /**
     * Cancels by the "apk" tag that downloadApk assigns, so every download with that tag is
     * affected; if the downloader then emits Cancelled, the state becomes Canceled.
     */
    override fun cancelDownloadAPk() {
        // Cancel APK download using the APK downloader
        apkDownloader.cancelByTag("apk")
    }


    /**
     * Suspends while it collects the download flow and returns only when that flow completes.
     */
    override suspend fun downloadApk(downloadUrl: String) {
        // 获取服务器版本信息作为下载文件命名依据
        val serverVersion = _appVersionInfo.value?.innerVersion ?: 0
        ReaderLogger.debug(TAG, "downloadApk: serverVersion=$serverVersion,downloadUrl=$downloadUrl")
        val apkCacheDir = appDirectoryManager.getBookCoverDir(appContext)

        // 检查是否已有相同版本的 apk
        val localApk = findSameVersionApk(apkCacheDir, serverVersion)
        // A cached file for the same version skips the network: the state jumps straight to
        // DownloadSuccess and the install event is emitted.
        if (localApk != null) {
            ReaderLogger.debug(TAG, "localApk != null")
            _downloadApkState.value = ApkDownloadState.DownloadSuccess(localApk.absolutePath)
            _installEvent.tryEmit(localApk.absolutePath)
            return
        }

        // 删除旧的 apk 缓存
        apkCacheDir.listFiles()?.forEach {
            it.delete()
        }

        // 生成新的文件名
        val fileName = "ralravex_v${serverVersion}_${System.currentTimeMillis()}.apk"

        // 创建下载参数
        val downloadParams = IDownloader.DownloadParams(
            uniqueId = downloadUrl, // 使用 URL 作为唯一标识
            fileUrl = downloadUrl, downloadDir = apkCacheDir, downloadFileName = fileName,
            useRangeDownload = true, // 支持断点续传
            tag = "apk", // APK下载标签
            priority = IDownloader.DownloadPriority.HIGH // APK下载优先级高
        )

        // 开始下载并收集事件
        apkDownloader.download(downloadParams).collect { event ->
            when (event) {
                IDownloader.DownloadEvent.Idle -> {
                    ReaderLogger.debug(TAG, "downloadApk: Waiting")
                }

                IDownloader.DownloadEvent.Cancelled -> {
                    ReaderLogger.debug(TAG, "downloadApk: Cancelled downloadUrl=$downloadUrl")
                    _downloadApkState.value = ApkDownloadState.Canceled
                }

                is IDownloader.DownloadEvent.Progress -> {
                    // Integer division rounds down: 512 of 2048 bytes gives 51200 / 2048 = 25.
                    val progress = ((event.downloaded * 100) / event.total).toInt()
                    ReaderLogger.debug(TAG, "downloadApk: uniqueId=$downloadUrl, progress: $progress%")
                    _downloadApkState.value = ApkDownloadState.Downloading(progress)
                }

                is IDownloader.DownloadEvent.Completed -> {
                    val filePath = event.filePath
                    ReaderLogger.debug(TAG, "downloadApk: download completed: uniqueId=$downloadUrl, filePath=$filePath")
                    _downloadApkState.value = ApkDownloadState.DownloadSuccess(filePath)
                    _installEvent.tryEmit(filePath)
                }

                is IDownloader.DownloadEvent.Failed -> {
                    val errorMessage = event.errorMessage
                    ReaderLogger.error(TAG, "downloadApk: download failed: uniqueId=$downloadUrl, errorMessage=$errorMessage")
                    // The failure carries -1 as its code together with the downloader's message.
                    _downloadApkState.value = ApkDownloadState.DownloadFailed(-1, errorMessage)
                }
            }
        }
    }

    /**
     * 查找同版本号的 apk
     */
    fun findSameVersionApk(apkDir: File, serverVersionCode: Int): File? {
        // Returns the first match in listing order, which File.listFiles does not fix; a null
        // listing, such as a missing directory, returns null.
        return apkDir.listFiles()?.firstOrNull { file ->
            val code = parseApkVersionCode(file)
            code != null && code == serverVersionCode
        }
    }

    /**
     * 从文件名解析版本号（假设格式为 ralravex_v{versionCode}_...）
     */
    fun parseApkVersionCode(file: File): Int? {
        // matchEntire needs the whole name to match: "ralravex_v43_99.apk" gives 43,
        // "ralravex_v43.apk" gives null, and digits too large for an Int give null through
        // toIntOrNull.
        val regex = Regex("ralravex_v(\\d+)_\\d+\\.apk")
        val match = regex.matchEntire(file.name) ?: return null
        return match.groupValues[1].toIntOrNull()
    }

    companion object {
        private const val TAG = "UpgradeRepository"
    }
}
