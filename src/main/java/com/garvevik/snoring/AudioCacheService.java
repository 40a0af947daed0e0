/*
 * Keeps a per-file cache of downloaded audio items in an Android service. It starts separate
 * loader, saver, downloader and updater services through intents, and four inner receivers turn
 * their local broadcast replies into map updates and re-broadcasts under the service's own action
 * names. A static registry hands maps between these services by cache file name, while the
 * cacheMap field is the map for currentFile. Each started download raises activeDownloads and
 * keeps the service in the foreground; each end of a current or pending download lowers it, and at
 * zero unsaved changes are saved and the notification is removed. Status changes stamp
 * lastChangeTime and a SAVED reply stamps lastSaveTime; comparing the two decides whether a save
 * is needed.
 */
package com.garvevik.snoring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garvevik.snoring.AudioCacheMap.DeleteListener;
import com.garvevik.snoring.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, whose clients call the public methods through the LocalBinder,
 * and as a started service driven by action intents in onStartCommand.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file whose map is held in cacheMap. It stays empty until switchCache sets
     * it, and downloader replies compare their AUDIO_CACHE_FILENAME extra with it to decide
     * whether an event belongs to this map.
     */
    String currentFile = "";
    /**
     * File whose load waits for the running save. The saver receiver starts it with loadFile once
     * the save succeeds, is cancelled or fails, and loadFile clears it when it starts that file
     * directly.
     */
    private String queuedFile = "";
    LocalBroadcastManager localBroadcaster;         // Local Broadcast Manager
    /**
     * Wall-clock time of the last change to the map, set by every status change and by each load
     * or merge.
     */
    private long lastChangeTime;
    /**
     * Time of the last SAVED reply for pendingSaveFile. It is zero until then, so any change made
     * before the first save counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * Registry shared by every instance of the service. startSaver registers a map here before
     * passing only its name to the saver. It is a ConcurrentHashMap, which takes neither null keys
     * nor null values, so putCacheMap removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, then unregistered and nulled in onDestroy, so none is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File a save is running for. startSaver refuses a second save of the same name until a SAVED,
     * CANCELLED or ERROR reply for it resets this to "".
     */
    private String pendingSaveFile;
    /**
     * File a load is running for. loadFile skips a repeat request for it until LOADED, CANCELLED
     * or an error reply for the current file resets it.
     */
    private String pendingLoadFile;
    /**
     * URLs with a download in flight. Each removal sets the set to null once its last entry is
     * gone, and addPendingDownload recreates it on demand.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of every status change, called by statusCallback after the local
     * broadcast.
     */
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted since the service last left the foreground. startDownloadForeground adds
     * one, and each terminal event for a current or pending URL subtracts one, clamping at zero.
     */
    private int activeDownloads;

    /**
     * Capacity given to every AudioCacheMap this service creates: in switchCache, in onCreate and
     * in the cacheMap field.
     */
    @SuppressWarnings("SameReturnValue")
    static int defaultCacheSize() { return 1024; }

    /**
     * A null or empty name is ignored. This is the only place the registry is created, so
     * getCacheMap returns null for every name until the first registration.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Writes the key "notfound_" plus the name into the private "AudioCacheService" preferences.
     * The flag therefore outlives the service and is read by isNotFound and isCacheLoaded; apply
     * writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. Unlike the other helpers, it
     * calls length on fileName directly, so a non-null name is a precondition.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Merges cacheMap into the map registered under fileName, or registers it there when that
     * name has none.
     */
    static void mergeCache(String fileName, AudioCacheMap cacheMap) {
        // The identity check keeps a map from absorbing itself when the registered object is
        // passed in again.
        AudioCacheMap target = getCacheMap(fileName);
        if (target == null)
            putCacheMap(fileName, cacheMap);
        else if (target != cacheMap)
            target.absorb(cacheMap);
    }

    /**
     * True once the file's map is registered, or once the file is known not to exist.
     */
    static boolean isCacheLoaded(Context context, String fileName) {
        // Example: after markNotFound("a"), this returns true for "a" through the preference
        // alone, even though getCacheMap("a") is null.
        return getCacheMap(fileName) != null || isNotFound(context, fileName);
    }

    /**
     * Starts a save of cacheMap under currentFile only when a change is newer than the last
     * confirmed save. It runs when the last counted download ends and from onDestroy, and
     * startSaver still skips it for an empty name or a save already running.
     */
    @SuppressWarnings("unused")
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Example: a status change at 2000 after a save confirmed at 1500 gives true; a SAVED reply at
     * 2500 makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The map is registered under fileName before the saver starts, because the intent carries
     * only the name. The saver is started as a foreground service, so on API 26 and above it must
     * call startForeground shortly after starting.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(pendingSaveFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            i.putExtra("com.garvevik.snoring.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * The accessors from here to getItem delegate to the current map. cacheMap is null only after
     * onDestroy; then setters do nothing and getters return "", false or CacheItem.empty().
     */
    public final void setItemRetained(String key, boolean retained) {
        if (cacheMap != null)
            cacheMap.setRetained(key, retained);
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemProgressStatus(String key, int progress, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(key, progress, status);
    }

    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final String getItemPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final boolean isItemTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Plain download with no overwrite and no autoplay. The result is downloadFile's, so it is
     * also true when the item is already cached or already in flight.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the map exists, the URI is non-empty, the network is connected and the
     * item is cached. The removal itself runs on a FileDeleteTask, so true means only that the
     * request was accepted; the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fromUri) {
        boolean isPending = false;
        //noinspection ConstantConditions
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            isPending = true;
            // Deletion is refused while offline, which returns false even for a cached item.
            if (!NetworkChecker.isConnected()) {
                isPending = false;
            } else if (cacheMap.isCached(fromUri)) {
                final String pathToDelete = cacheMap.getPath(fromUri);
                // A cached item with an empty path still returns true, although nothing is deleted
                // or reset.
                if (pathToDelete != null && pathToDelete.length() > 0) {
                    final File f = new File(pathToDelete);
                    if (f.exists()) {
                        // The callback clears the retained flag and resets the status to READY
                        // only on success, so after a failed delete the item stays cached.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setRetained(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                                    broadcastDeleted(fromUri, pathToDelete);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, pathToDelete));
                                }
                            }
                        }).execute(pathToDelete);
                    } else {
                        // A cached item whose file is already gone is reset at once to unretained
                        // and READY, with no DELETED broadcast.
                        cacheMap.setRetained(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheStatus.READY);
                    }
                }
            } else {
                isPending = false;
            }
        }
        return isPending;
    }

    /**
     * Returns true when the URL is already in flight, is cached with its file still on disk, or a
     * new download was started. It returns false for a null or empty URL, and when the device is
     * offline and nothing usable is cached. A second call for a URL in flight stops at the first
     * check, so it neither sends a second intent nor counts twice.
     */
    public final boolean downloadFile(String fromUri, boolean forceOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean isPending = false;
        if (isPending(fromUri)) {
            isPending = true;
        } else {
            //noinspection ConstantConditions
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // forceOverwrite skips this check entirely. A cached entry whose file has vanished
                // from disk falls through and is downloaded again.
                if (!forceOverwrite && cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    final File f = new File(path);
                    if (f.exists()) {
                        cacheMap.setStatus(fromUri, CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        isPending = true;
                    }
                }
                if (!isPending && NetworkChecker.isConnected()) {
                    // Only a download that starts enters the foreground and increments activeDownloads.
                    startDownloadForeground(getNotificationBuilder().setContentText("").build());
                    isPending = true;
                    // The item stays QUEUED until the downloader reports DOWNLOADING.
                    cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                    // The cache directory is created before a path inside it is handed to the
                    // downloader.
                    File dir = new File(cacheMap.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // The item's path is set to a temp name from the map, and the intent reads it
                    // back through getPath.
                    String path = cacheMap.getTempFileName(fromUri);
                    cacheMap.setPath(fromUri, path);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.garvevik.snoring.extra.FROM_URI", fromUri);
                    i.putExtra("com.garvevik.snoring.extra.TO_PATH", cacheMap.getPath(fromUri));
                    i.putExtra("com.garvevik.snoring.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.garvevik.snoring.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the file current now. If the service has switched
                    // files by the time the reply arrives, the receiver sees the mismatch and
                    // routes the result to that file.
                    i.putExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME", currentFile);
                    i.putExtra("com.garvevik.snoring.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        i.putExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    // The OVERWRITE extra is sent as false whatever forceOverwrite was;
                    // forceOverwrite only bypasses the cache check above.
                    i.putExtra("com.garvevik.snoring.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypesNotAllowed = new ArrayList<>();
                    mimeTypesNotAllowed.add("text/html");
                    i.putStringArrayListExtra("com.garvevik.snoring.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesNotAllowed);
                    startService(i);
                    addPendingDownload(fromUri);
                }
            }
        }
        return isPending;
    }

    /**
     * A file already being loaded is skipped. Otherwise the loader is started, and a queued load
     * of the same file is cleared because this load replaces it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.garvevik.snoring.extra.FILENAME", fileName);
            pendingLoadFile = fileName;
            startService(i);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Makes fileName's map current. With no map registered, an empty one is created, registered
     * and a load of the file started; the outgoing map is then replaced, not absorbed. With a
     * registered map, this service's listeners are attached to it, and absorbPrevious merges the
     * outgoing map in unless both are the same object.
     */
    final void switchCache(String fileName, boolean absorbPrevious) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusCallback;
            if (absorbPrevious && cacheMap != null && newMap != cacheMap)
                newMap.absorb(cacheMap);
            cacheMap = newMap;
        }
        // Set last. The loader receiver applies a plain LOADED reply only when its name equals
        // currentFile.
        currentFile = fileName;
    }

    /**
     * fileName may differ from currentFile, and the current map is then also registered under that
     * name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * A null URL, or no pending set, yields false.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Uses channel "audio_cache", which onCreate creates on API 26 and above. The notification is
     * ongoing and alert-once, so progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Calling startForeground again with the same notification id updates the one notification
     * rather than adding another. The counter records how many terminal events must arrive before
     * stopForeground.
     */
    private void startDownloadForeground(Notification notification) {
        // Documentation: activeDownloads +1 every time you call this!
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Broadcasters
    final void broadcastLoaded(String fileName) {
        // Every broadcaster sends a local broadcast with CATEGORY_DEFAULT. File-level events carry
        // FILENAME; item events carry FROM_URI and TO_PATH.
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.snoring.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.snoring.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.snoring.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Carries FILE as an empty string and no ERROR_MESSAGE; broadcastErrorMessage fills both.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.FILE", "");
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent i = new Intent();
        i.setAction("com.garvevik.snoring.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.snoring.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.garvevik.snoring.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(i);
    }

    /************************************/
    /* Service Overrides ****************/
    /************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, giving clients direct calls
        // to the public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist on API 26 and above before the download notification posts. It
        // has low importance, is hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cacheMap already holds the map from its field initializer, so this replaces it only when
        // it is null or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

        // The field initializer passes only deleteCallback, so the status listener is attached
        // here. Without it, status changes would neither stamp lastChangeTime nor be broadcast.
        if (cacheMap != null)
            cacheMap.statusListener = statusCallback;

        // Listens for all five FileDownloader results. These are local broadcasts, so only senders
        // in this process reach the receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.snoring.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvevik.snoring.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garvevik.snoring.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvevik.snoring.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvevik.snoring.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.snoring.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.snoring.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.snoring.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garvevik.snoring.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late helper reply touches the map after it is
        // cleared below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled. startSaver registers the map under currentFile, so the
        // saver can still find it afterwards; the SAVED reply is not received, because the saver
        // receiver is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which can stay in the static registry, from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        //noinspection UnusedAssignment
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
        // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
        // fall back to currentFile when no FILENAME extra is given. START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        String action = intent.getAction();
        if (action.equals("com.garvevik.snoring.AudioCache.action.START")) {
        } else if (action.equals("com.garvevik.snoring.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, a save starts only when hasUnsavedChanges is true. Without
            // it the save always starts, still subject to startSaver's own checks.
            if (!intent.getBooleanExtra("com.garvevik.snoring.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.garvevik.snoring.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.garvevik.snoring.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garvevik.snoring.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.snoring.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.garvevik.snoring.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.garvevik.snoring.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Applies FileDownloader results to the current map. An event counts when its
     * AUDIO_CACHE_FILENAME equals currentFile, or when the current map tracks the URI anyway. The
     * action checks are separate ifs, but each intent carries one action, so at most one branch
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME");
            // False for a download started while another file was current. Such events still
            // update this map when it tracks the URI.
            final boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.garvevik.snoring.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
                // Marks the URI pending, including downloads started for another file, and
                // re-broadcasts the event under the AudioCache action. activeDownloads is left
                // unchanged here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.garvevik.snoring.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent i = new Intent();
                    i.setAction("com.garvevik.snoring.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvevik.snoring.extra.FROM_URI", fromUri);
                    i.putExtra("com.garvevik.snoring.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(i);
                }
            }
            if ("com.garvevik.snoring.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvevik.snoring.extra.TO_PATH");
                        // The item is marked retained and DOWNLOADED. A cancelled autoplay
                        // PendingIntent is ignored.
                        cacheMap.setRetained(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.snoring.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // EMPTY
                                }
                            }
                        }
                        // Must be read before the URI leaves pendingDownloads, because isPending
                        // returns false afterwards.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the counter is clamped at zero,
                        // unsaved changes are saved and the foreground notification is removed.
                        // The same block closes the CANCELLED and ERROR branches and the updater
                        // replies.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the updater is asked to
                    // record it in that file. It gets every original extra, including autoplay,
                    // plus the file, key and path, and its reply goes to
                    // AudioCacheUpdaterReceiver. This runs whether or not the current map also
                    // tracks the URI.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.garvevik.snoring.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.garvevik.snoring.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            i.putExtra("com.garvevik.snoring.extra.KEY", fromUri);
                            i.putExtra("com.garvevik.snoring.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.garvevik.snoring.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    long byteProgress = intent.getLongExtra("com.garvevik.snoring.extra.PROGRESS_BYTES", 0);
                    long byteMax = intent.getLongExtra("com.garvevik.snoring.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.garvevik.snoring.extra.TO_PATH");
                    // Show only the file name part of the path
                    if (toPath != null) {
                        // Example: "/cache/a/b.mp3" gives "b.mp3". "C:\x\b.mp3" has no '/', so the
                        // backslash is used. A name with neither is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = toPath.lastIndexOf('\\');
                        if (slash >= 0)
                            toPath = toPath.substring(slash + 1);
                    } else {
                        toPath = "";
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The long byte counts are cast to int for setProgress, so counts above
                    // Integer.MAX_VALUE wrap.
                    Notification notification = builder.setContentText(toPath)
                            .setProgress((int) byteMax, (int) byteProgress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.garvevik.snoring.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // CANCELLED is set for any tracked URI, but the pending set and counter change
                    // only for current or pending ones.
                    cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.garvevik.snoring.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.snoring.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.garvevik.snoring.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI. Otherwise the generic ERROR
                        // carries an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else
                            broadcastError();
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE: a plain load of currentFile,
     * or a merge of another file's map into the current one, after which that file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.snoring.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.garvevik.snoring.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // The merge source must differ from currentFile, and its map must already
                        // be registered; otherwise nothing happens and nothing is broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = deleteCallback;
                                newMap.statusListener = statusCallback;
                                // The source map absorbs the current one, replaces it, and is
                                // registered under currentFile, so the current name now holds the
                                // merged contents.
                                if (newMap != cacheMap && cacheMap != null)
                                    newMap.absorb(cacheMap);
                                cacheMap = newMap;

                                AudioCacheService.putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is ignored.
                                final File file = getFileStreamPath(fileName);
                                final String toDelete = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing
                                        }
                                    }).execute(toDelete);
                                }
                                // Example: merging "old" into "main" leaves "main" registered with
                                // both item sets. "old" is recorded as not found and dropped from
                                // the registry, so isCacheLoaded stays true for it while
                                // getCacheMap returns null.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map differs from what was last saved, so the stamp makes
                            // the next conditional or end-of-download save write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // switchCache finds the registered map and absorbs the one in use, keeping
                        // items changed while the load ran.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.garvevik.snoring.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                // Only the load in flight can be cancelled; replies for any other name are
                // ignored.
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);
                    pendingLoadFile = "";
                }
            }
            if ("com.garvevik.snoring.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garvevik.snoring.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded as not found. A missing plain load is
                // reported as a generic error without being recorded.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            if ("com.garvevik.snoring.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garvevik.snoring.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source produce no broadcast.
                if (!merge && fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Reacts only to the name in pendingSaveFile. Each of the three outcomes frees that slot,
     * broadcasts, and starts a load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.snoring.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // Only SAVED stamps lastSaveTime; after CANCELLED or ERROR the changes still
                    // count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent i = new Intent();
                    i.setAction("com.garvevik.snoring.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvevik.snoring.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(i);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.garvevik.snoring.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.garvevik.snoring.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.snoring.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies to SET_DOWNLOADED requests, which are sent for downloads
     * tagged with another file. On SAVED it fires the forwarded autoplay intent if asked, then
     * broadcasts DOWNLOADED whether or not the key is pending. Only a pending key closes out a
     * counted download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.snoring.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.snoring.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.snoring.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.snoring.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // EMPTY
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.garvevik.snoring.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.snoring.extra.KEY");
                // CANCELLED and ERROR only release the pending entry and the counter; they post no
                // broadcast of their own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garvevik.snoring.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.snoring.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every status change in the current map stamps lastChangeTime, so it counts as unsaved. It is
     * re-broadcast as STATUS_CHANGE with the enum name and the key as FILE, then passed to
     * externalListener if one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void setItemStatus(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent i = new Intent();
            i.setAction("com.garvevik.snoring.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.garvevik.snoring.extra.STATUS", status.name());
            i.putExtra("com.garvevik.snoring.extra.FILE", key);
            localBroadcaster.sendBroadcast(i);
            if (externalListener != null)
                externalListener.setItemStatus(key, status);
        }
    };

    /**
     * Called by the map after it deletes an item's file itself; the result becomes a DELETED
     * broadcast or an error message naming the path.
     */
    private DeleteListener deleteCallback = new DeleteListener() {
        @Override
        public void onFileDeleted(final String fromUri, final String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in source order, so deleteCallback above is already set here;
     * declared before it, this map would get a null listener. The status listener is attached in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

}
