// Stand-in for ffmpeg-kit's MediaInformation (see FFprobeKit.java): duration in seconds, as text.
package com.arthenica.ffmpegkit;

public class MediaInformation {
    private final String filename;
    private final String duration;

    MediaInformation(String filename, String duration) {
        this.filename = filename;
        this.duration = duration;
    }

    public String getDuration() { return duration; }
}
