package com.bririvan.sdk.media;

import com.bririvan.sdk.common.proto.Config;

import java.util.List;

/**
 * The media options of the SDK config in force (one per slot and template).
 */
public class MediaOptionCache {
    public static List<Config.MediaOption> mediaOptions;
}
