/*
 * Writes log lines to a size-rotated text file under the app's files/logs directory and can pack
 * those files into a password-protected AES-256 zip. Level calls funnel into logInternal, which
 * filters by the static settings, may echo to Android Log on the caller's thread, and queues
 * writeLine on a single-thread executor. initialize must run first; until then log calls are
 * dropped and exports refused. The worker thread does all file work under lock, so writes and
 * exports run one at a time in the order they were queued.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import com.solviria.app.core.utils.log.LogLevel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class LogHandler implements TaggedLogger.LogSink {
    /**
     * Guards stream, currentSize, pendingWrites and the formatter buffers; the monitor on this
     * separately covers executor and initialized.
     */
    private final Object lock = new Object();
    private final Context context;
    /* ===================== 配置 ===================== */
    private static LogLevel minLevel = LogLevel.VERBOSE;
    /**
     * Static, so these switches apply to every instance at once; consoleEnabled gates the file
     * write and androidLogEnabled the synchronous Log echo.
     */
    private static boolean consoleEnabled = true;
    private static boolean androidLogEnabled = false;
    /* ===================== 运行状态 ===================== */
    private int pendingWrites = 0;
    private OutputStream stream;
    private long currentSize;
    private boolean initialized;
    private ExecutorService executor;

    /* ===================== Formatter缓存 ===================== */
    Calendar calendar = Calendar.getInstance();
    /**
     * Reused by formatLine on every call; concurrent use is avoided only because formatLine is
     * reached solely from writeLine while holding lock.
     */
    StringBuilder builder = new StringBuilder();

    public LogHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /* ===================== 配置入口 ===================== */
    public static void setMinLevel(LogLevel level) {
        minLevel = level;
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public static void setAndroidLogEnabled(boolean enabled) {
        androidLogEnabled = enabled;
    }

    /**
     * Left-pads value with zeros to width digits: limit starts at 10^(width-1) and a '0' is added
     * while value stays below it. For 45 at width 3, limit 100 adds one '0', then limit 10 stops,
     * giving "045"; 0 at width 2 gives "00"; wider values are appended as they are.
     */
    private static void appendPadded(StringBuilder sb, int value, int width) {
        if (width <= 0) {
            sb.append(value);
            return;
        }
        int limit = 1;
        for (int i = 1; i < width; i++) {
            limit *= 10;
        }
        while (limit > 1 && value < limit) {
            sb.append('0');
            limit /= 10;
        }
        sb.append(value);
    }
    /* ===================== 资源释放 ===================== */

    private void closeStream() {
        // Flush and close are tried separately so a failed flush still closes the file; the reset
        // fields make the next openStream reopen the file and re-read its length.
        if (stream != null) {
            try {
                stream.flush();
                pendingWrites = 0;
            } catch (Exception e) {
                Log.e("LogHandler", e.getMessage(), e);
            }
            try {
                stream.close();
            } catch (Exception e) {
                Log.e("LogHandler", e.getMessage(), e);
            }
        }
        stream = null;
        currentSize = 0;
    }

    @Override
    public void warn(String tag, String msg, Throwable tr) {
        logInternal(LogLevel.WARN, tag, msg, tr);
    }

    /* ===================== 日志文件路径 ===================== */

    private String currentLogName() {
        return "current-log.txt";
    }

    private String lastLogName() {
        return "last-log.txt";
    }

    public static File getLogDir(Context context) {
        File dir = context.getFilesDir();
        File logDir = new File(dir, "/logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    @Override
    public void info(String tag, String msg, Throwable tr) {
        logInternal(LogLevel.INFO, tag, msg, tr);
    }

    @Override
    public void verbose(String tag, String msg, Throwable tr) {
        logInternal(LogLevel.VERBOSE, tag, msg, tr);
    }

    @Override
    public void debug(String tag, String msg, Throwable tr) {
        logInternal(LogLevel.DEBUG, tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        logInternal(LogLevel.ERROR, tag, msg, tr);
    }

    /**
     * Produces "[MM-dd HH:mm:ss:SSS : desc/tag] msg" from the current time, e.g. 9:05:02.045 on 7
     * March gives "[03-07 09:05:02:045 : ..."; Calendar.MONTH is zero-based, hence the +1 below.
     */
    private String formatLine(LogLevel level, String tag, String msg) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 重置 StringBuilder
        builder.setLength(0);

        // 格式化时间（手动拼接）
        builder.append("[");
        appendPadded(builder, calendar.get(Calendar.MONTH) + 1, 2);
        builder.append("-");

        appendPadded(builder, calendar.get(Calendar.DAY_OF_MONTH), 2);
        builder.append(' ');

        appendPadded(builder, calendar.get(Calendar.HOUR_OF_DAY), 2);
        builder.append(':');

        appendPadded(builder, calendar.get(Calendar.MINUTE), 2);
        builder.append(':');

        appendPadded(builder, calendar.get(Calendar.SECOND), 2);
        builder.append(':');

        appendPadded(builder, calendar.get(Calendar.MILLISECOND), 3);

        builder.append(" : ");
        builder.append(level.getDesc());
        builder.append("/");
        builder.append(tag);
        builder.append("] ");
        builder.append(msg);
        return builder.toString();
    }

    private synchronized ExecutorService getExecutor() {
        return executor;
    }

    private synchronized boolean isInitialized() {
        return initialized;
    }

    /* ===================== 导出zip日志 ===================== */

    private void zipLogs(ZipCallback callback, String zipFile, String pwd) {
        // Flushing first puts still-buffered lines into the file before it is read; holding lock
        // keeps writeLine from appending or rotating during the export.
        synchronized (lock) {
            try {
                OutputStream s = stream;
                if (s != null) {
                    s.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                File[] logFiles = getLogDir(context).listFiles();
                if (null == logFiles || logFiles.length == 0) {
                    if (null != callback) {
                        callback.onError("No log files found");
                    }
                    return;
                }
                ZipParameters parameters = new ZipParameters();
                // 设置加密
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256); // AES-256
                // Both current-log.txt and last-log.txt pass the .txt filter, so the archive holds
                // the current and the previous file. A null pwd throws here and is reported
                // through onError by the catch below.
                try (ZipFile encryptedZipWriter = new ZipFile(zipFile, pwd.toCharArray())) {
                    for (File f : logFiles) {
                        if (f.isFile() && f.getName().endsWith(".txt")) { // 只打包日志文件
                            encryptedZipWriter.addFile(f, parameters);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(zipFile);
                }
            } catch (Exception e) {
                ReaderLogger.error("LogHandler", "Zip logs failed", e);
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }
        }
    }

    /* ===================== 文件写入 ===================== */

    private void writeLine(LogLevel level, String tag, String msg) {
        synchronized (lock) {
            OutputStream os = openStream();
            if (os == null) return;
            try {
                // 滚动条件：>= 50MB
                if (currentSize >= 50 * 1024 * 1024) {
                    closeStream();
                    if (rotateFiles()) {
                        // 滚动后重新写入本条日志
                        writeAsync(level, tag, msg);
                    }
                    return;
                }
                String line = formatLine(level, tag, msg);
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                os.write(bytes);
                os.write("\r\n".getBytes());
                // Flushes every 10th line, so up to 9 lines may stay buffered until the next
                // flush, close or export.
                pendingWrites++;
                if (pendingWrites >= 10) {
                    os.flush();
                    pendingWrites = 0;
                }
                // Only the message bytes are counted, not the two-byte separator, so currentSize
                // runs slightly below the real file length.
                currentSize += bytes.length;
            } catch (Exception e) {
                closeStream();
                Log.e("LogHandler", e.getMessage(), e);
            }
        }
    }

    /**
     * Filtering runs on the caller's thread before anything is queued. The stack trace is appended
     * before the null checks, so a null msg with a throwable becomes the text "null" followed by
     * the trace.
     */
    private void logInternal(LogLevel level, String tag, String msg, Throwable tr) {
        if (!isInitialized()) return;
        if (level.getValue() < minLevel.getValue()) return;
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        if (tag == null) {
            tag = "TAG_NULL";
        }
        if (msg == null) {
            msg = "MSG_NULL";
        }
        // Android Log（同步、轻量）
        if (androidLogEnabled) {
            logToAndroid(level, tag, msg);
        }
        // 文件（异步）
        if (consoleEnabled) {
            // Arguments are captured now, but the timestamp is taken later, when the worker
            // formats the line.
            writeAsync(level, tag, msg);
        }
    }

    private void logToAndroid(LogLevel level, String tag, String msg) {
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
        }
    }

    /**
     * A null executor means initialize hasn't run, so the line is dropped; exceptions from
     * execute, such as a rejection, are swallowed so logging calls don't throw.
     */
    private void writeAsync(LogLevel level, String tag, String msg) {
        try {
            Executor executor = getExecutor();
            if (executor != null) {
                //noinspection Convert2MethodRef
                executor.execute(() -> writeLine(level, tag, msg));
            }
            /*这里如果线程池繁忙,不阻塞线程*/
        } catch (Exception ignore) {
        }
    }

    /**
     * Reopens current-log.txt in append mode and seeds currentSize with its length, so rotation
     * counts data from earlier sessions. Returns null when the file can't be opened, and writeLine
     * then skips that line.
     */
    private OutputStream openStream() {
        if (stream != null) {
            return stream;
        }
        if (context != null) {
            try {
                File logFile = new File(getLogDir(context), currentLogName());
                if (logFile.exists()) {
                    stream = new FileOutputStream(logFile, true);
                    currentSize = logFile.length();
                } else {
                    stream = new FileOutputStream(logFile);
                    currentSize = 0;
                }
                stream = new BufferedOutputStream(stream);
            } catch (FileNotFoundException e) {
                Log.e("LogHandler", e.getMessage(), e);
            }
        }
        return stream;
    }

    /**
     * Deletes last-log.txt, then renames current-log.txt onto it. If current-log.txt is still
     * there after the rename, it is deleted with its contents and the result reports whether that
     * worked; true means the next open starts an empty file.
     */
    private boolean rotateFiles() {
        File current = new File(getLogDir(context), currentLogName());
        File last = new File(getLogDir(context), lastLogName());
        if (last.exists()) {
            last.delete();
        }
        current.renameTo(last);
        if (current.exists()) {
            return current.delete();
        }
        return true;
    }

    /**
     * Queued on the same executor, so the zip runs after every line queued earlier and the
     * callback fires on the worker thread; without initialize, onError fires on the caller's
     * thread instead.
     */
    public void exportLogs(String pwd, String zipFile, ZipCallback callback) {
        if (!initialized || executor == null) {
            if (null != callback) {
                callback.onError("Not initialized");
            }
        } else {
            //noinspection Convert2MethodRef
            executor.execute(() -> zipLogs(callback, zipFile, pwd));
        }
    }

    /**
     * Creates the worker thread once; later calls only log an error and keep the existing
     * executor.
     */
    public synchronized void initialize() {
        if (initialized) {
            Log.e("LogHandler", "already initialized, no need to invoke init again");
            return;
        }
        executor = Executors.newSingleThreadExecutor();
        initialized = true;
    }

    public interface ZipCallback {
        void onSuccess(String zipFile);

        void onError(String message);
    }
}
