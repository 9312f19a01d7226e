package common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;

import speech.synthesis.SynthesizeState;
import tts.TtsLog;

/**
 * Debug toasts of the speech SDK: shown only while ChunkConfig's debug switch is on (always logged),
 * on the main thread, with the SDK's application context.
 */
public class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    private ToastHelper() {
    }

    public void show(String message) {
        TtsLog.debug("toast: " + message);
        post(message);
    }

    public void showWarning(String message) {
        TtsLog.warn("toast: " + message);
        post(message);
    }

    private void post(String message) {
        Context context = SynthesizeState.appContext;
        if (context == null || !ChunkConfig.getInstance().isDebugEnabled()) {
            return;
        }
        mainHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
