/*
 * Plays one playlist at a time. A PLAY either uses the playlist the service holds or sends the
 * request's load intent and waits, keeping the pending fields. The static onPlaylistLoaded and
 * onPlaylistExpanded callbacks hand arriving playlists to the running instance on the main thread.
 * loadTrack builds a fresh MediaPlayer for each track and prepares it asynchronously. Its
 * listeners then start playback, move to the next track or report a failure, and setState copies
 * every state change onto the held playlist. Audio focus is requested when playback starts and
 * abandoned on stop or destroy.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started intents drive it (PLAY, PAUSE,
 * STOP, PREV, NEXT); a bound screen reads its state through the binder, and every change is told
 * to the screens with local broadcasts (category DEFAULT).
 */
public class AudioService extends Service {

    /**
     * Preparing covers both a track being prepared and a PLAY waiting for its playlist. The name
     * is broadcast as EXTRA_STATE.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * A PLAY reads TRACK_INDEX, PLAYLIST_ID, PLAYER_TYPE, TITLE, PLAYLIST_MANAGER_PREFIX and
     * PLAYLIST_LOAD_INTENT; STATE, NOW_PLAYING_TEXT, SEEK_POSITION and ERROR_MESSAGE go out with
     * broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running instance, set and cleared on the main thread; the static callbacks post to it. */
    private static AudioService running;

    /**
     * Where the next prepared track starts, in ms; used once, then back to 0. A seek before the
     * track is prepared lands here.
     */
    public int startPosition;

    /**
     * The playlist's state field is kept equal to this service's state by setState.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until releasePlayer. It guards position and duration reads, and decides
     * whether resumePlayback can start at once.
     */
    private boolean prepared;
    private boolean remoteSource;
    /** Resume when audio focus comes back after a transient loss. */
    private boolean shouldResume;
    private boolean hasAudioFocus;
    /**
     * Never interpreted here: it is taken from START, PLAY or a bind, and echoed in each state
     * broadcast.
     */
    private int playerType;
    /**
     * The latest start id lets stopSelfResult stop the service for the starts received so far.
     */
    private int lastStartId;

    /** A PLAY for a playlist this service does not hold waits here until that playlist arrives. */
    private String pendingPlaylistId;
    /**
     * -1 means no index is waiting.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while a PLAY waits for its playlist; clearPendingPlay unregisters it.
     */
    private BroadcastReceiver playlistManagerReceiver;

    /** The manager the playlist-manager receiver is registered with. */
    private LocalBroadcastManager receiverManager;
    private AudioManager audioManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A seek requested before preparation finished is applied here. The seek-complete
            // listener then broadcasts the position.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            // A pause that arrived while preparing keeps the prepared track paused.
            if (state == PlayerState.Preparing) {
                startPlayback();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist decides what follows: ONE_TRACK keeps the index, ALL_TRACKS wraps and
            // OFF has no next track after the last one.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                loadTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            failTrack(currentItem);
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            broadcastPosition(mp.getCurrentPosition());
        }
    };

    /**
     * Transient loss, including the duckable kind, pauses and remembers to resume. Permanent loss
     * pauses without resuming.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                // Playback resumes only if a transient loss paused it and nothing has changed the
                // state since; a user pause in between clears nothing, but the state check still
                // holds it.
                if (shouldResume && (state == PlayerState.Paused)) {
                    shouldResume = false;
                    resumePlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasAudioFocus = false;
                if (state == PlayerState.Playing) {
                    pausePlayback();
                    shouldResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasAudioFocus = false;
                shouldResume = false;
                if (state == PlayerState.Playing) {
                    pausePlayback();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind can update the player type; every bind returns a new binder wrapping this
        // instance.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent leaves action null and falls through to no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            // With no playlist, or when the playlist will not move, PREV and NEXT do nothing and
            // broadcast nothing.
            if ((playlist != null) && playlist.previous()) {
                loadTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                loadTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // START only records the player type; it plays nothing.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPendingPlay();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        abandonAudioFocus();
        // The playlist object can outlive the service, so its state is reset to stop it from
        // reporting playback.
        if (playlist != null) {
            playlist.state = PlayerState.Stopped;
        }
        // Clears the static reference only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Called on a playlist manager's worker thread once a playlist is loaded; the running service
     * gets it on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /** Called on a playlist manager's worker thread once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posting to the main looper keeps every field access on the main thread. A playlist that
        // arrives while no service runs is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /** Plays the waiting PLAY once the playlist it names has arrived. */
    private void playlistArrived(Playlist arrived) {
        // Only the awaited playlist counts; any other arrival, or an arrival while nothing waits,
        // is ignored.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        // Unlike handlePlay, there is no fallback here to the current or first track.
        if (!arrived.isValidIndex(pendingTrackIndex)) {
            abandonPendingPlay();
            return;
        }
        int index = pendingTrackIndex;
        // The wait is cleared before loading, so the receiver is unregistered and
        // getNowPlayingText reports the track title, not the waiting title.
        clearPendingPlay();
        setPlaylist(arrived);
        loadTrack(index);
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new PLAY replaces any PLAY that is still waiting.
        clearPendingPlay();
        // Only a PLAY that names a different playlist triggers a load. A PLAY without an id works
        // on the held playlist.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without a usable index the playlist's current track plays, or else its first one.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The same track is one with an equal uri whose player exists and is not stopped. It is
        // not reloaded: a paused track resumes, and a preparing or playing one only rebroadcasts
        // its state.
        boolean sameTrack = (mediaPlayer != null) && (state != PlayerState.Stopped)
                && AudioItem.isSame(item, currentItem);
        if (sameTrack) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                resumePlayback();
            } else {
                broadcastState();
            }
            return;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // A picked track starts a new visiting order, with it first.
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        loadTrack(index);
    }

    /**
     * Sends the PLAY's load intent for a playlist this service does not hold and waits for it. The
     * manager's NOT_LOADED or load ERROR broadcast (under the given prefix) ends the wait.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Without a load intent the playlist cannot be requested, so the PLAY fails at once.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.unable_to_load_playlist));
            return;
        }
        // The current track stops before the wait begins, but the state is set to Preparing below
        // rather than Stopped.
        releasePlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    String status = broadcast.getStringExtra(Audio600211_PlaylistManager.EXTRA_STATUS);
                    // NOT_LOADED always ends the wait. An ERROR broadcast ends it only when its
                    // status is ERROR_LOADING or CANCELLED_LOADING.
                    boolean loadFailed = broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
                    // The pendingPlaylistId check ignores broadcasts that arrive after the wait
                    // has already ended.
                    if (loadFailed && (pendingPlaylistId != null)) {
                        abandonPendingPlay();
                    }
                }
            };
            receiverManager = LocalBroadcastManager.getInstance(this);
            receiverManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // While waiting, screens see Preparing, and the now-playing text is the title named by the
        // PLAY.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            abandonPendingPlay();
        }
    }

    /** Ends a waiting PLAY whose playlist can't be had: stopped, with an error. */
    private void abandonPendingPlay() {
        clearPendingPlay();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.unable_to_load_playlist));
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        // receiverManager is set together with the receiver, so it is non-null here.
        if (playlistManagerReceiver != null) {
            receiverManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /** Makes the track at index current and prepares it; it starts once prepared. */
    private void loadTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist, or when getItem gives null for the index, an error is broadcast and
        // the current track keeps playing.
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index and item become current before anything can fail, so TRACK_CHANGED goes out
        // even for a track that then fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        releasePlayer();
        send(newBroadcast(BROADCAST_TRACK_CHANGED));
        if (item.type == AudioItem.TrackType.FEED) {
            // A feed is a list of episodes, not audio; it plays only once expanded.
            failTrack(item);
            return;
        }
        // A new player per track; releasePlayer above has freed the previous one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the track plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        try {
            if (item.isAsset()) {
                // openFd throws for a compressed asset. That IOException is caught below and fails
                // the track.
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item));
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                }
                remoteSource = false;
            } else {
                // A downloaded track plays from its cached file.
                String cachedFile = item.isDownloadable() ? AudioCacheService.findCachedFile(item.uri) : null;
                mediaPlayer.setDataSource(cachedFile != null ? cachedFile : item.uri);
                // A track counts as remote only when no cached file is used and the uri is an
                // http(s) URL.
                remoteSource = (cachedFile == null) && item.isShareableUrl();
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack(item);
            return;
        }
        // onPrepared runs later on this looper, so the state is already Preparing when it checks
        // it.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
    }

    private String assetPath(AudioItem item) {
        // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; with no folder, the uri
        // alone is used.
        String folder = playlist.folder;
        if ((folder == null) || folder.isEmpty()) {
            return item.uri;
        }
        return folder + "/" + item.uri;
    }

    private void startPlayback() {
        // Playback starts even if the focus request is denied.
        requestAudioFocus();
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    private void resumePlayback() {
        if (prepared) {
            startPlayback();
        } else {
            // An unprepared track goes back to Preparing, so onPrepared starts it.
            setState(PlayerState.Preparing);
        }
    }

    private void pausePlayback() {
        // While preparing, only the state changes; onPrepared then leaves the track paused. A
        // stopped or already paused player is left alone.
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing && mediaPlayer != null) {
            setState(PlayerState.Paused);
        }
    }

    private void stopPlayback() {
        clearPendingPlay();
        releasePlayer();
        abandonAudioFocus();
        shouldResume = false;
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // The service stops only for the start ids it has received so far.
        stopSelfResult(lastStartId);
    }

    private void failTrack(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Example: title "" and uri "x.mp3" give "x.mp3"; a null item gives "".
        String name = (item == null) ? "" : ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
        broadcastError(getString(R.string.unable_to_play_track, name));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        remoteSource = false;
    }

    private void requestAudioFocus() {
        if (!hasAudioFocus && (audioManager != null)) {
            // The stored flag follows the grant result, so a denied request is tried again on the
            // next start.
            hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonAudioFocus() {
        if (hasAudioFocus && (audioManager != null)) {
            audioManager.abandonAudioFocus(focusListener);
        }
        hasAudioFocus = false;
    }

    private void setState(PlayerState newState) {
        // A broadcast goes out even when the state has not changed.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that PLAY, PREV, NEXT and the end of a track work on. A track already
     * playing goes on; the playlist's state follows it only when its current item is that track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A replaced playlist is marked Stopped, so it does not keep reporting playback.
        if ((playlist != null) && (playlist != newPlaylist)) {
            playlist.state = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // Example: if the new playlist's current item has the playing uri, it shows Playing;
            // otherwise it shows Stopped.
            newPlaylist.state = AudioItem.isSame(newPlaylist.getCurrentItem(), currentItem) ? state : PlayerState.Stopped;
        }
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current track comes over the network rather than from the app or a file. */
    public boolean isStreaming() {
        // A stopped service reports false even though remoteSource may still be set.
        return remoteSource && (state != PlayerState.Stopped);
    }

    /** True once the current track is prepared, so its position and duration are known. */
    public boolean isTrackLoaded() {
        return prepared && (mediaPlayer != null) && (state != PlayerState.Stopped);
    }

    /** Position in ms, or -1 when no track is loaded. */
    public int getPosition() {
        if (!isTrackLoaded()) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /** Duration in ms, or -1 when no track is loaded or it has none (a live stream). */
    public int getDuration() {
        if (!isTrackLoaded()) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        // MediaPlayer reports a non-positive duration for a live stream; it is mapped to -1.
        return duration > 0 ? duration : -1;
    }

    /** Moves a loaded track to the position; before it is loaded, the position is where it starts. */
    public void seekTo(int position) {
        if (isTrackLoaded()) {
            mediaPlayer.seekTo(position);
        } else {
            // Kept in startPosition and applied once by onPrepared, then reset to 0.
            startPosition = position;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track being played (its file name when it has no title), the title a
     * waiting PLAY named, or "" when stopped.
     */
    public String getNowPlayingText() {
        // Checks run in order: stopped, then a waiting PLAY, then the current item.
        if (state == PlayerState.Stopped) {
            return "";
        }
        if (pendingPlaylistId != null) {
            return pendingTitle != null ? pendingTitle : "";
        }
        if (currentItem == null) {
            return "";
        }
        if ((currentItem.title != null) && !currentItem.title.isEmpty()) {
            return currentItem.title;
        }
        String uri = currentItem.uri != null ? currentItem.uri : "";
        // Example: "a/b/song.mp3" gives "song.mp3". A uri without '/' is returned whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes default to OFF and SEQUENTIAL. setRepeatMode then changes
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
