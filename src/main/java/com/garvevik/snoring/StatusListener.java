package com.garvevik.snoring;

/**
 * Told of every status change of an audio cache entry.
 */
public interface StatusListener {
    void setItemStatus(String key, CacheItem.CacheStatus status);
}
