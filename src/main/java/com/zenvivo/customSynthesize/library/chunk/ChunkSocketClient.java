/*
 * Runs one chunk synthesis over a blocking TCP connection and stores the result. requestChunk
 * drives the exchange on the calling thread: connect, send a token request (head 30), await the
 * token reply (40), send the synthesis request (31), then read result packets (41) until the final
 * one. Each result packet is saved through ChunkAudioCache and reported to a ChunkListener. Every
 * frame starts with an 8-byte header: the first byte is the type, the second an attribute, and a
 * total length sits at offset 4. stop may run on another thread; the volatile stopped flag and
 * socket field let it close the connection and have the resulting exception ignored.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.util.Base64;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import token.TokenManager;
import app.tts.TtsRequestBuilder;
import tts2.ByteUtils;
import tts2.TtsJsonUtils;

public class ChunkSocketClient {
    /**
     * Current connection. It is written under the instance lock and read by stop, so a socket that
     * is still connecting can be closed from another thread.
     */
    private volatile Socket socket;
    /**
     * Set by stop, reset at the start of each request, and polled before each packet read in both
     * read loops.
     */
    private volatile boolean stopped = false;

    /**
     * Callbacks made on the thread that runs requestChunk: onPacket for every saved result packet,
     * onReady once after all are saved, and onError on failure.
     */
    public interface ChunkListener {
        void onPacket(ChunkTask task, TtsChunk packet);

        void onError(ChunkTask task, int code, String msg);

        void onReady(ChunkTask task, ChunkBatch batch);
    }


    /**
     * Blocks until the exchange ends. A ChunkSocketException keeps its own code, and any other
     * exception, such as a read timeout, becomes -2603. The code and message are stored on the
     * task via setCurrentIndex and setCurrentPacketId, its state is set to FAILED, and onError is
     * called. The socket is closed on every exit.
     */
    public void requestChunk(ChunkTask task, ChunkListener listener) {

        // Collects every saved packet so that completeChunk receives the full list once the final
        // one arrives.
        List<TtsChunk> receiveAudio = new ArrayList<>();
        try {
            // Cleared first so that a stop from an earlier request does not abort this one.
            stopped = false;
            task.setState(ChunkState.SENDING);
            ChunkEventLogger.logWarnEvent(
                    "SOCKET_BEGIN",
                    "action=requestChunk 开始同步拉流, chunkId=" + task.getTaskId()
                            + ", textLen=" + task.getText().length()
                            + ", units=" + task.getSegments().size()
                            + ", retry=" + task.getProcessedCount()
                            + ", 后续步骤=建连 -> 取token -> 发合成(HEAD31) -> 收合成结果包(HEAD41)"
            );
            connect();
            sendTokenRequest();
            awaitToken();
            sendSynthRequest(task);
            task.setState(ChunkState.RECEIVING);

            while (true) {
                // 主动中止时直接返回，不再汇总结果
                if (stopped) {
                    // The task stays in RECEIVING, and neither completeChunk nor any listener is
                    // called.
                    return;
                }
                ChunkPacket packet = readPacket();
                byte head = packet.head[0];
                if (head == 41) {
                    TtsChunk audio = parseSynthPacket(task, packet.body);
                    // A packet that fails to parse or save aborts the whole chunk with -2603
                    // rather than being skipped.
                    if (audio == null) {
                        throw new ChunkSocketException(-2603, "HEAD41 parse or save failed");
                    }
                    receiveAudio.add(audio);
                    ChunkEventLogger.logWarnEvent(
                            "SOCKET_PACKET_RECEIVE",
                            "下行=HEAD41 合成结果分片已落盘"
                                    + ", chunkId=" + task.getTaskId()
                                    + ", packetId=" + audio.getPacketId()
                                    + ", progress=" + audio.getTextStart() + "/" + audio.getTextLength()
                                    + ", textRange=[" + audio.getUnitStart() + "," + audio.getUnitEnd()+ ")"
                                    + ", durationMs=" + audio.getSequence()
                                    + ", audioFile=" + audio.getText()
                    );
                    if (listener != null) {
                        listener.onPacket(task, audio);
                    }
                    // The final packet is recognised by getTextStart equalling getTextLength, the
                    // pair logged as progress. If no such packet arrives, the loop keeps reading
                    // until the 15-second read timeout fails the request.
                    if (audio.getTextStart() == audio.getTextLength()) {
                        break;
                    }
                } else if (head == 42) {
                    // Head 42 carries its error kind in the attribute byte, which buildError turns
                    // into a code.
                    throw buildError(packet.head[1], "synthesize exception");
                } else {
                    throw new ChunkSocketException(-2199, "unexpected synthesize packet head=" + packet.head[0] + ", attr=" + packet.head[1]);
                }
            }
            // Reached only after the final packet; it stores the list as a whole before onReady
            // fetches the batch back by task id.
            ChunkAudioCache.getInstance().completeChunk(task, receiveAudio);
            if (listener != null) {
                ChunkBatch batch = ChunkAudioCache.getInstance().getResult(task.getTaskId());
                listener.onReady(task, batch);
            }
            ChunkEventLogger.logWarnEvent(
                    "SOCKET_DONE",
                    "action=requestChunk 正常结束, chunkId=" + task.getTaskId()
                            + ", receivedPackets=" + receiveAudio.size()
                            + ", 已全部收齐并触发 onChunkReady"
            );
        } catch (Exception e) {
            // stop closes the socket under a blocking read, which surfaces here as an exception;
            // the flag tells that apart from a real failure.
            if (stopped) {
                ChunkEventLogger.logWarnEvent(
                        "SOCKET_STOPPED_IGNORE",
                        "action=stop() 主动中止，忽略本次异常, chunkId=" + (task == null ? "-" : task.getTaskId())
                                + ", ignoredError=" + e.getClass().getSimpleName() + ":" + e.getMessage()
                );
                return;
            }
            int index = e instanceof ChunkSocketException ? ((ChunkSocketException) e).getCode() : -2603;
            task.setCurrentIndex(index);
            task.setCurrentPacketId(e.getMessage());
            task.setState(ChunkState.FAILED);
            ChunkEventLogger.logErrorEvent(
                    "SOCKET_FAIL",
                    "action=requestChunk 失败，chunk 状态已置 FAILED"
                            + ", chunkId=" + task.getTaskId()
                            + ", code=" + index
                            + ", exception=" + e.getClass().getSimpleName()
                            + ", message=" + e.getMessage()
            );
            if (listener != null) {
                listener.onError(task, index, e.getMessage());
            }
        } finally {
            closeSocket();
        }
    }

    /**
     * The socket is published before connect, so stop can close it during the connect, which waits
     * up to 5 seconds. Later reads time out after 15 seconds with an IOException, which
     * requestChunk reports as -2603.
     */
    private void connect() throws IOException {
        ChunkEventLogger.logWarnEvent(
                "SOCKET_CONNECT",
                "action=正在建立 TCP 连接, target=" + ChunkConfig.getInstance().getHost() + ":" + ChunkConfig.getInstance().getPort()
                        + ", connectTimeoutMs=5000, soReadTimeoutMs=15000"
        );
        Socket created = new Socket();
        synchronized (this) {
            socket = created;
        }
        socket.setSoTimeout(15000);
        socket.setSendBufferSize(100 * 1024);
        socket.setReceiveBufferSize(100 * 1024);
        socket.setKeepAlive(true);
        socket.connect(new InetSocketAddress(ChunkConfig.getInstance().getHost(), ChunkConfig.getInstance().getPort()), 5000);
        ChunkEventLogger.logWarnEvent(
                "SOCKET_CONNECTED",
                "action=TCP 已连通"
                        + ", remote=" + socket.getRemoteSocketAddress()
                        + ", local=" + socket.getLocalSocketAddress()
                        + ", keepAlive=true, sendBuf=102400, recvBuf=102400"
        );
    }

    /**
     * The header's length field is filled in by sendFrame.
     */
    private void sendTokenRequest() throws IOException {
        ChunkEventLogger.logWarnEvent(
                "SOCKET_TOKEN_REQUEST",
                "action=上行发送取 token 请求, head=" + describeHead(30)
        );
        sendFrame(TtsRequestBuilder.buildHeader(30),
                TtsRequestBuilder.buildTokenBody());
    }

    /**
     * Expects the very next packet to be the token reply. Head 40 with the one-byte body {1}
     * succeeds; a body of {0} or {2} gives -2101; any other body gives -2199. Head 42 gives the
     * buildError code, and any other head gives -2199. Each failure marks TokenManager unavailable
     * before throwing. If stopped is already set, it returns without a token.
     */
    private void awaitToken() throws IOException {
        while (!stopped) {
            ChunkPacket packet = readPacket();
            ChunkEventLogger.logInfoEvent(
                    "SOCKET_TOKEN_PACKET",
                    "action=等待 token 过程中读到下行包, head=" + describeHead(packet.head[0])
                            + ", attr=" + packet.head[1]
                            + ", bodyLen=" + packet.body.length
            );
            if (packet.head[0] == 40) {
                if (packet.body.length != 1 || packet.body[0] != 1) {
                    TokenManager.setAvailable(false);
                    throw tokenError(packet.body);
                }
                TokenManager.setAvailable(true);
                ChunkEventLogger.logWarnEvent(
                        "SOCKET_TOKEN_SUCCESS",
                        "action=取 token 成功, head=" + describeHead(40)
                                + ", statusByte=" + packet.body[0]
                                + ", TokenManager 已标记为可用"
                );
                return;
            }
            if (packet.head[0] == 42) {
                TokenManager.setAvailable(false);
                throw buildError(packet.head[1], "get token exception");
            }
            TokenManager.setAvailable(false);
            throw new ChunkSocketException(-2199, "unexpected token packet head=" + packet.head[0] + ", attr=" + packet.head[1]);
        }
    }

    /**
     * Sends getOriginalText, not getText, as the request text. The sample rate from
     * ChunkSessionProxy.currentPosition is set on the VoiceBean.copy result before the body is
     * built.
     */
    private void sendSynthRequest(ChunkTask task) throws IOException {
        byte[] header = TtsRequestBuilder.buildHeader(31);
        VoiceBean voice = VoiceBean.copy(task.getVoice());
        voice.setSampleRate(ChunkSessionProxy.currentPosition(voice));
        byte[] body = TtsRequestBuilder.buildSynthesizeBody(1, 1, voice, task.getOriginalText(), task.getOptions(), task.getInputMode());
        ChunkEventLogger.logWarnEvent(
                "SOCKET_SYNTH_REQUEST",
                "action=上行发送 chunk 合成请求, head=" + describeHead(31)
                        + ", chunkId=" + task.getTaskId()
                        + ", fullTextLen=" + task.getText().length()
                        + ", transportTextLen=" + task.getOriginalText().length()
                        + ", requestBodyLen=" + body.length
                        + ", snippet=" + snippet(task.getOriginalText())
        );
        sendFrame(header, body);
    }

    /**
     * Writes the total frame length, the body plus the 8-byte header, into the header from offset
     * 4; for example, a 100-byte body gives 108. This changes the caller's header array. Header
     * and body go out in one write, followed by a flush.
     */
    private void sendFrame(byte[] header, byte[] body) throws IOException {
        int total = body.length + 8;
        byte[] lengthBytes = ByteUtils.toBytes(total);
        System.arraycopy(lengthBytes, 0, header, 4, lengthBytes.length);
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(ByteUtils.concatAll(header, body));
        outputStream.flush();
        ChunkEventLogger.logInfoEvent(
                "SOCKET_SEND",
                "action=上行已 write+flush"
                        + ", head=" + describeHead(header[0])
                        + ", bodyLen=" + body.length
                        + ", frameTotalLen=" + total + " (含8字节头)"
        );
    }

    /**
     * The length field counts the header, so the body is that value minus 8: a value of 8 means an
     * empty body. A value giving a negative body or more than 10 MiB (10485760 bytes) is rejected
     * before the body is allocated.
     */
    private ChunkPacket readPacket() throws IOException {
        InputStream inputStream = socket.getInputStream();
        byte[] header = readFully(inputStream, 8);
        int bodyLength = ByteUtils.readInt(header, 4) - 8;
        if (bodyLength < 0 || bodyLength > 10 * 1024 * 1024) {
            throw new IOException("invalid packet length=" + bodyLength);
        }
        ChunkEventLogger.logInfoEvent(
                "SOCKET_READ_HEAD",
                "action=下行已读完8字节头，准备读 body"
                        + ", head=" + describeHead(header[0])
                        + ", attr=" + header[1]
                        + ", bodyLen=" + bodyLength
        );
        byte[] body = readFully(inputStream, bodyLength);
        return new ChunkPacket(header, body);
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until length bytes arrive.
     * End of stream (-1) or a zero-byte read throws. A length of 0 returns an empty array without
     * reading.
     */
    private byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = inputStream.read(bytes, offset, length - offset);
            if (read <= 0) {
                throw new IOException("socket closed");
            }
            offset += read;
        }
        return bytes;
    }

    /***
     * 解析 HEAD41 包体并落盘，失败返回 null
     */
    private TtsChunk parseSynthPacket(ChunkTask task, byte[] body) {
        // Any exception, such as a missing field, a non-numeric order or sum, or bad Base64, is
        // logged and turned into null. In the JSON body, data holds Base64 audio, order and sum
        // are the index and count passed to savePacket, and time holds the child timestamps.
        // timeBegin, timeEnd, textBegin, textEnd and text describe the packet's own span.
        try {
            String data = TtsJsonUtils.getJsonString(body, "data");
            byte[] audio = Base64.decode(data, Base64.DEFAULT);
            int packetIndex = Integer.parseInt(TtsJsonUtils.getJsonString(body, "order"));
            int packetCount = Integer.parseInt(TtsJsonUtils.getJsonString(body, "sum"));
            String time = TtsJsonUtils.getJsonString(body, "time");
            // The integer fields are read from this string, decoded with the platform default
            // charset.
            String json = new String(body);
            int timeBegin = TtsJsonUtils.getJsonInt(json, "timeBegin");
            int timeEnd = TtsJsonUtils.getJsonInt(json, "timeEnd");
            int textBegin = TtsJsonUtils.getJsonInt(json, "textBegin");
            int textEnd = TtsJsonUtils.getJsonInt(json, "textEnd");
            String textString = TtsJsonUtils.getJsonString(body, "text");
            Timestamp timestamp = new Timestamp(timeBegin, timeEnd, textString, textBegin, textEnd);
            Timestamp[] children = TtsJsonUtils.parseTimestamps(time);
            timestamp.setChildren(children);
            ChunkEventLogger.logInfoEvent(
                    "SOCKET_PACKET_PARSE",
                    "action=解析 HEAD41 JSON 并准备落盘"
                            + ", chunkId=" + task.getTaskId()
                            + ", packetProgress=" + packetIndex + "/" + packetCount
                            + ", decodedAudioBytes=" + audio.length
                            + ", chunkTextRange=[" + textBegin + "," + textEnd + ")"
                            + ", wordTimestampCount=" + children.length
                            + ", snippet=" + snippet(textString)
            );
            // A null returned by savePacket also fails the chunk in requestChunk.
            return ChunkAudioCache.getInstance().savePacket(task, packetIndex, packetCount, audio, textString, textBegin, textEnd, timestamp, children);
        } catch (Exception e) {
            ChunkEventLogger.logErrorEvent(
                    "SOCKET_PACKET_PARSE_FAIL",
                    "action=HEAD41 包体 JSON/Base64 解析或落盘失败"
                            + ", chunkId=" + (task == null ? "-" : task.getTaskId())
                            + ", exception=" + e.getClass().getSimpleName()
                            + ", message=" + e.getMessage()
            );
            return null;
        }
    }

    /**
     * Shortens text for logs. Strings of up to 20 characters are unchanged; a 25-character string
     * keeps characters 0 to 9 and 15 to 24 around "...". Null gives an empty string.
     */
    private String snippet(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= 20) {
            return text;
        }
        return text.substring(0, 10) + "..." + text.substring(text.length() - 10);
    }

    private ChunkSocketException tokenError(byte[] body) {
        // An empty body yields status -1 and therefore -2199.
        byte status = body.length > 0 ? body[0] : -1;
        switch (status) {
            case 0:
                return new ChunkSocketException(-2101, "权限校验未通过");
            case 2:
                return new ChunkSocketException(-2101, "用户处于排队状态");
            default:
                return new ChunkSocketException(-2199, "get token failed status=" + status);
        }
    }

    /**
     * Maps attribute bytes 50 to 58 to their own codes, using prefix to tell token errors from
     * synthesis errors. The attribute arrives as a signed byte, so values above 127 come in
     * negative and fall to -2199.
     */
    private ChunkSocketException buildError(int attr, String prefix) {
        switch (attr) {
            case 50:
                return new ChunkSocketException(-2102, prefix + ": 申请令牌失败");
            case 51:
                return new ChunkSocketException(-2104, prefix + ": 未申请令牌的非法操作");
            case 52:
                return new ChunkSocketException(-2105, prefix + ": 服务器忙");
            case 53:
                return new ChunkSocketException(-2303, prefix + ": 发送文字为空或者超过单次合成最大字符限制");
            case 54:
                return new ChunkSocketException(-2305, prefix + ": 语音合成失败");
            case 55:
                return new ChunkSocketException(-2310, prefix + ": 令牌超时被回收");
            case 56:
                return new ChunkSocketException(-2107, prefix + ": 模型名称为空");
            case 57:
                return new ChunkSocketException(-2108, prefix + ": 模型不存在");
            case 58:
                return new ChunkSocketException(-2308, prefix + ": 当前 AppId 可用引擎数量达到上限");
            default:
                return new ChunkSocketException(-2199, prefix + ": 其他异常 attr=" + attr);
        }
    }

    /**
     * Used only to build log text; an unknown head is printed with a marker.
     */
    private static String describeHead(int head) {
        switch (head) {
            case 30:
                return "30(客户端取token)";
            case 31:
                return "31(客户端发合成数据)";
            case 40:
                return "40(服务端token结果)";
            case 41:
                return "41(服务端合成结果分片)";
            case 42:
                return "42(服务端异常)";
            default:
                return head + "(未知类型)";
        }
    }

    /**
     * Safe to call twice, from stop and from the finally block; the field is cleared even if
     * close throws.
     */
    private void closeSocket() {
        // Works on a local copy, so a concurrent clear of the field cannot cause a null
        // dereference. Closing also makes a read blocked in another thread throw.
        Socket current = socket;
        if (current != null) {
            try {
                ChunkEventLogger.logInfoEvent(
                        "SOCKET_CLOSE",
                        "action=关闭 socket, remoteWas=" + current.getRemoteSocketAddress()
                );
                current.close();
            } catch (IOException | RuntimeException e) {
                ChunkEventLogger.logErrorEvent(
                        "SOCKET_CLOSE_FAIL",
                        "action=关闭 socket 异常，继续释放"
                                + ", exception=" + e.getClass().getSimpleName()
                                + ", message=" + e.getMessage()
                );
            }
            synchronized (this) {
                // Clears the field only if it still holds this socket, so a socket set by a newer
                // connect in the meantime is left alone.
                if (socket == current) {
                    socket = null;
                }
            }
        }
    }

    /**
     * The flag is set before closing, so the exception that closing causes in requestChunk is
     * already seen as a stop.
     */
    public void stop() {
        stopped = true;
        ChunkEventLogger.logWarnEvent(
                "SOCKET_STOP",
                "action=stop() 请求中断当前 socket 读写并关闭连接"
        );
        closeSocket();
    }

    /**
     * One received frame: head is the raw 8-byte header, with head[0] the type and head[1] the
     * attribute, and body excludes the header.
     */
    private static class ChunkPacket {
        final byte[] head;
        final byte[] body;

        ChunkPacket(byte[] head, byte[] body) {
            this.head = head;
            this.body = body;
        }
    }

    /**
     * Extends IOException, so it passes through the I/O method signatures while carrying the code
     * that requestChunk reports.
     */
    private static class ChunkSocketException extends IOException {
        private final int code;

        ChunkSocketException(int code, String message) {
            super(message);
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
