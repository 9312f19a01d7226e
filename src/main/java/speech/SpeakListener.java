package speech;

import com.zenvivo.customSynthesize.library.bean.Utterance;

import synthesis.SynthesisError;
import synthesis.SynthesisPacket;

/**
 * Playback and synthesis events of the speech SDK, posted on the main thread by the speaker that
 * plays the synthesized audio (SynthesisSpeaker with MediaPlayer, ExoSpeaker with ExoPlayer).
 */
public interface SpeakListener {
    /** An utterance started playing. */
    void onSpeakStart(String utteranceId);

    void onSpeakPause();

    void onSpeakResume();

    /** The queue played to its end. */
    void onSpeakFinish();

    void onSpeakStop();

    /** Playback waits for audio that has not arrived yet. */
    void onSpeakBufferingStart();

    /** The awaited audio arrived and playback goes on. */
    void onSpeakBufferingEnd();

    /** The server reported an error for an utterance (it may be retried). */
    void onTtsServerError(SynthesisError result);

    /** Word progress inside the playing sentence (offsets in the utterance text). */
    void onWordRead(int wordStart, int wordEnd, int sentenceStart, int sentenceEnd, String sentence);

    /** All audio of an utterance was received (the value names the utterance or its audio file). */
    void onAudioReceiveFinish(String filePath);

    /** One packet of synthesized audio arrived. */
    void onAudioReceiveInfo(SynthesisPacket audioInfo);

    /** Sentence progress: percentage played, start and end of the text range. */
    void onSpeakProgress(float progressPercentage, int start, int end, String text);

    /** A playback error for the utterance being processed. */
    void onError(int code, String msg, Utterance utterance);
}
