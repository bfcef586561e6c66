package com.bririvan.sdk.i0;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Opens sources over plain streams.
 */
public class n {
    public static InputStream a(InputStream in, w timeout) {
        return new BufferedInputStream(in);
    }
}
