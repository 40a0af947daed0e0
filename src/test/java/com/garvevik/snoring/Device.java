package com.garvevik.snoring;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part that Robolectric leaves out: it creates the app's services, hands
 * their binders to bindService, delivers started intents to them and runs the app's threads
 * until all is quiet. Storage is mounted, and every sound the player opens lasts one second.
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

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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
     * AsyncTask pool until none has work left; then ends the services that stopped themselves.
     */
    void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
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
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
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
