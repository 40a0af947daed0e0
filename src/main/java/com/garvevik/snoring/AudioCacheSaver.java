package com.garvevik.snoring;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into that file of the app's private files and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For a service started with startForegroundService: it runs in the foreground with a
     * notification on the audio cache's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String event = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.garvevik.snoring.AudioCacheSaver.broadcast." + event).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
