package com.garvevik.snoring;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast-style stream server's status page, /7.html, for a stream url. Its body holds
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate
 * and song title, comma-separated.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(ProgressHandler progressHandler) {
        super(progressHandler);
    }

    @Override
    protected StreamMetadata read(String streamUrl) throws Exception {
        URL url = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
        // SHOUTcast answers a browser with the status line rather than the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
                body.write(buffer, 0, n);
            }
            String[] fields = new String(body.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) return null;
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerLimit = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } finally {
            connection.disconnect();
        }
    }
}
