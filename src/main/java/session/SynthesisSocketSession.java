/*
 * Runs one framed TCP session. connect() reports connecting and starts a daemon reader thread,
 * which connects, reports connected, then reads header-plus-body frames. Each frame goes to the
 * listener with the utterance UtteranceQueue marks as processing. send() queues writes on a
 * single-thread executor, so frames go out one at a time in call order. close() sets the shared
 * closed flag, which both threads check so that a caller's close produces no error or status. The
 * callback must be set before connect() to receive STATUS_CONNECTING.
 */
package session;

import com.zenvivo.customSynthesize.library.bean.Utterance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import synthesis.delivery.AudioResultListener;
import tts.TtsLog;
import tts2.ByteUtils;
import tts2.UtteranceQueue;

/**
 * One TCP connection of the legacy synthesis protocol to the speech gateway (host and port from
 * ChunkConfig, set by the app): frames are an 8-byte header whose bytes 4..7 hold the total length,
 * then the body. Received frames go to the {@link AudioResultListener} with this session's request
 * id as attr; status changes go to the {@link SessionStatusCallback}.
 */
public class SynthesisSocketSession {
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_CONNECT_FAILED = 5;
    public static final int STATUS_DISCONNECTED = 6;
    /**
     * A frame body is capped at 10 * 1024 * 1024 = 10485760 bytes. A larger declared length ends
     * the session instead of allocating that buffer.
     */
    private static final int MAX_BODY = 10 * 1024 * 1024;

    private final int requestId;
    private final String host;
    private final int port;
    /**
     * A single-thread executor keeps sends in call order and off the caller's thread.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private volatile SessionStatusCallback callback;
    private volatile AudioResultListener listener;
    private volatile Socket socket;
    /**
     * Set by close() or by the reader when it exits. Once it is true, failures and disconnects are
     * no longer reported.
     */
    private volatile boolean closed;

    public SynthesisSocketSession(int requestId, String host, int port) {
        this.requestId = requestId;
        this.host = host;
        this.port = port;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setCallback(SessionStatusCallback callback) {
        this.callback = callback;
    }

    public void setListener(AudioResultListener listener) {
        this.listener = listener;
    }

    /** Connects on a background thread, then reads frames until the socket closes. */
    public void connect() {
        // Reported on the caller's thread before the reader thread exists.
        notifyStatus(STATUS_CONNECTING);
        Thread reader = new Thread(this::run, "synthesis-session-" + requestId);
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        Socket s = new Socket();
        try {
            s.setKeepAlive(true);
            // Times out after 5000 ms. IllegalArgumentException also covers an address
            // InetSocketAddress rejects, such as a port out of range.
            s.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException | IllegalArgumentException e) {
            TtsLog.error("session connect failed: " + host + ":" + port + " " + e);
            closeQuietly(s);
            // A connect that fails after the caller has closed the session stays silent.
            if (!closed) {
                notifyStatus(STATUS_CONNECT_FAILED);
            }
            return;
        }
        // The socket is published before closed is checked. If close() ran during the connect, it
        // found no socket to close, so the reader closes it here.
        socket = s;
        if (closed) {
            closeQuietly(s);
            return;
        }
        notifyStatus(STATUS_CONNECTED);
        try {
            InputStream in = s.getInputStream();
            while (!closed) {
                byte[] header = readFully(in, 8);
                // Bytes 4..7 hold the total frame length including the 8-byte header. A total of
                // 1032 gives a 1024-byte body; a total below 8 gives a negative length and ends
                // the session.
                int bodyLength = ByteUtils.readInt(header, 4) - 8;
                if (bodyLength < 0 || bodyLength > MAX_BODY) {
                    throw new IOException("invalid packet length=" + bodyLength);
                }
                byte[] body = readFully(in, bodyLength);
                // The listener is read once into a local, so a concurrent setListener cannot
                // change it in the middle of a frame.
                AudioResultListener l = listener;
                if (l != null) {
                    Utterance utterance = UtteranceQueue.getInstance().getProcessingUtterance();
                    l.onAudioData(header, body, 0, body.length, requestId, utterance);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                TtsLog.error("session read failed: " + e);
                AudioResultListener l = listener;
                if (l != null) {
                    // Code -2106 is reported only for a read failure on a session the caller did
                    // not close.
                    l.onError(-2106, "连接已断开: " + e.getMessage(), UtteranceQueue.getInstance().getProcessingUtterance());
                }
            }
        } finally {
            closeQuietly(s);
            // DISCONNECTED is reported at most once. Setting closed here also makes later sends
            // drop.
            if (!closed) {
                closed = true;
                notifyStatus(STATUS_DISCONNECTED);
            }
        }
    }

    /** Sends one frame; the total length is written into header bytes 4..7. Dropped when not connected. */
    public void send(byte[] header, byte[] body) {
        sendExecutor.execute(() -> {
            Socket s = socket;
            // A send before the connection exists, or after close, is logged and dropped, not kept
            // for later.
            if (s == null || closed) {
                TtsLog.error("session send dropped: not connected");
                return;
            }
            byte[] content = body == null ? new byte[0] : body;
            // This overwrites bytes 4..7 of the caller's own header array, which must be at least
            // 8 bytes long. For example, a 100-byte body writes 108.
            System.arraycopy(ByteUtils.toBytes(content.length + 8), 0, header, 4, 4);
            try {
                OutputStream out = s.getOutputStream();
                out.write(ByteUtils.concatAll(header, content));
                out.flush();
            } catch (IOException e) {
                TtsLog.error("session send failed: " + e);
                // Closing the socket makes the reader's blocked read fail, which ends the session
                // through the reader's error path.
                closeQuietly(s);
            }
        });
    }

    /** Closes the connection; no status is reported for a close asked for by the caller. */
    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            closeQuietly(s);
        }
        // Sends still queued will run but find closed true and drop.
        sendExecutor.shutdown();
    }

    private void notifyStatus(int status) {
        SessionStatusCallback c = callback;
        if (c != null) {
            c.onSessionStatusChanged(this, status);
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        // read may return fewer bytes than asked, so it loops. An end of stream before length
        // bytes ends the session with an IOException.
        while (offset < length) {
            int read = in.read(bytes, offset, length - offset);
            if (read < 0) {
                throw new IOException("socket closed");
            }
            offset += read;
        }
        return bytes;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
