package com.garvevik.snoring;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part that Robolectric leaves out: it creates the app's services, hands
 * their binders to bindService, delivers started intents to them and runs the app's threads
 * until all is quiet. Each Device is a new process of the app. Storage is mounted, and every sound the player opens lasts one second.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Robolectric records bind intents as started ones; a device does not start a service for
     * them.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;
    /**
     * AsyncTasks run on threads of their own, counted until they are done.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    Device() {
        // a fresh process: no static state of an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio80539_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        bindable(new Intent("com.garvevik.snoring.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        return services.computeIfAbsent(name.getClassName(), className -> {
            try {
                return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Starts the manifest's launcher activity with the extras of extra, as the launcher does.
     */
    ActivityController<? extends Activity> launch(Intent extra) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtras(extra);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    /**
     * Delivers started intents and runs the main looper, the services' worker threads and the
     * AsyncTasks until none has work left; then ends the services that stopped themselves.
     */
    void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (boolean busy = true; busy; ) {
            busy = false;
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (!bindIntents.contains(new Intent.FilterComparison(next))) {
                    service(next.getComponent()).onStartCommand(next, 0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            while (tasks.get() > 0) {
                busy = true;
                Thread.yield();
            }
        }
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service).isStoppedBySelf();
            if (stopped) service.onDestroy();
            return stopped;
        });
    }

    /**
     * Ends every service, as the device does when the app's process goes.
     */
    void shutDown() {
        services.values().forEach(Service::onDestroy);
        services.clear();
    }
}
