/*
 * Chooses how to update the app from the channel policy that ChannelManager returns. A GOOGLE_PLAY
 * strategy opens the store listing through MarketUtils, and DIRECT_APK hands the download URL to
 * the upgrade repository. No state is kept, so each call reads the policy again.
 */
package com.solviria.app.data.manager

import android.app.Activity
import app.log.ReaderLogger
import channel.ChannelManager
import com.solviria.app.core.channel.UpdateStrategy
import com.solviria.app.core.utils.MarketUtils
import com.solviria.app.data.repository.upgrade.IUpgradeRepository

object AppUpdateManager {

    /**
     * 根据渠道自动执行最合适的更新操作
     */
    suspend fun performUpdate(
        activity: Activity,
        apkDownloadUrl: String?,
        upgradeRepository: IUpgradeRepository
    ) {
        val config = ChannelManager.getPolicy()
        ReaderLogger.debug("AppUpdateManager", "performUpdate: channel=${config.channel}, strategy=${config.updateStrategy}")

        when (config.updateStrategy) {
            // 1. Google Play渠道：跳转应用商店更新
            UpdateStrategy.GOOGLE_PLAY -> {
                jumpToGooglePlay(activity)
            }

            // 2. 其他渠道：下载安装包手动更新
            UpdateStrategy.DIRECT_APK -> {
                // A null URL is passed on as an empty string, so the repository always gets a
                // non-null value.
                upgradeRepository.downloadApk(apkDownloadUrl.orEmpty())
            }
        }
    }

    /**
     * 跳转到 Google Play
     */
    private fun jumpToGooglePlay(activity: Activity) {
        ReaderLogger.debug("AppUpdateManager", "jumpToGooglePlay")
        MarketUtils.openMarketListing(activity)
    }

}
