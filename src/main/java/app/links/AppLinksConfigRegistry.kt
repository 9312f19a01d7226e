/*
 * Builds one links configuration per environment at construction time and hands them out by
 * environment. All three entries derive from the same base package config, with paths appended to
 * its resource and API base URLs. PRO and PRE are identical, and TEST differs only in using the
 * test download URL. The map is filled once in the initializer and only read afterwards.
 */
package app.links

import android.content.Context
import app.config2.BasePackageConfigProvider
import com.solviria.app.core.env.Environment

class AppLinksConfigRegistry(
    appContext: Context
) {
    /**
     * Filled only in init, and holds exactly PRO, PRE and TEST.
     */
    private val configs: MutableMap<Environment, AppLinksConfig> = mutableMapOf()

    init {
        val appBaseConfig = BasePackageConfigProvider.getConfig()

        // With a resource base URL of B, the share link becomes B/share.
        val shareBaseUrl = "${appBaseConfig.resourceBaseUrl}/share"

        configs[Environment.PRO] = AppLinksConfig(
            supportUrl = "",
            termOfService = "${appBaseConfig.resourceBaseUrl}/terms-of-use.html",
            privacyPolicy = "${appBaseConfig.resourceBaseUrl}/privacy-policy.html",
            webVersionLink = "${appBaseConfig.apiBaseUrl}/library",
            appShareLink = shareBaseUrl,
            officialCommunityEn = "https://discord.gg/examplecommunity",
            officialCommunityZh = "https://community-zh.example/join",
            computerAuthUrl = "${appBaseConfig.apiBaseUrl}/auth",
            apkDownloadUrl = appBaseConfig.apkDownloadUrl
        )

        configs[Environment.PRE] = AppLinksConfig(
            supportUrl = "",
            termOfService = "${appBaseConfig.resourceBaseUrl}/terms-of-use.html",
            privacyPolicy = "${appBaseConfig.resourceBaseUrl}/privacy-policy.html",
            webVersionLink = "${appBaseConfig.apiBaseUrl}/library",
            appShareLink = shareBaseUrl,
            officialCommunityEn = "https://discord.gg/examplecommunity",
            officialCommunityZh = "https://community-zh.example/join",
            computerAuthUrl = "${appBaseConfig.apiBaseUrl}/auth",
            apkDownloadUrl = appBaseConfig.apkDownloadUrl
        )

        // Same as the entries above except for the APK download URL.
        configs[Environment.TEST] = AppLinksConfig(
            supportUrl = "",
            termOfService = "${appBaseConfig.resourceBaseUrl}/terms-of-use.html",
            privacyPolicy = "${appBaseConfig.resourceBaseUrl}/privacy-policy.html",
            webVersionLink = "${appBaseConfig.apiBaseUrl}/library",
            appShareLink = shareBaseUrl,
            officialCommunityEn = "https://discord.gg/examplecommunity",
            officialCommunityZh = "https://community-zh.example/join",
            computerAuthUrl = "${appBaseConfig.apiBaseUrl}/auth",
            apkDownloadUrl = appBaseConfig.apkDownloadTestUrl,
        )
    }

    /**
     * Throws NullPointerException for any environment other than PRO, PRE or TEST, because the map
     * lookup is forced non-null.
     */
    fun getConfig(env: Environment): AppLinksConfig {
        return configs[env]!!
    }
}
