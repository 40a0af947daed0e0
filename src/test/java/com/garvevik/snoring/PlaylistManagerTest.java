/*
 * Tests Audio80539_PlaylistManager through started intents whose actions and extras share fixed
 * prefixes. Each local broadcast is recorded as its last word plus any STATUS extra. Most tests
 * queue several starts and only then call device.run(), so the expected broadcast list also fixes
 * the order in which the manager handles them. The last test opens the screen on a playlist saved
 * beforehand, refreshes it from the resource arrays and saves it when the screen stops.
 */
package com.garvevik.snoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager started by intents, and the screen with a saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garvevik.snoring.Audio80539.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, without "Audio80539.".
     */
    private static final String EXTRA = "com.garvevik.snoring.PlaylistManager.extra.";
    /**
     * The file the screen reads at launch, as the last test shows by finding the saved titles
     * there.
     */
    private static final String FILE = "Audio80539_playlist.json";

    private final Device device = new Device();
    /**
     * Each broadcast as its last word, with the status it carries: "ERROR ERROR_SAVING".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skips PREFIX and the 10 characters of "broadcast."; an ERROR broadcast with
                // status ERROR_SAVING is recorded as "ERROR ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private void start(String action, Intent extras) {
        // Only queues the intent; callers decide when to run the device, so several starts can be
        // handled in one run.
        device.app.startService(new Intent(PREFIX + "action." + action, null, device.app, Audio80539_PlaylistManager.class).putExtras(extras));
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    private static Intent arrays() {
        return file(FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio80539_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio80539_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio80539_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio80539_track_types);
    }

    /**
     * A two-sound playlist of the screen, saved through the manager.
     */
    private Playlist saveTwoSounds() {
        // Titles that differ from the arrays' titles, and a non-default repeat mode, so a later
        // load or screen shows where its data came from.
        Playlist.Expander expander = new Playlist.Expander("Audio80539/playlist_0", "Saved");
        expander.defaultRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.addTracks(new String[] { "snore_loud.ogg", "snore_soft.ogg" },
                new String[] { "Saved loud", "Saved soft" }, new String[] { "", "" }, new String[] { "asset", "asset" }).build();
        // SAVE writes whatever playlist is current, so this one is made current first.
        Audio80539_PlaylistManager.setCurrentPlaylist(playlist);
        start("SAVE", file(FILE));
        device.run();
        return playlist;
    }

    private static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (AudioItem item : playlist.items) {
            titles.append(item.title).append('|');
        }
        return titles.toString();
    }

    @Test
    public void loadOfAFreshFileGivesBackTheSavedPlaylist() {
        Playlist saved = saveTwoSounds();
        // Clearing the current playlist means LOAD has to build it from the file.
        Audio80539_PlaylistManager.setCurrentPlaylist(null);
        start("LOAD", file(FILE));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio80539_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals("Saved loud|Saved soft|", titles(loaded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(saved));
    }

    @Test
    public void loadReportsStaleMissingUnnamedAndBrokenFiles() throws Exception {
        saveTwoSounds();
        // 10 ms of waiting against a maximum age of 5 ms makes the saved file stale for the first
        // load.
        Thread.sleep(10);
        start("LOAD", file(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        start("LOAD", file("missing.json"));
        // The empty name and the unparsable file give the two ERROR_LOADING entries at the end of
        // the expected list.
        start("LOAD", file(""));
        try (FileOutputStream out = device.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        start("LOAD", file("broken.json"));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void expandBuildsTheArraysTracksAndSavesThemWhenAsked() {
        // A current playlist with the same id but no tracks; the player's PLAY for index 2 is held
        // until EXPAND fills it.
        Audio80539_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Audio80539/playlist_0", null).build());
        // the player waits for the third sound of this playlist
        device.app.startService(new Intent("com.garvevik.snoring.soundboard.action.PLAY", null, device.app, SoundboardService.class)
                .putExtra("com.garvevik.snoring.extra.PLAYLIST_ID", "Audio80539/playlist_0").putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED and writes the file.
        start("EXPAND", arrays().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("snore_whistle.ogg", device.service(SoundboardService.class).getCurrentItem().url);
        assertEquals("Soft snore|Loud snore|Whistling snore|", titles(Audio80539_PlaylistManager.getCurrentPlaylist()));
        assertTrue(device.app.getFileStreamPath(FILE).exists());

        // With no current playlist, the expand and the save that follows both end in ERROR
        // broadcasts.
        Audio80539_PlaylistManager.setCurrentPlaylist(null);
        start("EXPAND", arrays());
        start("SAVE", file(FILE));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelEndsALoadOrAnExpandAsCancelled() {
        saveTwoSounds();
        // CANCEL is queued before LOAD and both run in one pass; the load still ends as
        // CANCELLED_LOADING.
        start("CANCEL", new Intent());
        start("LOAD", file(FILE));
        device.run();
        start("CANCEL", new Intent());
        start("EXPAND", arrays());
        device.run();
        // Index 0 is the PLAYLIST_SAVED from saveTwoSounds, so the two cancels are at 1 and 2.
        assertEquals("ERROR CANCELLED_LOADING", broadcasts.get(1));
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(2));
    }

    @Test
    public void theScreenListsTheSavedPlaylistRefreshesItFromTheArraysAndSavesItOnLeaving() throws Exception {
        saveTwoSounds();
        ActivityController<?> controller = device.launch(new Intent());
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        // The rows show the saved titles, not the arrays' titles.
        assertEquals("Saved loud|Saved soft|", ScreenTest.rows(activity));

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        // The refresh item's action view stays expanded while the refresh is running and collapses
        // once the device has run it.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        device.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals("Soft snore|Loud snore|Whistling snore|", ScreenTest.rows(activity));

        // Cleared so only the save done on leaving the screen is counted.
        broadcasts.clear();
        controller.pause().stop();
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
    }
}
