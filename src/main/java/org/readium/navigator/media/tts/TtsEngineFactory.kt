/*
 * Builds TTS engines for a publication and translates between their types and Media3's: engine
 * errors become PlaybackException, settings become PlaybackParameters, and playback parameters are
 * folded back into preferences.
 */
package org.readium.navigator.media.tts

import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.navigator.preferences.PreferencesEditor

/**
 * Constructs a TTS engine.
 */
internal interface TtsEngineFactory<
    S: TtsEngine.Settings,
    P: TtsEngine.Preferences<P>,
    E: PreferencesEditor<P>,
    F: TtsEngine.Error,
    out T: Any
    > {

    // Failure to open is reported as the error side of the returned Try.
    suspend fun open(
        publication: Publication,
        initialPreferences: P,
    ): Try<TtsEngine<S, P, F, T>, Error>

    fun getDefaultPreferences(): P

    fun createEngine(
        publication: Publication,
        initialPreferences: P,
    ): E

    fun toPlaybackException(error: F): PlaybackException

    fun toPlaybackParameters(settings: S): PlaybackParameters

    fun updatePreferences(previousPreferences: P, playbackParameters: PlaybackParameters): P
}
