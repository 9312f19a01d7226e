/*
 * Builds the byte payloads for a speech synthesis service: an authentication body, an 8-byte
 * header and a per-chunk synthesis body. Everything is static, and the app id and secret key are
 * shared process-wide through setCredentials, which must run before buildTokenBody so that appId
 * and the signature use real values. Voice settings come from a VoiceBean, while engine, stream,
 * language, model, user and silence settings are read from the ChunkConfig singleton at call time.
 * Bodies are JSON text turned into bytes; JSON errors are reported and the partly filled object is
 * still returned.
 */
package app.tts;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.chunk.InputMode;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import sdk.SdkInfo;

import tts.TtsLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tts2.HashUtils;
import tts2.TtsFileUtils;

public abstract class TtsRequestBuilder {
    /**
     * Static, so every caller shares one pair; both stay null until setCredentials is called.
     */
    private static String appId;
    private static String secretKey;

    public static String getAppId() {
        return appId;
    }

    /**
     * 合成请求语音参数
     */
    private static String buildVoiceParam(VoiceBean voiceBean) {
        // Returns the voice settings as a JSON string, which buildSynthesizeBody nests as a string
        // value under ttsParam rather than as an object.
        JSONObject jsonToken = new JSONObject();
        try {
            jsonToken.put("sex", voiceBean.getVoiceType());
            jsonToken.put("vol", voiceBean.getVolume());
            jsonToken.put("speed", voiceBean.getSpeedRate());
            jsonToken.put("pitch", voiceBean.getPitchRate());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TtsLog.error("jsonToken -> " + jsonToken.toString());
        return jsonToken.toString();

    }

    /**
     * 合成服务密钥拼接，生成参数验证
     */
    private static String sign(String ttsParam, long requestTime) {
        // The signature is the HashUtils.md5 digest of key, parameter text and timestamp joined
        // with no separator, e.g. key K, param {..} and time 5 hash "K{..}5"; a null key is joined
        // as the text null.
        String secretKey = getSecretKey();
        String paramsStr = secretKey + ttsParam + requestTime;
        return HashUtils.md5(paramsStr);
    }


    private static String buildOptions(Map options, InputMode inputModel) {
        // Copies the caller's map so it is never modified; in SSML mode ssml=true is added and
        // overrides any ssml entry passed in, e.g. {"a":1} becomes {"a":1,"ssml":true}.
        Map requestParamMap = new HashMap();
        if (options != null) {
            requestParamMap.putAll(options);
        }
        if (inputModel == InputMode.SSML) {
            requestParamMap.put("ssml", true);
        }
        String requestParamStr = "";
        try {
            JSONObject jsonToken = new JSONObject(requestParamMap);
            requestParamStr = jsonToken.toString();
        } catch (Exception e) {
            TtsLog.error("getOptions Exception occurred" + e.getMessage());
            if (inputModel == InputMode.SSML) {
                JSONObject jsonToken = new JSONObject();
                try {
                    jsonToken.put("ssml", true);
                } catch (JSONException e1) {
                    TtsLog.error("getOptions fallback Exception occurred" + e1.getMessage());
                }
                requestParamStr = jsonToken.toString();
            } else {
                requestParamStr = new JSONObject().toString();
            }
        }

        return requestParamStr;
    }

    /**
     * 更新 AppId SecretKey
     */
    public static void setCredentials(String newAppId, String newSecretKey) {
        appId = newAppId;
        secretKey = newSecretKey;
    }

    /**
     * 合成请求头构建
     */
    public static byte[] buildHeader(int line) {
        // Only the first four bytes carry values: the given line, then 0x30, 4 and 0.
        return packHeader(line, 0x30, 4, 0);
    }


    /**
     * 头参数封装
     */
    private static byte[] packHeader(int first, int second, int third, int fourth) {
        // The array is always 8 bytes long, and the last four bytes stay zero.
        byte[] headerData = new byte[8];
        headerData[0] = (byte) first;
        headerData[1] = (byte) second;
        headerData[2] = (byte) third;
        headerData[3] = (byte) fourth;
        return headerData;
    }


    /**
     * 合成请求体构建
     */

    public static byte[] buildSynthesizeBody(int index, int sum, VoiceBean voiceBean, String text, Map paramsMap, InputMode inputModel) {
        JSONObject jsonToken = new JSONObject();
        try {
            jsonToken.put("sum", sum);
            jsonToken.put("order", index);
            jsonToken.put("samplingRate", voiceBean.getSampleRate());
            jsonToken.put("audioType", ChunkConfig.getInstance().getAudioType());
            jsonToken.put("text", text);
            // Emotion is forced off for SSML input, whatever ChunkConfig says.
            int enableEmotion = ChunkConfig.getInstance().getEnableEmotion();
            if (inputModel == InputMode.SSML){
                enableEmotion = 0;
            }
            jsonToken.put("enableEmotion", enableEmotion);
            String lan = ChunkConfig.getInstance().getLanguage();
            // The lan key is left out entirely when the configured language is null or empty.
            if (!TextUtils.isEmpty(lan)) {
                jsonToken.put("lan", lan);
            }
            // ttsParam and options are stored as JSON strings inside this object, so the receiver
            // gets them escaped, not nested.
            jsonToken.put("ttsParam", buildVoiceParam(voiceBean));
            jsonToken.put("options", buildOptions(paramsMap, inputModel));
            TtsLog.verbose("text length：" + text.length());
        } catch (JSONException e) {
            TtsFileUtils.writeSysLog("getSynthesizeBody Exception occurred" + e.getMessage());
            e.printStackTrace();
        }
        DebugLog.log("PackageDataManager", "PackageDataManager", "getSynthesizeBody jsonToken=" + jsonToken.toString());
        TtsLog.error("jsonToken -> " + jsonToken.toString());
        TtsFileUtils.writeSysLog("jsonToken -> " + jsonToken.toString());
        TtsLog.verbose("语音合成--发出去的顺序："+index);

        // Encoded with the platform default charset.
        return jsonToken.toString().getBytes();
    }


    public static String getSecretKey() {
        return secretKey;
    }


    private static int getCheckType() {
        return 2;
    }


    private static int getEndSilence() {
        return ChunkConfig.getInstance().getEndSilence();
    }


    private static int getForceNonStream() {
        //强制非流式
        return ChunkConfig.getInstance().getForceNonStream();
    }


    private static String getEngineName() {
        return ChunkConfig.getInstance().getEngineName();
    }


    private static int getSdkType() {
        return 6;
    }


    private static String getSdkVersion() {
        //版本号
        return SdkInfo.getVersion();
    }


    private static int getTerminalType() {
        return 0;
    }

    /**
     * 鉴权请求体构建（参数，签名，时间）
     */
    public static byte[] buildTokenBody() {
        JSONObject jsonToken = new JSONObject();
        try {
            // One timestamp feeds both ts and the signature so the two agree; buildTtsParam reads
            // the clock again for its logId, so that time can differ.
            long requestTime = System.currentTimeMillis();
            String ttsParam = buildTtsParam();
            jsonToken.put("ttsParam", ttsParam);
            jsonToken.put("ts", requestTime);
            // The secretKey field carries the signature, not the stored key.
            jsonToken.put("secretKey", sign(ttsParam, requestTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TtsLog.error("jsonToken -> " + jsonToken.toString());
        DebugLog.log("PackageDataManager", "PackageDataManager", "getTokenBody jsonToken=" + jsonToken.toString());
        return jsonToken.toString().getBytes();
    }


    private static String buildTtsParam() {
        JSONObject json = new JSONObject();
        // logId joins android, the SDK version, the current millis and the user id, e.g. version
        // 2, time 123 and user u give android2_123_u.
        String logId = "android" + getSdkVersion() + "_" + System.currentTimeMillis() + "_" + getUserId();
        DebugLog.log("PackageDataManager", "PackageDataManager", "getTokenTtsParam logId=" + logId);
        try {

            json.put("appId", getAppId());
            json.put("terminalType", getTerminalType());
            json.put("sdkType", getSdkType());
            json.put("sdkVersion", getSdkVersion());
            json.put("engineName", getEngineName());
            json.put("checkType", getCheckType());
            json.put("endsil", getEndSilence());
            json.put("userId", getUserId());
            json.put("logId", logId);
            //1(流式)、0（非流式）
            json.put("stream", getStreamFlag());
            //是否强制非流式
            json.put("forceNonStream", getForceNonStream());
            // model is sent only when it is configured and non-empty.
            if (!TextUtils.isEmpty(ChunkConfig.getInstance().getModel())){
                json.put("model", ChunkConfig.getInstance().getModel());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return json.toString();
    }


    private static String getUserId() {
        return ChunkConfig.getInstance().getUserId();
    }

    private static int getStreamFlag() {
        // isStream true sends stream=1, and false sends 0.
        if (ChunkConfig.getInstance().isStream()) {
            return 1;
        } else {
            return 0;
        }

    }

}
