/*
 * Presents a ByteBuffer as an InputStream, so each read or skip moves the buffer's own position
 * and the bytes left equal the buffer's remaining count. mark and reset use the buffer's mark, and
 * close leaves the buffer as it is.
 */
package com.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

public class ByteBufferInputStream extends InputStream implements AutoCloseable {
    private final ByteBuffer bb;

    public ByteBufferInputStream(ByteBuffer bb) {
        this.bb = bb;
    }

    public int read() throws IOException {
        // The mask turns a signed byte into 0–255, so a stored 0xFF is returned as 255 and only an
        // empty buffer yields -1.
        return this.bb.remaining() == 0 ? -1 : this.bb.get() & 0xFF;
    }

    public int read(byte[] bytes) throws IOException {
        return this.read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        Objects.requireNonNull(bytes);
        if (off >= 0 && len >= 0 && len <= bytes.length - off) {
            if (len == 0) {
                return 0;
            } else {
                // This copies at most what is left: with 3 bytes remaining and len 10, size is 3
                // and 3 is returned.
                int size = Math.min(this.bb.remaining(), len);
                if (size == 0) {
                    return -1;
                } else {
                    this.bb.get(bytes, off, size);
                    return size;
                }
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public long skip(long n) throws IOException {
        if (n <= 0L) {
            return 0L;
        } else {
            // The cast cannot overflow, because remaining() is already an int and bounds the
            // minimum.
            int size = (int) Math.min(this.bb.remaining(), n);
            // The call goes through the Buffer type, so it binds to Buffer.position(int) and not
            // to ByteBuffer's override.
            Buffer buffer = this.bb;
            buffer.position(buffer.position() + size);
            return size;
        }
    }

    public int available() throws IOException {
        return this.bb.remaining();
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * readlimit is ignored, and the mark stays until the buffer discards it.
     */
    public synchronized void mark(int readlimit) {
        ((Buffer) this.bb).mark();
    }

    /**
     * With no mark set, Buffer.reset throws InvalidMarkException, which is unchecked.
     */
    public synchronized void reset() throws IOException {
        ((Buffer) this.bb).reset();
    }

    @Override
    public void close() throws IOException {

    }
}
