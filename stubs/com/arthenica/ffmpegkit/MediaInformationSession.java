// Stand-in for ffmpeg-kit's MediaInformationSession (see FFprobeKit.java).
package com.arthenica.ffmpegkit;

public class MediaInformationSession {
    private final MediaInformation mediaInformation;
    private final String logs;

    MediaInformationSession(MediaInformation mediaInformation, String logs) {
        this.mediaInformation = mediaInformation;
        this.logs = logs;
    }

    /** Null when the file could not be read. */
    public MediaInformation getMediaInformation() { return mediaInformation; }

    public String getAllLogsAsString() { return logs; }
}
