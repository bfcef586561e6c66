package com.bririvan.sdk.util;

import com.bririvan.sdk.net.UploadCallback;

import java.io.File;

/**
 * The error-log file that rides on a heartbeat; deleted once the server took it.
 */
public class ErrorLogReporter implements UploadCallback {
    public File logFile;

    public ErrorLogReporter(File logFile) {
        this.logFile = logFile;
    }
}
