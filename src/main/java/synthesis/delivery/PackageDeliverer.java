/*
 * Receives WebSocket speech-synthesis response packets and routes them by the first header byte.
 * Type 40 goes to token handling, which reports the outcome to the TokenListener. Type 41 goes to
 * result parsing, which decodes Base64 audio and timing fields from JSON and hands them to the
 * ResultListener. Type 42 and any other value become an ErrorBean passed to dispatchException.
 * Both listeners are optional and set through setters, and each callback is skipped while its
 * listener is null; ResultListener calls happen only for attr 0.
 */
package synthesis.delivery;

import android.util.Base64;

import com.zenvivo.customSynthesize.library.bean.SpeechSegment;
import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import common.DebugLog;

import model.ErrorBean;

import synthesis.callback.ResultListener;
import synthesis.callback.TokenListener;

import tts.TtsLog;

import tts2.SynthesizeHelper;
import tts2.TtsFileUtils;
import tts2.TtsJsonUtils;

/**
 * WebSocket 语音合成响应分发处理
 */
public class PackageDeliverer {

    private int reconnectRemainTimes = 0;

    /**
     * Receives decoded audio with segment metadata, and errors; may stay null, in which case
     * results are dropped and errors are only logged.
     */
    private ResultListener resultListener;

    /**
     * Notified of token grants and refusals from handleTokenCode; null skips the notification.
     */
    private TokenListener tokenListener;

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Translates the server exception code from header byte 1 into an ErrorBean whose message is
     * SynthesizeHelper.getLabel(attr), then "--", then a description. Several server codes share
     * one client code: 54 through 57 all map to -2305, and anything outside 50–58 falls to -2199,
     * e.g. code 60 gives -2199 with the generic message.
     */
    private ErrorBean buildErrorBean(int exceptionCode, int attr) {
        ErrorBean resultBean = new ErrorBean();
        TtsLog.error("exceptionCode = " + exceptionCode);
        int code;
        String msg;
        switch (exceptionCode) {
            case 50:
                // 申请令牌失败
                code = -2102;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "申请令牌失败";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 51:
                // 未申请令牌
                code = -2104;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "未申请令牌的非法操作";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 52:
                // 服务器忙
                code = -2105;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "服务器忙";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 53:
                // 发送文字为空或者超过单次合成最大字符限制
                code = -2304;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "发送文字为空或者超过单次合成最大字符限制";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 54:
                // 语音合成失败
                code = -2305;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "语音合成失败";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 55:
                // 令牌超时被回收
                code = -2305;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "令牌超时被回收";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 56:
                // 模型名称为空
                code = -2305;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "模型名称为空";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 57:
                // 模型不存在
                code = -2305;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "模型不存在";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            case 58:
                // 当前 AppId 可用引擎数量达到上限
                code = -2308;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "当前 AppId 可用引擎数量达到上限";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
            default:
                // 其他异常
                code = -2199;
                msg = SynthesizeHelper.getLabel(attr) + "--" + "其他异常";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                break;
        }
        return resultBean;
    }

    /**
     * Interprets a one-byte token response: 1 grants the token, 2 means queued, 0 means
     * authorization failed. A body of any other length, or any other byte value, leaves the
     * ErrorBean unset and notifies no listener. onDataReceived ignores the returned bean, so only
     * the listener and the logs see the outcome.
     */
    private ErrorBean handleTokenCode(byte[] contentBuffer, int attr) {
        ErrorBean resultBean = new ErrorBean();
        if (contentBuffer.length == 1) {
            byte responseCode = contentBuffer[0];
            DebugLog.info("PackageDeliverer",
                    "PackageDeliverer", "dealToken code=" + responseCode);
            if (responseCode == 2) {
                // 排队中
                int code = -2101;
                String msg = SynthesizeHelper.getLabel(attr) + "--" + "用户处于排队状态";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                TtsLog.info("用户处于排队状态");
                TtsFileUtils.writeSysLog("setTokenState(false) code 2 97");
                if (null != tokenListener) {
                    // Queued is reported with the raw response byte 2, whereas the authorization
                    // failure below passes the client code -2101.
                    tokenListener.onTokenFail(2);
                }
            } else if (responseCode == 1) {
                // 获得令牌
                int code = 1001;
                String msg = SynthesizeHelper.getLabel(attr) + "--" + "用户获得解码令牌";
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                TtsLog.info("用户获得解码令牌");
                TtsFileUtils.writeSysLog("setTokenState(true) code 1 106");
                if (null != tokenListener) {
                    tokenListener.onTokenSuccess(1);
                }
            } else if (responseCode == 0) {
                // 权限校验未通过
                int code = -2101;
                String msg = SynthesizeHelper.getLabel(attr) + "--" + "权限校验未通过";
                TtsFileUtils.writeSysLog("setTokenState(false) code 0 115");
                resultBean.setCode(code);
                resultBean.setMessage(msg);
                TtsLog.info("权限调用为通过 110");
                if (null != tokenListener) {
                    tokenListener.onTokenFail(code);
                }
            }
        }
        return resultBean;
    }

    /**
     * Parses a result body as JSON only when attr is 0; any other attr drops the packet without a
     * callback. order and sum must be decimal integers, otherwise Integer.parseInt throws and the
     * catch logs the error, so the listener never receives that packet.
     */
    private void handleResult(byte[] contentBuffer, int attr, Utterance utterance) {
        if (attr == 0) {
            // 解析
            TtsLog.verbose("语音合成，order：" + TtsJsonUtils.getJsonString(contentBuffer, "order"));
            TtsLog.verbose("语音合成，sum：" + TtsJsonUtils.getJsonString(contentBuffer, "sum"));
            // The decode runs before the try block, so an exception thrown while decoding reaches
            // the caller instead of the catch below.
            byte[] audioIn = Base64.decode(TtsJsonUtils.getJsonString(contentBuffer, "data"), Base64.DEFAULT);
            try {
                int packageOrder = Integer.parseInt(TtsJsonUtils.getJsonString(contentBuffer, "order"));
                int packageTotalCount = Integer.parseInt(TtsJsonUtils.getJsonString(contentBuffer, "sum"));
                String time = TtsJsonUtils.getJsonString(contentBuffer, "time");
                String sentence = TtsJsonUtils.getJsonString(contentBuffer, "sentence");
                // The int and boolean getters take this String copy while the string getters take
                // the raw bytes; the copy is built with the platform default charset.
                String content = new String(contentBuffer);
                int timeBg = TtsJsonUtils.getJsonInt(content, "timeBegin");
                int timeEd = TtsJsonUtils.getJsonInt(content, "timeEnd");
                int textBg = TtsJsonUtils.getJsonInt(content, "textBegin");
                int textEd = TtsJsonUtils.getJsonInt(content, "textEnd");
                String text = TtsJsonUtils.getJsonString(contentBuffer, "text");
                TtsJsonUtils.getJsonString(contentBuffer, "data");
                String logId = TtsJsonUtils.getJsonString(contentBuffer, "logId");
                boolean endStatus = TtsJsonUtils.getJsonBoolean(content, "endStatus");
                TtsLog.debugTagged("PackageDeliverer -> timeBg " + timeBg, "播放");
                TtsLog.debugTagged("PackageDeliverer -> timeEd " + timeEd, "播放");
                TtsLog.debugTagged("PackageDeliverer -> text " + text, "播放");
                TtsLog.debugTagged("PackageDeliverer -> text len " + text.length(), "播放");
                TtsLog.debug("PackageDeliverer -> endStatus= " + endStatus);

                DebugLog.info("PackageDeliverer",
                        "PackageDeliverer", "dealResult packageOrder=" + packageOrder
                                + ",packageTotalCount=" + packageTotalCount
                                + ",time=" + time
                                + ",sentence=" + sentence
                                + ",timeBg=" + timeBg
                                + ",timeEd=" + timeEd
                                + ",text=" + text + ",logId=" + logId);
                // Timestamp takes its arguments as timeBg, timeEd, text, then textBg, textEd, so
                // the text span follows the text rather than the times.
                SpeechSegment speechSegment = new SpeechSegment(
                        packageOrder,
                        packageTotalCount,
                        time,
                        sentence,
                        new Timestamp(timeBg, timeEd, text, textBg, textEd),
                        endStatus
                );
                if (null != resultListener)
                    resultListener.onAudioData(audioIn, speechSegment, utterance);

            } catch (Exception e) {
                DebugLog.error("PackageDeliverer",
                        "PackageDeliverer", "dealResult e=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the code and message for any attr but forwards them to the ResultListener only when
     * attr is 0, the same filter handleResult applies.
     */
    public void dispatchException(int attr, ErrorBean errorBean, Utterance utterance) {
        // 异常
        String errorDesc = errorBean.getMessage();
        int errCode = errorBean.getCode();
        DebugLog.error("PackageDeliverer",
                "PackageDeliverer", "dispatchException code="
                        + errCode + ",msg=" + errorDesc);
        if (attr == 0) {
            if (null != resultListener)
                resultListener.onError(errCode, errorDesc, utterance);
        }
    }

    /**
     * WebSocket 语音合成响应分发处理
     */
    public void onDataReceived(byte[] headBuffer, byte[] contentBuffer, int offset, int length, int attr, Utterance utterance) {
        /* Warning: headBuffer can be null*/
        TtsLog.debug("dataReceived: offset=" + offset + ", length=" + length);
        // headBuffer[0] selects the handler and contentBuffer supplies the body, so a null in
        // either ends processing after logging, without notifying any listener.
        if (null == headBuffer || null == contentBuffer) {
            DebugLog.error("sendTextBytes",
                    "sendTextBytes", "headBuffer" + (headBuffer == null)
                            + "   contentBuffer" + (contentBuffer == null));
            TtsFileUtils.writeSysLog("headBuffer" + (headBuffer == null) + "   contentBuffer" + (contentBuffer == null));
            return;
        }
        // Copies the window from offset to offset+length into its own array so handlers read the
        // body from index 0; e.g. offset 4 and length 10 copy contentBuffer[4] through [13]. Zero
        // length gives an empty array, which handleTokenCode ignores, and a negative length throws
        // at the allocation.
        byte[] data = new byte[length];
        if (length > 0) {
            System.arraycopy(contentBuffer, offset, data, 0, length);
        } else {
            DebugLog.info("PackageDeliverer",
                    "PackageDeliverer", "dataReceived: length=" + length);
        }
        TtsLog.debug("headBuffer[PackageConstants.HEAD_TYPE_INDEX] -> " + headBuffer[0]);
        ErrorBean errorBean = new ErrorBean();

        TtsFileUtils.writeSysLog(" receive code " + headBuffer[0]);
        DebugLog.info("PackageDeliverer", "PackageDeliverer",
                "receive code " + headBuffer[0]
                        + ",length=" + length
                        + ",offset=" + offset);

        // Types 40 and 41 return after their handler, so only type 42 and unknown types reach
        // dispatchException at the end.
        switch (headBuffer[0]) {
            case 40:
                /**申请令牌*/
                handleTokenCode(data, attr);
                return;
            case 41:
                /**语音合成结果*/
                handleResult(data, attr, utterance);
                return;
            case 42:
                /**服务端异常码*/
                errorBean = buildErrorBean(headBuffer[1], attr);
                if (errorBean.getCode() == -2307) {
                    DebugLog.error("PackageDeliverer",
                            "PackageDeliverer", "resultBean.getCode() == SynthesizeConstants.RESPONSE_ERROR_CODE_2307");
                    TtsLog.error("耐心等待模型加载吧");
                    return;
                }
                break;
            default:
                // Unknown packet types keep whatever code a new ErrorBean holds and record only
                // the type byte in the message.
                errorBean.setMessage("headBuffer[PackageConstants.HEAD_ATTR_INDEX] = " + headBuffer[0]);
                break;
        }
        // 分发错误信息
        dispatchException(attr, errorBean, utterance);
    }
}
