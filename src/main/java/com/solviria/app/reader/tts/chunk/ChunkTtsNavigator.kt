/*
 * Adapts a chunked TTS session into a Readium text-aware media navigator and a Media3 player. The
 * session's position, navigation-event and playback-state flows are combined into eagerly shared
 * StateFlows for location, playback and current locator. Each of these flows is seeded from an
 * initial location built from the supplied locator or the first reading-order item. Navigator
 * commands and the player adapter's previous/next callbacks all go back into the session.
 * Previous/next text-unit moves check availability, ask the session to play, then report the later
 * outcome through a replaceable result callback.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import app.log.ReaderLogger
import app.playback.state.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.navigator.extensions.normalizeLocator
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * 切片 TTS Navigator
 *
 * 桥接 ChunkTtsSession 与 Media3 播放器。
 * 订阅 TTS 事件流，维护 Location/Playback/CurrentLocator 状态，
 * 委托 ChunkMedia3PlayerAdapter 处理 Media3 播放。
 */
internal class ChunkTtsNavigator(
    context: Context,
    override val publication: Publication,
    private val bookTitle: String?,
    val session: ChunkTtsSession,
    private val coroutineScope: CoroutineScope,
    initialLocator: Locator?,
    onTextUnitNavigationResult: ((ChunkSdkPlaybackController.ChunkPacketNavigationResult, Locator, Locator?, Boolean) -> Unit)? = null
) : TextAwareMediaNavigator<ChunkTtsNavigator.Location, ChunkTtsNavigator.Playback, ChunkTtsNavigator.ReadingOrder>, Media3Adapter {

    /**
     * Starts as the constructor argument and can be swapped or cleared by setResultCallback; read
     * only when the session delivers a text-unit navigation result.
     */
    private var resultCallback: ((ChunkSdkPlaybackController.ChunkPacketNavigationResult, Locator, Locator?, Boolean) -> Unit)? =
        onTextUnitNavigationResult

    /**
     * Routed through navigateTextUnit so the boundary check, logging and result callback apply;
     * the Boolean outcome is discarded.
     */
    override fun skipToNextUtterance() {
        navigateNext()
    }

    override fun skipToPreviousUtterance() {
        navigatePrevious()
    }

    override fun pause() {
        session.pause()
    }

    /**
     * Play resumes the session rather than restarting playback from a locator.
     */
    override fun play() {
        session.resume()
    }

    override fun hasNextUtterance(): Boolean = session.hasNextUtterance()

    override fun hasPreviousUtterance(): Boolean = session.hasPreviousUtterance()

    /**
     * Returns false only when the link cannot be resolved to a locator; otherwise it defers to
     * go(locator).
     */
    override fun go(link: Link, animated: Boolean): Boolean {
        val locator = publication.locatorFromLink(link) ?: return false
        return go(locator, animated)
    }

    /**
     * The locator is normalized against the publication first; true is returned unconditionally,
     * whatever the session later does.
     */
    override fun go(locator: Locator, animated: Boolean): Boolean {
        session.playFromLocator(publication.normalizeLocator(locator))
        return true
    }

    private fun navigateNext(): Boolean = navigateTextUnit(isPrevious = false)

    private fun navigatePrevious(): Boolean = navigateTextUnit(isPrevious = true)

    /**
     * Like go(locator), but uses the session's keep-audio entry point and also reports true
     * unconditionally.
     */
    fun jumpTo(locator: Locator): Boolean {
        session.playFromLocatorKeepAudio(publication.normalizeLocator(locator))
        return true
    }

    /** 位置信息 */
    data class Location(
        val href: Url,
        override val utterance: String,
        override val range: IntRange?,
        val textBefore: String?,
        val textAfter: String?,
        override val utteranceLocator: Locator,
        override val tokenLocator: Locator?
    ) : TextAwareMediaNavigator.Location

    /** 播放状态 */
    data class Playback(
        override val state: org.readium.navigator.media.common.MediaNavigator.State,
        override val playWhenReady: Boolean,
        override val index: Int,
        val utterance: String,
        val range: IntRange?
    ) : org.readium.navigator.media.common.MediaNavigator.Playback

    /** 朗读顺序 */
    data class ReadingOrder(
        override val items: List<Item>
    ) : org.readium.navigator.media.common.MediaNavigator.ReadingOrder {
        data class Item(val href: Url) : org.readium.navigator.media.common.MediaNavigator.ReadingOrder.Item
    }

    /**
     * Built once at construction; the playback index is a position in this list.
     */
    override val readingOrder: ReadingOrder = ReadingOrder(
        items = publication.readingOrder.map { ReadingOrder.Item(it.url()) }
    )

    /**
     * Must be initialized before the flows below, because their stateIn calls read it immediately
     * as the seed value.
     */
    private val initialLocation: Location = createInitialLocation(publication, initialLocator)

    /**
     * combine emits only after both session flows have produced a value, so initialLocation is
     * held until then. A null position falls back to the initial utterance locator, and
     * range/tokenLocator are null when there is no navigation event.
     */
    private val locationFlow: StateFlow<Location> = combine(
        session.positionFlow,
        session.navigationEventFlow
    ) { locator, nav ->
        val target = locator ?: initialLocation.utteranceLocator
        Location(
            href = target.href,
            utterance = target.text.highlight.orEmpty(),
            range = nav?.range,
            textBefore = target.text.before,
            textAfter = target.text.after,
            utteranceLocator = target,
            tokenLocator = nav?.tokenLocator
        )
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initialLocation)

    private val playbackFlow: StateFlow<Playback> = combine(
        session.playbackStateFlow,
        session.playWhenReadyFlow,
        locationFlow
    ) { state, playWhenReady, loc ->
        val index = readingOrder.items.indexOfFirst { it.href == loc.href }
        Playback(state.toMediaState(), playWhenReady, index.coerceAtLeast(0), loc.utterance, loc.range)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyPlaybackState())

    /**
     * Prefers the token-level locator when a navigation event supplies one and otherwise falls
     * back to the whole utterance.
     */
    private val currentLocatorFlow: StateFlow<Locator> = locationFlow
        .map { loc -> loc.tokenLocator ?: loc.utteranceLocator }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialLocation.utteranceLocator)

    /**
     * Created after the flows; the media controls' previous/next buttons take the same
     * navigateTextUnit path as skipTo*Utterance.
     */
    private val playerAdapter = ChunkMedia3PlayerAdapter(
        context = context,
        session = session,
        coroutineScope = coroutineScope,
        title = bookTitle,
        onPreviousTextUnit = { navigatePrevious() },
        onNextTextUnit = { navigateNext() }
    )

    override val currentLocator: StateFlow<Locator> get() = currentLocatorFlow
    override val location: StateFlow<Location> get() = locationFlow
    override val playback: StateFlow<Playback> get() = playbackFlow

    override fun asMedia3Player(): androidx.media3.common.Player = playerAdapter

    fun setResultCallback(
        handler: ((ChunkSdkPlaybackController.ChunkPacketNavigationResult, Locator, Locator?, Boolean) -> Unit)?
    ) {
        resultCallback = handler
    }

    /**
     * Only the Media3 adapter is released here; the session and coroutine scope are left as they
     * are.
     */
    override fun close() {
        playerAdapter.release()
    }

    // 将会话播放状态映射为导航器的播放状态
    private fun PlaybackState.toMediaState(): org.readium.navigator.media.common.MediaNavigator.State {
        // Playing and Paused both map to ready, so play versus pause is carried by playWhenReady.
        // Completed and Stopped both map to ended.
        return when (this) {
            PlaybackState.Loading -> BufferingState
            PlaybackState.Playing,
            PlaybackState.Paused -> ReadyPlaybackState
            PlaybackState.Completed,
            PlaybackState.Stopped -> EndedPlaybackState
        }
    }

    private fun navigateTextUnit(isPrevious: Boolean): Boolean {
        // At a boundary, false is returned and the session is not asked to move.
        if (!canNavigate(isPrevious)) {
            ReaderLogger.debug(
                "ChunkTtsNavigator",
                "navigateTextUnit ignored, isPrevious=$isPrevious, no adjacent utterance"
            )
            return false
        }
        // Snapshot taken before navigating so the callback reports where the move started, even
        // after location has changed.
        val currentLocator = location.value.utteranceLocator
        // The target may be null; navigation still proceeds, but then no preparation step is done.
        val targetLocator = session.getAdjacentUtteranceLocator(isPrevious)
        ReaderLogger.debug(
            "ChunkTtsNavigator",
            "navigateTextUnit request isPrevious=$isPrevious, current=${currentLocator.toJSON()}, target=${targetLocator?.toJSON()}, " +
                "playWhenReady=${playback.value.playWhenReady}, state=${playback.value.state}"
        )
        // accepted is the session's immediate answer; the final result arrives later through the
        // lambda and is forwarded with the captured locators.
        val accepted = if (isPrevious) {
            session.playPreviousTextUnit { result ->
                dispatchResult(result, currentLocator, targetLocator, true)
            }
        } else {
            session.playNextTextUnit { result ->
                dispatchResult(result, currentLocator, targetLocator, false)
            }
        }
        ReaderLogger.debug(
            "ChunkTtsNavigator",
            "navigateTextUnit accepted=$accepted, isPrevious=$isPrevious, current=${currentLocator.toJSON()}, target=${targetLocator?.toJSON()}"
        )
        // Preparation is requested after the play call, and only when the session accepted the
        // move and a target is known.
        if (accepted && targetLocator != null) {
            session.prepareUtteranceNavigation(targetLocator)
        }
        return accepted
    }

    private fun dispatchResult(
        result: ChunkSdkPlaybackController.ChunkPacketNavigationResult,
        currentLocator: Locator,
        targetLocator: Locator?,
        isPrevious: Boolean
    ) {
        // Does nothing when no callback is set.
        resultCallback?.invoke(result, currentLocator, targetLocator, isPrevious)
    }

    private fun canNavigate(isPrevious: Boolean): Boolean {
        return if (isPrevious) hasPreviousUtterance() else hasNextUtterance()
    }

    private fun createInitialLocation(
        publication: Publication,
        initialLocator: Locator?
    ): Location {
        // The initial location never has a highlight range or a token locator.
        val locator = initialLocator ?: createDefaultLocator(publication)
        return Location(
            href = locator.href,
            utterance = locator.text.highlight.orEmpty(),
            range = null,
            textBefore = locator.text.before,
            textAfter = locator.text.after,
            utteranceLocator = locator,
            tokenLocator = null
        )
    }

    private fun createDefaultLocator(publication: Publication): Locator {
        // With an empty reading order, the href falls back to "/" and the media type to
        // MediaType.TEXT; the non-null assertion throws if "/" cannot be parsed as a Url.
        val firstLink = publication.readingOrder.firstOrNull()
        return Locator(
            href = firstLink?.url() ?: Url("/")!!,
            mediaType = firstLink?.mediaType ?: MediaType.TEXT
        )
    }

    /**
     * Seed value shown until the combined flows first emit: ready, not playing, index 0 and no
     * utterance text.
     */
    private fun emptyPlaybackState() = Playback(
        state = ReadyPlaybackState,
        playWhenReady = false,
        index = 0,
        utterance = "",
        range = null
    )
}
