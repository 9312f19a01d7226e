package org.readium.navigator.media.tts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Publication
import timber.log.Timber

internal class TtsPlayer<
    S : TtsSynthesizer<P, *, E, V>,
    P : Configurable.Preferences<P>,
    E : Configurable.Engine,
    V : Configurable.Voice
    >(
    private val ttsEngine: S,
    initialPreferences: P,
    private val document: Publication,
    startLocator: TtsLocator,
    private val scope: CoroutineScope,
) : TtsNavigator {

    private val utteranceIterator: TtsUtteranceIterator =
        TtsUtteranceIterator(document, startLocator)

    private var currentEpoch: Long = 0

    // Ignores a request whose epoch is no longer current, so an outdated caller never starts a
    // preparation.
    private suspend fun prepare(epoch: Long) {
        if (epoch != currentEpoch) {
            return
        }

        if (!stateFlow.value.isReady) {
            return
        }

        // Reuses a preparation job that is still active; a new coroutine is launched only when
        // none exists or the previous one has finished.
        prepareJob
            ?.takeIf {
                it.isActive
            }
            ?: run {
                prepareJob = scope.launch {
                    try {
                        // Captures both anchors before the suspending seek so they can be compared
                        // against the values read afterwards.
                        val startOffline = offlineAnchors.start
                        val nextOffline = offlineAnchors.last

                        if (!isAtEnd) {
                            utteranceIterator.seek(startOffline.locator)
                            check(
                                utteranceIterator
                                    .currentUtterance()
                                    .let { it?.id == startOffline.id && it?.variant == startOffline.variant }
                            ) { "Offline preparation anchor mismatch" }
                        }

                        val startSeek = utteranceIterator.currentUtterance()

                        // A newer preparation has been requested meanwhile.
                        if (epoch != currentEpoch) {
                            return@launch
                        }

                        // The start anchor moved during the seek, so the result no longer matches;
                        // offline state is cleared instead of being reported ready.
                        if (startOffline.id != offlineAnchors.start.id) {
                            setOfflineReady(false)
                            prepareJob = null
                            resetOffline()
                            return@launch
                        }

                        // Once the iterator is positioned on the start anchor, it must match the
                        // stored next anchor by both id and variant, unless playback is at the
                        // end.
                        check(
                            isAtEnd
                                || (startSeek?.id == nextOffline?.id)
                                && (startSeek?.variant == nextOffline?.variant)
                        ) { "Offline preparation next utterance mismatch" }

                        setOfflineReady(true)
                        prepareJob = null
                        // Prefetch is requested only after readiness is set, and only when the
                        // seek produced an utterance.
                        startSeek?.let { startUtterance ->
                            ttsEngine.prefetch(startUtterance.id, startUtterance.variant)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Timber.o(e, "Offline preparation abandoned: epoch=%s", epoch)
                        setOfflineReady(false)
                    }
                }
            }
    }

    // Wraps the callback as a named function object that forwards to the outer player.
    private inner class WaitingFunction : () -> Unit {
        override fun invoke() {
            this@TtsPlayer.waiting()
        }
    }

    private inner class EndWaitingFunction : () -> Unit {
        override fun invoke() {
            this@TtsPlayer.endWaiting()
        }
    }

    private inner class RangeChangedFunction : (IntRange) -> Unit {
        override fun invoke(range: IntRange) {
            this@TtsPlayer.onRangeChanged(range)
        }
    }

}
