// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the read-aloud navigator: walks the publication's content element by element and speaks it with a TtsEngine, plus its engine-provider interface and factory.
package org.readium.navigator.media.tts

import android.app.Application
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.navigator.media.common.DefaultMediaMetadataProvider
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaMetadataProvider
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url

/** Creates TTS engines, their preferences editors, and maps playback parameters/errors to media3. */
public interface TtsEngineProvider<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : PreferencesEditor<P>, F : TtsEngine.Error, V : Any> {
    public suspend fun createEngine(publication: Publication, initialPreferences: P): Try<TtsEngine<S, P, F, V>, Error>
    public fun createPreferencesEditor(publication: Publication, initialPreferences: P): E
    public fun createEmptyPreferences(): P
    public fun computePlaybackParameters(settings: S): PlaybackParameters
    public fun mapPlaybackParameters(previousPreferences: P, playbackParameters: PlaybackParameters): P
    public fun mapEngineError(error: F): PlaybackException
}

/** Reads the publication aloud, one content element (utterance) after the other. */
public class TtsNavigator<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : TtsEngine.Error, V : Any> internal constructor(
    private val application: Application,
    override val publication: Publication,
    private val engine: TtsEngine<S, P, E, V>,
    private val listener: Listener,
    initialLocator: Locator?,
    private val mapEngineError: (E) -> PlaybackException,
) : TextAwareMediaNavigator<TtsNavigator.Location, TtsNavigator.Playback, TtsNavigator.ReadingOrder>, Media3Adapter, Configurable<S, P> {

    public interface Listener {
        /** The media session asked to stop. */
        public fun onStopRequested()
    }

    public data class Location(
        val href: Url,
        override val utterance: String,
        override val range: IntRange?,
        override val utteranceLocator: Locator,
        override val tokenLocator: Locator?,
    ) : TextAwareMediaNavigator.Location

    public data class Playback(
        override val state: MediaNavigator.State,
        override val playWhenReady: Boolean,
        override val index: Int,
        val utterance: String,
        val range: IntRange?,
    ) : MediaNavigator.Playback

    public data class ReadingOrder(override val items: List<Item>) : MediaNavigator.ReadingOrder {
        public data class Item(val href: Url) : MediaNavigator.ReadingOrder.Item
    }

    public sealed interface State : MediaNavigator.State {
        public data object Ready : State, MediaNavigator.State.Ready
        public data object Ended : State, MediaNavigator.State.Ended
        public data class Failure(val error: TtsNavigator.Error) : State, MediaNavigator.State.Failure
    }

    public sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) : org.readium.r2.shared.util.Error {
        public data class EngineError<E : TtsEngine.Error>(override val cause: E) : Error("An error occurred in the TTS engine.", cause)
        public data class ContentError(override val cause: org.readium.r2.shared.util.Error) : Error("An error occurred while reading the content.", cause)
    }

    private val scope: CoroutineScope = MainScope()
    private val elements = mutableListOf<Content.TextualElement>()
    private var iterator: Content.Iterator? = publication.content(initialLocator)?.iterator()
    private var index = -1

    private val locatorState = MutableStateFlow(initialLocator ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
        ?: Locator(Url("#")!!, org.readium.r2.shared.util.mediatype.MediaType.TEXT))
    override val currentLocator: StateFlow<Locator> get() = locatorState.asStateFlow()

    private val locationState = MutableStateFlow(Location(locatorState.value.href, "", null, locatorState.value, null))
    override val location: StateFlow<Location> get() = locationState.asStateFlow()

    private val playbackFlow = MutableStateFlow(Playback(State.Ready, false, 0, "", null))
    override val playback: StateFlow<Playback> get() = playbackFlow.asStateFlow()

    override val readingOrder: ReadingOrder = ReadingOrder(publication.readingOrder.map { ReadingOrder.Item(it.url()) })

    override val settings: StateFlow<S> get() = engine.settings
    override fun submitPreferences(preferences: P) { engine.submitPreferences(preferences) }

    public val voices: Set<V> get() = engine.voices

    init {
        engine.addListener(object : TtsEngine.Listener<E> {
            override fun onStart(requestId: TtsEngine.RequestId) {}
            override fun onDone(requestId: TtsEngine.RequestId) { if (requestId.value == "$index") scope.launch { advance(1) } }
            override fun onRange(requestId: TtsEngine.RequestId, range: IntRange) {
                val loc = locationState.value
                locationState.value = loc.copy(range = range, tokenLocator = loc.utteranceLocator.copy(text = loc.utteranceLocator.text.substring(range)))
                playbackFlow.value = playbackFlow.value.copy(range = range)
            }
            override fun onPause(requestId: TtsEngine.RequestId) {}
            override fun onResume(requestId: TtsEngine.RequestId) {}
            override fun onStop(requestId: TtsEngine.RequestId) {}
            override fun onSkip(requestId: TtsEngine.RequestId) {}
            override fun onCancel(requestId: TtsEngine.RequestId) {}
            override fun onError(requestId: TtsEngine.RequestId, error: E) {
                playbackFlow.value = playbackFlow.value.copy(state = State.Failure(Error.EngineError(error)), playWhenReady = false)
            }
            // An engine that synthesizes ahead gets the utterance after the current one.
            override fun onReadyForNext(requestId: TtsEngine.RequestId) {
                scope.launch {
                    val next = index + 1
                    elementAt(next)?.let { engine.prefetch(TtsEngine.RequestId("$next"), it.text.orEmpty()) }
                }
            }
        })
    }

    /** Element at [i], reading further content as needed; null past the end. */
    private suspend fun elementAt(i: Int): Content.TextualElement? {
        while (i >= elements.size) {
            val it = iterator ?: return null
            if (!it.hasNext()) return null
            (it.next() as? Content.TextualElement)?.takeIf { e -> !e.text.isNullOrBlank() }?.let(elements::add)
        }
        return elements.getOrNull(i)
    }

    private suspend fun advance(delta: Int) {
        val target = index + delta
        val element = if (target >= 0) elementAt(target) else null
        if (element == null) {
            if (delta > 0) playbackFlow.value = playbackFlow.value.copy(state = State.Ended, playWhenReady = false)
            return
        }
        index = target
        val text = element.text.orEmpty()
        val locator = element.locator
        locatorState.value = locator
        locationState.value = Location(locator.href, text, null, locator, null)
        val resource = publication.readingOrder.indexOfFirst { it.url().removeFragment().isEquivalent(locator.href.removeFragment()) }
        playbackFlow.value = playbackFlow.value.copy(state = State.Ready, index = resource.coerceAtLeast(0), utterance = text, range = null)
        if (playbackFlow.value.playWhenReady) speakCurrent()
    }

    private fun speakCurrent() {
        val element = elements.getOrNull(index) ?: return
        val language = (element as? Content.TextElement)?.segments?.firstOrNull()?.language
        engine.enqueue(TtsEngine.RequestId("$index"), element.text.orEmpty(), language, true)
    }

    override fun play() {
        playbackFlow.value = playbackFlow.value.copy(playWhenReady = true)
        scope.launch { if (index < 0) advance(1) else speakCurrent() }
    }

    override fun pause() {
        playbackFlow.value = playbackFlow.value.copy(playWhenReady = false)
        engine.stop()
    }

    override fun skipToNextUtterance() { engine.stop(); scope.launch { advance(1) } }
    override fun skipToPreviousUtterance() { engine.stop(); scope.launch { advance(-1) } }
    override fun hasNextUtterance(): Boolean = iterator != null && index + 1 <= elements.size
    override fun hasPreviousUtterance(): Boolean = index > 0

    override fun go(locator: Locator, animated: Boolean): Boolean {
        engine.stop()
        elements.clear()
        index = -1
        iterator = publication.content(locator)?.iterator() ?: return false
        scope.launch { advance(1) }
        return true
    }

    override fun go(link: Link, animated: Boolean): Boolean = publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun asMedia3Player(): Player = player

    private val player: Player by lazy { SessionPlayer() }

    /** A media3 player reflecting this navigator, so a media session can drive it. */
    private inner class SessionPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        /**
         * The media session sees a single playlist item with id "tts" and no metadata, only the
         * play/pause, stop and current-item commands, and a ready state even after an engine
         * failure; Readium's own session adapter instead lists the reading order as the playlist,
         * with metadata from the factory's metadata provider, and reports engine errors to the
         * session as player errors.
         */
        override fun getState(): State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP, Player.COMMAND_GET_CURRENT_MEDIA_ITEM).build())
            .setPlayWhenReady(playbackFlow.value.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(if (playbackFlow.value.state == TtsNavigator.State.Ended) Player.STATE_ENDED else Player.STATE_READY)
            .setPlaylist(listOf(MediaItemData.Builder("tts").setMediaItem(MediaItem.Builder().setMediaId("tts").build()).build()))
            .build()

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            if (playWhenReady) play() else pause()
            return Futures.immediateVoidFuture()
        }

        override fun handleStop(): ListenableFuture<*> {
            pause()
            listener.onStopRequested()
            return Futures.immediateVoidFuture()
        }
    }

    override fun close() {
        engine.stop()
        engine.close()
        scope.cancel()
    }
}

/** Builds [TtsNavigator]s for a publication with a content service, from an engine provider. */
public class TtsNavigatorFactory<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : PreferencesEditor<P>, F : TtsEngine.Error, V : Any> private constructor(
    private val application: Application,
    private val publication: Publication,
    public val ttsEngineProvider: TtsEngineProvider<S, P, E, F, V>,
    private val metadataProvider: MediaMetadataProvider,
) {
    public sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) : org.readium.r2.shared.util.Error {
        public class UnsupportedPublication(cause: org.readium.r2.shared.util.Error? = null) : Error("Publication is not supported.", cause)
        public class EngineInitialization(cause: org.readium.r2.shared.util.Error? = null) : Error("Failed to initialize TTS engine.", cause)
    }

    public companion object {
        /** Factory speaking with Android's TTS; null when the publication has no content service. */
        public operator fun invoke(
            application: Application,
            publication: Publication,
            metadataProvider: MediaMetadataProvider = DefaultMediaMetadataProvider(),
            defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
        ): TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>? =
            invoke(application, publication, AndroidTtsEngineProvider(application, defaults), metadataProvider)

        /** Factory speaking with the engines of [ttsEngineProvider]; null when the publication has no content service. */
        public operator fun <S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : PreferencesEditor<P>, F : TtsEngine.Error, V : Any> invoke(
            application: Application,
            publication: Publication,
            ttsEngineProvider: TtsEngineProvider<S, P, E, F, V>,
            metadataProvider: MediaMetadataProvider = DefaultMediaMetadataProvider(),
        ): TtsNavigatorFactory<S, P, E, F, V>? =
            if (publication.findService(ContentService::class) == null) null
            else TtsNavigatorFactory(application, publication, ttsEngineProvider, metadataProvider)
    }

    public suspend fun createNavigator(
        listener: TtsNavigator.Listener,
        initialLocator: Locator? = null,
        initialPreferences: P? = null,
    ): Try<TtsNavigator<S, P, F, V>, Error> {
        val engine = when (val r = ttsEngineProvider.createEngine(publication, initialPreferences ?: ttsEngineProvider.createEmptyPreferences())) {
            is Try.Success -> r.value
            is Try.Failure -> return Try.failure(Error.EngineInitialization(r.value))
        }
        return Try.success(TtsNavigator(application, publication, engine, listener, initialLocator, ttsEngineProvider::mapEngineError))
    }

    public fun createPreferencesEditor(currentPreferences: P): E =
        ttsEngineProvider.createPreferencesEditor(publication, currentPreferences)
}

/** Engine provider for [AndroidTtsEngine]: language from preferences, else the publication's, else defaults, else the device's. */
public class AndroidTtsEngineProvider(
    private val context: android.content.Context,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
) : TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    override suspend fun createEngine(publication: Publication, initialPreferences: AndroidTtsPreferences): Try<TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>, Error> {
        val resolver = { p: AndroidTtsPreferences ->
            AndroidTtsSettings(
                language = p.language ?: publication.metadata.language ?: defaults.language ?: Language(java.util.Locale.getDefault()),
                overrideContentLanguage = p.language != null,
                pitch = p.pitch ?: defaults.pitch ?: 1.0,
                speed = p.speed ?: defaults.speed ?: 1.0,
                voices = p.voices.orEmpty(),
            )
        }
        return AndroidTtsEngine(context, resolver, initialPreferences)?.let { Try.success(it) }
            ?: Try.failure(DebugError("Initialization of Android TTS service failed."))
    }

    override fun createPreferencesEditor(publication: Publication, initialPreferences: AndroidTtsPreferences): AndroidTtsPreferencesEditor =
        AndroidTtsPreferencesEditor(initialPreferences, publication.metadata, defaults)

    override fun createEmptyPreferences(): AndroidTtsPreferences = AndroidTtsPreferences()

    override fun computePlaybackParameters(settings: AndroidTtsSettings): PlaybackParameters =
        PlaybackParameters(settings.speed.toFloat(), settings.pitch.toFloat())

    override fun mapPlaybackParameters(previousPreferences: AndroidTtsPreferences, playbackParameters: PlaybackParameters): AndroidTtsPreferences =
        previousPreferences.copy(speed = playbackParameters.speed.toDouble(), pitch = playbackParameters.pitch.toDouble())

    /**
     * Every engine error becomes ERROR_CODE_UNSPECIFIED in this stub, whereas Readium's Android
     * provider chooses the media3 error code from the kind of engine error, so network failures,
     * for instance, get network error codes.
     */
    override fun mapEngineError(error: AndroidTtsEngine.Error): PlaybackException =
        PlaybackException(error.message, null, PlaybackException.ERROR_CODE_UNSPECIFIED)
}
