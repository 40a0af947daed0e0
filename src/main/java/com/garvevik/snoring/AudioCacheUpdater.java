/*
 * Runs each request in a foreground IntentService and edits whichever map serves the named file.
 * That is the map registered with AudioCacheService, else one read from the file, else a new empty
 * one, and the result is written back to that file.
 */
package com.garvevik.snoring;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download into a cache file other than the one in use: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in AUDIO_CACHE_FILENAME and broadcasts SAVED, or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is in the foreground from creation, as one started with
        // startForegroundService must be.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no reply.
        if (intent == null || !"com.garvevik.snoring.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.snoring.extra.KEY");
        File file = getFileStreamPath(fileName);
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A failed read leaves event as ERROR and writes nothing.
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra("com.garvevik.snoring.extra.PATH"));
            // Retaining the entry keeps evict from dropping it or deleting the downloaded file.
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reply echoes the request's extras, so receivers can tell which key and file it was
        // for.
        Intent reply = new Intent("com.garvevik.snoring.AudioCacheUpdater.broadcast." + event).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
