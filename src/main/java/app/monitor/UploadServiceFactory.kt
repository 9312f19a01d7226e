/*
 * Builds the monitoring uploader that matches UploadConfig.uploadType: type 1 gets a
 * MessageUploadService for errors, type 2 gets a MetricsUploadService with a MessageBufferFactory,
 * and any other type gets null. Both services receive request settings from UploadParams, which
 * differ between them only in the URL taken from HXMonitorUrlManager.
 */
package app.monitor

import app.logging.zip.LogItem
import app.upload.UploadConfig as UploadRequestConfig
import com.evtanix.android.monitor.uploads.service.MessageUploadService
import com.evtanix.android.monitor.uploads.service.MetricsUploadService
import encrypt.HXUploadEncryptConfig
import monitor.HXMonitorUrlManager
import config.UploadConfig
import com.evtanix.android.monitor.uploads.service.UploadService
import userconfig.AppConfig

object UploadServiceFactory {
    fun createUploader(
        config: UploadConfig,
        userConfig: AppConfig
    ): UploadService<LogItem>? {
        // 1：上报错误，2：上报指标
        return when (config.uploadType) {
            // Error uploads also receive an AppInfoConfig built from the app config, which the
            // metrics path does not use.
            1 -> createErrorService(config, userConfig)
            2 -> createMetricService(config, userConfig)
            else -> null
        }
    }

    private fun createErrorService(
        uploadConfig: UploadConfig,
        appConfig: AppConfig
    ): UploadService<LogItem> {
        val appInfoConfig = AppInfoConfig(appConfig)
        val url = HXMonitorUrlManager.getInstance().errorUploadUrl
        return MessageUploadService(
            uploadConfig,
            appInfoConfig,
            createParams(uploadConfig, appConfig, url)
        )
    }

    private fun createMetricService(
        uploadConfig: UploadConfig,
        appConfig: AppConfig
    ): UploadService<LogItem> {
        val bufferFactory = MessageBufferFactory()
        val url = HXMonitorUrlManager.getInstance().metricUploadUrl
        return MetricsUploadService(
            uploadConfig,
            bufferFactory,
            createParams(uploadConfig, appConfig, url)
        )
    }

    private fun createParams(
        uploadConfig: UploadConfig,
        appConfig: AppConfig,
        url: String
    ): UploadRequestConfig = UploadParams(uploadConfig, appConfig, url)

    /**
     * Request settings are read at each access: keyId and publicKey come from the
     * HXUploadEncryptConfig singleton and appId from the upload config, so later reads see values
     * changed after creation.
     */
    private class UploadParams(
        private val uploadConfig: UploadConfig,
        appConfig: AppConfig,
        override val url: String
    ) : UploadRequestConfig {
        override val keyId: String
            get() = HXUploadEncryptConfig.getInstance().keyId

        override val uuid: String
            get() = ""

        override val appId: String
            get() = uploadConfig.appId

        override val publicKey: String
            get() = HXUploadEncryptConfig.getInstance().publicKey
    }
}
