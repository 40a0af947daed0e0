package com.garvevik.snoring;

/**
 * What a stream server or a sound file tells about a track. empty() is the one instance that
 * stands for "nothing known".
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    StreamMetadata(String description) {
        this.description = description != null ? description : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * What plays or what the source calls itself; never null.
     */
    public String description() {
        return description;
    }
}
