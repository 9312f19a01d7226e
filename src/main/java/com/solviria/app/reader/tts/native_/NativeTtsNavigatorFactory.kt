package com.solviria.app.reader.tts.native_

import android.app.Application

import androidx.media3.common.PlaybackParameters
import androidx.media3.common.MediaItem

import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.reader.nativ.online.OnlineBookSource

import org.readium.r2.navigator.preferences.PreferencesEditor

import kotlinx.coroutines.MainScope

import org.readium.navigator.media.common.DefaultMediaMetadataProvider
import org.readium.navigator.media.common.MediaMetadataProvider
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.TtsPlayer
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

/**
 * Creates a TTS navigator for a publication, backed by native-reader utterance iterators.
 */
internal class NativeTtsNavigatorFactory<
        S : TtsEngine.Settings,
        P : TtsEngine.Preferences<P>,
        E : PreferencesEditor<P>,
        F : TtsEngine.Error,
        V : Any,
        >(
    private val application: Application,
    private val publication: Publication,
    private val ttsEngineProvider: TtsEngineProvider<S, P, E, F, V>,
    private val metadataProvider: MediaMetadataProvider = DefaultMediaMetadataProvider(),
    private val onlineChapterSource: OnlineBookSource? = null,
) {
    /**
     * Builds a TTS navigator starting at [initialLocator].
     *
     * Fails when no utterance is available, when the engine cannot be created, or when the
     * player cannot be created.
     */
    suspend fun createNavigator(
        listener: TtsNavigator.Listener,
        initialLocator: Locator,
        initialPreferences: P?,
    ): Try<TtsNavigator<S, P, F, V>, TtsNavigatorFactory.Error> {
        // The resolved language is shared by both iterators so their utterances agree.
        val language = ReaderLanguageResolver.resolveContentLanguage(publication)
        // Caller preferences win; otherwise the provider's defaults are used for both the engine
        // and the player.
        val preferences = initialPreferences ?: ttsEngineProvider.createEmptyPreferences()

        val upstreamIterator = NativeTtsUtteranceIterator(
            publication = publication,
            initialLocator = initialLocator,
            language = language,
            onlineChapterSource = onlineChapterSource,
        )
        // A second iterator over the same start lets the player fall back without disturbing the
        // upstream iterator's position.
        val fallbackIterator = NativeTtsUtteranceIterator(
            publication = publication,
            initialLocator = initialLocator,
            language = language,
            onlineChapterSource = onlineChapterSource,
        )
        // Both iterators are loaded before the player is created.
        upstreamIterator.preload()
        fallbackIterator.preload()
        // Only the upstream iterator is checked; with nothing to read, no engine is created at
        // all.
        if (!upstreamIterator.hasNext()) {
            return Try.failure(TtsNavigatorFactory.Error.UnsupportedPublication())
        }

        val engine = when (val engineResult = ttsEngineProvider.createEngine(publication, preferences)) {
            is Try.Success -> engineResult.value
            is Try.Failure -> {
                // The error value is read but not passed on; callers only see the generic engine
                // failure.
                engineResult.value
                return Try.failure(TtsNavigatorFactory.Error.EngineInitialization())
            }
        }

        // The Readium stand-in's navigator speaks the publication's content with this engine
        // (Readium's player and media-session adapter are not in the build).
        return Try.success(
            TtsNavigator(application, publication, engine, listener, initialLocator, ttsEngineProvider::mapEngineError)
        )
    }
}
