package app.config2

import com.solviria.app.core.config.BasePackageType

/**
 * 母包强相关只读配置。
 */
data class BasePackageConfig(
    val type: BasePackageType,
    val defaultDistributionChannel: String,
    val apiBaseUrl: String,
    val resourceBaseUrl: String,
    val ttsHost: String,
    val ttsPort: Int,
    val apkDownloadUrl: String,
    val apkDownloadTestUrl: String,
    val showPrivacyDialog: Boolean,
    val showPermissionRationale: Boolean,
    val showIcpFilingNumber: Boolean,
    val showAiGeneratedDisclaimer: Boolean,
    val cbasUploadUrl: String,
    val cbasAppKey: String,
    val useNewTtsConfigs: Boolean,
    val clientRegion: String?
)
