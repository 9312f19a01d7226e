/*
 * Backs a debug page: it loads logging switches, the chunked-TTS flag, the TTS server choice, the
 * environment and a text dump of build and channel-policy info into LiveData, and writes user
 * changes back into preferences and runtime helpers. The observers registered in init are the
 * write path, so any value set into the switch or TTS-config LiveData is persisted and applied,
 * including values loaded by loadPageData. TTS server selection goes through applyTtsServerConfig,
 * which installs host and port providers on Reader.analytics and rebuilds the info text.
 * changeEnvironment only stages a new environment; confirmSwitchAndRestartApp logs out, switches
 * to it and restarts the app.
 */
package com.solviria.app.page.debug

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.log.LogHandler
import app.log.ReaderLogger
import channel.ChannelContext
import channel.ChannelManager
import com.solviria.app.core.base.di.task.LogHandlerHelper
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.channel.UpdateStrategy
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.core.env.Environment
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.AppRestarter
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.env.EnvConfig
import com.solviria.app.page.splashscreen.SplashActivity
import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.core.env.EnvManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DebugViewModel(
    private val envManager: EnvManager<EnvConfig>,
    private val coreAppPreference: AppPreferences,
    private val userRepository: IUserRepository,
    private val appPreference: IAppPreference
) : BaseViewModel() {
    /**
     * These three are public and mutable so the page can write them; each write reaches the
     * matching observer in init, which persists it.
     */
    val consoleLogSwitch = MutableLiveData<Boolean>()
    val fileLogSwitch = MutableLiveData<Boolean>()
    val chunkTtsSwitch = MutableLiveData<Boolean>()
    /**
     * Holds newline-separated "key=value" lines, rebuilt by loadBasicInfos whenever the TTS
     * endpoint changes.
     */
    private val basicInfos = MutableLiveData<String>()
    private val environment = MutableLiveData<Environment>()
    private val ttsServerConfig = MutableLiveData<TtsServerConfig>()
    /**
     * customHost and customPort keep the raw strings as stored or entered, with an empty string
     * when nothing is stored; the port is parsed only in applyTtsServerConfig.
     */
    private val customHost = MutableLiveData<String>()
    private val customPort = MutableLiveData<String>()
    val customHostLiveData: LiveData<String>
        get() = customHost
    fun getBasicInfosLive(): LiveData<String> = basicInfos
    val customPortLiveData: LiveData<String>
        get() = customPort
    val ttsServerConfigLiveData: LiveData<TtsServerConfig>
        get() = ttsServerConfig

    /**
     * loadPageData runs before the observers are attached, but observeForever also delivers a
     * value that is already set, so loaded values still pass through the observers and are written
     * back unchanged.
     */
    init {
        loadPageData()
        consoleLogSwitch.observeForever {
            ReaderLogger.debug(tag, "observe consoleLogSwitchChecked checked=$it")
            viewModelScope.launch {
                coreAppPreference.setConsoleLogEnabled(it)
                LogHandlerHelper.setConsoleLogEnabled(it)
            }
        }
        fileLogSwitch.observeForever {
            ReaderLogger.debug(tag, "observe fileLogSwitchChecked checked=$it")
            viewModelScope.launch {
                coreAppPreference.setFileLogEnabled(it)
                LogHandlerHelper.setFileLogEnabled(it)
            }
        }
        // The analytics flag is set synchronously, and only the preference write waits for the
        // coroutine.
        chunkTtsSwitch.observeForever {
            ReaderLogger.debug(tag, "observe chunkTtsSwitchChecked checked=$it")
            Reader.analytics.setChunkTtsEnabled(it)
            viewModelScope.launch {
                coreAppPreference.setChunkTtsEnabledLocal(it)
            }
        }
        // The config is persisted by its name and restored through TtsServerConfig.fromName in
        // loadTtsServerConfig.
        ttsServerConfigLiveData.observeForever {
            ReaderLogger.debug(tag, "observe ttsServerConfig config=$it")
            viewModelScope.launch {
                coreAppPreference.setTtsServerConfig(it.name)
            }
            applyTtsServerConfig(it)
        }
    }

    private fun loadConsoleLogSwitch() {
        viewModelScope.launch {
            val checked = LogHandlerHelper.isConsoleLogEnabled()
            ReaderLogger.debug(tag, "loadConsoleLogSwitch: enabled=$checked")
            consoleLogSwitch.postOrSetValue(checked)
        }
    }

    private fun loadFileLogSwitch() {
        viewModelScope.launch {
            val checked = LogHandlerHelper.isFileLogEnabled()
            ReaderLogger.debug(tag, "loadFileLogSwitch: enabled=$checked")
            fileLogSwitch.postOrSetValue(checked)
        }
    }

    private fun loadChunkTtsSwitch() {
        viewModelScope.launch {
            // A missing stored value counts as enabled, and analytics is told before the switch
            // shows it.
            val checked = coreAppPreference.getChunkTtsEnabledLocal() ?: true
            ReaderLogger.debug(tag, "loadChunkTtsSwitch: enabled=$checked")
            Reader.analytics.setChunkTtsEnabled(checked)
            chunkTtsSwitch.postOrSetValue(checked)
        }
    }

    /**
     * Runs synchronously on the cached channel context, and applyTtsServerConfig calls it again so
     * ttsHost and ttsPort show the newly installed providers.
     */
    private fun loadBasicInfos() {
        val channelContext = ChannelManager.getCachedContext()
        val ttsEndpoint = ReaderTtsEndpointHelper.currentOrSelectEndpoint()
        val policy = channelContext.policy
        val walleChannel = channelContext.rawWalleChannel
        val channelFallbackReason = channelContext.fallbackReason
        // Each pair becomes one "key=value" line; a null Walle channel or fallback reason is
        // replaced with a placeholder label, so no line prints "null".
        val result = listOf(
            "debug" to "false",
            "versionCode" to "86",
            "versionName" to "3.3.2",
            "buildTime" to formatBuildTime(),
            "baseUrl" to DomainManager.baseUrl,
            "ttsHost" to ttsEndpoint.host,
            "ttsPort" to ttsEndpoint.port.toString(),
            "androidTtsChunk" to Reader.analytics.isChunkTtsEnabled.toString(),
            "母包类型" to describePackageType(channelContext.basePackageType),
            "母包默认渠道" to channelContext.defaultDistributionChannel,
            "APK写入的Walle渠道" to (walleChannel ?: "未写入"),
            "最终生效渠道" to channelContext.distributionChannel,
            "渠道策略状态" to describeChannelStatus(channelContext),
            "更新方式" to describeUpdateStrategy(channelContext.policy.updateStrategy),
            "推荐书籍与分类" to describeSwitch(policy.features.recommendBook),
            "AI搜索" to describeSwitch(policy.features.aiSearch),
            "阅读器AI问答" to describeSwitch(policy.features.aiConversation),
            "应用评分弹窗" to describeSwitch(policy.features.reviewRating),
            "海外社群" to describeSwitch(policy.features.socialCommunity),
            "渠道异常" to (channelFallbackReason ?: "无")
        ).joinToString("\n") { "${it.first}=${it.second}" }
        ReaderLogger.debug(tag, "loadBasicInfos: result=$result")
        basicInfos.postOrSetValue(result)
    }

    private fun describePackageType(packageType: BasePackageType): String {
        // This when is an expression over an enum, so it must stay exhaustive, and a new
        // BasePackageType constant will not compile until it has a branch; the same holds for
        // describeUpdateStrategy.
        return when (packageType) {
            BasePackageType.GOOGLE_PLAY -> "Google Play母包（${packageType.name}）"
            BasePackageType.OVERSEAS -> "海外官网母包（${packageType.name}）"
            BasePackageType.CN -> "国内母包（${packageType.name}）"
        }
    }

    private fun formatBuildTime(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The fixed millisecond constant is formatted in the device's default time zone, so the
        // shown build time differs between devices in different zones.
        return formatter.format(Date(1793930347950L))
    }

    private fun describeChannelStatus(channelContext: ChannelContext): String {
        // Branch order decides the label: a context with a fallbackReason and
        // inheritsDefaultPolicy both set reports the fallback, and the Walle check is reached only
        // when neither applies.
        return when {
            channelContext.fallbackReason != null -> "已回退母包默认渠道"
            channelContext.inheritsDefaultPolicy -> "临时渠道，继承${channelContext.defaultDistributionChannel}配置"
            channelContext.rawWalleChannel == null -> "未写入Walle渠道，使用母包默认配置"
            else -> "使用当前渠道独立配置"
        }
    }

    private fun describeSwitch(enabled: Boolean): String {
        return if (enabled) "开启" else "关闭"
    }

    private fun describeUpdateStrategy(strategy: UpdateStrategy): String {
        return when (strategy) {
            UpdateStrategy.GOOGLE_PLAY -> "跳转Google Play更新（${strategy.name}）"
            UpdateStrategy.DIRECT_APK -> "直接下载APK更新（${strategy.name}）"
        }
    }

    private fun loadTtsServerConfig() {
        viewModelScope.launch {
            val configName = coreAppPreference.getTtsServerConfig()
            val config = TtsServerConfig.fromName(configName)
            ReaderLogger.debug(tag, "loadTtsServerConfig: configName=$configName, config=$config")
            // Posting the config triggers the init observer, which may apply it before customHost
            // and customPort are filled in.
            ttsServerConfig.postOrSetValue(config)
            val host = coreAppPreference.getTtsServerCustomHost() ?: ""
            val port = coreAppPreference.getTtsServerCustomPort() ?: ""
            customHost.postOrSetValue(host)
            customPort.postOrSetValue(port)
            // This second apply runs after the custom host and port are set, so a stored CUSTOM
            // choice picks up the stored endpoint.
            applyTtsServerConfig(config)
        }
    }

    fun saveTtsCustomEndpoint(host: String, port: String) {
        ReaderLogger.debug(tag, "saveTtsCustomEndpoint: host=$host, port=$port")
        viewModelScope.launch {
            coreAppPreference.setTtsServerCustomHost(host)
            coreAppPreference.setTtsServerCustomPort(port)
            customHost.postOrSetValue(host)
            customPort.postOrSetValue(port)
            // CUSTOM captures host and port when it is applied, so new values take effect only if
            // it is applied again; for other configs they are just stored for later.
            if (ttsServerConfig.value == TtsServerConfig.CUSTOM) {
                applyTtsServerConfig(TtsServerConfig.CUSTOM)
            }
        }
    }

    val environmentLiveData: LiveData<Environment>
        get() = environment

    /**
     * Each loader starts its own work, and the coroutine-based ones may finish in any order
     * relative to the synchronous loadBasicInfos and loadCurrentEnv.
     */
    fun loadPageData() {
        ReaderLogger.debug(tag, "loadPageData")
        loadConsoleLogSwitch()
        loadFileLogSwitch()
        loadChunkTtsSwitch()
        loadBasicInfos()
        loadCurrentEnv()
        loadTtsServerConfig()
    }

    fun shareLastLog() {
        val activity = ActivityTracker.getTopActivity()
        // If the top activity is missing or is not an AppCompatActivity, nothing happens and
        // nothing is logged.
        if (activity is AppCompatActivity) {
            val logDir = LogHandler.getLogDir(activity)
            val lastLogFile = File(logDir, "last-log.txt")

            // "last-log.txt" and "current-log.txt" are looked up in the same directory returned by
            // LogHandler.getLogDir.
            if (lastLogFile.exists()) {
                shareFile(
                    activity = activity,
                    file = lastLogFile,
                    mimeType = "text/plain",
                    title = "分享上一个日志文件"
                )
            } else {
                ReaderLogger.warn(tag, "Last log file does not exist")
            }
        }
    }

    fun clearGuestOnboardingState() {
        viewModelScope.launch {
            appPreference.clearGuestOnboardingState()
        }
    }

    fun shareCurrentLog() {
        val activity = ActivityTracker.getTopActivity()
        if (activity is AppCompatActivity) {
            val logDir = LogHandler.getLogDir(activity)
            val currentLogFile = File(logDir, "current-log.txt")

            if (currentLogFile.exists()) {
                shareFile(
                    activity = activity,
                    file = currentLogFile,
                    mimeType = "text/plain",
                    title = "分享当前日志文件"
                )
            } else {
                ReaderLogger.warn(tag, "Current log file does not exist")
            }
        }
    }

    private fun shareFile(activity: AppCompatActivity, file: File, mimeType: String, title: String) {
        try {
            // The authority must match a FileProvider declared under packageName plus
            // ".fileprovider" whose paths cover the log directory; otherwise getUriForFile throws
            // and the catch below logs it.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // The receiving app gets only a content URI, and this flag grants it temporary
                // read access to that URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(shareIntent, title))
        } catch (e: Exception) {
            ReaderLogger.error(tag, "Failed to share file: ${e.message}", e)
        }
    }

    private fun applyTtsServerConfig(config: TtsServerConfig) {
        ReaderLogger.debug(tag, "applyTtsServerConfig: config=$config")
        when (config) {
            TtsServerConfig.NONE -> {
                // These lambdas read DomainManager on every call, so NONE follows later domain
                // changes instead of fixing one endpoint.
                Reader.analytics.setTtsHostProvider { DomainManager.ttsHost }
                Reader.analytics.setTtsPortProvider { DomainManager.ttsPort }
            }

            TtsServerConfig.WULANCHABU -> {
                Reader.analytics.setTtsHostProvider { config.host!! }
                Reader.analytics.setTtsPortProvider { config.port!! }
            }

            TtsServerConfig.AUDIO -> {
                Reader.analytics.setTtsHostProvider { config.host!! }
                Reader.analytics.setTtsPortProvider { config.port!! }
            }

            TtsServerConfig.CUSTOM -> {
                // The values are copied once here; for example, a port of null becomes 8000
                // through the "8000" default, while "" or "abc" fail toIntOrNull and also become
                // 8000, and "9090" becomes 9090.
                val fixedHost = customHost.value ?: ""
                val fixedPort = (customPort.value ?: "8000").toIntOrNull() ?: 8000
                Reader.analytics.setTtsHostProvider { fixedHost }
                Reader.analytics.setTtsPortProvider { fixedPort }
            }
        }
        // Every choice except NONE turns on fixed mode in ReaderTtsEndpointHelper.
        ReaderTtsEndpointHelper.setDebugFixedMode(config != TtsServerConfig.NONE)
        loadBasicInfos()
    }

    fun setTtsServerConfig(config: TtsServerConfig) {
        ReaderLogger.debug(tag, "setTtsServerConfig: config=$config")
        // Only the LiveData is set here, and the init observer persists the choice and applies it.
        ttsServerConfig.postOrSetValue(config)
    }

    fun changeEnvironment(newEnv: Environment) {
        ReaderLogger.debug(tag, "changeEnvironment: newEnv=$newEnv")
        // This only stages the choice, and nothing is switched until confirmSwitchAndRestartApp
        // runs.
        environment.postOrSetValue(newEnv)
    }

    private fun loadCurrentEnv() {
        val checked = envManager.getCurrentEnv()
        ReaderLogger.debug(tag, "loadCurrentEnv: env=$checked")
        environment.postOrSetValue(checked)
    }

    fun confirmSwitchAndRestartApp() {
        ReaderLogger.info(tag, "confirmSwitchAndRestartApp")
        viewModelScope.launch {
            // The application context is taken up front because the restart outlives this
            // activity; without an AppCompatActivity on top, the whole sequence is skipped.
            val activity = ActivityTracker.getTopActivity() as? AppCompatActivity ?: return@launch
            val context = activity.applicationContext
            showLoading()
            // Logout runs before switchEnv, so it still runs in the old environment, and the
            // switch is skipped if no environment was ever set.
            userRepository.logout(activity)
            ReaderLogger.debug(tag, "confirmSwitchAndRestartApp: logout completed")
            environment.value?.let { newEnv ->
                envManager.switchEnv(newEnv)
                ReaderLogger.debug(tag, "confirmSwitchAndRestartApp: switch env completed")
            }
            delay(500)
            hideLoading()
            ReaderLogger.debug(tag, "confirmSwitchAndRestartApp: restart App")
            AppRestarter.restartApp(context, SplashActivity::class.java)
        }
    }
}
