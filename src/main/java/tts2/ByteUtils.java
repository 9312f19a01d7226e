/*
 * Converts between an int and four little-endian bytes and joins byte arrays end to end.
 */
package tts2;

public abstract class ByteUtils {
    public static int readInt(byte[] buf, int offset) {
        int r = 0;
        // The & 0xff mask stops sign extension: without it a byte 0xFF would become -1 and set
        // every upper bit. For example, {0x01, 0x02, 0, 0} reads as 513.
        r |= (buf[offset] & 0xff);
        r |= (buf[offset + 1] & 0xff) << 8;
        r |= (buf[offset + 2] & 0xff) << 16;
        r |= (buf[offset + 3] & 0xff) << 24;
        return r;
    }

    /**
     * Inverse of readInt: 513 becomes {1, 2, 0, 0}.
     */
    public static byte[] toBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) ((n >> 24) & 0xff);
        b[2] = (byte) ((n >> 16) & 0xff);
        b[1] = (byte) ((n >> 8) & 0xff);
        b[0] = (byte) (n & 0xff);
        return b;
    }

    private static byte[] concatArrays(byte[] arr1, byte[] arr2) {
        // When one side is null the other array itself is returned, not a copy.
        if (arr1 == null && arr2 == null) return null;
        if (arr1 == null) return arr2;
        if (arr2 == null) return arr1;
        byte[] output = new byte[arr1.length + arr2.length];

        System.arraycopy(arr1, 0, output, 0, arr1.length);
        System.arraycopy(arr2, 0, output, arr1.length, arr2.length);

        return output;
    }

    /**
     * Null elements are skipped; a null or empty argument list, or all-null elements, gives null.
     */
    public static byte[] concatAll(byte[]... arrays) {
        if (arrays == null) {
            return null;
        }

        byte[] output = null;
        for (byte[] arr : arrays) {
            output = concatArrays(output, arr);
        }

        return output;
    }
}
