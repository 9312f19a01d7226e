package synthesis.callback;

import com.zenvivo.customSynthesize.library.bean.SpeechSegment;
import com.zenvivo.customSynthesize.library.bean.Utterance;

/** Decoded synthesis results of the legacy session (the service hands them on to aidl.ResultCallback). */
public interface ResultListener {
    /** One decoded audio packet and its segment (order, count, timing label, sentence). */
    void onAudioData(byte[] data, SpeechSegment segment, Utterance utterance);

    void onError(int errorCode, String message, Utterance utterance);
}
