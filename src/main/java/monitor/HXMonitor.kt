/*
 * Starts the monitoring SDK and its plugins off the main thread. Construction checks the process
 * and queues initPlugins on a private single-thread executor. That task publishes the instance and
 * sets up ELK and strategy. Only if the "main" strategy is open does it initialize base info,
 * upload, device info and every plugin. Stop and destroy requests go to the same executor, so they
 * run in submission order after any pending init, and plugin lookups and the insert of the
 * built-in plugin lock on the plugins list.
 */
package monitor

import android.app.Application
import userconfig.AppConfig
import com.evtanix.android.monitor.baseinfo.BaseInfoManager
import elk.ElkEventSink as ElkService
import elk.ElkServiceHolder
import monitor.plugin.Plugin
import strategy.StrategyManager
import app.monitor3.MonitorPlugin
import app.monitor3.PluginConfig
import upload.UploadManager
import config.UploadConfig
import utils.AppUtils
import com.evtanix.android.monitor.utils.MonitorLog
import collector.DeviceInfoCollector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HXMonitor(
    val application: Application,
    private val appId: String,
    val plugins: MutableList<Plugin>, // 插件组
    private val mappedUploadConfig: UploadConfig, // 上传到Mapped环境配置
    private val fileUploadConfig: UploadConfig, // 上传到文件环境配置
    private val appConfig: AppConfig,
    private val elkService: ElkService,
) {

    companion object {
        /**
         * Volatile so the instance written on the executor thread is seen by other threads; it
         * stays null until initPlugins starts, and for good if construction ran outside the main
         * process.
         */
        @Volatile
        private var instance: HXMonitor? = null
        fun isInitialized(): Boolean =
            getInstance() != null

        fun getInstance(): HXMonitor? {
            return instance
        }
    }

    private val initThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        MonitorLog.info("Monitor.HXMonitor",
            "HXMonitor create")
        initMonitorAsync()
    }

    private fun initPlugins() {
        MonitorLog.info("Monitor.HXMonitor", "HXMonitor initPlugin start!!")
        // 在初始化各模块和插件之前先设置 instance
        instance = this

        // 依赖的模块
        // 初始化 ELK 服务
        ElkServiceHolder.init(elkService)

        // 初始化策略模块
        StrategyManager.init(application, appId, null)

        // 获取 "main" 策略，判断开关是否打开，没有 main 策略，就不初始化了
        val strategy = StrategyManager.getStrategy("main")
        // Returning here leaves the instance set and ELK and strategy set up, while base info,
        // upload, device info and all plugins stay uninitialized.
        if (strategy == null || !strategy.isOpen()) {
            MonitorLog.info("Monitor.HXMonitor", "HXMonitor init end-> strategy == null || !strategy.isOpen()")
            return // 校验不通过，不初始化
        }

        // 初始化基础信息模块
        BaseInfoManager.init(appId,
            application,
            appConfig)
        // 初始化上传数据模块
        UploadManager.init(fileUploadConfig,
            mappedUploadConfig,
            appConfig)

        // 初始化设备信息收集模块
        DeviceInfoCollector.getInstance().init(application)

        // The built-in MonitorPlugin goes in at index 0, so it is initialized first and found
        // first by the lookups below.
        val monitorPlugin = MonitorPlugin(PluginConfig())
        synchronized(plugins) {
            plugins.add(0, monitorPlugin)
        }
        for (plugin in plugins) {
            plugin.init(appId, application, null)
        }


        MonitorLog.info("Monitor.HXMonitor", "HXMonitor init end!!")
    }

    private fun initMonitorAsync() {
        MonitorLog.info("Monitor.HXMonitor",
            "HXMonitor initMonitorAsynchronous")

        // 如果不是主进程
        if (!AppUtils.isMainProcess(application)) {
            MonitorLog.error("Monitor.HXMonitor",
                "HXMonitor init error! not in MainProcess")

            return
        }

        if (initThreadExecutor.isShutdown) {
            MonitorLog.info("Monitor.HXMonitor",
                "HXMonitor init initThreadExecutor isShutdown!!")
            return
        }
        initThreadExecutor.execute {
            initPlugins()
        }
    }

    /**
     * Matches the exact runtime class name, so a subclass of pluginClass is not returned; the
     * first match in list order wins.
     */
    fun <T : Plugin> getPluginByClass(pluginClass: Class<T>): T? {
        val targetClassName = pluginClass.name
        synchronized(plugins) {
            for (it in plugins) {
                if (it.javaClass.name == targetClassName) {
                    @Suppress("UNCHECKED_CAST")
                    return it as T
                }
            }
        }
        return null
    }

    fun getPluginByModule(module: String): Plugin? {
        synchronized(plugins) {
            for (it in plugins) {
                // With duplicate module names, the plugin earliest in the list is returned.
                if (it.moduleName == module) {
                    return it
                }
            }
        }
        return null
    }

    fun stopAllPlugins() {
        if (initThreadExecutor.isShutdown) {
            MonitorLog.error("Monitor.HXMonitor",
                "stopAllPlugins error! initThreadExecutor.isShutdown")
            return
        }

        MonitorLog.info("Monitor.HXMonitor", "stopAllPlugins")

        // Queued behind initPlugins, so calling this right after construction stops plugins only
        // once init has run.
        initThreadExecutor.execute {
            MonitorLog.info("Monitor.HXMonitor", "stopAllPlugins start")
            for (plugin: Plugin in this.plugins) {
                plugin.stop()
            }
            MonitorLog.info("Monitor.HXMonitor", "stopAllPlugins end")
        }
    }

    fun destroyAllPlugins() {
        if (initThreadExecutor.isShutdown) {
            MonitorLog.error("Monitor.HXMonitor",
                "destroyAllPlugins error! initThreadExecutor.isShutdown")
            return
        }
        // Same queue as stop, so destroy called after stop runs only after the stop loop has
        // finished.
        initThreadExecutor.execute {
            MonitorLog.info("Monitor.HXMonitor", "stopAllPlugins start")
            for (plugin: Plugin in this.plugins) {
                plugin.destroy()
            }
            MonitorLog.info("Monitor.HXMonitor", "stopAllPlugins end")
        }
    }
}
