// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is retired and served by no Maven
// registry; there is no ffmpeg here. Written from the project's one caller: it cannot transcode.
// A command is carried out only when it needs no transcoding: same container in and out, no
// forced raw format (-f), an audio codec (if named) that the container already holds, no cut
// start, and a cut end (-to) at or past the input's known length; then the input is copied.
// Every other command fails plainly (return code 1, the reason in the logs).
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class FFmpegKit {
    private FFmpegKit() {}

    public static FFmpegSession executeWithArguments(String[] arguments) {
        String input = null, format = null, codec = null, start = null, end = null;
        for (int i = 0; i < arguments.length - 1; i++) {
            switch (arguments[i]) {
                case "-i": input = arguments[++i]; break;
                case "-f": format = arguments[++i]; break;
                case "-acodec": case "-c:a": codec = arguments[++i]; break;
                case "-ss": start = arguments[++i]; break;
                case "-to": end = arguments[++i]; break;
                default: break;
            }
        }
        String output = arguments.length > 0 ? arguments[arguments.length - 1] : null;
        if (input == null || output == null || output.equals(input)) {
            return FFmpegSession.failed(arguments, "no input or output file given");
        }
        File in = new File(input);
        if (!in.isFile()) return FFmpegSession.failed(arguments, input + ": No such file or directory");
        String ext = extension(input);
        if (format != null || !ext.equals(extension(output))) {
            return FFmpegSession.failed(arguments, "transcoding is not available in this build (no ffmpeg)");
        }
        if (codec != null && !codecFits(codec, ext)) {
            return FFmpegSession.failed(arguments, "encoder " + codec + " is not available in this build (no ffmpeg)");
        }
        if (start != null && Double.parseDouble(start) > 0) {
            return FFmpegSession.failed(arguments, "cutting is not available in this build (no ffmpeg)");
        }
        if (end != null) {
            Double length = FFprobeKit.durationSeconds(in);
            if (length == null || Double.parseDouble(end) < length) {
                return FFmpegSession.failed(arguments, "cutting is not available in this build (no ffmpeg)");
            }
        }
        try {
            Files.copy(in.toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return FFmpegSession.failed(arguments, "copy failed: " + e.getMessage());
        }
        return new FFmpegSession(arguments, new ReturnCode(ReturnCode.SUCCESS),
                "formats match: " + input + " copied to " + output);
    }

    static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean codecFits(String codec, String ext) {
        switch (ext) {
            case "m4a": case "mp4": case "aac": return codec.equals("aac");
            case "wav": return codec.startsWith("pcm_");
            case "mp3": return codec.equals("mp3") || codec.equals("libmp3lame");
            default: return codec.equals("copy");
        }
    }
}
