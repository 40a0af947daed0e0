/*
 * Fetches a stream URL once and turns the icy-name, icy-description and icy-br response headers
 * into a StreamMetadata for TrackInfoTask to hand on. Returning null or throwing both make
 * TrackInfoTask pass on StreamMetadata.empty().
 */
package com.garvevik.snoring;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a stream's own HTTP response headers tell: icy-name, icy-description and icy-br.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(ProgressHandler progressHandler) {
        super(progressHandler);
    }

    @Override
    protected StreamMetadata read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            // Sends the request; the headers below are read from this response.
            int code = connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            String description = connection.getHeaderField("icy-description");
            String bitrate = connection.getHeaderField("icy-br");
            // A server that sends none of the three headers gives null rather than an empty
            // description.
            if (name == null && description == null && bitrate == null) return null;
            String text = name != null ? name : "";
            if (description != null && description.length() > 0) {
                // Example: name "Radio" and description "Jazz" give "Radio - Jazz"; a description
                // alone stays "Jazz".
                text = text.length() > 0 ? text + " - " + description : description;
            }
            StreamMetadata metadata = new StreamMetadata(text);
            // The stream counts as online (1) only for HTTP 200, and as 0 for any other code.
            metadata.online = code == HttpURLConnection.HTTP_OK ? 1 : 0;
            if (bitrate != null) {
                // Keeps the part before the first comma, so "128,64" gives 128. A value that is
                // not a number throws NumberFormatException; disconnect still runs and
                // TrackInfoTask reports empty().
                metadata.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
            }
            return metadata;
        } finally {
            connection.disconnect();
        }
    }
}
