/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. It records each
 * step's status in private SharedPreferences and reports results through local broadcasts.
 * onHandleIntent handles load, expand and save intents one at a time. onStartCommand catches
 * cancel intents on the main thread before they are queued, sets a flag and cancels whichever
 * loader or builder is in progress. The static currentPlaylist is shared across instances: expand
 * and save read it, and a successful load or expand replaces it just before broadcasting. Other
 * components poll progress through readStatus and its wrappers, which read the stored preference
 * rather than this instance's field.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600211_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to updateStatus; the broadcast helpers copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns this and playlistStore, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.Builder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set by a cancel intent and never cleared in this class, so it affects every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; readers take a local copy before using it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private preferences file whose only entry, STATUS_KEY, stores a PlaylistStatus
     * name.
     */
    private static final String PREFERENCES_KEY =
            "com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public Audio600211_PlaylistManager() {
        super("Audio600211_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, ctx, Audio600211_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving because an expansion can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws on a stored string that matches
     * no constant, and updateStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled only when the current status is not SAVING, so a save that is running
     * when the service is destroyed is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load outcomes: bad filename gives ERROR_LOADING; cancellation gives
            // CANCELLED_LOADING; otherwise a loaded or not-loaded broadcast follows.
            if (ACTION_LOAD.equals(action)) {
                // Load the given playlist and broadcast playlist when done
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 24*60*60*1000 = 86,400,000 ms, one day; the
                // int product fits in an int before it widens to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null filename also yields an error broadcast with no EXTRA_FILENAME.
                if (filename == null ||
                        "".equals(filename)) {
                    // Bad arguments
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Do the loading
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. A file read in full
                    // is still reported as cancelled, even though AudioService may already have
                    // been told about it. When the playlist is null, the not-loaded broadcast
                    // carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the header read was flagged failed.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // We have a playlist
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Failed to load
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the tracks from the given resource arrays,
                // then save the playlist if requested and broadcast playlist when done
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call from another thread cannot swap the
                // playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each missing resource id defaults to 0, which is not a valid resource, so
                    // callers must supply all four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Do the expanding
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a cancel intent or
                            // onDestroy can stop the builder while the arrays are processed.
                            this.playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist; the new tracks
                                // come from the four parallel resource arrays read above.
                                Playlist.Builder builder = this.playlistExpander;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a playlist that build() returned
                    // anyway is discarded and reported as CANCELLED_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The service and the broadcast that follows both get the expanded
                        // playlist, which the broadcast makes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Check if saving afterwards
                        if (saveAfter)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        // Reached when resources were unavailable or build() returned null without
                        // a cancel.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so nothing to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist id exists here, so the error broadcast
                    // carries only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist and broadcast when done
                updateStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename makes savePlaylist broadcast
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Intentionally empty, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
     * super like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Reads the header first and the full playlist only if the header passes the age check.
     * Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of 90,000,000 ms, so the
     * status is STALE and null is returned. A future timestamp makes the age negative, which is
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the header read, so time spent reading does not count toward the
                // age.
                long date = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                // A cancelled or failed header read returns null without changing the status.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {

                } else {
                    // Check age
                    long age = date - playlistStore.timestamp;
                    // A maxAge of zero or less skips the check entirely.
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        // Playlist too old or from the future, don't load
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * All failures, whether a null playlist, an empty or null filename or an IOException, fall
     * through to the single ERROR_SAVING path at the end. Success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces any loader left over from a load. With status now SAVING, onDestroy will
            // not cancel this save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored preference together. commit() writes synchronously, so
     * readStatus elsewhere sees the new value once this returns. The blocking call runs on the
     * worker thread.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Local broadcasts only reach receivers registered with LocalBroadcastManager in the same
     * process.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * The playlist is made current before sending, and only its id travels in the intent.
     * Receivers fetch the playlist itself through getCurrentPlaylist. A null playlist sends
     * nothing and leaves the current one unchanged.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpanded = new Intent();
            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
        }
    }

    /**
     * Like the expanded broadcast, this makes the playlist current before sending, so receivers
     * can read it by id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoaded);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent playlistNotLoaded = new Intent();
        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when this is sent, which tells receivers why loading
        // gave no playlist.
        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoaded);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check that each
     * extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }
}
