/*
 * Exposes static entry points that drive speech synthesis: starting, speaking, appending text,
 * pausing, stopping and removing utterances. startSynthesis first tears down any previous run and
 * waits briefly for SynthesisManager to report dispatch idle. It then binds the application
 * context, resets speed to 1, checks the network and hands off to SynthesisManager. Playback
 * control goes to SynthesisSession, queue state to UtteranceQueue, and audio-file cleanup to
 * TtsDataManager. appContext, isRunning and sendStarted are static flags shared by every caller.
 */
package speech.synthesis;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import speech.SpeakListener;

import playback.SynthesisCallback;
import synthesis.SynthesisSession;

import session.SynthesisManager;

import tts.TtsLog;

import app.tts.TtsRequestBuilder;

import tts2.SynthesizeHelper;
import tts2.TtsDataManager;
import tts2.TtsFileUtils;
import tts2.UtteranceQueue;

public class SynthesizeState {
    public static Context appContext;
    public static boolean isRunning = false;
    /** Set once the token is granted and the first text is being sent. */
    public static volatile boolean sendStarted = false;
    /**
     * Captured once at class load; some methods use this field while others call getInstance()
     * each time.
     */
    private static SynthesisSession engine = SynthesisSession.getInstance();

    public static void startSynthesis(Context context, VoiceBean voiceBean) {
        TtsLog.infoTagged("startSynthesis", "CustomSessionProxy");
        DebugLog.info("startSynthesis","startSynthesis","开始合成，先停止上次的合成");
        stopSpeaking();
        // 等待上次的返回结果处理完成，最多重试 10 次
        int retryCount = 10;
        // retryCount-- > 0 tests before decrementing, so the loop sleeps at most 10 times, about
        // one second in all, and the log shows 9 down to 0; it ends early once dispatch is idle.
        while (!SynthesisManager.dispatchIdle && retryCount-- > 0) {
            TtsFileUtils.writeSysLog(" dealSynthesisResultWithFile 正在处理上次未完成的返回结果, 等待 100ms" + ", retry left: " + retryCount);
            DebugLog.info("startSynthesis","startSynthesis","dealSynthesisResultWithFile 正在处理上次未完成的返回结果, 等待 100ms" + retryCount);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                DebugLog.error("startSynthesis","startSynthesis","dealSynthesisResultWithFile InterruptedException" + e.toString());
                // Restores the interrupt flag and stops waiting; startup continues even if the
                // previous result is still being handled.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // This check comes after the stop and the wait, so a null context still tears down the
        // previous synthesis before the exception is thrown.
        if (context == null) {
            DebugLog.error("startSynthesis", "startSynthesis","Context 参数为空");
            throw new IllegalArgumentException("Context 参数不可以为空");
        }

        appContext = context.getApplicationContext();
        SynthesisSession.getInstance().init(appContext);
        SynthesisSession.getInstance().setSpeed(1);

        if (!SynthesizeHelper.isNetworkConnected(context)) {
            DebugLog.error("startSynthesis", "startSynthesis","网络状态不可用");
            // A missing connection is reported as an error rather than thrown, and isRunning is
            // left unchanged.
            engine.notifyError(-2001, "网络状态不可用");
            return;
        }

        isRunning = true;
        TtsFileUtils.writeSysLog(" sIsRunning = true;  77");
        SynthesisManager.getInstance().startSynthesis(context, voiceBean);
    }

    public static void stopSpeaking() {
        DebugLog.info("stopSpeaking","stopSpeaking", "停止播放");
        engine.stop();
        UtteranceQueue.getInstance().reset();
        SynthesisManager.getInstance().closeSession();
        TtsDataManager.getInstance().deleteAudioFiles();
    }

    public static void pauseSpeaking() {
        DebugLog.info("pauseSpeaking","pauseSpeaking", "暂停播放");
        SynthesisSession.getInstance().pause();
    }

    public static void setListener(SpeakListener listener) {
        engine.setListener(listener);
    }

    public static boolean isSpeakingFor(String s, String utteranceId) {
        return SynthesisSession.getInstance().isSpeaking(s);
    }

    public static void speakUtterance(String text, String utteranceId, boolean interrupt, VoiceBean voiceBean) {
        SynthesisManager.getInstance().setCurrentVoiceBean(voiceBean);
        engine.speak(new Utterance(utteranceId, text), interrupt);
    }

    /** Audio-focus volume multiplier of the player (0 = silent, 1 = full). */
    public static void setVolumeMultiplier(float multiplier) {
        engine.setVolume(multiplier);
    }

    public static void setSpeechRate(float rate) {
        SynthesisSession.getInstance().setSpeed(rate);
    }

    /**
     * Returns 0 only when the target equals the utterance currently being processed; that
     * utterance is then put back at the front of the queue and the manager is reinitialized. A
     * null target or any other utterance gives -2501.
     */
    public static int removeUtterance(Context context, Utterance targetUtterance) {
        if (targetUtterance == null) {
            return -2501;
        }
        if (targetUtterance.equals(UtteranceQueue.getInstance().getProcessingUtterance())) {
            UtteranceQueue.getInstance().requeueFirst(targetUtterance);
            SynthesisManager.getInstance().initialize(context);
            return 0;
        }
        return -2501;
    }

    public static void initAuth() {
        // Sends the token request through the same manager that startSynthesis uses.
        byte[] head = TtsRequestBuilder.buildHeader(30);
        byte[] reqBody = TtsRequestBuilder.buildTokenBody();
        SynthesisManager.getInstance().sendRequest(head, reqBody);
    }

    /**
     * Appending needs long-text mode (else -2402) and non-blank text (else -2302); both failures
     * go to the callback with the utterance id instead of being thrown. str must be non-null,
     * since trim() is called on it.
     */
    public static void addText(String str, String utteranceId, SynthesisCallback iSynthesisCallback) {
        if (!ChunkConfig.getInstance().isLongTextMode()) {
            iSynthesisCallback.onError(utteranceId, -2402, "非长文本模式不允许追加");
            return;
        }
        if (TextUtils.isEmpty(str.trim())) {
            iSynthesisCallback.onError(utteranceId, -2302, "合成文本为空");
            return;
        }
        engine.append(new Utterance(utteranceId, str), iSynthesisCallback);
    }
}
