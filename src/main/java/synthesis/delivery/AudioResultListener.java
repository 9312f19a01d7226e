package synthesis.delivery;

import com.zenvivo.customSynthesize.library.bean.Utterance;

/**
 * TTS音频结果监听
 */
public interface AudioResultListener {
    /** 音频数据 */
    void onAudioData(byte[] headBuffer, byte[] contentBuffer, int offset, int length, int attr, Utterance utterance);
    /** 错误信息 */
    void onError(int code, String error, Utterance utterance) ;
}
