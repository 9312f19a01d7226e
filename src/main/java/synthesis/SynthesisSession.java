/*
 * A process-wide singleton that forwards playback calls to one cached Speaker. The speaker is
 * chosen lazily from the SDK's speaker engine on first use. init drops the cached speaker, so the
 * engine set by SynthesizeSdk.init at that moment decides again, then hands the remembered
 * listener to the new speaker. notifyProgress is the one method that talks to the listener
 * directly, posting to the main thread.
 */
package synthesis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.synthesize.Speaker;
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine;
import com.zenvivo.customSynthesize.library.synthesize.SynthesisSpeaker;

import he.ExoSpeaker;
import playback.SynthesisCallback;
import speech.SpeakListener;
import tts2.UtteranceQueue;

/**
 * The speech SDK's playback side: hands every call to the speaker chosen by
 * SynthesizeSdk.speakerEngine (MediaPlayer for MEDIA_PLAYER, ExoPlayer otherwise).
 */
public class SynthesisSession {
    private static final SynthesisSession INSTANCE = new SynthesisSession();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Speaker speaker;
    private volatile SpeakListener listener;

    public static SynthesisSession getInstance() {
        return INSTANCE;
    }

    private SynthesisSession() {
    }

    private Speaker speaker() {
        if (speaker == null) {
            // Any engine other than MEDIA_PLAYER selects ExoSpeaker, null included, so when no
            // engine is passed to SynthesizeSdk.init, ExoSpeaker plays.
            speaker = SynthesizeSdk.INSTANCE.getSpeakerEngine() == SpeakerEngine.MEDIA_PLAYER
                    ? SynthesisSpeaker.getInstance() : ExoSpeaker.getInstance();
        }
        return speaker;
    }

    public void init(Context context) {
        // Clearing first makes the next speaker() call read the engine again; without it, a
        // speaker picked by a call made before SynthesizeSdk.init would stay in use.
        speaker = null;
        speaker().init(context);
        // A listener set before init went to the old speaker, so it is handed to the new one here.
        if (listener != null) {
            speaker().setListener(listener);
        }
    }

    public void setListener(SpeakListener listener) {
        this.listener = listener;
        speaker().setListener(listener);
    }

    public void speak(Utterance utterance, boolean isForward) {
        speaker().speak(utterance, isForward);
    }

    public void append(Utterance utterance, SynthesisCallback callback) {
        speaker().preload(utterance, callback);
    }

    public void pause() {
        speaker().pause();
    }

    public void stop() {
        speaker().stop();
    }

    public boolean isSpeaking(String utteranceId) {
        return speaker().isCached(utteranceId);
    }

    public void setSpeed(float speed) {
        speaker().setPlayRate(speed);
    }

    public void setVolume(float multiplier) {
        speaker().setVolumeMultiplier(multiplier);
    }

    public void notifyError(int code, String message) {
        speaker().sendError(code, message);
    }

    public void onError(SynthesisError error) {
        speaker().notifySynthesisError(error);
    }

    public void sendReceiveInfo(SynthesisPacket packet) {
        speaker().sendPacket(packet);
    }

    public void stopTimeoutTask() {
        speaker().stopTimeoutTask();
    }

    public void onTimestampReady(String utteranceId, Timestamp timestamp) {
        speaker().addResult(utteranceId, timestamp);
    }

    /** All audio of the utterance being processed has arrived: told to the listener on the main thread. */
    public void notifyProgress() {
        // The utterance is read now, on the calling thread, so the listener gets the one
        // processing at call time, or null when none is.
        Utterance utterance = UtteranceQueue.getInstance().getProcessingUtterance();
        String utteranceId = utterance == null ? null : utterance.getUtteranceId();
        mainHandler.post(() -> {
            // The listener is read when the posted task runs, so a listener replaced in between
            // receives the event instead.
            if (listener != null) {
                listener.onAudioReceiveFinish(utteranceId);
            }
        });
    }
}
