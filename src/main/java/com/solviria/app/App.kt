/*
 * Application class that builds the dependency container and serves React Native through the
 * bridgeless host. In createContainer, which overrides BaseApp, it records the global instance,
 * builds the package configuration, registers it with BasePackageConfigProvider, initialises
 * distribution channels, and finally creates AppContainer. The React host is built lazily on first
 * use, while the legacy bridge host always throws.
 */
package com.solviria.app

import channel.ChannelManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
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

    /**
     * The cast throws ClassCastException unless BaseApp passes this App; instance is set first,
     * before any other setup.
     */
    override fun createContainer(instance: BaseApp): BaseAppContainer {
        val app = instance as App
        App.instance = app

        // Build-time switches come from BuildFlags, while package type, default distribution
        // channel and service endpoints are fixed values here.
        val config = BasePackageConfig(
            type = BasePackageType.fromBuildConfigValue("overseas"),
            defaultDistributionChannel = "official",
            apiBaseUrl = "https://app.bookreader.example",
            resourceBaseUrl = "https://bookreader.example",
            ttsHost = "speech.bookreader.example",
            ttsPort = BuildFlags.TTS_PORT,
            apkDownloadUrl = "https://file-tk.bookreader.example/install/android/bookreader.apk",
            apkDownloadTestUrl = "https://reader-test.vendor.example/static/apk/en/bookreader.apk",
            showPrivacyDialog = BuildFlags.SHOW_PRIVACY_DIALOG,
            showPermissionRationale = BuildFlags.SHOW_PERMISSION_RATIONALE,
            showIcpFilingNumber = BuildFlags.SHOW_ICP_FILING_NUM,
            showAiGeneratedDisclaimer = BuildFlags.SHOW_AI_GENERATED_DISCLAIMER,
            cbasUploadUrl = "https://stat.analytics.example",
            cbasAppKey = "YOUR_GROWTH_GUIDE_TOKEN",

            useNewTtsConfigs = BuildFlags.USE_NEW_TTS_CONFIGS,

            clientRegion = "".ifBlank { null },
        )
        // Order matters: the config is registered first, then channels use its type and default
        // channel, then the container is created.
        BasePackageConfigProvider.initConfig(config)
        ChannelManager.initialize(app.applicationContext, config.type, config.defaultDistributionChannel)

        // Stored in a lateinit field; reading it before createContainer runs throws
        // UninitializedPropertyAccessException.
        appContainer = AppContainer.create(app.applicationContext)

        return appContainer
    }

    /**
     * Created once on first access by RNHostInitializer, using this application.
     */
    override val reactHost: ReactHost by lazy { RNHostInitializer.createReactHost(this) }

    /** ReactApplication still declares the old bridge host; this app runs only on [reactHost]. */
    override val reactNativeHost: ReactNativeHost
        get() = throw UnsupportedOperationException("This app uses the bridgeless ReactHost")

    /**
     * Assigned in createContainer and settable only inside this class; reading it earlier throws.
     */
    companion object {
        lateinit var instance: App
            private set
    }
}
