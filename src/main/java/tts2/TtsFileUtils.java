/*
 * File helpers for speech synthesis output: creating a file with its directories, rewriting the
 * two size fields of a WAV header to match the file's real length, and appending timestamped lines
 * to a daily system log. writeSysLog builds the path and time prefix, then goes through
 * appendLine, which calls createFile before opening the file for appending.
 */
package tts2;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import tts.TtsLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public abstract class TtsFileUtils {

    /**
     * dir and fileName are joined with no separator, so dir must end with a slash, as
     * writeSysLog's "/sys-log/" does. Any exception is printed and swallowed; the mkdirs and
     * createNewFile results are not checked.
     */
    public static File createFile(String dir, String fileName) {
        File file = null;
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            file = new File(dir + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 修复 WAV 头（只处理 RIFF chunk 大小 和 data chunk 大小）
     */
    public static void fixWavHeader(File wavFile) {
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "rw")) {
            long totalFileLength = raf.length();
            // Anything shorter than the 44-byte header is logged and left untouched.
            if (totalFileLength < 44) {
                DebugLog.d("TtsDataManager", "TtsDataManager", "fixWavHeader 文件长度不足 44 字节，不是合法 WAV 文件");
                return;
            }

            // Assumes the 44-byte header layout with the data chunk right after it: for a
            // 1044-byte file, the RIFF size becomes 1036 and the data size 1000.
            long riffChunkSize = totalFileLength - 8;   // RIFF chunk size 字段值
            long dataChunkSize = totalFileLength - 44;  // data chunk size 字段值

            // RIFF chunk size（4字节小端），从 offset=4
            raf.seek(4);
            raf.write(toLeBytes((int) riffChunkSize));

            // data chunk size（4字节小端），从 offset=40
            raf.seek(40);
            raf.write(toLeBytes((int) dataChunkSize));

            TtsLog.debugTagged("fixWavHeader 修正完毕: riffSize=" + riffChunkSize + ", dataSize=" + dataChunkSize, "语音合成数据管理");
        } catch (IOException e) {
            DebugLog.d("TtsDataManager", "TtsDataManager", "fixWavHeader IOException e=" + e);
            e.printStackTrace();
        }
    }

    public static void writeSysLog(String line) {
        // Writes nothing when logging is off or the log root path is empty.
        if (ChunkConfig.getInstance().isLogEnabled()) {
            String basePath = ChunkConfig.getInstance().getLogRootPath();
            if (TextUtils.isEmpty(basePath)) {
                return;
            }

            String logDir = basePath + "/sys-log/";
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1; parts are not zero-padded, giving
            // names like sys-YYYY-M-D-log.txt.
            String fileName = "sys-" + calendar.get(Calendar.YEAR) + "-" +
                    (calendar.get(Calendar.MONTH) + 1) + "-" +
                    calendar.get(Calendar.DAY_OF_MONTH) + "-log.txt";

            // The leading newline puts each entry on its own line, so a new file begins with a
            // blank line; times are unpadded, as in 9:5:3.
            String timestamp = "\n" + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                    calendar.get(Calendar.MINUTE) + ":" +
                    calendar.get(Calendar.SECOND) + ": ";

            appendLine(logDir, fileName, timestamp + line);
        }
    }

    /**
     * Synchronized on the class, so appends from threads in this process do not interleave. The
     * file is opened in append mode and closed by try-with-resources.
     */
    public synchronized static void appendLine(String dir, String fileName, String createWavLog) {
        File file = createFile(dir, fileName);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
            bw.write(createWavLog);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowest byte first, the same order ByteUtils.toBytes uses.
     */
    private static byte[] toLeBytes(int value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF)};
    }
}
