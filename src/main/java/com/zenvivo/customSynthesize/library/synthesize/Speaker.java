package com.zenvivo.customSynthesize.library.synthesize;

import android.content.Context;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import playback.SynthesisCallback;
import speech.SpeakListener;
import synthesis.SynthesisError;
import synthesis.SynthesisPacket;

/**
 * A player of synthesized audio: ExoSpeaker (ExoPlayer) or SynthesisSpeaker (MediaPlayer), chosen
 * by {@link SpeakerEngine}. SynthesisSession hands every SDK call to the one in use.
 */
public interface Speaker {
    void init(Context context);

    void release();

    void setListener(SpeakListener listener);

    /** Plays the utterance (its audio arrives through addResult / the audio files). */
    void speak(Utterance utterance, boolean isForward);

    /** Queues an utterance for synthesis ahead of playback. */
    void preload(Utterance utterance, SynthesisCallback callback);

    void pause();

    void stop();

    /** Whether audio and timestamps of the utterance are at hand. */
    boolean isCached(String utteranceId);

    /** The merged word timestamps of a fully received utterance. */
    void addResult(String utteranceId, Timestamp time);

    void sendPacket(SynthesisPacket packet);

    void notifySynthesisError(SynthesisError error);

    /** Reports a playback error to the listener and resets the player. */
    void sendError(int code, String message);

    boolean setPlayRate(float playRate);

    boolean setVolumeMultiplier(float volumeMultiplier);

    void stopTimeoutTask();
}
