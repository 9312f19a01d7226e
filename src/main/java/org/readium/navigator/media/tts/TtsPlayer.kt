/*
 * Prepares offline speech audio for part of a publication by walking its sentences and checking
 * them against anchors that the caller supplies. prepareOffline stores the anchors, cancels the
 * running preparation and bumps an epoch, then launches prepare. prepare seeks a sentence iterator
 * to the start anchor, checks the start utterance and the one after it, and asks the engine to
 * prefetch that following utterance. Observers see progress only through stateFlow. The epoch
 * counter lets a preparation that finishes after a newer request drop its result.
 */
package org.readium.navigator.media.tts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer
import org.readium.r2.shared.util.tokenizer.TextUnit
import timber.log.Timber

internal class TtsPlayer<
    S : TtsEngine<*, P, E, V>,
    P : TtsEngine.Preferences<P>,
    E : TtsEngine.Error,
    V : Any
    >(
    private val ttsEngine: S,
    initialPreferences: P,
    private val document: Publication,
    startLocator: Locator,
    private val scope: CoroutineScope,
) {

    // Every preparation shares this iterator, so a seek made by one job moves the position that
    // another job reads. The tokenizer splits text into sentences for each language.
    private val utteranceIterator: TtsUtteranceIterator =
        TtsUtteranceIterator(document, { language -> DefaultTextContentTokenizer(TextUnit.Sentence, language) }, startLocator)

    /** An utterance the offline engine prepares from: its id, its text (variant) and where it stands. */
    data class Anchor(val id: String, val variant: String, val locator: Locator)

    /** Where offline preparation starts, and the utterance expected after it (null at the end). */
    data class OfflineAnchors(val start: Anchor, val last: Anchor?)

    /** The player is ready to prepare; it waits for audio; the range spoken; offline audio is prepared. */
    data class State(val isReady: Boolean = true, val isWaiting: Boolean = false, val range: IntRange? = null, val isOfflineReady: Boolean = false)

    // Each update copies the current value, changes one field and keeps the others.
    val stateFlow = MutableStateFlow(State())
    private var prepareJob: Job? = null
    // Until the first prepareOffline call, the start anchor has an empty id and variant at the
    // start locator, and no next utterance is expected.
    private var offlineAnchors = OfflineAnchors(Anchor("", "", startLocator), null)
    private var isAtEnd = false

    /** Prepares offline audio from [start]; [last] is the utterance expected after it. An older request is dropped. */
    fun prepareOffline(start: Anchor, last: Anchor?, atEnd: Boolean) {
        offlineAnchors = OfflineAnchors(start, last)
        isAtEnd = atEnd
        prepareJob?.cancel()
        // The epoch is taken after cancelling, and prepare compares against this value. If a
        // second call comes before prepare runs, prepare returns at once.
        val epoch = ++currentEpoch
        scope.launch { prepare(epoch) }
    }

    private fun setOfflineReady(ready: Boolean) { stateFlow.value = stateFlow.value.copy(isOfflineReady = ready) }

    private fun resetOffline() { ttsEngine.resetPrefetch() }

    private fun waiting() { stateFlow.value = stateFlow.value.copy(isWaiting = true) }

    private fun endWaiting() { stateFlow.value = stateFlow.value.copy(isWaiting = false) }

    private fun onRangeChanged(range: IntRange) { stateFlow.value = stateFlow.value.copy(range = range) }

    /** The utterance at the iterator's position; right after a seek, the first one there. */
    private suspend fun TtsUtteranceIterator.currentUtterance(): TtsUtteranceIterator.Utterance2? = current() ?: next()

    private val TtsUtteranceIterator.Utterance2.variant: String get() = text

    private var currentEpoch: Long = 0

    private suspend fun prepare(epoch: Long) {
        if (epoch != currentEpoch) {
            return
        }

        // When the state is not ready, the request is dropped and no job is launched.
        if (!stateFlow.value.isReady) {
            return
        }

        // A job that is still active is left running and no second one starts. After
        // prepareOffline cancels the old job it is no longer active, so a new job launches.
        prepareJob
            ?.takeIf {
                it.isActive
            }
            ?: run {
                prepareJob = scope.launch {
                    try {
                        val startOffline = offlineAnchors.start
                        val nextOffline = offlineAnchors.last

                        // At the end no seek is made, and the iterator goes on from wherever it
                        // stands.
                        if (!isAtEnd) {
                            utteranceIterator.seek(startOffline.locator)
                            // A mismatch throws IllegalStateException. The catch below turns it
                            // into a log entry and sets isOfflineReady to false.
                            check(
                                utteranceIterator
                                    .currentUtterance()
                                    .let { it?.id == startOffline.id && it?.variant == startOffline.variant }
                            ) { "Offline preparation anchor mismatch" }
                        }

                        val startSeek = utteranceIterator.next()

                        // A newer preparation has been requested meanwhile.
                        if (epoch != currentEpoch) {
                            return@launch
                        }

                        // The anchors read at launch are compared with the current ones. A
                        // different start id means prepareOffline has replaced them, so readiness
                        // is cleared and the engine's prefetch is reset.
                        if (startOffline.id != offlineAnchors.start.id) {
                            setOfflineReady(false)
                            prepareJob = null
                            resetOffline()
                            return@launch
                        }

                        // Because && binds tighter than ||, this reads as isAtEnd || (ids match &&
                        // variants match). When startSeek and nextOffline are both null, the ids
                        // and the variants compare equal.
                        check(
                            isAtEnd
                                || (startSeek?.id == nextOffline?.id)
                                && (startSeek?.variant == nextOffline?.variant)
                        ) { "Offline preparation next utterance mismatch" }

                        setOfflineReady(true)
                        prepareJob = null
                        // Only the utterance after the start is prefetched, and when startSeek is
                        // null nothing is prefetched.
                        startSeek?.let { startUtterance ->
                            ttsEngine.prefetch(TtsEngine.RequestId(startUtterance.id), startUtterance.variant)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, so a cancel from prepareOffline ends the
                        // coroutine instead of being logged as a failure.
                        throw e
                    } catch (e: Exception) {
                        Timber.w(e, "Offline preparation abandoned: epoch=%s", epoch)
                        setOfflineReady(false)
                    }
                }
            }
    }

    // Adapts a no-argument callback so that invoking it sets isWaiting to true on stateFlow.
    private inner class WaitingFunction : () -> Unit {
        override fun invoke() {
            this@TtsPlayer.waiting()
        }
    }

    // Adapts a no-argument callback so that invoking it sets isWaiting back to false.
    private inner class EndWaitingFunction : () -> Unit {
        override fun invoke() {
            this@TtsPlayer.endWaiting()
        }
    }

    // Adapts a callback that takes a range so that each range it receives is stored in stateFlow.
    private inner class RangeChangedFunction : (IntRange) -> Unit {
        override fun invoke(range: IntRange) {
            this@TtsPlayer.onRangeChanged(range)
        }
    }

}
