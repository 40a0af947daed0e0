/*
 * Runs queued download requests one at a time on the service's worker thread, streams each url
 * into a .part file beside the target, and renames that file to the target once it is complete. A
 * CANCEL intent is caught in onStartCommand on the main thread before it is queued, and its time
 * is stored in cancelled. The worker checks that map before connecting, after each chunk and after
 * the copy. Each stage (DOWNLOADING, PROGRESS, CANCELLED, DOWNLOADED or ERROR) is broadcast within
 * the process through event and send.
 */
package com.garvevik.snoring;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * that carry the request's extras. CANCEL stops the downloads of its url requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.garvevik.snoring.FileDownloader.";
    private static final String EXTRA_FROM_URI = "com.garvevik.snoring.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.garvevik.snoring.extra.TIMESTAMP";

    /**
     * url to the time of its last CANCEL.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here rather than in onHandleIntent because the worker is busy
        // with the running download, so a queued CANCEL would only be handled after that download
        // finished. A cancel without a timestamp extra takes the current time.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                cancelled.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelled.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request is cancelled when it was made at or before the last cancel of its url. For
        // example, a cancel stamped 150 stops a request stamped 100 but not one stamped 200. A
        // request without a timestamp counts as 0, so any cancel of its url stops it.
        return time != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= time;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) return;
        String from = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra("com.garvevik.snoring.extra.TO_PATH"));
        // Bytes go to the .part file so that the target only appears once it is fully written.
        File part = new File(target.getPath() + ".part");
        if (isCancelled(request)) {
            send(event(request, "CANCELLED"));
            return;
        }
        send(event(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.garvevik.snoring.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.garvevik.snoring.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // The match is a case-insensitive prefix, so an entry of text/ refuses
                    // text/html; charset=utf-8.
                    if (type.toLowerCase().startsWith(mimeType.toLowerCase())) {
                        throw new IOException(getString(R.string.error_unacceptable_content, from));
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before the write so that a chunk arriving after a cancel is
                    // dropped; the check after the loop then deletes the part file.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    send(event(request, "PROGRESS").putExtra("com.garvevik.snoring.extra.PROGRESS_BYTES", done)
                            .putExtra("com.garvevik.snoring.extra.TOTAL_BYTES", total));
                }
            }
            if (isCancelled(request)) {
                part.delete();
                send(event(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(event(request, "DOWNLOADED"));
            } else {
                throw new IOException("cannot write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a malformed url, a non-200 code, a refused type or a failed
            // rename, removes the partial file and reports the exception's message.
            part.delete();
            send(event(request, "ERROR").putExtra("com.garvevik.snoring.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the event carrying the request's extras.
     */
    private static Intent event(Intent request, String event) {
        // Copying the request's extras lets receivers tell downloads apart by FROM_URI or TO_PATH.
        // For example, a PROGRESS event gets the action
        // com.garvevik.snoring.FileDownloader.broadcast.PROGRESS.
        Intent intent = new Intent(PREFIX + "broadcast." + event).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
