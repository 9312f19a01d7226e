/*
 * Provides two operations for the media processor interface: audio trimming and waveform
 * amplitudes. trimFirstMinutesToAudio builds one LiTr track transform for the first audio track,
 * cut to a time range, and runTransform turns LiTr's callback listener into a suspending call.
 * process decodes the first audio track with MediaCodec into a mono 16-bit sample array through
 * decodeToMono, then reduces that array to one RMS value per window. Both run on the IO dispatcher
 * and read appContext, so initialize must be called first.
 */
package com.solviria.mid.mediaprocessor

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import app.log.ReaderLogger
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.TrackTransform
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import com.linkedin.android.litr.codec.MediaCodecDecoder
import com.linkedin.android.litr.codec.MediaCodecEncoder
import com.linkedin.android.litr.io.MediaExtractorMediaSource
import com.linkedin.android.litr.io.MediaMuxerMediaTarget
import com.linkedin.android.litr.io.MediaRange
import com.linkedin.android.litr.render.PassthroughSoftwareRenderer
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The default IMediaProcessor, on Android's own codecs: trimming keeps only the audio track (AAC
 * is copied, other audio is re-encoded to AAC) through LiTr; amplitudes come from decoding the
 * audio to 16-bit PCM with MediaCodec. initialize() must run first.
 */
object LiTrMediaProcessor : IMediaProcessor {

    private const val TAG = "LiTrMediaProcessor"
    private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC
    private const val AAC_BIT_RATE = 128_000
    private const val CODEC_TIMEOUT_US = 10_000L

    /**
     * Set only by initialize. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    override suspend fun trimFirstMinutesToAudio(
        inputPath: String,
        outputPath: String,
        minutes: Int
    ): String = withContext(Dispatchers.IO) {
        ReaderLogger.debug(TAG, "trimFirstMinutesToAudio: minutes=$minutes, input=$inputPath")
        // The range is in microseconds from the start, so 2 minutes gives 0 to 120,000,000 us. The
        // Long factor keeps the product out of Int range.
        val range = MediaRange(0, minutes * 60 * 1_000_000L)
        val source = MediaExtractorMediaSource(appContext, Uri.fromFile(File(inputPath)), range)
        val audioTrack = (0 until source.trackCount).firstOrNull { isAudio(source.getTrackFormat(it)) }
        // The source is released before throwing, because no transform is started that would use
        // it.
        if (audioTrack == null) {
            source.release()
            throw IOException("No audio track in $inputPath")
        }
        File(outputPath).parentFile?.mkdirs()
        val target = MediaMuxerMediaTarget(outputPath, 1, 0, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val sourceFormat = source.getTrackFormat(audioTrack)
        val builder = TrackTransform.Builder(source, audioTrack, target).setTargetTrack(0)
        // AAC input gets no decoder, encoder or target format, so its samples are copied
        // unchanged. Any other audio codec is decoded and re-encoded.
        if (sourceFormat.getString(MediaFormat.KEY_MIME) != AAC) {
            val encoder = MediaCodecEncoder()
            builder.setDecoder(MediaCodecDecoder())
                .setEncoder(encoder)
                .setRenderer(PassthroughSoftwareRenderer(encoder))
                .setTargetFormat(
                    MediaFormat.createAudioFormat(
                        AAC,
                        sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                    ).apply {
                        // The AAC target keeps the source's sample rate and channel count, at 128
                        // kbps AAC-LC.
                        setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE)
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    }
                )
        }
        runTransform(builder.build())
        ReaderLogger.debug(TAG, "trimFirstMinutesToAudio: done, output=$outputPath")
        outputPath
    }

    /**
     * Suspends until LiTr reports an end state. Each end callback releases the transformer before
     * resuming the coroutine.
     */
    private suspend fun runTransform(transform: TrackTransform) = suspendCancellableCoroutine { cont ->
        val transformer = MediaTransformer(appContext)
        val requestId = UUID.randomUUID().toString()
        // Completion resumes normally, cancellation resumes with CancellationException, and an
        // error resumes with an IOException that wraps the cause.
        transformer.transform(requestId, listOf(transform), object : TransformationListener {
            override fun onStarted(id: String) {}

            override fun onProgress(id: String, progress: Float) {}

            override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                transformer.release()
                cont.resume(Unit)
            }

            override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                transformer.release()
                cont.resumeWithException(CancellationException("transform cancelled"))
            }

            override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
                transformer.release()
                cont.resumeWithException(IOException("transform failed", cause))
            }
        }, MediaTransformer.GRANULARITY_DEFAULT)
        // If the waiting coroutine is cancelled, the running request is cancelled by its id.
        cont.invokeOnCancellation { transformer.cancel(requestId) }
    }

    /**
     * One RMS amplitude (0..32767) per 1/samplesPerSecond of audio, over the channels mixed down to
     * mono; trailing samples that don't fill a window are dropped.
     */
    override suspend fun process(
        inputPath: String,
        samplesPerSecond: Int
    ): AmplitudaResult = withContext(Dispatchers.IO) {
        // Fails early with IllegalArgumentException, unlike the IOException thrown for a file
        // without an audio track.
        if (!File(inputPath).exists()) throw IllegalArgumentException("Input file does not exist: $inputPath")
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(inputPath)
            val track = (0 until extractor.trackCount).firstOrNull { isAudio(extractor.getTrackFormat(it)) }
                ?: throw IOException("No audio track in $inputPath")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The format gives the duration in microseconds, so it is converted to milliseconds,
            // or set to 0 when the container does not provide it.
            val durationMillis = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
            val mono = decodeToMono(extractor, format)
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // Samples per amplitude: 44,100 Hz at 10 per second gives 4,410. The array length
            // divided by that gives the number of points, and leftover samples are dropped.
            val windowSize = sampleRate / samplesPerSecond
            val points = mono.size / windowSize
            val amplitudes = IntArray(points) { i ->
                var sumOfSquares = 0.0
                for (j in 0 until windowSize) {
                    // Each sample is scaled to -1..1 before squaring, then the root mean square is
                    // scaled back to the 16-bit range: a window of constant 16384 yields 16384.
                    val normalized = mono[i * windowSize + j] / 32768.0
                    sumOfSquares += normalized * normalized
                }
                (sqrt(sumOfSquares / windowSize) * 32768.0).toInt().coerceIn(0, 32767)
            }
            ReaderLogger.debug(TAG, "process: points=${amplitudes.size}, durationMs=$durationMillis")
            AmplitudaResult(amplitudes, durationMillis, inputPath, samplesPerSecond)
        } finally {
            // Runs on success and on every thrown error.
            extractor.release()
        }
    }

    /** Decodes the selected track to 16-bit PCM and averages the channels of each frame. */
    private fun decodeToMono(extractor: MediaExtractor, format: MediaFormat): ShortArray {
        // Picks the decoder from the track's MIME type. The extractor must already have this track
        // selected.
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val out = ShortArrayBuilder()
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            // Feeding input and draining output alternate in one loop, each waiting at most 10 ms,
            // until an output buffer carries the end-of-stream flag.
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // with the end-of-stream flag is queued once, and after that no input is
                        // fed.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's output format replaces the container's channel count, because
                    // the PCM buffers follow the decoder's format.
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    // Reads the buffer as interleaved little-endian 16-bit PCM. Each frame becomes
                    // one averaged sample, so stereo 1000 and -200 gives 400.
                    val samples = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // A partial frame at the end of a buffer is skipped.
                    while (samples.remaining() >= channels) {
                        var sum = 0
                        repeat(channels) { sum += samples.get() }
                        out.add((sum / channels).toShort())
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    // End of stream is checked only on a real output buffer, after its samples
                    // have been read.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            codec.stop()
            codec.release()
        }
        return out.toArray()
    }

    private fun isAudio(format: MediaFormat): Boolean =
        format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true

    /**
     * Growable array of primitive shorts. It starts at 8192 and doubles each time it fills.
     */
    private class ShortArrayBuilder {
        private var data = ShortArray(8192)
        private var size = 0

        fun add(value: Short) {
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = value
        }

        /**
         * Copies only the filled part, so the result's length equals the number of samples added.
         */
        fun toArray(): ShortArray = data.copyOf(size)
    }
}
