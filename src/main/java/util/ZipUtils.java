/*
 * GZIP-compresses a byte array wholly in memory and returns the compressed bytes.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/** Compression of log upload bodies (sent with isZip=1). */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** GZIP-compresses data. */
    public static byte[] zip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 4));
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException("gzip failed", e);
        }
        // The bytes are read only after try-with-resources closed the stream, which writes the
        // GZIP trailer; read earlier, they would be incomplete.
        return out.toByteArray();
    }
}
