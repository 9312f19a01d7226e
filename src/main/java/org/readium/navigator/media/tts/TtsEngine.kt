package org.readium.navigator.media.tts

import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Language
import org.readium.r2.navigator.preferences.Configurable

/**
 * Generates synthetic speech.
 */
public interface TtsEngine<S: TtsEngine.Settings, P: TtsEngine.Preferences<P>, E: TtsEngine.Error, out V: Any> : Configurable<S, P>, Closeable {

    /** Supported voices. */
    val voices: Set<V>

    fun speak(id: String, utterance: String) = enqueue(RequestId(id), utterance, null, true)

    /**
     * Enqueues [text] for speech under [requestId].
     */
    fun enqueue(requestId: RequestId, text: String, language: Language?, isForward: Boolean)

    fun stop()

    /**
     * Prepares [text] of the utterance [requestId] that will be enqueued next, so it is ready
     * when its turn comes. Engines that don't synthesize ahead ignore it.
     */
    fun prefetch(requestId: RequestId, text: String) {}

    /** Drops what was prepared ahead by [prefetch]. */
    fun resetPrefetch() {}

    // -- Callbacks

    /**
     * Listener for the synthesizer events.
     */
    interface Listener<E : Error> {
        // Every callback carries the RequestId of the request it concerns.
        fun onStart(requestId: RequestId)
        fun onDone(requestId: RequestId)
        fun onRange(requestId: RequestId, range: IntRange)
        fun onPause(requestId: RequestId)
        fun onResume(requestId: RequestId)
        fun onStop(requestId: RequestId)
        fun onSkip(requestId: RequestId)
        fun onCancel(requestId: RequestId)
        fun onError(requestId: RequestId, error: E)
        // Engines that synthesize ahead also report their buffering.
        /** Speech of [requestId] waits for its audio. */
        fun onWaiting(requestId: RequestId) {}
        /** The audio of [requestId] arrived; speech goes on. */
        fun onEndWaiting(requestId: RequestId) {}
        /** The engine has room for the next utterance: hand it over with [prefetch]. */
        fun onReadyForNext(requestId: RequestId) {}
    }

    /**
     * Listeners receive errors typed as E, the same error type this engine is parameterised with.
     */
    fun addListener(listener: Listener<E>) = setListener(listener)

    /** Sets the only listener of an engine that holds one (null removes it). */
    fun setListener(listener: Listener<E>?) {}

    /**
     * Inline value class that keeps request ids distinct from plain strings at compile time. It is
     * usually a bare String at runtime.
     */
    @JvmInline
    value class RequestId(val value: String)

    /**
     * User preferences for the synthesizer.
     */
    interface Preferences<P : Configurable.Preferences<P>> : Configurable.Preferences<P>

    /**
     * Setting values for the synthesizer.
     */
    interface Settings : Configurable.Settings {

        val language: Language

        val isEnabled: Boolean
    }

    /**
     * A synthesizer error.
     */
    interface Error : org.readium.r2.shared.util.Error

    /**
     * Implementations own a resource that must be given back by calling release.
     */
    interface Releasable {
        fun release()
    }
}
