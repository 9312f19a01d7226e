/*
 * Configures and adjusts the shared speech synthesis SDK through the ChunkConfig singleton.
 * initialize installs a log sink, starts the SDK and writes the base chunk settings, while the
 * update methods later change speed, language, voice model, emotion flag or server endpoint on
 * that same instance. Every method reads or writes that one global config, so calling initialize
 * after an update overwrites the host, port and, when given, emotion values the update set. SDK
 * log output goes through ChunkLogFilter, which drops empty lines and throttles frequent chunk
 * events per event key.
 */
package com.solviria.app.reader.tts

import android.content.Context
import android.os.SystemClock
import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.remotetts.SpeechRateMapper
import com.zenvivo.customSynthesize.library.config.ChunkConfig
import synthesis.SynthesizeSdk
import tts.LogSink
import java.util.concurrent.ConcurrentHashMap

object TtsSdkConfigurator {
    /**
     * Returns the model number currently held by the shared config, as last written by
     * updateModelNumber, updateLanguageAndVoice or the SDK.
     */
    fun readModelNumber(): String {
        return ChunkConfig.getInstance().modelNumber
    }

    fun readMappedPlaySpeed(defaultValue: Float = 1.0f): Float {
        // Any exception from reaching the config or its playback params is caught, and a null
        // playbackParams also gives defaultValue, so callers always get a number.
        val mappedSpeed = runCatching {
            ChunkConfig.getInstance().playbackParams?.getSpeed() ?: defaultValue
        }.getOrElse { error ->
            ReaderLogger.warn(
                "RalravexTtsSdkConfigurator",
                "currentMappedPlaySpeed fallback to default: ${error.message}",
            )
            defaultValue
        }
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "currentMappedPlaySpeed mappedSpeed=$mappedSpeed",
        )
        return mappedSpeed
    }

    fun createDefaultVoiceBean(): VoiceBean {
        return VoiceBean().apply {
            pitchRate = 0
            // Volume depends on the global flag at call time: 150 with the new configs, 200
            // otherwise; pitch and sample rate stay 0.
            volume = if (Reader.useNewTtsConfigs) 150 else 200
            sampleRate = 0
        }.also { voiceBean ->
            ReaderLogger.debug(
                "RalravexTtsSdkConfigurator",
                "buildDefaultVoiceBean pitchRate=${voiceBean.pitchRate}, volume=${voiceBean.volume}, sampleRate=${voiceBean.sampleRate}, " +
                    "useNewTtsConfigs=${Reader.useNewTtsConfigs}",
            )
        }
    }

    /**
     * hostProvider and portProvider are each invoked once during this call, so the config keeps
     * those values until updateEndpoint changes them.
     */
    fun initialize(
        context: Context,
        userId: String?,
        deviceId: String?,
        hostProvider: () -> String,
        portProvider: () -> Int,
        speakerEngine: SpeakerEngine?,
        forceNonStreamMode: Int,
        ownerTag: String,
        sdkLogPrefix: String,
        emotionEnhancementEnabled: Boolean? = null,
    ) {
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "initialize start ownerTag=$ownerTag, userIdPresent=${!userId.isNullOrBlank()}, deviceIdPresent=${!deviceId.isNullOrBlank()}, speakerEngine=$speakerEngine, useNewTtsConfigs=${Reader.useNewTtsConfigs}",
        )
        // The sink is installed before init so that any messages the SDK writes while initializing
        // already pass through the filter.
        SynthesizeSdk.setLogSink(buildLogHandler(ownerTag, sdkLogPrefix))
        SynthesizeSdk.init(
            context,
            "YOUR_APP_ID",
            "YOUR_APP_SECRET",
            userId,
            deviceId,
            speakerEngine,
        )
        SynthesizeSdk.setEnableDebug(false)
        SynthesizeSdk.setEnableFileLog(true)
        val config = ChunkConfig.getInstance()
        config.setAutoPlay(true)
        config.forceNonStreamMode = forceNonStreamMode
        config.setLongTextMode(true)
        config.setHost(hostProvider())
        config.setPort(portProvider())
        config.setProxyEnabled(true)
        config.setAudioType(1)
        // A null flag leaves the current emotion setting as it is instead of forcing it off.
        emotionEnhancementEnabled?.let { setEmotionEnhancement(it) }
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "initialize config isAutoPlay=${config.isAutoPlay}, forceNonStreamMode=${config.forceNonStreamMode}, isLongTextMode=${config.isLongTextMode}, " +
                "ip=${config.host}, port=${config.port}, audioType=${config.audioType}, enableEmotion=${config.enableEmotion}",
        )
    }

    fun updatePlaySpeed(speed: Float): Float {
        // The incoming speed is converted by SpeechRateMapper first; the converted value, not the
        // input, is stored and returned.
        val mappedSpeed = SpeechRateMapper.toPlaybackRate(speed)
        updateMappedPlaySpeed(mappedSpeed)
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updatePlaySpeed speed=$speed, mappedSpeed=$mappedSpeed",
        )
        return mappedSpeed
    }

    fun setEmotionEnhancement(enabled: Boolean) {
        // The config takes the flag as an Int: 1 for on, 0 for off.
        val enableEmotionValue = if (enabled) 1 else 0
        ChunkConfig.getInstance().setEnableEmotion(enableEmotionValue)
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updateEnableEmotion enabled=$enabled, value=$enableEmotionValue",
        )
    }

    fun updateLanguage(language: String) {
        val preferences = ChunkConfig.getInstance()
        val previousLanguage = preferences.language
        preferences.setLanguage(language)
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updateLanguage old=$previousLanguage, new=$language",
        )
    }

    fun updateModelNumber(modelNumber: String) {
        val preferences = ChunkConfig.getInstance()
        val previousModelNumber = preferences.modelNumber
        preferences.setModelNumber(modelNumber)
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updateModelNumber old=$previousModelNumber, new=$modelNumber",
        )
    }

    /**
     * Writes both values before a single log line, for callers switching language and voice
     * together.
     */
    fun updateLanguageAndVoice(language: String, modelNumber: String) {
        val preferences = ChunkConfig.getInstance()
        val previousLanguage = preferences.language
        val previousModelNumber = preferences.modelNumber
        preferences.setLanguage(language)
        preferences.setModelNumber(modelNumber)
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updateLanguageAndVoice oldLanguage=$previousLanguage, newLanguage=$language, oldModelNumber=$previousModelNumber, newModelNumber=$modelNumber",
        )
    }

    /**
     * Only host and port are written; the endpoint's weight is not used here.
     */
    fun updateEndpoint(endpoint: TtsEndpoint) {
        val preferences = ChunkConfig.getInstance()
        preferences.setHost(endpoint.host)
        preferences.setPort(endpoint.port)
        ReaderLogger.info(
            "RalravexTtsSdkConfigurator",
            "updateEndpoint endpoint=${endpoint.address}",
        )
    }

    /**
     * Stores the value as given, with no SpeechRateMapper conversion, so the argument must already
     * be in the mapped scale that updatePlaySpeed produces.
     */
    fun updateMappedPlaySpeed(mappedSpeed: Float): Float {
        ChunkConfig.getInstance().playSpeed = mappedSpeed
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "updateMappedPlaySpeed mappedSpeed=$mappedSpeed",
        )
        return mappedSpeed
    }

    /**
     * Verbose, debug and info lines go through ChunkLogFilter and are all logged at debug level.
     * Warn and error lines skip the filter, so they are never throttled or dropped. A null tag or
     * message is written as the text null.
     */
    private fun buildLogHandler(ownerTag: String, sdkLogPrefix: String): LogSink {
        ReaderLogger.debug(
            "RalravexTtsSdkConfigurator",
            "buildLogHandler ownerTag=$ownerTag, sdkLogPrefix=$sdkLogPrefix",
        )
        return object : LogSink {
            override fun verbose(tag: String?, msg: String?) {
                logFiltered(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun debug(tag: String?, msg: String?) {
                logFiltered(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun info(tag: String?, msg: String?) {
                logFiltered(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun warn(tag: String?, msg: String?) {
                ReaderLogger.warn(ownerTag, "$sdkLogPrefix$tag:$msg")
            }

            override fun error(tag: String?, msg: String?) {
                ReaderLogger.error(ownerTag, "$sdkLogPrefix$tag:$msg")
            }
        }
    }

    private fun logFiltered(
        ownerTag: String,
        sdkLogPrefix: String,
        tag: String?,
        msg: String?,
    ) {
        // A null result means the filter dropped or throttled the line, so nothing is logged.
        val filteredMessage = ChunkLogFilter.filterChunkLog(msg) ?: return
        ReaderLogger.debug(ownerTag, "$sdkLogPrefix$tag:$filteredMessage")
    }

    /**
     * Lives in a singleton object, so there is one throttle state per event key for the whole
     * process. The concurrent map and the per-state lock let threads share one count per key.
     */
    private object ChunkLogFilter {
        /**
         * A lastLogAtMs of 0 means no line for this key has been logged yet.
         */
        private class LogThrottleState(
            var lastLogAtMs: Long = 0L,
            var suppressedCount: Int = 0,
        )

        /**
         * Minimum milliseconds between logged lines for each event key. A key absent from this map
         * is never throttled.
         */
        private val intervalsByEvent = mapOf(
            "BUFFER|SNAPSHOT" to 2_000L,
            "QUEUE|APPEND" to 1_000L,
            "PROXY|APPEND" to 1_000L,
            "ASSEMBLE|BEGIN" to 1_000L,
            "ASSEMBLE|WAIT" to 1_000L,
            "QUEUE|BUILD_PAUSE" to 1_500L,
            "SOCKET|READ_HEAD" to 1_000L,
            "SOCKET|PACKET_PARSE" to 3_000L,
            "CHUNK_CACHE|PACKET_INDEX" to 3_000L,
            "SOCKET|PACKET_RECEIVE" to 1_000L,
            "PROXY|PACKET_READY" to 3_000L,
            "PLAYER|PACKET_READY" to 3_000L,
            "PLAYER|APPEND_SEQUENTIAL" to 1_000L,
            "PLAYER|DISPATCH_SPEAK_START" to 1_000L,
        )
        private val stateByEvent = ConcurrentHashMap<String, LogThrottleState>()

        /**
         * Checks run in this order: a null or empty line is dropped; a line without the chunk
         * marker, or with a failure word, passes unchanged; a WINDOW|TRIM line that removed
         * nothing is dropped; and only keys listed in intervalsByEvent are throttled. For example,
         * "TTS_CHUNK|QUEUE|APPEND|n=1" is held to one line per second, while
         * "TTS_CHUNK|QUEUE|APPEND_FAIL" always passes.
         */
        fun filterChunkLog(msg: String?): String? {
            if (msg.isNullOrEmpty()) {
                return null
            }
            if (!msg.contains("TTS_CHUNK|")) {
                return msg
            }
            if (containsFailureKeyword(msg)) {
                return msg
            }
            /**
             * A marker not followed by at least one more | yields no key, and the line passes
             * unchanged.
             */
            val eventKey = extractEventKey(msg) ?: return msg
            if (shouldDropWindowTrim(eventKey, msg)) {
                return null
            }
            val intervalMs = intervalsByEvent[eventKey] ?: return msg
            return throttle(eventKey, msg, intervalMs)
        }

        /**
         * This is a case-insensitive substring search, so words such as failed or errorCode also
         * count.
         */
        private fun containsFailureKeyword(msg: String): Boolean {
            return msg.contains("FAIL", ignoreCase = true) ||
                msg.contains("ERROR", ignoreCase = true) ||
                msg.contains("EXCEPTION", ignoreCase = true)
        }

        private fun shouldDropWindowTrim(eventKey: String, msg: String): Boolean {
            return eventKey == "WINDOW|TRIM" && !hasRemovedItems(msg)
        }

        /**
         * A trim line counts as removing items when any removed=N in it has N above 0. So a line
         * holding both removed=0 and removed=2 is kept, and a line with no removed= at all is
         * dropped.
         */
        private fun hasRemovedItems(msg: String): Boolean {
            return REMOVED_COUNT_PATTERN
                .findAll(msg)
                .mapNotNull { parseRemovedCount(it) }
                .any { it > 0 }
        }

        // The event key is the two segments after the "TTS_CHUNK|" marker, e.g. "QUEUE|APPEND".
        private fun extractEventKey(msg: String): String? {
            // For "a TTS_CHUNK|SOCKET|READ_HEAD|len=4" the key starts at S, the first | follows
            // SOCKET and the second follows READ_HEAD, giving SOCKET|READ_HEAD. With no second |,
            // everything after the marker becomes the key.
            val phaseStart = msg.indexOf("TTS_CHUNK|")
            if (phaseStart < 0) {
                return null
            }
            val fromIndex = phaseStart + "TTS_CHUNK|".length
            val firstSeparator = msg.indexOf('|', startIndex = fromIndex)
            if (firstSeparator < 0) {
                return null
            }
            val secondSeparator = msg.indexOf('|', startIndex = firstSeparator + 1)
            return if (secondSeparator < 0) {
                msg.substring(fromIndex)
            } else {
                msg.substring(fromIndex, secondSeparator)
            }
        }

        // Lets at most one message per event key through per interval and reports how many were dropped.
        private fun throttle(eventKey: String, msg: String, intervalMs: Long): String? {
            val now = SystemClock.elapsedRealtime()
            // Under contention getOrPut may run the factory more than once but never stores a
            // second state, so all threads lock the same instance for a key.
            val state = stateByEvent.getOrPut(eventKey) { LogThrottleState() }
            synchronized(state) {
                // Example with intervalMs 1000: a line at 5000 ms is logged, lines at 5400 and
                // 5800 are suppressed, and a line at 6000 is logged with sampledSuppressed=2
                // appended.
                val shouldLog = state.lastLogAtMs == 0L || now - state.lastLogAtMs >= intervalMs
                if (!shouldLog) {
                    state.suppressedCount += 1
                    return null
                }
                val decorated = if (state.suppressedCount > 0) {
                    "$msg, sampledSuppressed=${state.suppressedCount}, sampleWindowMs=$intervalMs"
                } else {
                    msg
                }
                // The timestamp and count reset only when a line is emitted, so each window starts
                // from the last logged line rather than from a fixed grid.
                state.lastLogAtMs = now
                state.suppressedCount = 0
                return decorated
            }
        }

        private fun parseRemovedCount(match: MatchResult): Int? {
            return match.groupValues.getOrNull(1)?.toIntOrNull()
        }

        /**
         * The \b stops removed= from matching inside a longer word such as unremoved=. A number
         * too large for Int is skipped by parseRemovedCount.
         */
        private val REMOVED_COUNT_PATTERN = Regex("\\bremoved=(\\d+)")
    }
}
