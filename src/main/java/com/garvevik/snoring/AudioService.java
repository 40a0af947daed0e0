package com.garvevik.snoring;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the sounds of a playlist with MediaPlayer. Clients bind to it through a LocalBinder and
 * command it with start intents carrying its actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { IDLE, PREPARING, PLAYING, PAUSED, STOPPED, ERROR }

    static final String EXTRA_TRACK_INDEX = "com.garvevik.snoring.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garvevik.snoring.extra.PLAYER_TYPE";

    /**
     * Services alive in this process, for the playlist manager's hooks.
     */
    private static final Set<AudioService> services = new CopyOnWriteArraySet<>();

    /**
     * The player type of the client driving the service; it goes out with each state change.
     */
    public int mode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.IDLE;
    /**
     * Index of the sound in the player, -1 for none.
     */
    private int loadedIndex = -1;
    /**
     * A play asked for a playlist the service does not hold; it runs once the manager has loaded
     * that playlist.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;

    protected String getActionPrefix() {
        return "com.garvevik.snoring.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(final Playlist playlist) {
        for (final AudioService service : services) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playWaiting(playlist);
                }
            });
        }
    }

    private void playWaiting(Playlist loaded) {
        if (waitingPlaylistId != null && waitingPlaylistId.equals(loaded.playlistId) && loaded.isValidIndex(waitingIndex)) {
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(waitingIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist other than the one playing stops the sound.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && !playlist.matches(newPlaylist)) {
            stop();
        }
        playlist = newPlaylist;
    }

    /**
     * Makes sure a player exists for the playlist; with playNow it also plays the current sound.
     */
    public void prepare(boolean playNow) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        if (playNow) {
            play(-1);
        }
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * True while no sound is playing, paused or being opened.
     */
    public boolean isReady() {
        return state != State.PLAYING && state != State.PAUSED && state != State.PREPARING;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.kind.isStream();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
    }

    /**
     * Position in the loaded sound in milliseconds, or -1 when none is playing or paused.
     */
    public int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /**
     * Where a paused sound goes on.
     */
    public int getResumePosition() {
        return playlist != null ? playlist.resumePosition : 0;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Takes the current sound back to its start.
     */
    public void reset() {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(0);
        }
        if (playlist != null) {
            playlist.resumePosition = 0;
        }
        broadcastPosition(0);
    }

    /**
     * Plays the sound at index, or the current one for -1 (the first when there is none). The
     * paused current sound goes on where it stopped.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (playlist.isValidIndex(index)) {
            playlist.setCurrent(index);
        } else if (playlist.getCurrentIndex() < 0) {
            playlist.setCurrent(0);
        }
        int current = playlist.getCurrentIndex();
        if (current < 0) return;
        if (isPaused() && current == loadedIndex) {
            player.start();
            setState(State.PLAYING);
        } else {
            load(current);
        }
    }

    private void load(int index) {
        prepare(false);
        AudioItem item = playlist.getItem(index);
        player.reset();
        loadedIndex = index;
        playlist.resumePosition = 0;
        try {
            if (item.isAsset()) {
                try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            setState(State.PREPARING);
            broadcast(new Intent("com.garvevik.snoring.broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent("com.garvevik.snoring.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.garvevik.snoring.extra.TITLE", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        loadedIndex = -1;
        player.reset();
        setState(State.ERROR);
        broadcast(new Intent("com.garvevik.snoring.broadcast.ERROR")
                .putExtra("com.garvevik.snoring.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle())));
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            playlist.resumePosition = player.getCurrentPosition();
            setState(State.PAUSED);
            broadcastPosition(playlist.resumePosition);
        }
    }

    private void stop() {
        if (player != null && state != State.IDLE && state != State.STOPPED) {
            player.reset();
            loadedIndex = -1;
            if (playlist != null) {
                playlist.resumePosition = 0;
            }
            setState(State.STOPPED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (state == State.PREPARING) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    /**
     * At the end of a sound the playlist's repeat mode says whether and what plays next.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.Advance.AUTO)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent("com.garvevik.snoring.broadcast.STATE_CHANGED")
                .putExtra("com.garvevik.snoring.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, mode));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent("com.garvevik.snoring.broadcast.POSITION_CHANGED")
                .putExtra("com.garvevik.snoring.extra.SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            mode = intent.getIntExtra(EXTRA_PLAYER_TYPE, mode);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra("com.garvevik.snoring.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist is not here: the manager loads it, and onPlaylistLoaded plays it.
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.garvevik.snoring.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        waitingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                load(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                load(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }
}
