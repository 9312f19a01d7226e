package com.solviria.app

import channel.ChannelManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.di.AppContainer
import com.solviria.rn.host.RNHostInitializer
import app.config2.BasePackageConfig
import app.config2.BasePackageConfigProvider
import flags.BuildFlags

class App : BaseApp(), ReactApplication {

    private lateinit var appContainer: AppContainer

    override fun createContainer(instance: BaseApp): BaseAppContainer {
        // The cast holds because this method is only given this App instance.
        val app = instance as App
        // Set first so that code run during setup can reach the instance.
        App.instance = app

        val config = BasePackageConfig(
            type = BasePackageType.fromName("overseas"),
            defaultDistributionChannel = "official",
            appHost = "https://app.bookreader.example",
            h5Host = "https://bookreader.example",
            gatewayHost = "speech.bookreader.example",
            ttsPort = BuildFlags.TTS_PORT,
            downloadUrl = "https://file-tk.bookreader.example/install/android/bookreader.apk",
            apkDownloadUrl = "https://reader-test.vendor.example/static/apk/en/bookreader.apk",
            showPrivacyDialog = BuildFlags.SHOW_PRIVACY_DIALOG,
            showPermissionRationale = BuildFlags.SHOW_PERMISSION_RATIONALE,
            showIcpFilingNumber = BuildFlags.SHOW_ICP_FILING_NUM,
            showAiGeneratedDisclaimer = BuildFlags.SHOW_AI_GENERATED_DISCLAIMER,
            growthGuideHost = "https://stat.analytics.example",
            growthGuideToken = "YOUR_GROWTH_GUIDE_TOKEN",

            useNewTtsConfigs = BuildFlags.USE_NEW_TTS_CONFIGS,

            clientRegion = "".ifBlank { null },
        )
        // The config is registered before ChannelManager and the container are created.
        BasePackageConfigProvider.initConfig(config)
        ChannelManager.initialize(app.applicationContext, config.type, config.defaultDistributionChannel)

        appContainer = AppContainer.create(app.applicationContext)

        return appContainer
    }

    /**
     * The React host is built lazily on first access, not at startup.
     */
    override val reactHost: ReactHost by lazy { RNHostInitializer.createReactHost(this) }

    companion object {
        lateinit var instance: App
            private set
    }
}
