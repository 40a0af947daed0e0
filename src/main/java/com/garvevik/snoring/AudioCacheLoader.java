package com.garvevik.snoring;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map under that name
 * and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The replies carry the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String event = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
                event = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                event = "ERROR";
            }
        }
        Intent reply = new Intent("com.garvevik.snoring.AudioCacheLoader.broadcast." + event).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
