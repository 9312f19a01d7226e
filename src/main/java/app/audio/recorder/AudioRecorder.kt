/*
 * Captures microphone PCM through one AudioRecord and pushes each chunk, plus a 0–1 loudness
 * level, to callbacks the caller sets. startRecording picks a working sample rate, attaches echo
 * cancelling and noise suppression to the record's session when the device offers them, starts
 * capture, then runs a read loop on a single-thread executor. The caller's thread and the loop
 * share two pieces of state: the volatile isRecording flag and which record the audioRecord field
 * holds. stopRecording or a read error clears the flag, releaseResources nulls the field, and
 * either makes the loop exit. Data and level callbacks run on the executor thread, and chunks read
 * while no callback is set are dropped.
 */
package app.audio.recorder

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import app.log.ReaderLogger
import androidx.core.math.MathUtils
import com.solviria.feature.valnetro.impl.data.datasource.local.recorder.AudioRecorderException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 音频录音引擎
 * 
 * 特性：
 * 1. 支持回声消除 (AEC) 和降噪 (NS)
 * 2. 在独立线程中读取音频
 * 3. 使用推送回调进行实时音频与波形传输
 */
class AudioRecorder : AudioRecorderApi {

    companion object {
        // 常用的录音采样率，按优先级排列
        private val SUPPORTED_SAMPLE_RATES = listOf(44100, 16000)

        /**
         * Bytes requested per read. With 16-bit mono audio that is 1024 samples, about 23 ms at
         * 44100 Hz or 64 ms at 16000 Hz.
         */
        private const val MAX_AUDIO_BYTE = 2048
        /**
         * Loudness in dBFS is mapped linearly from this range onto 0–1, then raised to
         * AUDIO_LEVEL_GAMMA, which pulls quiet and middle levels further down.
         */
        private const val AUDIO_LEVEL_MIN_DB = -60f
        private const val AUDIO_LEVEL_MAX_DB = 0f
        private const val AUDIO_LEVEL_GAMMA = 1.5
    }

    // AudioRecord 实例
    private var audioRecord: AudioRecord? = null

    // AEC (回声消除器)
    private var echoCanceler: AcousticEchoCanceler? = null

    // NS (降噪器)
    private var noiseSuppressor: NoiseSuppressor? = null

    // 录音状态标记
    @Volatile
    override var isRecording: Boolean = false

    // 实际采样率（可能为回退值）
    override var sampleRate: Int = 0
        private set

    // 录音线程池
    private var recordingExecutor: ExecutorService? = null

    // 输出回调：PCM 分片数据
    var onAudioData: ((ByteArray) -> Unit)? = null
        private set

    // 输出回调：实时音量/波形等级 (0.0 - 1.0)
    var onLevel: ((Float) -> Unit)? = null
        private set

    // 输出回调：异步错误
    private var onError: ((AudioRecorderException) -> Unit)? = null

    /**
     * The callback is read again for every chunk, so replacing it while recording takes effect on
     * the next read. It runs on the recording thread, and the next read waits until it returns.
     */
    override fun setOnAudioData(onAudioData: (ByteArray) -> Unit) {
        this.onAudioData = onAudioData
    }

    /**
     * Level values come from the recording thread once per chunk, and once more as 0 from
     * whichever thread calls stopRecording.
     */
    override fun setOnLevel(onLevel: (Float) -> Unit) {
        this.onLevel = onLevel
    }

    /**
     * 开始录音
     * @throws AudioRecorderException 当录音初始化失败或开启异常时抛出
     */
    @SuppressLint("MissingPermission")
    @Throws(AudioRecorderException::class)
    override fun startRecording(config: AudioRecorderConfig) {
        // A second start while running is ignored along with its config, so the first session's
        // rate stays in place.
        if (isRecording) {
            ReaderLogger.warn("AudioRecorder", "startRecording called but already recording")
            return
        }

        // 1. 创建并初始化 AudioRecord
        val record = createAudioRecord(config) 
            ?: throw AudioRecorderException("Failed to initialize AudioRecord with any supported sample rate")

        // Stored before the effects are set up and capture starts, so releaseResources can find
        // and release it if starting fails.
        this.audioRecord = record
        // Read back from the record rather than the config. If the device rejects the default
        // 24000 Hz, this becomes 44100 or 16000.
        sampleRate = record.sampleRate

        ReaderLogger.info("AudioRecorder", "AudioRecord initialized: SampleRate=${record.sampleRate}, SessionId=${record.audioSessionId}")

        // 2. 尝试启用硬件特效
        setupAudioEffects(record.audioSessionId)

        // 3. 启动硬件录音
        try {
            record.startRecording()
            // startRecording can return without actually capturing, so the state is checked. The
            // exception thrown here is caught just below and rewrapped.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw AudioRecorderException("AudioRecord fail to start: State not recording")
            }
        } catch (e: Exception) {
            ReaderLogger.error("AudioRecorder", "Failed to startRecording", e)
            // Frees the record, the effects and any executor. isRecording is still false here, so
            // a later startRecording can try again.
            releaseResources()
            throw AudioRecorderException("Start recording failed: ${e.message}")
        }

        // Set before the thread starts because the loop's while condition reads it. If it were set
        // afterwards, the loop could see false and exit at once.
        isRecording = true

        // 4. 启动专用录音线程
        startRecordingThread()
        
        ReaderLogger.info("AudioRecorder", "Recording started successfully")
    }

    /**
     * 安全停止录音并释放资源
     */
    override fun stopRecording() {
        ReaderLogger.info("AudioRecorder", "stopRecording called")
        
        // Also returns here after a read error, since handleAsyncError has already cleared the
        // flag and released everything. In that case no 0 level is sent.
        if (!isRecording) return

        // 1. 标记停止状态，录音线程随之退出循环
        isRecording = false

        // 2. 停止底层录音获取
        try {
            audioRecord?.let {
                // stop() is called only while the record is actually capturing. Any exception it
                // throws is logged, and release still happens in finally.
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
            }
        } catch (e: Exception) {
            ReaderLogger.error("AudioRecorder", "Error during AudioRecord.stop()", e)
        } finally {
            // Nulling audioRecord makes the loop's identity check fail, and shutdownNow interrupts
            // the executor thread.
            releaseResources()
        }

        // 3. 重置状态回调（如归零音量）
        onLevel?.invoke(0f)
        
        ReaderLogger.info("AudioRecorder", "Recording stopped and resources released")
    }

    /**
     * 处理录音线程中的异步错误
     */
    private fun handleAsyncError(e: AudioRecorderException) {
        // Runs on the recording thread. The flag is cleared first so stopRecording and the loop
        // treat the session as over, then the error callback runs, then resources are released.
        ReaderLogger.error("AudioRecorder", "handleAsyncError: ${e.message}")
        isRecording = false
        onError?.invoke(e)
        releaseResources()
    }

    /**
     * Each field is nulled after its release, so a repeated call touches only what is still held,
     * and the loop's identity check against audioRecord fails.
     */
    private fun releaseResources() {
        try {
            audioRecord?.release()
            audioRecord = null
            
            echoCanceler?.release()
            echoCanceler = null
            
            noiseSuppressor?.release()
            noiseSuppressor = null

            recordingExecutor?.shutdownNow()
            recordingExecutor = null
        } catch (e: Exception) {
            ReaderLogger.error("AudioRecorder", "Error releasing resources", e)
        }
    }

    /**
     * Both effects attach to the record's session id so they process this capture. create can
     * return null, which let skips, and any exception is only logged, so recording goes on without
     * that effect.
     */
    private fun setupAudioEffects(sessionId: Int) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId)
                echoCanceler?.let {
                    it.setEnabled(true)
                    ReaderLogger.info("AudioRecorder", "Hardware AcousticEchoCanceler enabled")
                }
            } else {
                ReaderLogger.debug("AudioRecorder", "AcousticEchoCanceler not available")
            }

            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)
                noiseSuppressor?.let {
                    it.setEnabled(true)
                    ReaderLogger.info("AudioRecorder", "Hardware NoiseSuppressor enabled")
                }
            } else {
                ReaderLogger.debug("AudioRecorder", "NoiseSuppressor not available")
            }
        } catch (e: Exception) {
            ReaderLogger.error("AudioRecorder", "Error setting up hardware audio effects", e)
        }
    }

    private fun startRecordingThread() {
        // A fresh executor is made for each session. releaseResources shuts it down and clears the
        // field.
        recordingExecutor = Executors.newSingleThreadExecutor()
        recordingExecutor?.execute {
            val buffer = ByteArray(MAX_AUDIO_BYTE)
            // Captured once so the loop can tell whether the recorder still holds the record this
            // session started with.
            val sessionRecord = audioRecord
            
            ReaderLogger.debug("AudioRecorder", "Audio recording thread started")
            
            try {
                while (isRecording) {
                    // Leaves the loop once releaseResources has nulled audioRecord or a newer
                    // session has replaced it, so an old thread stops reading from a record that
                    // is no longer its own.
                    val record = sessionRecord?.takeIf { it === audioRecord } ?: break
                    // Blocks until data is available, then returns the byte count, 0, or a
                    // negative AudioRecord error code.
                    val bytesRead = record.read(buffer, 0, buffer.size)
                    
                    when {
                        bytesRead > 0 -> {
                            // The buffer is reused by the next read, so callbacks get their own
                            // copy, trimmed to the bytes actually read.
                            val data = buffer.copyOf(bytesRead)
                            
                            // 计算并回传音量
                            val level = computeLevel(data)
                            onLevel?.invoke(level)

                            // 回传音频数据
                            onAudioData?.invoke(data)
                        }
                        // A read of 0 bytes matches neither branch, and the loop simply reads
                        // again.
                        bytesRead < 0 -> {
                            val errorMsg = when (bytesRead) {
                                AudioRecord.ERROR_INVALID_OPERATION -> "ERROR_INVALID_OPERATION"
                                AudioRecord.ERROR_BAD_VALUE -> "ERROR_BAD_VALUE"
                                AudioRecord.ERROR_DEAD_OBJECT -> "ERROR_DEAD_OBJECT"
                                else -> "Unknown error code: $bytesRead"
                            }
                            // Reports only if this record is still current. A thread left over
                            // from a stopped session exits quietly instead of tearing down a newer
                            // one.
                            if (audioRecord === record) {
                                handleAsyncError(AudioRecorderException("AudioRecord read error: $errorMsg", bytesRead))
                            }
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                ReaderLogger.error("AudioRecorder", "Exception in recording loop", e)
                // Applies the same current-record rule to unexpected exceptions, including ones
                // thrown by a callback.
                if (sessionRecord != null && audioRecord === sessionRecord) {
                    handleAsyncError(AudioRecorderException("Loop exception: ${e.message}"))
                }
            } finally {
                ReaderLogger.debug("AudioRecorder", "Audio recording thread exiting")
            }
        }
    }

    /**
     * 计算音频分片的音量等级 (0.0 - 1.0)
     */
    private fun computeLevel(buffer: ByteArray): Float {
        // Data is read as 16-bit little-endian PCM. A 1-byte buffer holds no whole sample and
        // gives 0.
        if (buffer.isEmpty()) return 0f
        val shortCount = buffer.size / 2
        if (shortCount == 0) return 0f

        var sum = 0.0
        for (i in 0 until shortCount) {
            // The low byte is masked to 0–255 while the high byte keeps its sign. For example,
            // bytes 0x00, 0x80 give -32768, which scales to -1.0, and 0xFF, 0x7F give 32767, just
            // under 1.0.
            val low = buffer[i * 2].toInt() and 0xFF
            val high = buffer[i * 2 + 1].toInt().shl(8)
            val sample = ((high or low).toShort()) / 32768.0
            sum += sample * sample
        }
        
        // RMS is floored at 0.001 (-60 dB) so that silence never reaches log10(0).
        val rms = kotlin.math.max(kotlin.math.sqrt(sum / shortCount).toFloat(), 1e-3f)
        val db = 20f * java.lang.Math.log10(rms.toDouble()).toFloat()
        val normalized = MathUtils.clamp(
            (db - AUDIO_LEVEL_MIN_DB) / (AUDIO_LEVEL_MAX_DB - AUDIO_LEVEL_MIN_DB),
            0f, 1f
        )
        // Example: RMS 0.1 gives -20 dB, which normalizes to (-20 + 60) / 60 ≈ 0.667, and
        // 0.667^1.5 ≈ 0.544. Anything at or below -60 dB gives 0, and full scale gives 1.
        return java.lang.Math.pow(normalized.toDouble(), AUDIO_LEVEL_GAMMA).toFloat()
    }

    /**
     * 根据优先级尝试创建 AudioRecord
     */
    @SuppressLint("MissingPermission")
    private fun createAudioRecord(config: AudioRecorderConfig): AudioRecord? {
        // 预定义的优先级采样率：1. Config 指定, 2. 支持列表中的其他值
        val candidates = mutableListOf<Int>()
        // Example: the default config's 24000 Hz is tried first, then 44100 and 16000. A config of
        // 16000 yields 16000 then 44100, with no duplicate.
        candidates.add(config.sampleRate)
        candidates.addAll(SUPPORTED_SAMPLE_RATES.filter { it != config.sampleRate })

        for (rate in candidates) {
            val bufferSize = AudioRecord.getMinBufferSize(
                rate,
                config.channelConfig,
                config.audioFormat
            )

            // getMinBufferSize returns a negative error code when the rate, channel mask or format
            // is unsupported, so that rate is skipped.
            if (bufferSize <= 0) {
                ReaderLogger.warn("AudioRecorder", "Sample rate $rate Hz not supported by hardware (minBufferSize=$bufferSize)")
                continue
            }

            try {
                // 使用 AudioSource 7 (VOICE_COMMUNICATION)
                val record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    rate,
                    config.channelConfig,
                    config.audioFormat,
                    bufferSize * 2
                )
                // A record that failed to initialize is released before the next rate is tried.
                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    ReaderLogger.info("AudioRecorder", "Successfully matched sample rate: $rate Hz")
                    return record
                }
                record.release()
            } catch (e: Exception) {
                ReaderLogger.warn("AudioRecorder", "Failed to create AudioRecord at $rate Hz: ${e.message}")
            }
        }

        // No candidate rate worked, and startRecording turns this null into an
        // AudioRecorderException.
        return null
    }
}
