/*
 * Prepares the React Native runtime. init loads native libraries through SoLoader and the
 * new-architecture entry point, initializes RNAppSetting and RNAppInfo, and registers the bridge
 * handler. createReactHost builds a host from a fixed package list and the bundled main.jsbundle,
 * and preload starts that host, waiting for it on a background thread. initError is a failure flag
 * shared by all three. Once any step sets it, later init calls return false, preload does nothing
 * and isInitialized reports false.
 */
package com.solviria.rn.host

import android.app.Application
import android.content.Context
import android.os.Build
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.solviria.rn.bridge.impl.RNNativeBridgeModule
import com.solviria.rn.bridge.impl.RNNativeBridgePackage
import com.swmansion.rnscreens.RNScreensPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage
import app.log.ReaderLogger
import reactpackages.AdditionalReactPackage

/**
 * RN 宿主运行库初始化器，负责 SoLoader 与 RN 信息模块初始化。
 */
internal object RNHostInitializer {

    /**
     * Set from the preload thread and read on others. Nothing ever clears it.
     */
    @Volatile
    private var initError: Throwable? = null

    /**
     * This becomes true only after the start task finishes without an error.
     */
    private var preloadStarted = false

    /**
     * This blocks a second preload while one is still in progress. logInitFailure clears it on
     * failure.
     */
    private var preloading = false

    /**
     * A new list of package instances is built on each createReactHost call.
     */
    private fun createReactPackages(): List<ReactPackage> =
        listOf(
            MainReactPackage(),
            RNNativeBridgePackage(),
            SafeAreaContextPackage(),
            RNScreensPackage(),
            SvgPackage(),
            AdditionalReactPackage(),
        )

    @OptIn(UnstableReactNativeAPI::class)
    fun createReactHost(app: Application): ReactHost {
        // Dev support is off and no file path is given, so JS is loaded only from the
        // main.jsbundle asset.
        return DefaultReactHost.getDefaultReactHost(
            context = app,
            packageList = createReactPackages(),
            jsBundleAssetPath = "main.jsbundle",
            jsBundleFilePath = null,
            useDevSupport = false
        )
    }

    /**
     * The failure is recorded before logging, so isInitialized turns false even if the logging
     * fails. Calls from preload pass no context, so the log shows nativeLibDir=null and
     * abiSplitApks=unknown.
     */
    private fun logInitFailure(source: String, throwable: Throwable, context: Context? = null) {
        initError = throwable
        preloading = false

        val soAbis = Build.SUPPORTED_ABIS?.joinToString() ?: "unknown"
        val applicationInfo = context?.applicationInfo
        val nativeLibDir = applicationInfo?.nativeLibraryDir
        // Only ABI split APK paths are kept, for example a path ending in
        // split_config.arm64_v8a.apk, to show which native-library splits are installed.
        val splitApks = applicationInfo?.splitSourceDirs
            ?.filter { it.contains("config.arm") || it.contains("config.x86") }
            ?.joinToString()
            ?: "unknown"
        ReaderLogger.error(
            "Rn_HostInitializer",
            "RN init failed, source=$source, abis=$soAbis, nativeLibDir=$nativeLibDir, abiSplitApks=$splitApks, error=${throwable.javaClass.name}: ${throwable.message}"
        )
        ReaderLogger.error("Rn_HostInitializer", throwable.stackTraceToString())
    }

    fun init(context: Context, dependencies: RNHostDependencies): Boolean {
        ReaderLogger.info("Rn_HostInitializer", "init()")
        if (initError != null) return false
        // Only LinkageError, such as a missing native library, is caught here; other exceptions
        // reach the caller. SoLoader is initialized first so the later native loads can go through
        // it.
        try {
            SoLoader.init(context, OpenSourceMergedSoMapping)
            DefaultNewArchitectureEntryPoint.load()
            RNAppSetting.init(context, dependencies)
            RNAppInfo.init(context, dependencies)
            RNNativeBridgeModule.setHostHandler(dependencies.bridgeHandler)
            return true
        } catch (error: LinkageError) {
            logInitFailure("init", error, context)
            return false
        }
    }

    /**
     * This also returns true when init was never called, because only a failure sets initError.
     */
    fun isInitialized(): Boolean = initError == null

    fun preload(host: ReactHost) {
        ReaderLogger.debug("Rn_HostInitializer", "preload")
        // Returns early if a preload has succeeded, is still pending, or any earlier step has
        // failed.
        if (preloadStarted || preloading || initError != null) return
        preloading = true
        try {
            // Waits for the start task off the calling thread before reading its error; a failure
            // there marks the whole host as uninitialized.
            val task = host.start()
            Thread {
                try {
                    task.waitForCompletion()
                    val error = task.getError()
                    if (error != null) {
                        logInitFailure("preload", error)
                        return@Thread
                    }
                    // On the error path this flag stays false; logInitFailure clears the
                    // preloading flag instead.
                    preloadStarted = true
                    preloading = false
                } catch (error: Throwable) {
                    logInitFailure("preload", error)
                }
            }.start()
        } catch (error: Throwable) {
            // This catches a synchronous throw from host.start() or from creating the thread.
            logInitFailure("preload", error)
        }
    }
}
