package com.garvevik.snoring;

/**
 * Receives the result of a track info task on the main thread.
 */
public interface ProgressHandler {
    void onComplete(StreamMetadata metadata);
}
