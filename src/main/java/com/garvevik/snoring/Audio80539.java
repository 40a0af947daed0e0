/*
 * Shows a list of audio tracks and lets the user play them, change the repeat mode, share a track,
 * look up track details, and set a track as ringtone, notification or alarm sound. onCreate gets
 * the playlist in one of three ways: it waits for a playlist manager service that is already busy,
 * asks that service to load the saved copy, or builds the list straight from four resource arrays.
 * onStart binds a playback service and a cache service and registers local broadcast receivers;
 * onStop undoes all of that and saves the playlist. Broadcasts from the manager replace the
 * playlist, sync it with the playback service and redraw the RecyclerView. The sound-setting flow
 * keeps pendingRequestCode and pendingItemId across dialogs, the system settings screen and
 * permission callbacks.
 */
package com.garvevik.snoring;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list comes back to
 * methods in this class.
 */
public class Audio80539 extends AndromoActivity implements 
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    
    private static boolean enabled = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array. The share paths
     * pass it to ActivityTitles.get when they need a fallback title.
     */
    int activityIndex = -1;

    /**
     * These three codes go to ActivityCompat.requestPermissions and are also kept in
     * pendingRequestCode. ensureStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to
     * the ringtone, notification and alarm types.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_PERMISSION = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_PERMISSION = 2;
    private static final int CONTEXT_MENU_SET_ALARM_PERMISSION = 3;
    
    /**
     * onContextItemSelected matches these values against the menu item's group id, the same way it
     * matches the groups below. The item id carries the playlist position.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_LOCAL = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYER = 16;
    private static final int CONTEXT_MENU_STOP_PLAYER = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_LOCAL = 19;
    
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with the track position as
     * its item id, so the group picks the action and the item id picks the track.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;
    
    /**
     * Request code for the system write-settings screen. onActivityResult checks it, and its value
     * of 50 stays clear of the permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * A value of -1 in either field means no sound-setting request is in progress. The pair lives
     * through the rationale dialog, the settings screen and the permission callback, and every
     * path that ends the flow sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * trackInfoView is inflated once in onCreateDialog and filled in onPrepareDialog. The strings
     * and the scroll offset are written to the instance bundle so the details dialog can be
     * refilled after the activity is recreated.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Holds the track whose details are being fetched. It is non-null from the context-menu choice
     * until showTrackInfo runs or the fetch is cancelled, and it is saved in the bundle so the
     * fetch can be restarted.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running details task so that cancelling the progress dialog, or onDestroy, can
     * stop it.
     */
    TrackInfoTask pendingTask;
    
    /**
     * Lower-cases the type name and adds a suffix, which gives "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds share text from title, album, artist, year and URL, then wraps it in the listening_to
     * string resource. For example, title "Rain", no album, artist "A", year "Y" and no URL give
     * "Rain (A, Y)". A null item, or an item with no title and no URL, still returns the resource
     * wrapped around an empty string.
     */
    private String formatTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, so an empty string is
                // treated the same as a missing value.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = item.title;
                // The parentheses appear only when at least one part is present. The parts that
                // are present are joined with ", " in the fixed order album, artist, year, so no
                // stray comma is left in front of the first one.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // The URL follows the title, separated by one space, but only when hasUrl says the
                // item has one.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for storage write access and then sets the sound, or asks first and sets the sound
     * later from onRequestPermissionsResult. The request code and item are stored before any
     * branch so that both the rationale dialog and the permission callback can find them.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed (the first request, or after the user chose not to be
            // asked again), the system prompt is shown directly. Otherwise an explanation dialog
            // comes first.
            if (! ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            } else {
                // showConfirmDialog wires this one listener to both buttons, so the switch tells
                // them apart. OK starts the system request using the stored pendingRequestCode.
                // Cancel, any other button, and dismissing the dialog all drop the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio80539.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            // The permission is not granted yet, so the work continues in
            // onRequestPermissionsResult, which receives the same request code.
            return;
        }
        // The permission is already held, so the sound is set now. A request code outside 1 to 3
        // does nothing here, and the pending pair is cleared either way.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_PERMISSION:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_PERMISSION:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM_PERMISSION:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Turns fetched metadata into the details-dialog fields and opens the dialog. The work is
     * posted to the handler, which was created with the activity, so the dialog calls happen on
     * that thread whatever thread the task's completion callback used. The pending task and track
     * are cleared first so that a cancel arriving afterwards finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so both
                    // are never on screen together.
                    removeDialog(DLG_PROGRESS);
                    String shoutcast, separator;
                    // Metadata equal to the shared StreamMetadata.empty() instance is treated like
                    // null, which leaves the title alone and the stream status text empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        separator = System.getProperty("line.separator");
                        // A non-empty stream description is added under the track title after one
                        // blank line, made from two platform line separators.
                        if (metadata.description().length() > 0) {
                            trackInfoTitle = trackItem.title +
                                    separator + 
                                    separator + 
                                    metadata.description();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The stream status text is five lines joined with the platform separator:
                        // online or offline, current listeners out of the limit, peak listeners,
                        // maximum listeners, and bitrate.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) +
                            separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for freshly fetched details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // The scroll offset goes back to zero so new details open at the top.
                    // onSaveInstanceState replaces it with the live offset while the dialog is
                    // showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewSource(trackItem.url);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog. The click listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE for
     * the two buttons. The cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Read and written from more than one place, and kept across recreation under its own bundle
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Returns true for any non-null URL that differs from lastBadHtml, and false for null. When it
     * returns false, the progress dialog skips the remote fetch and shows the details with empty
     * metadata at once.
     */
    private boolean isNewSource(String url) {
        if (url != null && ! url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // true if the cached file exists in local storage
    private boolean isCachedFileAvailable(String fileName) {
        // All three checks must pass before the path is built: the cache service is bound, the
        // name is non-null and the name is non-empty. Only then does getItemPath's file get tested
        // for existence.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and with the player's live state. owner must be set before execute, which
     * cacheConnection does. The Boolean it returns tells onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio80539 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the task changes nothing and returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts here because this pass only checks that files
                // exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once per pass. It decides whether QUEUED items get their downloads
                // restarted.
                boolean canDownload = DownloadSettings.canDownload();
                if (owner.audioService != null) {
                    // When the player holds a different playlist, an empty item stands in for the
                    // current track, so no row in this list is treated as the one playing.
                    boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem trackItem;
                    String url;
                    if (playingPlaylist) {
                        trackItem = owner.audioService.getCurrentItem();
                    } else {
                        trackItem = AudioItem.createEmpty();
                    }
                    int iCount = owner.playlist.size();
                    for (int i = 0; i < iCount && ! this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isSameUrl;
                            // URLs are compared after AudioItem.normalize and without regard to
                            // case. If either URL is null, the row is not the playing track.
                            if (trackItem != null && item.url != null && trackItem.url != null) {
                                isSameUrl = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(trackItem.url));
                            } else {
                                isSameUrl = false;
                            }
                            if (owner.audioCacheService.isItemTracked(url)) {
                                CacheItem cachedItem = owner.audioCacheService.getItem(url);
                                // A retained entry keeps its flag only while storage is readable
                                // and the cached file still exists. Otherwise the flag is cleared
                                // and the pass counts as a change.
                                if (cachedItem.retained) {
                                    // verify that the item exists in local storage
                                    if (! (storageAvailable && owner.isCachedFileAvailable(cachedItem.fileName))) {
                                        // retained flag should be cleared
                                        owner.audioCacheService.setItemRetained(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded entry that is not yet retained becomes retained
                                    // if its file is present, or goes back to NONE if it is not.
                                    // Both results count as a change.
                                    if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // see if item exists in local storage
                                        if (storageAvailable && owner.isCachedFileAvailable(cachedItem.fileName)) {
                                            // set the retained flag
                                            owner.audioCacheService.setItemRetained(url, true);
                                        } else {
                                            // reset the status to NONE
                                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cachedItem.status;
                                // A queued download is started again only when downloading is
                                // allowed and the item is cacheable and not a live stream.
                                // Otherwise, a PLAYING or STREAMING status left on any row other
                                // than the track now playing from this playlist is reset to
                                // STOPPED.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && ! item.kind.isStream()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else {
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!playingPlaylist || !isSameUrl) {
                                            // this item is not the one being played, so mark it stopped
                                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The playing row's status is rewritten from the player's live state:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. Any
                            // other player state leaves the stored status as it is.
                            if (playingPlaylist && isSameUrl) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = owner.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    owner.audioCacheService.setItemStatus(url, status);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // audioService not available
                    int iCount = owner.playlist.size();
                    // Without the player, only the file checks run. No statuses are rewritten from
                    // playback and no downloads are started.
                    for (int i = 0; i < iCount && ! this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.audioCacheService.isItemTracked(url)) {
                                CacheItem cachedItem = owner.audioCacheService.getItem(url);
                                // A retained entry whose file is still present needs no change,
                                // and continue skips the changed flag. If the file is gone, the
                                // flag is cleared.
                                if (cachedItem.retained) {
                                    // verify that the file exists if external storage is available
                                    if (storageAvailable && owner.isCachedFileAvailable(cachedItem.fileName)) {
                                        continue; // nothing to do
                                    }
                                    // reset the retained flag
                                    owner.audioCacheService.setItemRetained(url, false);
                                } else {
                                    // An entry that is neither retained nor DOWNLOADED is skipped.
                                    if (cachedItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileAvailable(cachedItem.fileName)) {
                                        // the file exists in local storage
                                        owner.audioCacheService.setItemRetained(url, true);
                                    } else {
                                        // otherwise, the item no longer valid, reset to NONE
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Every tracked entry that reaches this point was updated by one
                                // of the branches above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after the background work. The adapter is redrawn only if
            // the task was not cancelled (onStop cancels it), something changed, and the list view
            // exists.
            Boolean changed = (Boolean)result;
            if (! this.isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True while the details dialog should be showing. OK and cancel set it back to false, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    
    /**
     * Repeat mode is stored by its enum name in the PREFS_NAME file. setRepeatMode writes it and
     * savedRepeatMode reads it back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * On newer platforms, changing system sounds needs a grant the user gives in a system screen.
     * OK opens that screen for this package, the result arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, and the stored pending pair carries the request until then.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI makes the settings screen open on this
                                // app's own entry instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.garvevik.snoring"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The last status line is kept so onSaveInstanceState can store it. The title view is looked
     * up lazily because playTrack and onStop set titleView to null.
     */
    private String statusText;
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the player and to the playlist, saves it with commit (which writes
     * synchronously), and shows message as a toast only when it is non-empty. The menu items pass
     * null so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick repeated taps replace its text instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes position the playlist's current track, hands the playlist to the player, prepares it
     * and sends the play action with TRACK_INDEX. If the adapter or the player is missing, only
     * the playlist's current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrent(position);
        }

        AudioItem track;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        track = adapter != null ? adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.mode = 1;
            audioService.prepare(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvevik.snoring.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is dropped so the next setStatusText looks it up again.
            titleView = null;
            // Marking the bind as started before binding stops onStart from starting a second bind
            // while this one is pending.
            if (! playerBound) {
                playerBindStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony. Each failure shows
     * its own toast. When every check passes, SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can be set on any device. A ringtone needs
                        // hasTelephony to be true.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvevik.snoring.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garvevik.snoring.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvevik.snoring.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio80539_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Created in cacheConnection each time the cache service connects, and cancelled and dropped
     * in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A skeleton with
     * this list's id, a MANUAL source, the current modes and the owner class is stored with
     * setCurrentPlaylist before the service starts. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the refresh progress is shown until PlaylistManagerReceiver hides it.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.snoring.Audio80539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio80539_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio80539/playlist_0";
        expander.sourceType = Playlist.Source.MANUAL;
        expander.defaultShuffleMode = currentShuffleMode();
        expander.defaultRepeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio80539_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILES_RES_ID", R.array.Audio80539_track_files);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio80539_track_titles);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio80539_track_descriptions);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio80539_track_types);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", "Audio80539_playlist.json");

        // this extra tells the PlaylistManager to save the playlist after it's finished expanding
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps in the current playlist on later calls, then
     * restores the scroll position and handles auto-play. The launch extra autoPlayTrack takes
     * priority.
     */
    private void refreshList() {
        // Returns early while the list view is not yet set up.
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play waits until both a playlist and the player exist. Without the player the flags
        // stay as they are, and onServiceConnected acts on them later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                // Because && binds tighter than ||, this reads: player ready, or paused on a
                // different playlist. A player that is paused on this same playlist is not
                // restarted, but autoPlayTrack is still used up.
                if (this.audioService.isReady() || this.audioService.isPaused() && ! playlistsMatch) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (! this.pendingAutoPlay) {
                    return;
                }
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isReady() || this.audioService.isPaused() && ! playlistsMatch) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }
    private boolean pendingAutoPlay;

    // hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing until both the player and a new list exist. If the player has no playlist
        // yet, the new list is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = this.playlist;
                boolean samePlaylist;
                // The lists count as the same when this.playlist is the player's own instance, or
                // when all ten listed fields are equal. A null this.playlist fails instanceof and
                // counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        samePlaylist = ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                && ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                && ObjectUtils.equal(servicePlaylist.title, current.title)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.version, current.version)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass);
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = true;
                }
                if (! samePlaylist) {
                    // When the player's list does not match the new one, the method returns before
                    // the handover, and the player keeps its own playlist.
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is kept only if the item at that index in its list is
                    // still its current item. For example, index 3 showing item X while the player
                    // plays X keeps 3, and newPlaylist.setCurrent(3) follows.
                    if (index == -1 || ! AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // look for the same item first, then for the same url
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // Otherwise the playing item is searched for in the new list:
                                    // first by equals, then by URL ignoring case. For example, new
                                    // list [A, B, C] with the player on B gives 1. No hit leaves
                                    // -1, and the current index is not changed.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrent(index);
                    }
                }
                // The player's resume position is copied onto the new list before the handover.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.mode = 1;
        }
    }

    // used to resume the appropriate RepeatMode when creating a new playlist
    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode falls back to OFF when nothing is stored, so the playlist and player
        // values below are used only when it returns null.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    // used to resume the appropriate ShuffleMode when creating a new playlist
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name, defaulting to OFF's name. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. setRepeatMode stores
     * name(), so the value it writes reads back correctly.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The repeat mode goes into this app-wide named file. The list index goes into the activity's
     * own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.garvevik.snoring.SoundBoardActivity";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Scrolls to the saved first-visible row, or to row 0 when none is saved. refreshList calls
     * this after the adapter has its playlist.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible, which happens
            // with an empty list for example, the value is -1 and 0 is stored instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the player and a playlist exist and the player's list matches this one.
     * The broadcast receiver and the prev and next buttons use it to decide whether the player's
     * state applies to this screen.
     */
    boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before API 23 the write-settings grant comes at install time, so the method returns true
     * there without asking.
     */
    boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A method to determine whether the user's device has telephony radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported phone type of
        // NONE blocks ringtones.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Unlike CacheSyncTask, this check treats read-only media as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * onCreate can ask for progress before onCreateOptionsMenu has created the refresh item. In
     * that case progressWhenReady records the request, and onCreateOptionsMenu expands the item
     * once it exists. The flag is also kept in the bundle.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the deferred flag as well stops a later menu creation from showing progress again
     * after loading has finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores this.playlist with the manager, then starts its SAVE action for the same file that
     * load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.snoring.Audio80539.PlaylistManager.action.SAVE", null, this, Audio80539_PlaylistManager.class);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", "Audio80539_playlist.json");
        Audio80539_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends on the shared static checker, so every instance of this activity gets
        // the same result.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // -1 means the palette found no vibrant colour, so the colour already stored is kept.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // This is the same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Order matters here: broadcastManager must exist before onStart registers the receivers, and
     * recyclerView and layoutManager must exist before refreshList, restoreScrollPosition or
     * saveScrollPosition run.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio80539_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the index of the current activity in the shared
        // activity array and cache it
        if (activityIndex == -1) {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentName = this.getClass().getName();
            String basePrefix = getPackageName() + ".";
            for (int i = 0, length = activityNames.length; i < length; i++) {
                String activityName = basePrefix + activityNames[i];
                if (currentName.equals(activityName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoreTrackInfo = false;
        if (bundle != null) {
            // restore track info parameters
            restoreTrackInfo = bundle.getBoolean(TAG_SHOWING_TRACK_INFO);
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable(TAG_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // restore status text
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back on the title view at once.
                setStatusText(statusText);
            }
            // restore track progress info
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for a track to start playing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // load the Audio80539 playlist
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made. On a fresh start the flags come from whether a saved playlist
        // exists, and the spinner is shown only while it is expanding.
        if (Audio80539_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio80539_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is passed as MAX_AGE_MILLISECS: DAY_IN_MILLIS, which is
                // 86,400,000 ms, normally, and 0 when restoring details. A PLAYLIST_NOT_LOADED
                // reply leads to expandPlaylist.
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // With no saved playlist, the list is built here from the four resource arrays and
                // shown at once, without the manager. This branch does not set needRefreshAction,
                // so the refresh item appears only if it was restored from the bundle as true.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio80539/playlist_0";
                expander.expanderState = Playlist.PlaylistExpander.ExpanderState.DEFAULT;
                expander.setTracks(this.getResources().getStringArray(R.array.Audio80539_track_files),
                        this.getResources().getStringArray(R.array.Audio80539_track_titles),
                        this.getResources().getStringArray(R.array.Audio80539_track_descriptions),
                        this.getResources().getStringArray(R.array.Audio80539_track_types));
                expander.sourceType = Playlist.Source.MANUAL;
                expander.defaultShuffleMode = currentShuffleMode();
                expander.defaultRepeatMode = currentRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        loadAd();

        // onPause compares the rotation recorded here with the current one, so it can tell a
        // rotation apart from actually leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    }
    private int lastRotation = -1;

    /**
     * Asks the manager to read the playlist file. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garvevik.snoring.Audio80539.PlaylistManager.action.LOAD", null, Audio80539.this, Audio80539_PlaylistManager.class);
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.FILENAME", "Audio80539_playlist.json");
        intent.putExtra("com.garvevik.snoring.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True when a saved playlist exists. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    private int autoPlayTrack = -1;

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // save track info parameters
        if (pendingTrackItem != null) {
            // The pending item is written only when there is one, so a restore that finds it
            // missing gets null.
            bundle.putParcelable(TAG_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no key is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the getString keys in onCreate exactly, or the details come back
        // as null.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // save track progress info
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text
        bundle.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar only when shareOptionVisible is true, and is
        // removed otherwise. The refresh item is kept only when needRefreshAction is true, and a
        // deferred progress request is applied to it here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        // Refresh saves the scroll position before expanding, so the rebuilt list can scroll back
        // to the same row.
        switch (itemId) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share text comes from the player when it has a track: its title, unless the
                // title is the no_track placeholder, wrapped in listening_to, then a space and the
                // current URL. Without a player track, the playlist's current item is used. With
                // neither, the activity title is used.
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            url = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            StringBuilder sb = new StringBuilder(url);
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(currentItem.url);
                            url = sb.toString();
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            url = formatTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists. Otherwise, and for the
                // shuffle items and any unknown id, the superclass gets the event.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                result = false;
                break;
            case R.id.shuffle_mode_off:
                result = false;
                break;
            default:
                result = false;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry that matches currentRepeatMode. OFF, and any mode not
        // listed, tick repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DLG_PROGRESS:
                // The progress dialog's cancel stops the running task and clears the pending
                // state. removeDialog drops the cached dialog, so the next showDialog builds a new
                // one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio80539.this.pendingTask != null) {
                            Audio80539.this.pendingTask.cancel(true);
                            Audio80539.this.pendingTask = null;
                            Audio80539.this.pendingTrackItem = null;
                            Audio80539.this.removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                return dialog;
            case DLG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,  null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // Both OK and cancel clear the flag, so the dialog is not
                                    // refilled or restored after the user has closed it.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            default:
                break;
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DLG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textViewTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (textViewTitleText != null) {
                        String textTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textViewTitleText.setText(textTitle);
                    }

                    // set the artist
                    View textViewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textViewArtistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textViewArtistHeading != null) textViewArtistHeading.setVisibility(View.VISIBLE);
                        if (viewArtistLine != null) viewArtistLine.setVisibility(View.VISIBLE);
                        if (textViewArtistText != null) {
                            textViewArtistText.setText(trackInfoArtist);
                            textViewArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewArtistHeading != null) textViewArtistHeading.setVisibility(View.GONE);
                        if (viewArtistLine != null) viewArtistLine.setVisibility(View.GONE);
                        if (textViewArtistText != null) {
                            textViewArtistText.setVisibility(View.GONE);
                        }
                    }

                    // set the album title
                    View textViewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textViewAlbumText;
                    textViewAlbumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textViewAlbumHeading != null) textViewAlbumHeading.setVisibility(View.VISIBLE);
                        if (viewAlbumLine != null) viewAlbumLine.setVisibility(View.VISIBLE);
                        if (textViewAlbumText != null) {
                            textViewAlbumText.setText(trackInfoAlbum);
                            textViewAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewAlbumHeading != null) textViewAlbumHeading.setVisibility(View.GONE);
                        if (viewAlbumLine != null) viewAlbumLine.setVisibility(View.GONE);
                        if (textViewAlbumText != null) {
                            textViewAlbumText.setVisibility(View.GONE);
                        }
                    }

                    // set the year of release
                    View textViewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textViewYearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textViewYearHeading != null) textViewYearHeading.setVisibility(View.VISIBLE);
                        if (viewYearLine != null) viewYearLine.setVisibility(View.VISIBLE);
                        if (textViewYearText != null) {
                            textViewYearText.setText(trackInfoYear);
                            textViewYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewYearHeading != null) textViewYearHeading.setVisibility(View.GONE);
                        if (viewYearLine != null) viewYearLine.setVisibility(View.GONE);
                        if (textViewYearText != null) {
                            textViewYearText.setVisibility(View.GONE);
                        }
                    }

                    // set stream info
                    View textViewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textViewShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textViewShoutcastHeading != null) textViewShoutcastHeading.setVisibility(View.VISIBLE);
                        if (viewShoutcastLine != null) viewShoutcastLine.setVisibility(View.VISIBLE);
                        if (textViewShoutcastText != null) {
                            textViewShoutcastText.setText(trackInfoShoutcast);
                            textViewShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewShoutcastHeading != null) textViewShoutcastHeading.setVisibility(View.GONE);
                        if (viewShoutcastLine != null) viewShoutcastLine.setVisibility(View.GONE);
                        if (textViewShoutcastText != null) {
                            textViewShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // set the description
                    View textViewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textViewDescriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textViewDescriptionHeading != null) textViewDescriptionHeading.setVisibility(View.VISIBLE);
                        if (viewDescriptionLine != null) viewDescriptionLine.setVisibility(View.VISIBLE);
                        if (textViewDescriptionText != null) {
                            textViewDescriptionText.setText(trackInfoDescription);
                            textViewDescriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known. It reads trackInfoScrollY when it runs, not when it is
                            // posted.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio80539.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textViewDescriptionHeading != null) textViewDescriptionHeading.setVisibility(View.GONE);
                        if (viewDescriptionLine != null) viewDescriptionLine.setVisibility(View.GONE);
                        if (textViewDescriptionText != null) {
                            textViewDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the details fetch for pendingTrackItem. Streams go to RemoteInfoTask when
            // isNewSource allows, and otherwise show empty metadata at once. Assets go to
            // AssetInfoTask, and other items go to StreamInfoTask. Every task reports to
            // showTrackInfo through a ProgressHandler.
            case DLG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.kind.isStream()) {
                        // stream info is only fetched for a source that has not failed before
                        if (isNewSource(item.url)) {
                            pendingTrackItem = item;
                            ProgressHandler progressHandler = new ProgressHandler() {
                                @Override
                                public void onComplete(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(progressHandler);
                            pendingTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        ProgressHandler progressHandler = new ProgressHandler() {
                            @Override
                            public void onComplete(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(progressHandler);
                            pendingTask = task;
                            try {
                                String path = item.url;
                                // An asset's path is put under the playlist folder when there is
                                // one. For example, folder "sounds" and URL "a.mp3" give
                                // "sounds/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(progressHandler);
                            pendingTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The removal is posted rather
                    // than done directly while this dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void loadAd() {
        // Loads an ad into contentAdLayout. onDelayedAdLoad calls this again after the
        // superclass's delayed-load callback.
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.loadAd();
    }

    private int toolbarColor;
    private boolean needRefreshAction;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the player and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.mode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvevik.snoring.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.garvevik.snoring.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the player is playing this list, prev and next go to it as commands.
                // Otherwise only the playlist's cursor moves, and the list is redrawn to show the
                // new current row.
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, then saves it and shows a toast for the new mode.
                Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                int messageId;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        messageId = R.string.repeating_current_song;
                        setRepeatMode(repeatMode, getString(messageId));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        messageId = R.string.repeating_all_songs;
                        setRepeatMode(repeatMode, getString(messageId));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        messageId = R.string.repeat_is_off;
                        setRepeatMode(repeatMode, getString(messageId));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private Toast toast = null;
    private int seekFlagsA = -536870913;
    private int seekFlagsB = -536870913;

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from the podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while one is bound or still pending. The START intent asks for
        // player type 1, and BIND_AUTO_CREATE creates the service if it is not running.
        if (! playerBound) {
            if (! playerBindStarted) {
                // create the binding intent
                playerBindStarted = true;
                Intent intent = new Intent("com.garvevik.snoring.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("com.garvevik.snoring.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service connection starts CacheSyncTask each time it connects.
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears each field, so a stop and restart never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.snoring.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.snoring.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.snoring.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.snoring.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.snoring.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.snoring.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.snoring.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only if a saved copy exists and the manager is not already saving
        // or expanding.
        if (playlistExpandable && ! Audio80539_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset after unbinding so that the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so they are looked up again after a restart.
        // hideRefreshProgress also clears any deferred spinner request.
        titleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Only for a file-backed playlist: the ad is resumed and the manager's saved status decides
     * what happens. EXPANDED expands again, SAVED reloads with a maximum age of one day, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus readStatus = Audio80539_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when the activity pauses unless the display rotation differs from
        // the one recorded in onCreate. For example, recorded ROTATION_0 and current ROTATION_90
        // means a rotation, so playback keeps going.
        if (audioService != null && audioService.isPlaying()) {
            // stop playback unless the pause comes from a change in rotation
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null && lastRotation == display.getRotation()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        saveScrollPosition();

        // Reset here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change, so onDestroy and onUserLeaveHint see true only while the activity
        // is being recreated.
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onDestroy() {
        // Playback is stopped on destroy unless the instance is being kept for a configuration
        // change. The pending details task is cancelled and the player reference is dropped before
        // the superclass runs.
        if (audioService != null && ! retainedInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key or a similar user action stops playback, except while the
        // activity is being recreated.
        if (audioService != null && ! retainedInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private boolean retainedInstance;

    /**
     * Marks this instance as retained just before a configuration change destroys it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean blinkState = false;
    /**
     * Each run switches the time label between visible and invisible, then flips the state for the
     * next run. Nothing happens while the label is not found.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread.
     * showTrackInfo and the progress-dialog removals rely on it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the player position to the seek bar and time label. A position of -1 shows as "0:00".
     * It reschedules itself once a second through the seek bar only while the player is playing,
     * so it stops by itself when playback stops or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the player is playing this playlist, so another list's
            // playback never changes this screen.
            if (! isPlayingPlaylist()) return;
            
            if ("com.garvevik.snoring.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.snoring.extra.STATE");
                intent.getIntExtra("com.garvevik.snoring.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so the per-row status is refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.snoring.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the seek bar and the
                    // formatted time label.
                    int position = intent.getIntExtra("com.garvevik.snoring.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.garvevik.snoring.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvevik.snoring.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvevik.snoring.broadcast.ERROR".equals(action)) {
                // An error message replaces the status line only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.garvevik.snoring.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.snoring.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevik.snoring.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the player has
                // no playlist or its playlist matches the current one, and in that case the new
                // list is handed to the player afterwards.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Audio80539_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The incoming list keeps the repeat and shuffle modes in use now, is synced
                    // with the player and then shown. After a load the list is also saved back.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 1;
                    }
                }

            } else if ("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved copy could be loaded, the list is rebuilt from resources.
                expandPlaylist();
            
            } else if ("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Audio80539_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.mode = 1;
                    }
                }
                // The spinner is hidden even when the manager returned no list, so the refresh
                // action never stays stuck.
                hideRefreshProgress();

            } else if ("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
            } else if ("com.garvevik.snoring.Audio80539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerStatus = intent.getStringExtra("com.garvevik.snoring.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
                    // hide the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private boolean playerBound = false;
    /**
     * Set when the player connects and set to null in onDestroy. Most methods check it for null
     * before use.
     */
    private AudioService audioService;

    /**
     * Guards against a second bind while one is still waiting for its connection. It is cleared
     * with playerBound in onStop.
     */
    private boolean playerBindStarted = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the LocalBinder's reference.
            Audio80539.this.audioService = (AudioService) ((LocalBinder) service).ref.get();

            playerBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one gets this list. A player already on a
                // matching list keeps its own instance, and the activity adopts that instance so
                // the rows show the player's current track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 1;
                    audioService.prepare(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.mode = 1;
                        audioService.prepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track is played once the player is connected. When the playlist has
                // not arrived yet, the block above is skipped and refreshList starts the track
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here, so audioService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheListener loader;
	private AudioCacheService audioCacheService;
    /**
     * Points the cache service at the shared file "audio_cache.dat". If the service already has a
     * map from a different file, that map is merged into its file and saved before the switch,
     * unless no file name is set, which switches with true. After that, the activity's own cache
     * file is merged in and deleted by AudioCacheLoader, unless it is already loaded or current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).ref.get();
            cacheBound = true;

            String fileName = "audio_cache.dat";

            if (fileName.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (! fileName.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCache(fileName, true);
                        } else {
                            // merge and switch cache maps
                            AudioCacheService.mergeCache(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(fileName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(fileName, false);
                }
            }

            String cacheFileName = "Audio80539_cache.dat";
            if (cacheFileName.length() > 0 && ! AudioCacheService.isCacheLoaded(audioCacheService, cacheFileName)
                    && ! cacheFileName.equals(audioCacheService.currentFile)) {
                // merge the activity-specific cache into the shared one
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.snoring.extra.FILENAME", cacheFileName);
                intent.putExtra("com.garvevik.snoring.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // owner is set before execute because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio80539.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * May be replaced by the player's own instance or by the manager's list. Every method reads
     * this field again instead of keeping an older reference.
     */
    private Playlist playlist;

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as the adapter's "no position" value, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id, and onContextItemSelected reads that
        // id back as the playlist index. The ringtone entry appears only on devices that have
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * These switches decide which entries onCreateItemContextMenu adds. onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareOptionVisible = false;

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int itemId = aItem.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(aItem);
        }
        int groupId = aItem.getGroupId();
        // Choosing track details stores the track and shows the progress dialog. That dialog's
        // onPrepareDialog starts the fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DLG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // If write-settings access is already granted, the flow goes straight to the
                    // storage permission step. Otherwise the settings screen comes first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_SET_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_SET_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Builds the share text for the chosen track with formatTrackLabel,
                            // falling back to the activity title for empty text.
                            String url = formatTrackLabel(track);
                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && ! item.kind.isStream()) {
                        // The play intent carries the track index, playlist id, manager action
                        // prefix, title, and a nested PendingIntent that reloads the playlist
                        // file. Each PendingIntent gets a fresh request code because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int autoPlayRequestCode = NotificationIds.nextId();
                        String title = item.title;
                        Intent playIntent = new Intent("com.garvevik.snoring.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.snoring.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvevik.snoring.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.garvevik.snoring.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.garvevik.snoring.extra.PLAYLIST_MANAGER_PREFIX", Audio80539_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.snoring.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio80539_PlaylistManager.createLoadIntent(this, "Audio80539_playlist.json");
                        playIntent.putExtra("com.garvevik.snoring.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // The download goes to the bound cache service when there is one, or
                            // to a started DOWNLOAD intent with the autoplay extras when there is
                            // not.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.url, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.garvevik.snoring.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevik.snoring.extra.FROM_URI", item.url);
                                intent.putExtra("com.garvevik.snoring.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvevik.snoring.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio80539.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_TO_LOCAL:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && ! item.kind.isStream()) {
                        // Same as the branch above but with no autoplay: the item is queued for
                        // download only, and only if it is cacheable and not a live stream.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garvevik.snoring.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.snoring.extra.FROM_URI", item.url);
                            intent.putExtra("com.garvevik.snoring.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.url);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String url = item.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(url);
                            // Only QUEUED or DOWNLOADING entries can be cancelled. The cancel
                            // request carries the URL, the current time and the current cache file
                            // name.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvevik.snoring.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.snoring.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.garvevik.snoring.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.snoring.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE_PLAYER:
                // Pause and stop apply only when the player holds this list and the index is
                // playable. The player is put in mode 1 and prepared before the command is sent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.mode = 1;
                    audioService.prepare(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP_PLAYER:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.mode = 1;
                    audioService.prepare(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the player's own list the playback position is reset and the stored
                    // progress is set to zero. On any other list only the stored progress is set
                    // to zero. The list is redrawn if either happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.mode = 1;
                        audioService.prepare(false);
                        audioService.reset();
                        // set the status to zero position
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // set the status to zero position
                        audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_LOCAL:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached file through the bound service, or through a started
                        // DELETE intent when the service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garvevik.snoring.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.snoring.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            audioCacheService.delete(item.url);
                        }
                    }
                }
                break;
            default:
                // Groups not handled here go to the superclass, and every handled group returns
                // true.
                return super.onContextItemSelected(aItem);
        }
        return true;
    }
}
