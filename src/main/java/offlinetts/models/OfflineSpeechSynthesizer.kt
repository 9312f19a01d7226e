/*
 * Builds a sherpa-onnx ZipVoice text-to-speech engine from a model folder and runs synthesis that
 * imitates a reference voice. create sets fixed file names, rule FSTs and engine settings;
 * createWithTempConfig first writes the runtime options to a temporary file and passes its path
 * inside the provider string. synthesize turns each request into a GenerationConfig and streams
 * segments to the caller, and close releases the native engine.
 */
package offlinetts.models

import android.util.Log
import app.keys.ZipVoiceRules
import app.keys.isChinese
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig
import com.ralravex.offlinetts.NativeSegmentAudioCallback
import java.io.File

internal class OfflineSpeechSynthesizer private constructor(
  private val tts: OfflineTts,
  private val perfLogEnabled: Boolean,
) : AutoCloseable {
  companion object Factory {
    fun create(
      modelDirectory: ModelDirectory,
      options: SpeechSynthesisRuntimeOptions,
      provider: String = "cpu",
    ): OfflineSpeechSynthesizer {
      val directory = modelDirectory.directory
      val ruleFsts = ZipVoiceRules.extractRules(modelDirectory.applicationContext)
      // Each model file is expected under a fixed name directly inside the folder.
      val tokens = File(directory, "tokens.txt").path
      val encoder = File(directory, "encoder.int8.onnx").path
      val decoder = File(directory, "decoder.int8.onnx").path
      val vocoder = File(directory, "vocos_24khz.onnx").path
      val dataDir = File(directory, "espeak-ng-data").path
      val lexicon = File(directory, "lexicon.txt").path

      // The 4.0 guidance scale here is the engine-level value; each request also passes its own
      // clamped value in the extra map.
      val config = OfflineTtsConfig(
        model = OfflineTtsModelConfig(
          zipVoice = OfflineTtsZipVoiceModelConfig(
            tokens = tokens,
            encoder = encoder,
            decoder = decoder,
            vocoder = vocoder,
            dataDir = dataDir,
            lexicon = lexicon,
            guidanceScale = 4.0f,
          ),
          numThreads = options.numThreads,
          debug = false,
          provider = provider),
        ruleFsts = ruleFsts,
        maxNumSentences = 1,
        silenceScale = 0.2f,
      )

      return OfflineSpeechSynthesizer(OfflineTts(config = config), options.enablePerformanceLogs)
    }

    fun createWithTempConfig(
      prepared: ModelDirectory,
      runtimeOptions: SpeechSynthesisRuntimeOptions,
    ): OfflineSpeechSynthesizer {
      // The temp file lives in the app cache directory and is deleted in the finally block right
      // after create returns, so its contents exist only while the engine is being constructed.
      val sessionConfigFile = File.createTempFile(
        "ralravex-tts-session-",
        ".config",
        prepared.applicationContext.cacheDir,
      )
      try {
        sessionConfigFile.writeText(runtimeOptions.toSessionConfigString())
        return create(
          modelDirectory = prepared,
          options = runtimeOptions,
          provider = "cpu:${sessionConfigFile.absolutePath}",
        )
      } finally {
        // A failed delete is only logged, never thrown, so a successful create is not lost to
        // cleanup.
        val deleted = runCatching { sessionConfigFile.delete() }.getOrDefault(false)
        if (!deleted) {
          Log.w("RalravexOfflineTTS", "Session config cleanup failed")
        }
      }
    }
  }

  /**
   * Clamps request values before they reach the engine: numSteps 12 becomes 8 and 0 becomes 1, and
   * guidanceScale 9.5 is sent as "8.0". Sentence limits are 10 to 30 characters when isChinese()
   * holds and 30 to 100 otherwise. Rule FSTs are switched on from the language prefix alone: "
   * zh-CN" and "zh_TW" give "1", and "en-US" gives "0".
   */
  private fun buildGenerationConfig(request: SpeechSynthesisRequest): GenerationConfig {
    return GenerationConfig(
      speed = 1.0f,
      referenceAudio = request.reference.audio.samples,
      referenceSampleRate = request.reference.audio.sampleRate,
      referenceText = request.reference.text,
      numSteps = request.numSteps.coerceIn(1, 8),
      extra = mapOf(
        "perf_log" to if (perfLogEnabled) "1" else "0",
        "min_char_in_sentence" to if (request.reference.languageCode.isChinese()) "10" else "30",
        "max_char_in_sentence"  to  if (!request.reference.languageCode.isChinese()) "100" else "30",

        "guidance_scale" to request.guidanceScale.coerceIn(1.0f, 8.0f).toString(),
        // Rule FSTs are applied only for Chinese.
        "apply_rule_fsts" to if (request.reference.languageCode.trim().substringBefore('-').substringBefore('_').equals("zh", ignoreCase = true)) "1" else "0",
      ),
    )
  }

  override fun close() {
    tts.release()
  }

  fun getSampleRate(): Int {
    return tts.sampleRate()
  }

  /**
   * Blank text is rejected with IllegalArgumentException before the engine runs. The caller's
   * onAudio is handed to NativeSegmentAudioCallback along with the text length, and the full audio
   * is still returned at the end.
   */
  fun synthesize(request: SpeechSynthesisRequest, onAudio: (SpeechSegment) -> Boolean): SynthesisResult {
    require(request.text.isNotBlank()) { "text must not be blank" }
    val audio = tts.generateWithConfigAndCallback(
      text = request.text,
      config = buildGenerationConfig(request),
      callback = NativeSegmentAudioCallback(textLength = request.text.length, onAudio = onAudio),
    )
    return SynthesisResult(samples = audio.samples, sampleRate = audio.sampleRate)
  }
}
