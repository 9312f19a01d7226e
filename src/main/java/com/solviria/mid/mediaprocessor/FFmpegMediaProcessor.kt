/*
 * Does audio work for the media processor on the IO dispatcher with FFmpegKit and FFprobeKit.
 * Trimming first reads the duration with FFprobe, clamps the requested length to it, and then
 * hands a 0-to-end range to trimToAudio, which re-encodes that range to AAC. Amplitude processing
 * checks that the input exists and reads the duration. It then decodes the input to mono 8 kHz
 * signed 16-bit PCM in a temp file and reduces each fixed window of samples to one RMS value,
 * returning the values in an AmplitudaResult. Each FFmpeg or FFprobe failure is logged and thrown
 * as an exception.
 */
package com.solviria.mid.mediaprocessor

import app.log.ReaderLogger
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.solviria.app.core.extensions.toFiniteDoubleOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object FFmpegMediaProcessor : IMediaProcessor {

    private const val TAG = "FFmpegMediaProcessor"

    override suspend fun trimFirstMinutesToAudio(
        inputPath: String,
        outputPath: String,
        minutes: Int
    ): String = withContext(Dispatchers.IO) {
        ReaderLogger.debug(
            TAG,
            "--- trimFirstMinutesToAudio (FFmpeg): minutes=$minutes ---"
        )
        
        // If FFprobe reports no finite duration this is 0, and the trim then uses the full requested length.
        val durationMs = getMediaDurationMillis(inputPath)
        // For minutes = 3 this is 180000 ms.
        val fullCutMs = (minutes * 60 * 1000L)
        // A 90000 ms file cuts at 90000 ms, while a 600000 ms file or an unknown (0) duration cuts
        // at 180000 ms, giving endS 180.0.
        val endMs = if (durationMs > 0 && durationMs < fullCutMs) durationMs else fullCutMs
        val endS = endMs / 1000.0
        
        ReaderLogger.debug(TAG, "Calculated cut range: 0.0 to $endS seconds")
        return@withContext trimToAudio(inputPath, outputPath, 0.0, endS)
    }

    override suspend fun process(
        inputPath: String,
        samplesPerSecond: Int
    ): AmplitudaResult =
        withContext(Dispatchers.IO) {
            ReaderLogger.debug("FFmpegMediaProcessor", "--- Start process amplitudes (FFmpeg): $inputPath ---")
            if (!File(inputPath).exists()) {
                ReaderLogger.error("FFmpegMediaProcessor", "Process failed: Input file does not exist at $inputPath")
                throw IllegalArgumentException("Input file does not exist: $inputPath")
            }

            // Created before the try block so that the finally block can always delete it, on
            // success and on failure alike.
            val tempPcmFile = File.createTempFile("amplituda_process_", ".pcm")
            ReaderLogger.debug("FFmpegMediaProcessor", "Temp PCM file created: ${tempPcmFile.absolutePath}")

            try {
                val durationMillis = getMediaDurationMillis(inputPath)
                ReaderLogger.debug("FFmpegMediaProcessor", "Media duration: ${durationMillis}ms")

                // This string is only logged; FFmpeg receives the argument array below.
                val extractCmd =
                    "-y -i \"$inputPath\" -f s16le -ac 1 -ar 8000 \"${tempPcmFile.absolutePath}\""
                ReaderLogger.debug("FFmpegMediaProcessor", "Executing FFmpeg PCM extraction: $extractCmd")
                
                // Пути передаются отдельными аргументами, чтобы кавычки в них не ломали команду
                val extractSession = FFmpegKit.executeWithArguments(
                    arrayOf(
                        "-y", "-i", inputPath, "-f", "s16le", "-ac", "1", "-ar", "8000",
                        tempPcmFile.absolutePath
                    )
                )

                // A non-success code becomes an exception, which the catch below logs once more
                // and rethrows.
                if (!ReturnCode.isSuccess(extractSession.returnCode)) {
                    ReaderLogger.error("FFmpegMediaProcessor", "FFmpeg PCM extraction failed. Logs: ${extractSession.allLogsAsString}")
                    throw Exception("FFmpeg PCM extraction failed")
                }
                ReaderLogger.debug("FFmpegMediaProcessor", "FFmpeg PCM extraction finished successfully.")

                val pcmBytes = tempPcmFile.readBytes()
                ReaderLogger.debug("FFmpegMediaProcessor", "PCM file size: ${pcmBytes.size} bytes")
                
                // In s16le each sample is two little-endian bytes, so the view holds pcmBytes.size
                // / 2 samples.
                val shortBuffer =
                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val pcmSampleRate = 8000
                // With the default 100 points per second, each window is 8000 / 100 = 80 samples,
                // or 10 ms of audio.
                val windowSize = pcmSampleRate / samplesPerSecond
                // Integer division drops a trailing partial window: 80050 samples give 1000
                // points, the same as 80000.
                val expectedPoints = shortBuffer.limit() / windowSize
                val amplitudes = IntArray(expectedPoints)

                ReaderLogger.debug("FFmpegMediaProcessor", "Calculating amplitudes: windowSize=$windowSize, expectedPoints=$expectedPoints")
                for (i in 0 until expectedPoints) {
                    var sumOfSquares = 0.0
                    for (j in 0 until windowSize) {
                        val sampleValue = shortBuffer.get(i * windowSize + j)
                        val normalizedSample = sampleValue / 32768.0
                        sumOfSquares += normalizedSample * normalizedSample
                    }
                    // A window where every sample is 16384 normalizes to 0.5, so its RMS is 0.5
                    // and the stored amplitude is 16384.
                    val rms = kotlin.math.sqrt(sumOfSquares / windowSize)
                    // A window of full-scale -32768 samples yields exactly 32768, so the value is
                    // clamped to the signed 16-bit maximum of 32767.
                    amplitudes[i] = (rms * 32768.0).toInt().coerceIn(0, 32767)
                }
                ReaderLogger.debug("FFmpegMediaProcessor", "Calculation finished. Points count: ${amplitudes.size}")

                AmplitudaResult(amplitudes, durationMillis, inputPath, samplesPerSecond)
            } catch (e: Exception) {
                ReaderLogger.error("FFmpegMediaProcessor", "process failed: ${e.message}", e)
                throw e
            } finally {
                if (tempPcmFile.exists()) {
                    val deleted = tempPcmFile.delete()
                    ReaderLogger.debug("FFmpegMediaProcessor", "Temp PCM file deleted: $deleted")
                }
            }
        }

    /**
     * Reads the container duration in seconds and converts it to whole milliseconds, so "2.5"
     * becomes 2500. A missing media-info object is thrown as an error, while a duration with no
     * finite value becomes 0.
     */
    private suspend fun getMediaDurationMillis(inputPath: String): Long =
        withContext(Dispatchers.IO) {
            ReaderLogger.debug("FFmpegMediaProcessor", "Fetching duration via FFprobe: $inputPath")
            val session = FFprobeKit.getMediaInformation(inputPath)
            val mediaInfo = session.mediaInformation
            if (mediaInfo == null) {
                ReaderLogger.error("FFmpegMediaProcessor", "FFprobe failed to get media info: ${session.allLogsAsString}")
                throw Exception("Failed to get media information")
            }
            val duration = (mediaInfo.duration.toFiniteDoubleOrNull() ?: 0.0) * 1000
            val durationMs = duration.toLong()
            ReaderLogger.debug("FFmpegMediaProcessor", "FFprobe result: $durationMs ms")
            durationMs
        }

    /**
     * Decodes the range from startTimeS to endTimeS, drops any video with -vn, and encodes the
     * audio as 128 kbit/s AAC. Because of -y, an existing output file is overwritten. On success
     * it returns outputPath unchanged.
     */
    suspend fun trimToAudio(inputPath: String, outputPath: String, startTimeS: Double, endTimeS: Double): String = withContext(Dispatchers.IO) {
        ReaderLogger.debug(TAG, "--- trimToAudio (FFmpeg): $startTimeS -> $endTimeS ---")
        if (!File(inputPath).exists()) {
            ReaderLogger.error(TAG, "Trim failed: Input file not found")
            throw IllegalArgumentException("Input file does not exist: $inputPath")
        }

        // Built for the log only; the call below passes the same options as separate arguments.
        val command = "-y -ss $startTimeS -i \"$inputPath\" -to $endTimeS -vn -acodec aac -ab 128k \"$outputPath\""             
        ReaderLogger.debug(TAG, "Executing FFmpeg trim command: $command")
        
        // Пути передаются отдельными аргументами, чтобы кавычки в них не ломали команду
        val session = FFmpegKit.executeWithArguments(
            arrayOf(
                "-y", "-ss", startTimeS.toString(), "-i", inputPath, "-to", endTimeS.toString(),
                "-vn", "-acodec", "aac", "-ab", "128k", outputPath
            )
        )

        if (!ReturnCode.isSuccess(session.returnCode)) {
            ReaderLogger.error(TAG, "FFmpeg trim failed. ReturnCode: ${session.returnCode}, Logs: ${session.allLogsAsString}")
            throw Exception("Audio extraction failed")
        }
        
        ReaderLogger.debug(TAG, "FFmpeg trim success. Saved to: $outputPath")
        outputPath
    }
}
