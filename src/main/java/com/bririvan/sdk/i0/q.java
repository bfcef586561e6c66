package com.bririvan.sdk.i0;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A buffered source over a gzip source: reads big-endian ints and whole byte arrays.
 */
public class q implements Closeable {
    private final DataInputStream in;

    public q(l source) {
        in = new DataInputStream(source);
    }

    public int readInt() throws EOFException {
        try {
            return in.readInt();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the whole array, or throws EOFException when the source ends first.
     */
    public void b(byte[] sink) throws EOFException {
        try {
            in.readFully(sink);
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
