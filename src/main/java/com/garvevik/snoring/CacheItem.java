package com.garvevik.snoring;

/**
 * The audio cache's entry for one url: its status, whether its file is kept, and where it is.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean retained;
    public String fileName = "";
    public String path = "";
    public int progress;

    /**
     * A fresh entry that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
