/*
 * Builds offline text-to-speech engines for the Readium media navigator on top of a locally
 * installed speech model. createEngine first waits for any pending engine close, checks for a
 * model update, loads the catalog and asks the installation manager for the active model and its
 * prepared form; a gap at any step becomes a failed Try rather than a thrown exception. It then
 * creates the native synthesizer on the IO dispatcher, times that step through
 * OfflineTtsPerformance, and wraps synthesizer, catalog and voice asset store in an
 * OfflineTtsEngine. Cancellation is always rethrown after sampling stops. The remaining overrides
 * translate between Readium preferences and Media3 speed and pitch.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import app.log.ReaderLogger
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.tts.remotetts.TtsSettingsFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import offlinetts.models.OfflineSpeechSynthesizer
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import java.util.concurrent.CancellationException

/**
 * Supplies offline engines and preference handling to the navigator. catalogProvider is suspended
 * on every createEngine call, and a null result fails that call with ModelUnavailable.
 * configurationProvider is also invoked once per engine, on the IO dispatcher, so a changed
 * configuration applies from the next engine onward.
 */
class OfflineTtsEngineProvider(
    context: Context,
    private val catalogProvider: suspend () -> OfflineModelDownloadDTO?,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
    private val configurationProvider: () -> OfflineTtsConfiguration =
        { OfflineTtsConfiguration() },
) : TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor,
        OfflineTtsException, AndroidTtsEngine.Voice> {

    private companion object {
        const val LOG_TAG = "OfflineTtsEngineProvider"
    }

    // Wraps a fixed catalog in a constant lambda and keeps the default configurationProvider, so
    // every engine gets the same catalog and a fresh default OfflineTtsConfiguration.
    constructor(
        context: Context,
        catalog: OfflineModelDownloadDTO,
        defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
    ) : this(context, { catalog }, defaults)

    // The context parameter is not stored; only its application context is kept, and both shared
    // services below are obtained from it.
    private val appContext = context.applicationContext
    private val installationManager = OfflineTtsServices.getOrCreate(appContext)
    private val downloadCoordinator = OfflineTtsDownloadCoordinator.getOrCreate(appContext)

    override fun createEmptyPreferences(): AndroidTtsPreferences = AndroidTtsPreferences()

    override suspend fun createEngine(
        publication: Publication,
        initialPreferences: AndroidTtsPreferences,
    ): Try<TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, OfflineTtsException, AndroidTtsEngine.Voice>, Error> {
        // A new performance recorder is created per engine. timingStartedAt is a var because it
        // first measures the model lookup and is then reset before SDK creation, so the two stages
        // are timed separately.
        val performance = OfflineTtsPerformance.create(appContext)
        var timingStartedAt = SystemClock.elapsedRealtime()

        // Stops sampling and records a model initialization failure measured from timingStartedAt.
        fun recordInitializationFailure(error: Throwable? = null) {
            performance.stopSampling("initialization_failed")
            performance.recordFailure(
                stage = OfflineTtsPerformance.Stage.MODEL_INITIALIZATION,
                error = error,
                initializationTimeMs = SystemClock.elapsedRealtime() - timingStartedAt,
            )
        }

        val modelManager = installationManager.modelInstallationManager
        // The try block evaluates to a catalog and prepared-model pair. Each run block's return
        // leaves createEngine itself with a failure, after recordInitializationFailure has stopped
        // sampling.
        val preparedModel = try {
            // Waits for a previous engine's close to finish before this one touches the installed
            // model.
            OfflineTtsEngine.awaitPendingClose()
            // May throw IllegalStateException while an update is running; the handler further down
            // turns that into ModelUpdating.
            downloadCoordinator.checkModelUpdate()
            val catalog = catalogProvider() ?: run {
                ReaderLogger.warn(LOG_TAG, "Offline model opening rejected: reason=catalog_unavailable")
                recordInitializationFailure()
                return Try.failure(OfflineTtsException.ModelUnavailable())
            }
            val outputDirectory = modelManager.activeModelInfo() ?: run {
                ReaderLogger.warn(LOG_TAG, "Offline model opening rejected: reason=model_unavailable")
                recordInitializationFailure()
                return Try.failure(OfflineTtsException.ModelUnavailable())
            }
            ReaderLogger.info(
                LOG_TAG,
                "Opening installed offline model: modelId=${outputDirectory.modelId}, version=${outputDirectory.version}",
            )
            performance.updateMetadata(
                mapOf(
                    "modelId" to outputDirectory.modelId,
                    "modelVersion" to outputDirectory.version,
                ),
            )
            // The active model info is only used for logging and metrics; synthesis uses this
            // prepared model, and null means none is available yet.
            val preparedModel = modelManager.restorePreparedModel() ?: run {
                ReaderLogger.warn(
                    LOG_TAG,
                    "Offline model opening rejected: reason=prepared_model_unavailable, modelId=${outputDirectory.modelId}, version=${outputDirectory.version}",
                )
                recordInitializationFailure()
                return Try.failure(OfflineTtsException.ModelUnavailable())
            }
            catalog to preparedModel
        } catch (error: CancellationException) {
            performance.stopSampling("model_preparation_cancelled")
            throw error
        } catch (error: IllegalStateException) {
            ReaderLogger.warn(LOG_TAG, "Offline model opening blocked: ${error.javaClass.simpleName}")
            recordInitializationFailure(error)
            return Try.failure(
                if (error.message == "Offline model update is in progress") {
                    OfflineTtsException.ModelUpdating(error)
                } else {
                    OfflineTtsException.ModelUnavailable(error)
                },
            )
        } catch (error: Exception) {
            ReaderLogger.warn(LOG_TAG, "Offline model open failed: ${error.javaClass.simpleName}", error)
            recordInitializationFailure(error)
            return Try.failure(OfflineTtsException.ModelUnavailable(error))
        }

        // The second element is the prepared model, and it is the value passed to
        // OfflineSpeechSynthesizer.create below.
        val (catalog, outputDirectory) = preparedModel
        // Set through also as soon as create returns. If cancellation lands after the synthesizer
        // exists but before withContext resumes, the cancel handler can still close it instead of
        // leaking native resources.
        var synthesizer: OfflineSpeechSynthesizer? = null
        val runtime = try {
            withContext(Dispatchers.IO) {
                val configuration = configurationProvider.invoke()
                performance.setEngineConfig(configuration)
                performance.updateMetadata(
                    mapOf(
                        "numThreads" to configuration.runtimeOptions.numThreads,
                        "numSteps" to configuration.numSteps,
                        "guidanceScale" to configuration.guidanceScale,
                        "enableMemoryPattern" to
                            configuration.runtimeOptions.enableMemoryPattern,
                    ),
                )
                // Resetting here means finishInitialization measures only ensureWindow plus SDK
                // creation. For example, a reset at 1000 ms and completion at 1450 ms records 450
                // ms, whatever the model lookup took.
                timingStartedAt = SystemClock.elapsedRealtime()
                performance.ensureWindow()
                OfflineSpeechSynthesizer.create(
                    outputDirectory,
                    configuration.runtimeOptions,
                ).also { synthesizer = it } to configuration
            }
        } catch (error: CancellationException) {
            performance.stopSampling("sdk_initialization_cancelled")
            // NonCancellable is needed because the caller is already cancelled, and withContext
            // would otherwise throw immediately without running the close.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { synthesizer?.close() }
                    .onFailure { closeError ->
                        ReaderLogger.warn(
                            LOG_TAG,
                            "Offline SDK close failed after cancelled initialization",
                            closeError,
                        )
                    }
            }
            throw error
        } catch (error: Exception) {
            ReaderLogger.warn(
                LOG_TAG,
                "Offline SDK initialization failed: ${error.javaClass.simpleName}",
                error,
            )
            recordInitializationFailure(error)
            return Try.failure(OfflineTtsException.SynthesisFailed(error))
        } catch (error: OutOfMemoryError) {
            recordInitializationFailure(error)
            throw error
        } catch (error: LinkageError) {
            ReaderLogger.warn(
                LOG_TAG,
                "Offline native initialization failed: ${error.javaClass.simpleName}",
                error,
            )
            recordInitializationFailure(error)
            return Try.failure(OfflineTtsException.SynthesisFailed(error))
        }
        performance.finishInitialization(
            durationMs = SystemClock.elapsedRealtime() - timingStartedAt,
        )
        ReaderLogger.info(LOG_TAG, "Offline SDK initialized: configuration=${runtime.second}")

        // Until the engine is constructed, the synthesizer has no owner. If construction throws,
        // the handlers close it themselves and record the failure under the PLAYBACK stage rather
        // than MODEL_INITIALIZATION.
        return try {
            Try.success(
                OfflineTtsEngine(
                    sdk = runtime.first,
                    catalog = catalog,
                    assetStore = installationManager.voiceAssetStore,
                    initialPreferences = initialPreferences,
                    settingsResolver = TtsSettingsFactory(publication, defaults),
                    configuration = runtime.second,
                    performance = performance,
                ),
            )
        } catch (error: Exception) {
            // A failed close is only logged; the construction error remains the one returned.
            runCatching { runtime.first.close() }
                .onFailure { closeError ->
                    ReaderLogger.warn(
                        LOG_TAG,
                        "Offline SDK close failed after PCM initialization: ${closeError.javaClass.simpleName}",
                        closeError,
                    )
                }
            ReaderLogger.warn(
                LOG_TAG,
                "Offline PCM initialization failed: ${error.javaClass.simpleName}",
                error,
            )
            performance.recordFailure(
                stage = OfflineTtsPerformance.Stage.PLAYBACK,
                error = error,
            )
            Try.failure(OfflineTtsException.PlaybackFailed(error))
        } catch (error: LinkageError) {
            runCatching { runtime.first.close() }
                .onFailure { closeError ->
                    ReaderLogger.warn(
                        LOG_TAG,
                        "Offline SDK close failed after native PCM initialization: ${closeError.javaClass.simpleName}",
                        closeError,
                    )
                }
            ReaderLogger.warn(
                LOG_TAG,
                "Offline PCM native initialization failed: ${error.javaClass.simpleName}",
                error,
            )
            performance.recordFailure(
                stage = OfflineTtsPerformance.Stage.PLAYBACK,
                error = error,
            )
            Try.failure(OfflineTtsException.PlaybackFailed(error))
        }
    }

    // Keeps only the exception message. The cause is dropped and the code is always
    // ERROR_CODE_UNSPECIFIED, so listeners cannot tell ModelUpdating from other failures by code.
    override fun mapEngineError(error: OfflineTtsException): PlaybackException =
        PlaybackException(
            error.message,
            null,
            PlaybackException.ERROR_CODE_UNSPECIFIED,
        )

    // The first argument of PlaybackParameters is speed and the second pitch, so settings.speed
    // and settings.pitch go in that order here.
    override fun computePlaybackParameters(settings: AndroidTtsSettings): PlaybackParameters =
        PlaybackParameters(
            settings.speed.toFloat(),
            settings.pitch.toFloat(),
        )

    // Inverse of computePlaybackParameters. copy keeps every other field of the previous
    // preferences and replaces only pitch and speed, widened from Float to Double.
    override fun mapPlaybackParameters(
        previousPreferences: AndroidTtsPreferences,
        playbackParameters: PlaybackParameters,
    ): AndroidTtsPreferences =
        previousPreferences.copy(
            pitch = playbackParameters.pitch.toDouble(),
            speed = playbackParameters.speed.toDouble(),
        )

    // Uses the same defaults as the TtsSettingsFactory given to each engine, so the editor and the
    // engine resolve unset values the same way.
    override fun createPreferencesEditor(
        publication: Publication,
        initialPreferences: AndroidTtsPreferences,
    ): AndroidTtsPreferencesEditor =
        AndroidTtsPreferencesEditor(
            initialPreferences,
            publication.metadata,
            defaults,
        )
}
