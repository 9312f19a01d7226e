package upload

import app.logging.zip.LogItem
import app.monitor.UploadServiceFactory
import com.evtanix.android.monitor.uploads.service.UploadService
import config.UploadConfig
import userconfig.AppConfig

/**
 * The monitor's two upload channels, built and started by [init]: error logs (plain file caches)
 * and metric logs (memory-mapped caches), chosen by each config's upload type.
 */
object UploadManager {

    @Volatile
    private var errorService: UploadService<LogItem>? = null

    @Volatile
    private var metricService: UploadService<LogItem>? = null

    fun init(fileUploadConfig: UploadConfig, mappedUploadConfig: UploadConfig, appConfig: AppConfig) {
        errorService = UploadServiceFactory.createUploader(fileUploadConfig, appConfig)?.also { it.startUpload(false) }
        metricService = UploadServiceFactory.createUploader(mappedUploadConfig, appConfig)?.also { it.startUpload(false) }
    }

    /** The metric channel (aggregated monitor data). */
    fun getUploadService(): UploadService<LogItem>? = metricService

    fun getErrorUploadService(): UploadService<LogItem>? = errorService
}
