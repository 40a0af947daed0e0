package com.garvevik.snoring;

/**
 * Marks the service that keeps the audio cache.
 */
public interface AudioCacheListener {
}
