/*
 * Copy helpers that loop read-then-write until input returns -1 and report how many bytes or chars
 * they moved. Read-all helpers are built on those copies, alongside null-tolerant length checks.
 * Apart from closeQuietly, none of the methods closes the streams, readers or writers passed to
 * it, so callers still own them. The default copies allocate a fresh 8192-unit buffer on each
 * call.
 */
package app.util2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import function.ThrowingConsumer;

/**
 * IO 辅助方法。
 */
public class IoUtils {

    private static final byte[] BUFFER = new byte[8192];

    /**
     * 安静的关闭 {@code closeable}。
     *
     * @param closeable 可关闭资源
     * @param e         关闭异常回调
     */
    public static void closeQuietly(Closeable closeable, ThrowingConsumer<IOException> e) throws IOException {
        // A null closeable is skipped. An IOException from close is passed to the callback, or
        // dropped when the callback is null.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                if (e != null) {
                    e.accept(ex);
                }
            }
        }
    }

    public static int copyCharsAsInt(Reader input, Writer output) throws IOException {
        final long count = copyChars(input, output);
        // A count above Integer.MAX_VALUE, for example 2147483648 chars, returns -1, although the
        // output still received every char.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyStreamWithSize(InputStream input, OutputStream output, int bufferSize) throws IOException {
        // A fresh buffer is allocated on each call, so separate calls never share buffer contents.
        return copyStreamWithBuffer(input, output, new byte[bufferSize]);
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        copyStreamWithSize(input, output, 8192);
    }

    public static long copyStreamWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        int n;
        // A null input copies nothing and returns 0, leaving the output untouched.
        if (input != null) {
            while (-1 != (n = input.read(buffer))) {
                // Only the first n bytes of the buffer are written, because a read may fill just
                // part of it.
                output.write(buffer, 0, n);
                count += n;
            }
        }
        return count;
    }

    public static long copyChars(Reader input, Writer output) throws IOException {
        return copyCharsWithBuffer(input, output, new char[8192]);
    }

    public static long copyCharsWithBuffer(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        int n;
        // Unlike the byte version, there is no null check here, so a null reader throws
        // NullPointerException.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static int lengthOfBytes(byte[] s) {
        return s == null ? 0 :
                s.length;
    }

    public static int lengthOfArray(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream ret = new ByteArrayOutputStream();
        copyStream(inputStream, ret);
        ret.flush();
        return ret.toByteArray();
    }

    public static byte[] readAllBytesWithSize(InputStream inputStream, int length) throws IOException {
        try {
            final ByteArrayOutputStream ret;
            // A positive length presizes the buffer to avoid regrowth; zero or a negative length
            // falls back to the default capacity.
            if (length > 0) {
                ret = new ByteArrayOutputStream(length);
            } else {
                ret = new ByteArrayOutputStream();
            }
            copyStream(inputStream, ret);
            ret.flush();
            return ret.toByteArray();
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static byte[] readAsBytes(Reader reader, String inputEncoding) throws IOException {
        final Writer writer = new StringWriter();
        // The int or -1 result is not used; only the text collected in the writer matters.
        copyCharsAsInt(reader, writer);
        writer.flush();
        // getBytes throws UnsupportedEncodingException for an unknown encoding name.
        return writer.toString().getBytes(inputEncoding);
    }
}
