package app.monitor

import app.logging.export.CallbackSource
import app.logging.zip.LogCacheFactory
import com.blankj.utilcode.util.NetworkUtils
import com.evtanix.android.monitor.uploads.buffer.message.MonitorFileLogCacheFactory
import userconfig.AppConfig

/**
 * The app and user fields that every error log gets (MonitorFileLogMessage.applyLogger), read
 * from the host's [AppConfig] when a log is written; error logs are cached in plain files.
 */
class AppInfoConfig(private val appConfig: AppConfig) : CallbackSource {
    val userId: String get() = appConfig.userId
    val uid: String get() = appConfig.uid
    val uuid: String get() = appConfig.uuid

    /** The current network type (WIFI, 4G ...). */
    val net: String get() = NetworkUtils.getNetworkType().name

    override fun getCallback(): LogCacheFactory = MonitorFileLogCacheFactory()
}
