package com.solviria.app.core.base.di.task

import app.log.LogHandler
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.core.utils.log.LogLevel

/**
 * 日志管理类
 *
 * 支持控制台和文件日志的开关配置，遵循以下规则：
 * - 控制台日志默认关闭
 * - 文件日志默认开启
 * - 当两个日志都关闭时，切换为 NONE 等级
 */
object LogHandlerHelper {

    /** 控制台日志开关，默认关闭 */
    private var consoleLogEnabled = false

    /** 文件日志开关，默认开启 */
    private var fileLogEnabled = true

    /**
     * 根据当前开关状态应用日志配置
     *
     * 日志等级计算规则：
     * - 控制台 OR 文件 启用 → DEBUG 等级
     * - 控制台 AND 文件 都关闭 → NONE 等级
     *
     * 配置生效范围：
     * - consoleLogEnabled：传给 LogHandler.setAndroidLogEnabled
     * - fileLogEnabled：传给 LogHandler.setConsoleEnabled
     */
    private fun applyConfig() {
        // 根据开关状态计算日志等级（只要有一个开启就是 DEBUG，都关闭才是 NONE）
        val level = computeLogLevel(consoleLogEnabled, fileLogEnabled)

        // Written straight to Logcat so the change is visible even when the level is NONE.
        android.util.Log.d(
            "LogHandlerHelper",
            "applyConfig console=$consoleLogEnabled file=$fileLogEnabled level=$level"
        )

        // 设置全局最低日志等级
        LogHandler.setMinLevel(level)

        // 设置是否输出日志到 Android Logcat
        LogHandler.setAndroidLogEnabled(consoleLogEnabled)

        // 设置是否启用自定义 ConsoleLogger 输出
        LogHandler.setConsoleEnabled(fileLogEnabled)
    }

    /**
     * 根据开关状态计算日志等级
     *
     * @param console 控制台日志是否启用
     * @param file 文件日志是否启用
     * @return 日志等级：DEBUG 或 NONE
     */
    private fun computeLogLevel(console: Boolean, file: Boolean): LogLevel =
        if (!console && !file) LogLevel.NONE else LogLevel.DEBUG

    /**
     * 从存储中读取日志配置并应用
     *
     * 读取规则：
     * - consoleLogEnabled：默认 false
     * - fileLogEnabled：默认 true
     * - 配置不存在时使用上述默认值
     *
     * @param coreAppPreference 应用偏好设置实例
     */
    suspend fun applyLogConfig(coreAppPreference: AppPreferences) {
        // A missing stored value falls back to the default, so a fresh install logs to file only.
        consoleLogEnabled = coreAppPreference.getConsoleLogEnabled() ?: false
        fileLogEnabled = coreAppPreference.getFileLogEnabled() ?: true
        // This must run after both fields are read, because the level depends on them together.
        applyConfig()
    }

    /**
     * 判断控制台日志是否已开启
     * @return true 表示已开启，false 表示未开启
     */
    fun isConsoleLogEnabled(): Boolean = consoleLogEnabled

    /**
     * 判断文件日志是否已开启
     * @return true 表示已开启，false 表示未开启
     */
    fun isFileLogEnabled(): Boolean = fileLogEnabled

    /**
     * 设置控制台日志开关并重新应用日志配置
     *
     * @param enable true 开启控制台日志，false 关闭
     */
    fun setConsoleLogEnabled(enable: Boolean) {
        // Level and outputs are recomputed at once; turning off both switches sets the level to
        // NONE.
        consoleLogEnabled = enable
        applyConfig()
    }

    /**
     * 设置文件日志开关并重新应用日志配置
     *
     * @param enable true 开启文件日志，false 关闭
     */
    fun setFileLogEnabled(enable: Boolean) {
        // Takes effect right away through applyConfig; this setter does not store the value in
        // preferences.
        fileLogEnabled = enable
        applyConfig()
    }
}
