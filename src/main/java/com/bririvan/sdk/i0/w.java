package com.bririvan.sdk.i0;

/**
 * Read timeout of a source. The bundled resources are read with none.
 */
public class w {
    public long timeoutMillis = 0;
}
