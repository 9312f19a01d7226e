/*
 * Routes OutputStream's single-byte write to the subclass's array write, passing the low eight
 * bits through a reused one-byte buffer.
 */
package io.stream;

import java.io.IOException;
import java.io.OutputStream;

public abstract class SingleByteOutputStream extends OutputStream {
    private final byte[] oneByte = new byte[1];

    @Override
    public void write(int value) throws IOException {
        this.oneByte[0] = (byte) (value & 255);
        write(this.oneByte, 0, 1);
    }
}
