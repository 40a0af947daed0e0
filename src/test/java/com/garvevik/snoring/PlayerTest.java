/*
 * Tests the soundboard screen Audio80539 together with the SoundboardService it binds to, on a
 * fresh Device per test. The helpers tap a RecyclerView row or click a view and then run the
 * device until quiet. elapse advances the main looper's clock, which is how sounds reach their
 * end, since the Device's player gives every sound one second. playing() reports the current
 * item's url only while the player plays.
 */
package com.garvevik.snoring;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player driven from the screen, and the player's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Device device = new Device();
    private ActivityController<?> controller;
    private Audio80539 activity;
    private SoundboardService player;

    @After
    public void tearDown() {
        device.shutDown();
    }

    private void open(Intent extras) throws Exception {
        controller = device.launch(extras);
        activity = (Audio80539) controller.get();
        // The same service instance the screen bound to, because Device hands the binder of this
        // instance to bindService.
        player = device.service(SoundboardService.class);
    }

    private View row(int position) {
        // Indexes the rows currently laid out; with the three sounds all on screen, the index
        // matches the track index (0 soft, 1 loud, 2 whistling).
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        device.run();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        device.run();
    }

    private void elapse(long millis) {
        // Moves the main looper's clock forward and runs the messages that come due, then lets
        // services and tasks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.run();
    }

    private String playing() {
        return player.isPlaying() ? player.getCurrentItem().url : null;
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() throws Exception {
        open(new Intent());
        tap(1);
        assertEquals("snore_loud.ogg", playing());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void autoPlayTrackPlaysThatRowOnceThePlayerIsBound() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("snore_whistle.ogg", playing());
    }

    @Test
    public void playerButtonsPlayPauseStopAndMove() throws Exception {
        open(new Intent());
        tap(0);
        // 400 ms of play before the pause, so a resumed sound has to report a position of at least
        // 400.
        elapse(400);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertEquals("snore_soft.ogg", playing());
        assertTrue(player.getPosition() >= 400);
        click(R.id.next);
        assertEquals("snore_loud.ogg", playing());
        // From loud (index 1), two steps back go to soft (0) and then wrap to whistling (2).
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("snore_whistle.ogg", playing());
        click(R.id.stop);
        assertFalse(player.isPlaying());
    }

    @Test
    public void repeatIndicatorCyclesAndTheModeSurvivesARestart() throws Exception {
        open(new Intent());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        // Destroying the screen and opening it again shows whether the mode chosen before is kept:
        // the click after reopening moves from all sounds to off.
        controller.pause().stop().destroy();
        open(new Intent());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuStopsGoesToCurrentTrackAndChecksTheSavedRepeatMode() throws Exception {
        open(new Intent());
        tap(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertFalse(player.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No sound is playing", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // This screen offers no share or refresh item.
        assertEquals(null, menu.findItem(R.id.share));
        assertEquals(null, menu.findItem(R.id.refresh));
    }

    @Test
    public void aSoundThatCannotBeOpenedShowsThePlayersErrorInTheStatusLine() throws Exception {
        open(new Intent());
        // With no media info the Device's player cannot open the sound, and the status line shows
        // the error text with the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(2);
        assertEquals("Unable to play Whistling snore", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsTheSoundButARotationDoesNot() throws Exception {
        open(new Intent());
        tap(0);
        // A rotation and recreate count as a configuration change, so the sound keeps playing;
        // leaving by user action stops it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        device.run();
        assertEquals("snore_soft.ogg", playing());
        controller.userLeaving().pause().stop();
        device.run();
        assertFalse(player.isPlaying());

        controller.start().resume();
        device.run();
        activity = (Audio80539) controller.get();
        tap(1);
        // Going back and then stopping the screen also stops the player.
        activity.onBackPressed();
        controller.pause().stop();
        device.run();
        assertFalse(player.isPlaying());
    }

    @Test
    public void theRepeatModeDecidesWhatPlaysAtTheEndOfASound() throws Exception {
        open(new Intent());
        tap(2);
        // 1100 ms is past the one-second sound, so with repeat off nothing plays afterwards.
        elapse(1100);
        assertFalse(player.isPlaying());

        // One click sets repeat of the current sound, so the whistling snore starts again at its
        // end.
        click(R.id.indicator_repeat);
        tap(2);
        elapse(1100);
        assertEquals("snore_whistle.ogg", playing());

        // A second click sets repeat of all sounds, so the end of the last sound (index 2) wraps
        // to the first, snore_soft.ogg.
        click(R.id.indicator_repeat);
        elapse(1100);
        assertEquals("snore_soft.ogg", playing());
    }
}
