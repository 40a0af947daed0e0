/*
 * Tests the audio cache end to end. A JDK HttpServer on a free loopback port serves a sound and an
 * HTML answer. Intents started through the Device reach AudioCacheService and FileDownloader, and
 * a LocalBroadcastManager receiver records the cache's broadcasts. Each test starts actions and
 * lets device.run() drain the work. It then checks the CacheItem state, the files on disk and the
 * recorded broadcasts. The last test works on AudioCacheMap alone, with no services.
 */
package com.garvevik.snoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache, with sounds served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Begins with the Ogg capture pattern "OggS"; the tests compare cached files with these bytes
     * byte for byte.
     */
    private static final byte[] SOUND = "OggS not really a sound, but bytes to keep".getBytes();

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh Device with its static
     * state reset.
     */
    private final Device device = new Device();
    /**
     * AudioCache broadcasts other than STATUS_CHANGE, as their last word.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The last ERROR intent received, kept so a test can read its FILE and ERROR_MESSAGE extras.
     */
    private Intent error;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snore.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // A fixed length equal to SOUND, so the client receives exactly these bytes.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/page.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A length of 0 makes HttpServer send a chunked body, here an empty one; the test
            // expects the cache to end this text/html answer in ERROR.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE is not among these actions, so status broadcasts never reach the
        // broadcasts list.
        for (String event : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction("com.garvevik.snoring.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g.
                // "com.garvevik.snoring.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                if (intent.getAction().endsWith(".ERROR")) error = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        device.shutDown();
    }

    /**
     * The same instance Device created for the intents, made on first use and kept until it stops
     * itself or shutDown runs.
     */
    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private void start(String action, Intent extras) {
        device.app.startService(new Intent("com.garvevik.snoring.AudioCache.action." + action, null, device.app,
                AudioCacheService.class).putExtras(extras));
        // Runs the device until quiet, so the download and its broadcasts are done before the
        // caller asserts.
        device.run();
    }

    private static Intent from(String url) {
        return new Intent().putExtra("com.garvevik.snoring.extra.FROM_URI", url);
    }

    @Test
    public void downloadPutsTheServedFileInTheCacheAndSendsTheAutoplayIntent() throws Exception {
        List<String> autoplayed = new ArrayList<>();
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent.getAction());
            }
        }, new IntentFilter("autoplay"));
        // The intent the cache is expected to send once the download ends with AUTOPLAY set; the
        // receiver above records its action.
        PendingIntent autoplay = PendingIntent.getBroadcast(device.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String url = base + "/snore.ogg";
        start("DOWNLOAD", from(url).putExtra("com.garvevik.snoring.extra.AUTOPLAY", true)
                .putExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT", autoplay));
        CacheItem item = cache().getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertEquals(cache().getCacheDirectory(), new File(item.path).getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);
        assertEquals(Arrays.asList("autoplay"), autoplayed);
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndOfflineNothingIsQueued() {
        String page = base + "/page.ogg";
        start("DOWNLOAD", from(page));
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(page).status);
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertEquals(page, error.getStringExtra("com.garvevik.snoring.extra.FILE"));
        assertEquals(device.app.getString(R.string.error_unacceptable_content, page), error.getStringExtra("com.garvevik.snoring.extra.ERROR_MESSAGE"));
        assertFalse(new File(cache().getItemPath(page)).exists());

        // Leaves the device with no active network. The direct download call must then return
        // false, stop the foreground state, leave the URL untracked and start no service.
        shadowOf(device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String url = base + "/snore.ogg";
        assertFalse(cache().download(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().isItemTracked(url));
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "/slow.ogg";
        // Declares two copies of SOUND but sends only one before the cancel. The download is
        // therefore still running when FileDownloader gets the CANCEL intent with a current
        // TIMESTAMP.
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 2 * SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                out.flush();
                // the user cancels while the first bytes are in
                device.service(FileDownloader.class).onStartCommand(new Intent("com.garvevik.snoring.FileDownloader.action.CANCEL")
                        .putExtras(from(url)).putExtra("com.garvevik.snoring.extra.TIMESTAMP", System.currentTimeMillis()), 0, 1000);
                // Completes the declared length; the test expects CANCELLED, no file at the item
                // path and no broadcasts.
                out.write(SOUND);
            }
        });
        start("DOWNLOAD", from(url));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(url).status);
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertEquals(new ArrayList<String>(), broadcasts);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "/snore.ogg";
        start("DOWNLOAD", from(url));
        String path = cache().getItemPath(url);
        // Delete only has a file to remove because the download before it has finished in its own
        // run.
        start("DELETE", from(url));
        assertFalse(new File(path).exists());
        assertFalse(cache().isItemCached(url));
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), broadcasts);
    }

    @Test
    public void aSavedCacheIsLoadedBackByAFreshService() {
        String url = base + "/snore.ogg";
        // Switching first makes the download land in the map for saved_cache.dat, which SAVE_CACHE
        // then writes.
        cache().switchCache("saved_cache.dat", false);
        start("DOWNLOAD", from(url));
        start("SAVE_CACHE", new Intent().putExtra("com.garvevik.snoring.extra.FILENAME", "saved_cache.dat"));
        CacheItem saved = cache().getItem(url);

        // Ends every service, as a process end would; the next cache() call creates a new
        // AudioCacheService.
        device.shutDown();
        // shutDown leaves static fields alone, so the map kept for saved_cache.dat is replaced
        // with null. LOAD_CACHE then has to bring the item back from what was saved.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        cache().switchCache("saved_cache.dat", false);
        start("LOAD_CACHE", new Intent());
        CacheItem loaded = cache().getItem(url);
        assertEquals(saved.status, loaded.status);
        assertEquals(saved.path, loaded.path);
        assertTrue(loaded.retained);
        assertTrue(broadcasts.contains("SAVED"));
        assertTrue(broadcasts.contains("LOADED"));
    }

    @Test
    public void theScreenMergesItsCacheFileOnceAndItsSyncResetsADownloadWhoseFileIsGone() throws Exception {
        // A capacity-10 map written to the screen's cache file. It holds a DOWNLOADED entry whose
        // file gone.ogg is never created.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("snore_loud.ogg", new File(old.getDirectory(), "gone.ogg").getPath());
        old.setStatus("snore_loud.ogg", CacheItem.CacheStatus.DOWNLOADED);
        old.write(device.app.getFileStreamPath("Audio80539_cache.dat"));

        // Launching the screen merges that file into audio_cache.dat once and deletes the file.
        // The file is still counted as loaded afterwards.
        ActivityController<?> controller = device.launch(new Intent());
        assertEquals("audio_cache.dat", cache().currentFile);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem("snore_loud.ogg").status);
        assertFalse(device.app.getFileStreamPath("Audio80539_cache.dat").exists());
        assertTrue(AudioCacheService.isCacheLoaded(device.app, "Audio80539_cache.dat"));

        // Bringing the screen back runs its sync. The entry's file does not exist, so its status
        // drops to NONE.
        controller.pause().stop().restart().start().resume();
        device.run();
        assertEquals(CacheItem.CacheStatus.NONE, cache().getItem("snore_loud.ogg").status);
    }

    @Test
    public void withoutACacheFileTheScreensFileIsMarkedNotFound() throws Exception {
        device.launch(new Intent());
        // With no Audio80539_cache.dat on disk, launching marks that file name as not found.
        assertTrue(AudioCacheService.isNotFound(device.app, "Audio80539_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String url = base + "/snore.ogg";
        // The switch and its run finish first, and the broadcasts are cleared, so only the
        // download's own broadcasts are counted below.
        cache().switchCache("audio_cache.dat", false);
        device.run();
        broadcasts.clear();
        // A temp path as a capacity-10 map names it for this URL; the test makes its directory
        // before the downloader writes there.
        String path = new AudioCacheMap(10, null).getTempFileName(url);
        new File(path).getParentFile().mkdirs();
        // FileDownloader is started directly with another cache file name. The result is read from
        // other_cache.dat, and the current cache does not track the URL.
        device.app.startService(new Intent(device.app, FileDownloader.class).putExtras(from(url))
                .putExtra("com.garvevik.snoring.extra.TO_PATH", path)
                .putExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        device.run();
        CacheItem item = AudioCacheMap.read(device.app.getFileStreamPath("other_cache.dat"), 10).getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertEquals(path, item.path);
        assertFalse(cache().isItemTracked(url));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);
    }

    @Test
    public void theMapAbsorbsAnotherDropsItsOldestUnretainedEntryBeyondCapacityAndReportsStatuses() throws Exception {
        List<String> events = new ArrayList<>();
        // Capacity 2; the deletion callback records each dropped URL and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> events.add("deleted " + url + " " + success));
        map.statusListener = (key, status) -> events.add(key + " " + status);
        File file = new File(map.getDirectory(), "a.ogg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Entry a gets a real file but is never retained, so it is the only one absorb can drop.
        map.setPath("a", file.getPath());
        map.setRetained("b", true);
        // The only event the status listener records: setPath and setRetained above, and absorb
        // below, add none to events.
        map.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("c", CacheItem.CacheStatus.QUEUED);
        other.setStatus("b", CacheItem.CacheStatus.READY);
        // After the merge the map holds a, b and c, one past the capacity of 2. Entry a is the
        // oldest unretained one, so it and its file go, and the deletion callback reports true.
        // Entry b takes the absorbed READY, and c is QUEUED.
        map.absorb(other);
        assertFalse(map.isTracked("a"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus("b"));
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getStatus("c"));
        assertEquals(Arrays.asList("b DOWNLOADED", "deleted a true"), events);
    }
}
