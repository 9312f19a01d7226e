/*
 * Holds one process-wide package configuration: initConfig stores it once, and getConfig returns
 * it, or throws IllegalStateException if it is called before initialization.
 */
package app.config2

import app.log.ReaderLogger

/**
 * 母包配置只读访问入口。
 *
 * 只允许初始化一次，之后通过 getConfig() 读取。
 */
object BasePackageConfigProvider {

    @Volatile
    private var config: BasePackageConfig? = null

    fun getConfig(): BasePackageConfig {
        return config
            ?: throw IllegalStateException("BasePackageConfigProvider must be initialized before use")
    }

    @Synchronized
    fun initConfig(value: BasePackageConfig) {
        if (config != null) {
            // A repeat call never replaces the stored value. The comparison uses data-class
            // equality across every field, so identical content only logs a warning and differing
            // content logs an error.
            if (config == value) {
                ReaderLogger.warn(
                    "BasePackageConfig",
                    "母包配置已经初始化，忽略相同配置的重复调用"
                )
            } else {
                ReaderLogger.error(
                    "BasePackageConfig",
                    "母包配置重复初始化且内容不一致，继续保留首次配置"
                )
            }
            return
        }

        config = value
        ReaderLogger.info("BasePackageConfig", "母包配置初始化完成: type=${value.type}")
    }
}
