/*
 * Supplies TrackInfoTask's read step for an asset: the retriever reads the descriptor's byte
 * range, its title, artist and bitrate tags become one StreamMetadata, and both the retriever and
 * the descriptor are closed on every path.
 */
package com.garvevik.snoring;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's own tags (title, artist, bitrate) with MediaMetadataRetriever.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ProgressHandler progressHandler) {
        super(progressHandler);
    }

    @Override
    protected StreamMetadata read(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // No tag at all gives null rather than an empty line.
            if (title == null && artist == null && bitrate == null) return null;
            // With both tags the text is "artist - title"; with only one, that tag alone.
            String text = artist != null && title != null ? artist + " - " + title : artist != null ? artist : title;
            StreamMetadata metadata = new StreamMetadata(text);
            metadata.online = 1;
            if (bitrate != null) {
                // The tag is in bits per second, so "128000" becomes 128; a non-numeric tag throws
                // out of read.
                metadata.bitrate = Integer.parseInt(bitrate) / 1000;
            }
            return metadata;
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
