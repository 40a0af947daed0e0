/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. Every stage change goes
 * through setStatus, which stores the status both in a volatile field and in private
 * SharedPreferences, so the static helpers such as readStatus and isLoadingOrExpanding can query
 * it without a service instance. A successfully loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later EXPAND or SAVE request reads. A CANCEL request is acted on in
 * onStartCommand on the main thread: it flags the PlaylistFile or Expander in progress, and the
 * worker checks those flags once loading or expanding returns.
 */
package com.garvevik.snoring;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio80539_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; it is set by setCurrentPlaylist, by a
	 * successful load and by a successful expansion, and it is read by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by a CANCEL intent in onStartCommand; volatile because that runs on the main thread
	 * while onHandleIntent reads it on the worker thread.
	 */
	volatile private boolean cancelled;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The work objects in progress are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	volatile private Playlist.Expander expander;
	volatile private Playlist.PlaylistFile playlistFile;

	public Audio80539_PlaylistManager() {
		super("Audio80539_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.garvevik.snoring.Audio80539.PlaylistManager.action.LOAD", null,
				context, Audio80539_PlaylistManager.class);
		intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent uses
		// DateUtils.DAY_IN_MILLIS, which is 24 hours.
		intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is stale, missing, failed or cancelled.
	 * Each of these cases sets its own status except cancellation, which leaves LOADING in place
	 * for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {	
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading the file is not counted as part
				// of the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && Playlist.PlaylistFile.State.FAILED != playlistFile.state) {
					long age = now - playlistFile.timestampMillis;
					// a max age of 0 or less means any age is accepted
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (Playlist.PlaylistFile.State.FAILED == playlistFile.state) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value written by saveStatusToPrefs, falling back to UNKNOWN when nothing has been
	 * stored yet; valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
				"com.garvevik.snoring.Audio80539.PlaylistManager",
				Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) 
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.garvevik.snoring.Audio80539.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it marks SAVING before writing, so isSavingOrExpanding reports the save
	 * and onDestroy leaves the file unflagged while it is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		try {
			if (playlistFile == null)
				return;
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change is written through to the preferences, so the static status helpers see it from
	 * outside the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.garvevik.snoring.Audio80539.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, so a reader that runs immediately
				// afterwards sees the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which kind of failure or
		// cancellation happened.
		localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcaster.sendBroadcast(localIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus savedStatus = readStatus(cw); 
		return  (PlaylistStatus.LOADING == savedStatus) || (PlaylistStatus.EXPANDING == savedStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus savedStatus = readStatus(cw); 
		return (PlaylistStatus.SAVING == savedStatus) || ((PlaylistStatus.EXPANDING == savedStatus));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any onHandleIntent call, and every broadcast
		// method depends on it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// Skips the file during a save, but marks a pending or running load as cancelled, so that
		// the worker's check after the load reports CANCELLED_LOADING.
		if (PlaylistStatus.SAVING != status && playlistFile != null &&
				(Playlist.PlaylistFile.State.PENDING == playlistFile.state
				|| Playlist.PlaylistFile.State.RUNNING == playlistFile.state))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		
		if (expander != null &&
				(Playlist.Expander.State.PENDING == expander.state
				|| Playlist.Expander.State.RUNNING == expander.state))
			expander.cancel();
		
			super.onDestroy();
	}

	// Called on background worker thread after Service has been started, in order of receipt
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.garvevik.snoring.Audio80539.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is missing; createLoadIntent always
			// sends 0, which accepts any age.
			long maxAgeMillis = intent.getLongExtra("com.garvevik.snoring.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after the load returns; any of the three flags makes the result
			// CANCELLED_LOADING, whatever loadPlaylist returned.
			if (cancelled ||
					((playlistFile != null && playlistFile.isCancelled())) ||
					(expander != null &&  expander.isCancelled())
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					
					localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.playlistId);
					this.broadcaster.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist set for a null result: STALE,
					// NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(localIntent);
				}
			}
		} else if ("com.garvevik.snoring.Audio80539.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = playlist.playlistId;
			}
			
			// Each id names a string array resource, and the four arrays are passed to addTracks
			// together.
			int fileRes = intent.getIntExtra("com.garvevik.snoring.PlaylistManager.extra.FILES_RES_ID", 0);
			int titleRes = intent.getIntExtra("com.garvevik.snoring.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descRes = intent.getIntExtra("com.garvevik.snoring.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesRes = intent.getIntExtra("com.garvevik.snoring.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename = intent.getStringExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME");

			// Saving after the expansion happens only when it is requested and the filename is not
			// empty; a null filename still passes this test and leads savePlaylist to report
			// ERROR_SAVING.
			boolean saveExpandedPlaylist = !"".equals(filename) &&
					intent.getBooleanExtra("com.garvevik.snoring.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// The playlist cannot be null here, because the null case already returned above.
				broadcastError(null, playlist.playlistId);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.Expander(playlist.playlistId,
							playlist.title);
					if(expander != null) {
						String[] files = res.getStringArray(fileRes);
						String[] titles = res.getStringArray(titleRes);
						String[] descriptions = res.getStringArray(descRes);
						String[] trackTypes = res.getStringArray(trackTypesRes);

						// Copies mode, options, order and extras so that the expanded playlist
						// keeps them; the built result replaces the local playlist, while
						// currentPlaylist stays unchanged until the expansion succeeds.
						expander.mode = playlist.mode;
						expander.options = playlist.options;
						expander.order = playlist.order;
						expander.extras = playlist.extras;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else
						playlist = null;
				} else
					playlist = null;
			}

			// A cancel that arrives during addTracks or build discards the result and leaves
			// currentPlaylist untouched.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is given the expanded playlist; currentPlaylist is replaced only
				// after this call.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
				
					localIntent.putExtra("com.garvevik.snoring.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					this.broadcaster.sendBroadcast(localIntent);
				}
				// Reuses savePlaylist, so the status moves from EXPANDED to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if ("com.garvevik.snoring.Audio80539.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,intent.getStringExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME"));
		} else if ("com.garvevik.snoring.Audio80539.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request in progress. The CANCEL intent is
		// still queued afterwards and is ignored by onHandleIntent.
		if (intent != null && "com.garvevik.snoring.Audio80539.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// Stops the service, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
