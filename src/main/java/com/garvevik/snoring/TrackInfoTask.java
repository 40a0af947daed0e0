package com.garvevik.snoring;

import android.os.AsyncTask;

/**
 * Reads a track's metadata from its source off the main thread and hands it to the
 * ProgressHandler, or StreamMetadata.empty() when nothing could be read. A cancelled task hands
 * nothing.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, StreamMetadata> {
    private final ProgressHandler progressHandler;

    protected TrackInfoTask(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    /**
     * The metadata the source gives, or null for none.
     */
    protected abstract StreamMetadata read(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamMetadata doInBackground(Source... sources) {
        try {
            StreamMetadata metadata = read(sources[0]);
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        progressHandler.onComplete(metadata);
    }
}
