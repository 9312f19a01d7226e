/*
 * Holds the two URLs an environment needs and exposes one fixed instance each for production,
 * pre-release and test.
 */
package com.solviria.app.env

import androidx.annotation.Keep
import app.config2.BasePackageConfigProvider
import com.solviria.app.core.env.config.IEnvConfig

@Keep
data class EnvConfig(
    val webUrl: String,
    val elkReportUrl: String
) : IEnvConfig {
    companion object {
        private const val serialVersionUID = 2092393919903552608L
        /**
         * PRO reads its web URL from the package config when this companion is first initialized,
         * while PRE and TEST use fixed URLs and share one report URL.
         */
        private val PRO = EnvConfig(BasePackageConfigProvider.getConfig().resourceBaseUrl, "https://report.product.example:8443")
        private val PRE = EnvConfig("https://web-pre.corp.example", "https://elk-test.corp.example")
        private val TEST = EnvConfig("https://web-test.corp.example", "https://elk-test.corp.example")

        /**
         * 正式环境配置
         */
        fun getPro() = PRO

        /**
         * 预发布环境配置
         */
        fun getPre() = PRE

        /**
         * 测试环境配置
         */
        fun getTest() = TEST
    }
}
