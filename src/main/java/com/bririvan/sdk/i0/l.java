package com.bririvan.sdk.i0;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

/**
 * A gzip source: inflates what it reads from the source below.
 */
public class l extends FilterInputStream {
    public l(InputStream source) {
        super(inflate(source));
    }

    private static InputStream inflate(InputStream source) {
        try {
            return new GZIPInputStream(source);
        } catch (IOException e) {
            // The callers declare only EOFException, so a broken gzip header is unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
