package com.bririvan.sdk.z;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class c {
    public static final Charset d = StandardCharsets.UTF_8;

    /**
     * Closes quietly: a failure to close is of no use to the reader.
     */
    public static void a(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
        }
    }
}
