/*
 * Stores an OfflineTtsConfiguration in a private SharedPreferences file, with one key per field,
 * and rebuilds it on load. load, save and reset all open the same scoped file name, and load and
 * save use the same key names, so a change to one must be mirrored in the others. Nothing is
 * cached here: each call reads or writes the preferences directly.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import app.log.ReaderLogger

/** Persists offline TTS runtime settings used by the next engine. */
internal object OfflineTtsConfigStore {

    /**
     * Each field falls back to its value in a default OfflineTtsConfiguration when its key is
     * absent, so an empty file yields the defaults.
     */
    fun load(context: Context): OfflineTtsConfiguration {
        val defaults = OfflineTtsConfiguration()
        val preferences = context.getSharedPreferences(
            OfflineTtsStorage.scopedName("offline_tts_runtime_debug"),
            Context.MODE_PRIVATE,
        )
        // A stored value of the wrong type makes a getter throw ClassCastException, and an
        // out-of-range numSteps or guidanceScale makes the constructor throw
        // IllegalArgumentException. In either case the whole configuration reverts to the
        // defaults, and the stored values are left unchanged.
        return try {
            OfflineTtsConfiguration(
                runtimeOptions = defaults.runtimeOptions.copy(
                    numThreads = preferences.getInt("numThreads", defaults.runtimeOptions.numThreads),
                    dynamicBlockBase = preferences.getInt(
                        "dynamicBlockBase", defaults.runtimeOptions.dynamicBlockBase,
                    ),
                    allowIntraOpSpinning = preferences.getBoolean(
                        "allowIntraOpSpinning", defaults.runtimeOptions.allowIntraOpSpinning,
                    ),
                    forceSpinningStop = preferences.getBoolean(
                        "forceSpinningStop", defaults.runtimeOptions.forceSpinningStop,
                    ),
                    enableCpuMemArena = preferences.getBoolean(
                        "enableCpuMemArena", defaults.runtimeOptions.enableCpuMemArena,
                    ),
                    enableMemoryPattern = preferences.getBoolean(
                        "enableMemoryPattern", defaults.runtimeOptions.enableMemoryPattern,
                    ),
                    enablePrepacking = preferences.getBoolean(
                        "enablePrepacking", defaults.runtimeOptions.enablePrepacking,
                    ),
                    useDeviceAllocatorForInitializers = preferences.getBoolean(
                        "useDeviceAllocatorForInitializers",
                        defaults.runtimeOptions.useDeviceAllocatorForInitializers,
                    ),
                    enablePerformanceLogs = preferences.getBoolean(
                        "enablePerformanceLogs", defaults.runtimeOptions.enablePerformanceLogs,
                    ),
                ),
                numSteps = preferences.getInt("numSteps", defaults.numSteps),
                guidanceScale = preferences.getFloat("guidanceScale", defaults.guidanceScale),
            )
        } catch (error: RuntimeException) {
            ReaderLogger.warn("OfflineTtsConfig", "Invalid offline TTS configuration; using defaults", error)
            defaults
        }
    }

    /**
     * Every field is written, and the values need no checks here because OfflineTtsConfiguration
     * validated them when it was built. apply() writes to disk in the background, but later reads
     * in this process see the new values at once.
     */
    fun save(context: Context, configuration: OfflineTtsConfiguration) {
        val runtimeOptions = configuration.runtimeOptions
        context.getSharedPreferences(
            OfflineTtsStorage.scopedName("offline_tts_runtime_debug"),
            Context.MODE_PRIVATE,
        ).edit()
            .putInt("numSteps", configuration.numSteps)
            .putFloat("guidanceScale", configuration.guidanceScale)
            .putInt("numThreads", runtimeOptions.numThreads)
            .putInt("dynamicBlockBase", runtimeOptions.dynamicBlockBase)
            .putBoolean("allowIntraOpSpinning", runtimeOptions.allowIntraOpSpinning)
            .putBoolean("forceSpinningStop", runtimeOptions.forceSpinningStop)
            .putBoolean("enableCpuMemArena", runtimeOptions.enableCpuMemArena)
            .putBoolean("enableMemoryPattern", runtimeOptions.enableMemoryPattern)
            .putBoolean("enablePrepacking", runtimeOptions.enablePrepacking)
            .putBoolean(
                "useDeviceAllocatorForInitializers",
                runtimeOptions.useDeviceAllocatorForInitializers,
            )
            .putBoolean("enablePerformanceLogs", runtimeOptions.enablePerformanceLogs)
            .apply()
        ReaderLogger.info(
            "OfflineTtsConfig",
            "Offline TTS configuration saved for next engine: $configuration",
        )
    }

    /**
     * Clearing every key makes the next load return the defaults.
     */
    fun reset(context: Context) {
        context.getSharedPreferences(
            OfflineTtsStorage.scopedName("offline_tts_runtime_debug"),
            Context.MODE_PRIVATE,
        ).edit().clear().apply()
        ReaderLogger.info("OfflineTtsConfig", "Offline TTS configuration reset for next engine")
    }
}
