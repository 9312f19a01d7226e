// Stand-in for ffmpeg-kit's FFprobeKit (see FFmpegKit.java). Without ffprobe it reads only what
// plain Java can: the length of a PCM WAV file from its RIFF header. For any other file there is
// no media information (null), as ffprobe reports a file it cannot read.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FFprobeKit {
    private FFprobeKit() {}

    public static MediaInformationSession getMediaInformation(String path) {
        Double seconds = durationSeconds(new File(path));
        if (seconds == null) {
            return new MediaInformationSession(null, "ffmpeg-kit stand-in: no media information for " + path
                    + " (only PCM WAV headers are read in this build)");
        }
        return new MediaInformationSession(new MediaInformation(path, String.valueOf(seconds)), "");
    }

    /** Length in seconds of a PCM WAV file, or null when the file is not one. */
    static Double durationSeconds(File file) {
        if (!file.isFile()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (raf.read(head) != 12 || !new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) return null;
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (raf.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) Math.min(size, 64)];
                    raf.readFully(fmt);
                    raf.seek(raf.getFilePointer() + size - fmt.length);
                    if (fmt.length >= 12) byteRate = ByteBuffer.wrap(fmt, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                } else if (id.equals("data")) {
                    if (byteRate == 0) return null;
                    long dataSize = Math.min(size, raf.length() - raf.getFilePointer());
                    return (double) dataSize / byteRate;
                } else {
                    raf.seek(raf.getFilePointer() + size + (size & 1));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
