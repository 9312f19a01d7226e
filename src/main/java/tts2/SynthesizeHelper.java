/*
 * Sends one synthesis request. It checks the running flag and the token state, then blocks for the
 * next queued utterance, builds a header and a plain-text body from that utterance and the given
 * voice, and passes both to the synthesis manager. A separate helper reports whether the device
 * has an active network that is connected.
 */
package tts2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.chunk.InputMode;

import app.tts.TtsRequestBuilder;
import common.DebugLog;
import session.SynthesisManager;
import speech.synthesis.SynthesizeState;
import token.TokenManager;
import tts.TtsLog;

/**
 * 语音合成辅助类
 */
public abstract class SynthesizeHelper {

    /**
     * 获取标签
     */
    public static String getLabel(int inputMode) {
        return "语音合成";
    }

    /**
     * 发送文本
     */
    public static void sendText(VoiceBean voiceBean) throws InterruptedException {

        // Both guards return before anything is taken from the queue, so no utterance is consumed
        // while synthesis is stopped or the token is missing.
        if (!SynthesizeState.isRunning) {
            TtsFileUtils.writeSysLog("不是正在运行 就不继续处理了");
            TtsLog.debug("不是正在运行 就不继续处理了");
            DebugLog.error("sendTextBytes", "sendTextBytes",
                    "不是正在运行 就不继续处理了 sIsRunning--> false");
            return;
        }

        if (!TokenManager.hasToken()) {
            TtsFileUtils.writeSysLog("没有令牌就不继续处理了");
            DebugLog.error("sendTextBytes", "sendTextBytes", "没有令牌就不继续处理了");
            return;
        }

        // The header is built before blocking on the queue. takeUtterance waits until an utterance
        // is available and passes InterruptedException to the caller if the thread is interrupted.
        byte[] headerBytes = TtsRequestBuilder.buildHeader(31);
        TtsLog.debug("等待下一个Utterance");
        // Blocks until the next utterance is queued and takes it (it becomes the processing one).
        Utterance utterance = UtteranceQueue.getInstance().takeUtterance();
        if (utterance == null) {
            TtsLog.debug("Utterance == null");
            DebugLog.error("sendTextBytes", "sendTextBytes", "Utterance == null");
            return;
        }

        int sampleRate = 1;
        int audioType = 1;
        byte[] textBytes = TtsRequestBuilder.buildSynthesizeBody(sampleRate,
                audioType,
                voiceBean,
                utterance.getText(),
                null,
                InputMode.PLAIN_TEXT);

        TtsLog.debug("获取到下一个Utterance：textBytes -> " + new String(textBytes));

        DebugLog.info("sendTextBytes", "sendTextBytes", "textLen > "
                + "SynthesizeConstants.TEXT_MAX_LENGTH+ ,textBytes="
                + new String(textBytes));
        // The taken utterance stays recorded as the processing one in UtteranceQueue, and
        // TtsDataManager reads it there when results arrive.
        SynthesisManager.getInstance().sendRequest(headerBytes, textBytes);
    }

    public static boolean isNetworkConnected(Context context) {
        // Returns false when the connectivity service or an active network is unavailable, and
        // also when the active network is not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

}
