// Stand-in for ffmpeg-kit's FFmpegSession (see FFmpegKit.java): the outcome of one command.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final String[] arguments;
    private final ReturnCode returnCode;
    private final String logs;

    FFmpegSession(String[] arguments, ReturnCode returnCode, String logs) {
        this.arguments = arguments;
        this.returnCode = returnCode;
        this.logs = logs;
    }

    static FFmpegSession failed(String[] arguments, String reason) {
        return new FFmpegSession(arguments, new ReturnCode(1), "ffmpeg-kit stand-in: " + reason);
    }

    public ReturnCode getReturnCode() { return returnCode; }

    /**
     * Gives the one line set by this stub, not the output ffmpeg logged for the command, as
     * ffmpeg-kit does.
     */
    public String getAllLogsAsString() { return logs; }
}
