/*
 * Drives one audio screen. It shows a fixed playlist in a RecyclerView, sends play, pause, seek
 * and track changes to a bound AudioService, and keeps each row's download state in step with a
 * bound AudioCacheService. The playlist either comes straight from resource arrays or, when
 * expandable, from the Audio600211_PlaylistManager service, which returns it through its static
 * current playlist and a local broadcast; PlaylistManagerReceiver then runs syncServicePlaylist,
 * setupAdapter and bindPlaybackState. onStart binds both services and registers four local
 * receivers, and onStop unbinds the player and removes the receivers, so updates reach the screen
 * only while it is started. Player state comes back through AudioServiceReceiver broadcasts and
 * the one-second progressUpdater, while CacheSyncTask reconciles cache statuses in the background.
 * Track info runs from a context menu entry through progress dialog 3, a metadata task and
 * showTrackInfo to info dialog 2.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and as PlaylistAdapter's row-click and
 * context-menu callback, so row taps and long presses all end in methods of this class.
 */
public class Audio600211
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  /**
   * Item whose track info is being fetched. It is set from the context menu, read by
   * onPrepareDialog for dialog 3, and saved across recreation so the lookup restarts afterwards.
   * It is cleared when a lookup ends or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Display-name id from DisplayNames, read once in onCreate while it is still -1. The share
   * actions use it when no track can be named.
   */
  int listeningSource = -1;

  /**
   * Last text given to the title view. It is kept even when the view is missing, so it survives in
   * the saved state and can be compared with the no-track string.
   */
  private String statusText;

  /**
   * Ringtone request waiting for a permission answer, paired with the track index below. A value
   * of -1 in both means nothing is pending, and the two are set and cleared together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * One Toast reused by showToast, so a new message replaces the text on screen instead of
   * queueing another toast.
   */
  private Toast toast = null;
  private boolean shareEnabled = true;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retaining;
  /**
   * Starts at a fixed color value. applyToolbarColor replaces it with the color for buttons, time
   * labels and active mode indicators.
   */
  private int controlColor = -536870913;
  /**
   * Color for mode indicators that are off. applyToolbarColor derives it from the toolbar theme
   * and controlColor.
   */
  private int indicatorColor = -536870913;
  private int toolbarColor;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Holds the result of bindService, so it turns true as soon as the bind is accepted, before
   * cacheService is set.
   */
  private boolean cacheBound;
  /**
   * Marks a player bind in progress, so onStart and playTrack do not bind the connection twice.
   * onStop clears it together with the unbind.
   */
  private boolean bindRequested = false;
  /**
   * The one running cache sync. startCacheSync cancels it before starting a new one, and onStop
   * cancels it.
   */
  private CacheSyncTask cacheTask;
  /**
   * These four flags gate the ringtone, notification and alarm menu entries and the share entry.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareButtonEnabled = true;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy. Most uses check it for
   * null or go through isPlayingCurrent, because a user action can arrive before the bind
   * completes.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * The same object as cacheService, typed as AudioCacheControl for the adapter. It is nulled when
   * the cache service disconnects.
   */
  private AudioCacheControl cacheBinder;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Local broadcasts only: all four receivers register here, so they hear only intents sent within
   * this app's process.
   */
  private LocalBroadcastManager broadcastManager;
  private static boolean initialFlag = true;
  /**
   * When set, track 0 starts once both the playlist and the service are ready.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once, by whichever of onServiceConnected or setupAdapter first finds both the playlist and the
   * service present.
   */
  private int autoPlayTrack = -1;
  /**
   * The screen's playlist. onServiceConnected may replace it with the service's equal playlist, so
   * both then share one object with one current index and state.
   */
  private Playlist playlist;
  /**
   * Whether the playlist comes from the manager service instead of straight from resources. It
   * decides loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable = false;

  /**
   * Track-info dialog state. setStreamTrackInfo or the metadata callback fills it, onPrepareDialog
   * reads it, and it is kept in the saved state so the dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo = false;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog. It is read from the dialog's ScrollView when state is
   * saved and reapplied after the next layout.
   */
  int trackInfoScrollY = 0;
  /**
   * Content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it each time the dialog
   * is shown.
   */
  private View trackInfoView;

  /**
   * These views are looked up lazily and cached. titleView is nulled in playTrack and onStop so
   * the next update looks it up again.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Flipped by the blinker on each tick.
   */
  private boolean textVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted from metadata callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Records a refresh animation requested before the menu item exists; onCreateOptionsMenu replays
   * it.
   */
  private boolean refreshing;
  /**
   * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
   */
  private boolean needRefresh;
  private MenuItem refreshItem;
  /**
   * Screen rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Compared with a stream's uri by isNewHtml. volatile makes a write on one thread visible to
   * reads on the others.
   */
  volatile String lastHtml;
  /**
   * Player connection, bound in onStart or playTrack and unbound in onStop.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The binder exposes the service through service.get(), which can yield null; the null
      // checks that follow allow for that.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // Refreshes the seek bar, times and title before the playlist checks below.
      bindPlaybackState();
      // A paused service on this playlist makes the current time blink, as the Paused broadcast
      // would have while the screen was unbound.
      if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a non-empty playlist with the same tracks, playback continues and
        // the screen adopts that object. A service holding a different non-empty playlist is left
        // alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // Once the screen adopts the service's object, index changes made on either side are
            // seen by both.
            playlist = servicePlaylist;
            // Position 0 and no resume, so the next play starts the track from its beginning.
            audioService.startPosition = 0;
            audioService.setShouldResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, takes this screen's list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setShouldResume(false);
        }
        // A pending autoplay from the launching intent runs here when the playlist was ready
        // before the service connected; setupAdapter covers the opposite order.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; audioService keeps its value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // Same binder pattern as the player. cacheBinder is the same object, typed for the adapter.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBinder = cacheService;
      cacheBound = true;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // An adapter created before the bind was given a null cache control, so it receives the real
      // one here.
      if (adapter != null)
        adapter.setCacheControl(cacheBinder);
      // The data file is selected before the cache is loaded. The load's LOADED broadcast starts
      // another sync through AudioCacheServiceReceiver.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadCache("Audio600211_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Clears cacheBinder, but cacheService keeps its last value.
      cacheBound = false;
      cacheBinder = null;
    }
  };

  /**
   * Each blinker tick flips the current-time label; stopBlinking leaves the label visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Example: with textVisible false the label is hidden and the flag becomes true, so the
        // next tick shows it again.
        if (textVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        textVisible = !textVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time label, then schedules itself again after 1000 ms only while
   * the service is playing. A pause ends the loop, and bindPlaybackState restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService == null) || (seekBar == null)) {
        return;
      }
      int position = audioService.getPosition();
      // The service reports -1 when it has no position. The bar then receives -1 as is and the
      // label reads 0:00.
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the share text "title (artist, album, year)", leaving out empty parts. Example: title
   * A, no artist, album B, year 2000 gives "A (B, 2000)". Shareable URLs are appended after a
   * space. With no title, the URI alone is used, and with neither the result is empty.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // With no artist, album or year, the bare title is used without brackets.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          // Example: artist X, album Y and year 1999 give "T (X, Y, 1999)"; an artist alone gives
          // "T (X)".
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            // With no artist and no album, only the year goes in the brackets, as in "T (1999)".
            if (hasYear)
              details = details + year;
          }
          else
          {
            // An album without an artist gives "T (Y)" or "T (Y, 1999)".
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // Shareable items get a space and their uri after the title text.
        text = audioItem.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      }
      else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
      {
        text = audioItem.uri;
      }
    }
    // Nothing to name gives "", so the callers fall back to the app's name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * The request code maps to a ringtone type: 1 gives the ringtone, 2 the notification sound and 3
   * the alarm sound. The pending pair is stored first so the permission callbacks can finish the
   * request. It is cleared on every final outcome, so a stale request is never replayed.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    // Stored before any check, so the rationale dialog and the permission callback can both read
    // the request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog comes first only when the system says one should be shown; otherwise
      // the request goes to the system at once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            // Only the positive button asks the system for the permission again.
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRequestCode doubles as the permission request code, so
              // onRequestPermissionsResult can map it back to a ringtone type.
              ActivityCompat.requestPermissions(Audio600211.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult, which calls setRingtone and clears the
      // pending request.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // The storage permission is already held, so the ringtone is set now. An unknown code does
    // nothing.
    switch (requestCode)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist if it is no older than maxAgeMillis.
   * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
   * 86400000 ms (one day), or 0 when track info is being shown or fetched.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.action.LOAD", null, this, Audio600211_PlaylistManager.class);
    intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio600211_playlist.json");
    intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info dialog fields for a stream. With stats, the title becomes the item title, two
   * line separators and the current song. The stats text lists status, current and unique
   * listeners, peak, maximum and bitrate on five lines.
   */
  private void setStreamTrackInfo(AudioItem audioItem, StreamStats streamStats)
  {
    String shoutcast;
    // This is a reference comparison, so only the very object returned by StreamStats.empty()
    // counts as no data.
    if ((streamStats != null) && (streamStats != StreamStats.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = streamStats.getCurrentSong().length() > 0 ? audioItem.title + separator + separator + streamStats.getCurrentSong() : audioItem.title;
      shoutcast = new StringBuilder()
          .append(getString(streamStats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, streamStats.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, streamStats.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, streamStats.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared so the dialog hides those sections for streams.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Ends a lookup and shows its result. The callbacks may run off the UI thread, so the dialog
   * work is posted to handler.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats)
  {
    // Cleared before the post, so a state save in between does not restart the lookup.
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is shown with the fresh fields.
          removeDialog(3);
          setStreamTrackInfo(audioItem, streamStats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
  }

  // Runs CacheSyncTask anew, so the cache items and the rows follow the files and the player.
  private void startCacheSync()
  {
    // Without the cache service there is nothing to reconcile.
    if (this.cacheService == null)
      return;
    // Cancelling the old task means only the newest sync's result redraws the rows.
    if (this.cacheTask != null)
      this.cacheTask.cancel(true);
    this.cacheTask = new CacheSyncTask();
    this.cacheTask.activity = this;
    this.cacheTask.execute();
  }

  // The track-info steps for the separate callback classes (Audio600211_StreamStatsCallback,
  // _TrackDetailsCallback, _ItemTrackInfo, _TrackInfoError and their Audio555501 twins).
  static void onStreamStats(Audio600211 audio, AudioItem audioItem, StreamStats streamStats)
  {
    audio.showTrackInfo(audioItem, streamStats);
  }

  /**
   * Clears the lookup state without showing a dialog.
   */
  static void endTrackInfoLookup(Audio600211 audio)
  {
    audio.pendingTask = null;
    audio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Audio600211 audio)
  {
    audio.trackInfoScrollY = 0;
  }

  // Removing dialog 2 makes the next showDialog(2) build it again with the new fields.
  static void resetTrackInfoViews(Audio600211 audio)
  {
    audio.removeDialog(2);
  }

  /**
   * SHUFFLE tints the shuffle button with the control color and SEQUENTIAL with the dimmer
   * indicator color. Any other mode gets the default icon and the indicator color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null)
      return;
    int color;
    switch (shuffleMode)
    {
    case SEQUENTIAL:
      shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = this.indicatorColor;
      break;
    case SHUFFLE:
      color = this.controlColor;
      break;
    default:
      shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's. It then redraws the
   * indicator, stores the mode under PLAYLIST_MODE for loadShuffleMode, and shows message if it is
   * non-empty.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When both playlists already share the same order, as when they are one object, the first
      // shuffle already covered the service's list, so it is not shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a loadShuffleMode call right after sees the new mode.
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF and ONE_TRACK differ in both icon and color; ALL_TRACKS uses the plain repeat icon with
   * the control color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView == null)
      return;
    int color;
    switch (repeatMode)
    {
    case OFF:
      repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = this.indicatorColor;
      break;
    case ONE_TRACK:
      repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = this.controlColor;
      break;
    case ALL_TRACKS:
      repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      // This primary-color filter is replaced by the SRC_IN control-color filter set after the
      // switch.
      repeatView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
      color = this.controlColor;
      break;
    default:
      repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies a repeat mode to the service and the playlist, redraws the indicator, and stores the
   * mode under REPEAT_MODE for loadRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", repeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One click listener serves both buttons, so it tells them apart by the which argument. The
   * cancel listener covers the back key and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only when playing is true and the service plays this playlist, otherwise play.
   * When both views exist, exactly one of them is visible.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrent());
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  // Checks whether the given cached file name points to an existing file.
  private boolean cachedFileExists(String fileName)
  {
    // Null or empty names are rejected before the service builds a path.
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }

  /**
   * True for a non-null value that differs from lastHtml. While lastHtml is null, any non-null uri
   * counts as new.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastHtml));
  }

  /**
   * Stores the pending ringtone request and, on OK, opens the system screen where the user lets
   * this app write settings. Its result returns to onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package uri makes the settings screen open for this app alone.
          localIntent.setData(Uri.parse("package:com.mivorio.dangdutngomongapikapik.ilyasmusik"));
          startActivityForResult(localIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the audio service, keeping the track that is currently playing.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // ensureInitialized runs before the comparisons below.
        Playlist.ensureInitialized();
        // An identical service playlist skips the index fixing. A service playlist that is not
        // even the same as the new list is left untouched, and the new list is not handed over.
        if (!servicePlaylist.isIdentical(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is trusted only when its item matches the service's current item.
          // Otherwise the current item is searched for in the new list, first as an item, then by
          // uri.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              // Example: if the service's current item sits at index 5 of the new list,
              // newPlaylist's current index becomes 5. If it is not found, index stays -1, which
              // isValidIndex rejects.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes over the service's player state.
        newPlaylist.state = this.audioService.getState();
      }
      // Reached when the service had no playlist, held an identical one, or held one that is the
      // same as the new list.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Colors the player controls. A color of -1 derives the control color as the contrast to the
   * toolbar theme's background; any other value is used as is. The indicator color is a secondary
   * contrast of the same background, or the control color when no toolbar theme is set.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
      // Without a toolbar theme, a -1 leaves controlColor at its previous value.
      if (themeId != 0)
      {
        color = ThemeUtils.getContrastingColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int toolbarThemeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
      this.indicatorColor = ThemeUtils.getSecondaryContrastingColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId), this.controlColor);
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.controlColor);
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(this.controlColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(this.controlColor);
  }

  /**
   * Runs only after the storage permission is granted. Live streams cannot be used as a ringtone,
   * and the ringtone type needs a telephony device. The service reports back through
   * SetRingtoneReceiver broadcasts.
   */
  private void setRingtone(int trackIndex, int type)
  {
    // Any storage state other than "mounted" ends in a toast that names the ringtone type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(trackIndex))
          localAudioItem = playlist.getItem(trackIndex);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          // Live items cannot become a sound of any type.
          if (localAudioItem.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isCellular()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, its playlist folder and the ringtone type.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", type);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(time);
  }

  /**
   * Selects index in this playlist, hands the playlist to the service and starts it with a play
   * intent carrying the index. An index with no adapter item does nothing.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? localPlaylistAdapter.getItem(index) : null;
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // Position 0 and no resume, so the chosen track plays from its start.
      audioService.setShouldResume(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TRACK_INDEX", index);
      startService(localIntent);
      // Nulling the cached title view makes the next title update look the view up again.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // bindRequested stops onStart from binding a second time.
        bindService(localIntent, this.playerConnection, BIND_AUTO_CREATE);
        return;
      }
      // When already bound, the UI is refreshed now instead of in onServiceConnected.
      bindPlaybackState();
    }
  }

  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Any type but the ringtone, notification and alarm kinds throws.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is kept even when the view is missing, so it can be saved and compared later.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView) findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Makes a new playlist descriptor with the stored modes the manager's current playlist, then
   * asks the manager to expand it from the four resource arrays and save it to JSON. The result
   * arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING; both stop the refresh
   * animation started here.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600211_PlaylistManager.class);
    Playlist.Builder localBuilder = new Playlist.Builder(this);
    localBuilder.id = "Audio600211/playlist_998329_781143_600211";
    localBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    localBuilder.shuffleMode = loadShuffleMode();
    localBuilder.repeatMode = loadRepeatMode();
    localBuilder.ownerClassName = getClass().getName();
    Audio600211_PlaylistManager.setCurrentPlaylist(localBuilder.build());
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600211_track_files);
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600211_track_titles);
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600211_track_descriptions);
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600211_track_types);
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio600211_playlist.json");
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It also restores the saved
   * scroll row and runs a pending autoplay when both the playlist and the service exist.
   */
  private void setupAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio600211);
      adapter.setCacheControl(this.cacheBinder);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    // getPreferences is private to this activity and separate from the getPrefs file that holds
    // the modes.
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Autoplay starts only if the service is stopped, or paused on a different playlist, so a
        // paused track of this playlist is not restarted.
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // With nothing pending, the method returns before autoPlayPending is cleared.
        if (!this.autoPlayPending)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF, so the result is null only when no preferences exist. valueOf
   * throws for a stored name that is not a RepeatMode. The null case falls back to the playlist,
   * then the service, then OFF.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Saves the first fully visible row for setupAdapter to scroll back to, or 0 when no row is
   * fully visible. It also saves the playlist's player state and current index.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager == null)
      return;
    int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
      listIndex = 0;
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", listIndex);
        if (this.playlist != null)
        {
          localEditor.putString("playerState", this.playlist.state.name());
          localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }

  /**
   * True when the service plays a playlist with the same tracks as this screen's. Most playback
   * actions and broadcasts take effect only then.
   */
  private boolean isPlayingCurrent()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23, writing system settings needs no runtime grant, so the result is true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager is treated as cellular, so the ringtone option stays available.
   */
  private boolean isCellular()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the menu item present, the action view is expanded now. Otherwise refreshing is set, so
   * onCreateOptionsMenu expands it once the item exists.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.refreshing = false;
      return;
    }
    this.refreshing = true;
  }

  /**
   * Looks the seek bar up again if onStop cleared it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    this.refreshing = false;
  }

  /**
   * Puts the service's state on screen. While this playlist plays, it enables seeking, sets the
   * range, times and title, and starts progressUpdater. Otherwise it disables the bar, shows no
   * track and zero times, stops blinking and redraws the rows.
   */
  private void bindPlaybackState()
  {
    // Looked up on every call, since onStop nulls the field.
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    if ((this.audioService != null) && (isPlayingCurrent()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.isTrackLoaded())
      {
        // The bar's range is the track duration, so progress values and seekTo positions use the
        // same unit.
        this.seekBar.setMax(this.audioService.getDuration());
        // The service's text replaces the title only when the title view is not cached, no title
        // was set, or the no-track text is shown. A title set by a broadcast therefore stays.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getPosition();
        String currentTime;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          currentTime = TimeFormatter.format(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTime(currentTime);
        int duration = this.audioService.getDuration();
        // Example: a duration of -1 shows 0:00 as the total time.
        setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags seek, and only while the service plays this playlist; the label
          // follows the thumb in either case.
          if ((fromUser) && (audioService != null))
          {
            if (isPlayingCurrent())
              audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayControls(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayControls(false);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
    if (localAdapter != null)
      localAdapter.notifyDataSetChanged();
  }

  /**
   * The manager reads the playlist to save from its static current playlist, so that is set before
   * the SAVE intent starts.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.action.SAVE", null, this, Audio600211_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio600211_playlist.json");
    Audio600211_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both indicators are drawn from the stored modes.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  @Override
  public final void onItemClick(int index)
  {
    // A negative index is ignored.
    if (index < 0)
      return;
    playTrack(index);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id selects the action and its item id carries the row index, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(index)))
      return;
    AudioItem localAudioItem = this.playlist.getItem(index);
    if (localAudioItem != null)
    {
      menu.setHeaderTitle(localAudioItem.title);
      // Group 6 is track info, offered only for a row that has an item.
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs a telephony device, matching the check in setRingtone.
    if ((this.ringtoneEnabled) && (isCellular()))
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationEnabled)
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmEnabled)
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareEnabled)
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    // Cache groups 11 to 19, for a remote file while the cache service is bound, as its cache
    // item's status allows.
    if ((this.cacheBound) && (this.cacheService != null) && (localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive()))
    {
      CacheItem cacheItem = this.cacheService.getCacheItem(localAudioItem.uri);
      CacheItem.CacheItemStatus status = cacheItem.status;
      boolean downloading = (status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING);
      // A stopped player keeps the status CacheSyncTask gave its last track.
      boolean active = (this.audioService != null) && (!this.audioService.isStopped());
      boolean playing = active && ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING));
      boolean paused = active && (status == CacheItem.CacheItemStatus.PAUSED);
      // Example: a downloaded item that is paused gets resume, stop, rewind and delete; an item
      // queued for download gets only cancel.
      if (downloading)
        menu.add(13, index, 0, R.string.cache_menu_cancel_download);
      else if ((!cacheItem.downloaded) && (CachePolicy.isDownloadAllowed()))
      {
        menu.add(11, index, 0, R.string.cache_menu_download_and_play);
        menu.add(12, index, 0, R.string.cache_menu_download);
      }
      if ((cacheItem.downloaded) && (!playing) && (!paused))
        menu.add(14, index, 0, R.string.cache_menu_play);
      if (paused)
        menu.add(15, index, 0, R.string.cache_menu_resume);
      if (playing)
        menu.add(16, index, 0, R.string.cache_menu_pause);
      if ((playing) || (paused))
        menu.add(17, index, 0, R.string.cache_menu_stop);
      if (cacheItem.downloaded)
      {
        menu.add(18, index, 0, R.string.cache_menu_rewind);
        menu.add(19, index, 0, R.string.cache_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio600211_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen. Its result code is not used; instead the grant is
    // checked again and the pending request is replayed or dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Transport buttons act on the service. When this playlist is not playing, previous and next
   * only move the playlist's cursor and redraw the rows, so the highlighted row changes without
   * playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrent())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrent())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between the two modes.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
      // step.
      switch (loadRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Group ids set in onCreateContextMenu choose the action, and item ids carry the row. Groups 1
   * to 3 need write-settings access before the storage check, 4 shares, 6 opens track info, and 11
   * to 19 drive the cache.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // Items with id -1 go to the superclass.
    if (index == -1)
      return super.onContextItemSelected(item);
    int group = item.getGroupId();
    if (group != 6)
    {
      switch (group)
      {
      case 1:
        if (this.ringtoneEnabled)
        {
          // Without write-settings access the user is sent to the system screen first, and the
          // request resumes from onActivityResult.
          if (canWriteSettings())
          {
            setRingtoneWithPermission(1, index);
            return true;
          }
          requestWriteSettingsPermission(1, index);
          return true;
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(2, index);
            return true;
          }
          requestWriteSettingsPermission(2, index);
          return true;
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(3, index);
            return true;
          }
          requestWriteSettingsPermission(3, index);
          return true;
        }
        break;
      case 4:
        if (this.shareEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
              String text = buildNowPlayingText(audioItem);
              // An item that yields no text is shared as the listening text with the app's display
              // name.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, DisplayNames.getName(this, this.listeningSource)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      default:
        switch (group)
        {
        case 11:
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(index);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
            {
              // Fresh request codes keep each PendingIntent distinct, because the system matches
              // PendingIntents by request code and intent while ignoring extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = this.playlist;
              String title = audioItem.title;
              // The play intent runs after the download. It names the playlist and the manager
              // prefix and carries a PendingIntent that starts the manager's load of the saved
              // playlist.
              Intent playIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYLIST_ID", currentPlaylist.id);
              playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX", Audio600211_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty()))
                playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TITLE", title);
              Intent loadIntent = Audio600211_PlaylistManager.createLoadIntent(this, "Audio600211_playlist.json");
              playIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null)
              {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // autoplay starts the service.
                if (this.cacheService != null)
                {
                  this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                  // break leaves only the inner switch, so the analytics calls below run and the
                  // method returns true.
                  break;
                }
                Intent downloadIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          return true;
        case 12:
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(index);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
            {
              if (this.cacheService != null)
              {
                // Queued without playback; the unbound path sends DOWNLOAD with autoplay off.
                this.cacheService.queueDownload(audioItem.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          return true;
        case 13:
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
              this.cacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          return true;
        case 14:
        case 15:
          playTrack(index);
          break;
        case 16:
          // Pause acts only on the row that is current in the playlist the service plays.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.startPosition = 0;
            this.audioService.setShouldResume(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
          }
          return true;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.startPosition = 0;
            this.audioService.setShouldResume(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
          }
          return true;
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean changed = false;
            // Rewinding the playing row seeks to 0 and resets its stored position. For any other
            // row, only the stored cache position is reset.
            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setShouldResume(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null)
                this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
              changed = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          return true;
        case 19:
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
              if (this.cacheService != null)
              {
                this.cacheService.deleteFile(audioItem.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
              return true;
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
        }
        // Reached from cases 11, 14 and 15, whose break leaves only the inner switch.
        getEventKey();
        getActivityTitleForAnalytics();
        return true;
      }
    }
    else if (this.playlist != null)
    {
      // For track info, the item is remembered and the progress dialog shown; onPrepareDialog for
      // dialog 3 starts the lookup.
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null)
      {
        this.pendingItem = audioItem;
        showDialog(3);
      }
    }
    return true;
  }

  /**
   * Wires the controls, builds or requests the playlist, and restores dialog state from
   * savedInstanceState. The autoplay index comes from the launching intent.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean gettingTrackInfo = false;
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio600211_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    // Tells the RecyclerView that its own size does not depend on the adapter's contents.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.listeningSource == -1)
      this.listeningSource = DisplayNames.getNameId(this);
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      // A saved item means a lookup was running, so the playlist load below uses a max age of 0.
      this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        gettingTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // A playlist that is already loading reports through the receiver, so it is not requested
    // again.
    if (!Audio600211_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio600211_track_types, R.array.Audio600211_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // Example: a fresh start with no dialog loads with a max age of 86400000 ms, one day.
        loadPlaylist((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built at once from the four resource arrays and shown.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio600211/playlist_998329_781143_600211";
        Playlist.Builder playlistBuilder = builder.fromResources(this, R.array.Audio600211_track_files, R.array.Audio600211_track_titles, R.array.Audio600211_track_descriptions, R.array.Audio600211_track_types);
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        this.playlist = playlistBuilder.build();
        setupAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // Only a fresh start recomputes these values; after recreation the saved values are kept.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio600211_track_types, R.array.Audio600211_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Audio600211_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The hardware volume keys control music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady passes colors.
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs: each id is built here once and reused until removeDialog, while
   * onPrepareDialog fills the dialog on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its sections and
      // scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
    {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops the running lookup, and removing the dialog makes the next track-info
          // request build it fresh.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * When enabled, share is always shown as an action. The refresh item stays only when needRefresh
   * is set, and a refresh started before the menu existed is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareButtonEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshing)
        startRefreshAnimation();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // A lookup still running is cancelled here.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    // The cache service stays bound across onStop and is released only here.
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // Scrolls to the current row only when the service plays this playlist, is not stopped, and
      // the index is valid.
      if (isPlayingCurrent() && !this.audioService.isStopped() && this.playlist.isValidIndex(this.playlist.getCurrentIndex()))
        this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll row is saved before the expansion replaces the list.
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      String text = "";
      // With a track loaded, the share text is the service's now-playing text plus the uri for
      // shareable items. Otherwise buildNowPlayingText describes the current playlist item.
      if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareableUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      // Empty text falls back to the listening text with the app's display name.
      String shareText = text.length() == 0 ? getString(R.string.listening_to, DisplayNames.getName(this, this.listeningSource)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    // Saves the scroll row and player state each time the screen leaves the foreground.
    super.onPause();
    savePlaybackState();
    this.retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section's heading, divider line and text are shown together when its field has text and
    // hidden together otherwise.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (title != null)
        {
          // A missing title shows the no-title text.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            title.setText(this.trackInfoTitle);
          else
            title.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll happens after the new text has been laid out.
            if (sv != null)
              sv.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Starts the lookup for pendingItem: stream stats for live items, and tags read from an
      // asset or over HTTP for the rest. Each started lookup reports back through showTrackInfo or
      // the onMetadata post, and both remove this dialog.
      final AudioItem currentItem = this.pendingItem;
      if (currentItem != null)
      {
        if (currentItem.type.isLive())
        {
          // A live uri equal to lastHtml is not fetched again; it is shown with empty stats.
          if (isNewHtml(currentItem.uri))
          {
            this.pendingItem = currentItem;
            StreamStatsHandler streamHandler = new StreamStatsHandler()
            {
              @Override
              public final void onStreamStats(StreamStats streamStats)
              {
                showTrackInfo(currentItem, streamStats);
              }

              @Override
              public final void onTimedOut()
              {
                // A timeout still shows the info dialog, without stats.
                showTrackInfo(currentItem, null);
              }
            };
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamHandler);
            this.pendingTask = streamMetadataTask;
            streamMetadataTask.execute(new String[] { currentItem.uri });
            return;
          }
          showTrackInfo(currentItem, StreamStats.empty());
          return;
        }
        this.pendingItem = currentItem;
        AudioMetadataTaskHandler metadataHandler = new AudioMetadataTaskHandler()
        {
          @Override
          public final void onMetadata(final String artist, final String album, final String year)
          {
            pendingTask = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  trackInfoTitle = currentItem.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  // A missing year becomes an empty string so the dialog hides the year section.
                  trackInfoYear = year != null ? year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = currentItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
          }

          @Override
          public final void onTimedOut()
          {
            showTrackInfo(currentItem, null);
          }
        };
        // Assets are read through an AssetFileDescriptor under the playlist folder; other items go
        // to HttpMetadataTask with their uri.
        if (currentItem.isAsset())
        {
          LocalMetadataTask localMetadataTask = new LocalMetadataTask(metadataHandler);
          this.pendingTask = localMetadataTask;
          try
          {
            String uri = currentItem.uri;
            // A dialog restored after rotation is prepared before the saved playlist has loaded.
            String folder = this.playlist != null ? this.playlist.folder : "Audio600211/playlist_998329_781143_600211";
            // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; an empty folder opens the uri
            // alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException ioException)
          {
            // An unreadable asset still shows the basic title and description.
            ioException.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(currentItem, null);
                }
              });
            return;
          }
        }
        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(metadataHandler);
        this.pendingTask = httpMetadataTask;
        httpMetadataTask.execute(new String[] { currentItem.uri });
        return;
      }
      // With no item to look up, the progress dialog is removed after this show finishes, and a
      // toast reports it.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Audio600211.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
    }
  }

  /**
   * Each time the menu opens, checks the shuffle and repeat submenu entries that match the stored
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem checkedShuffle = shuffleSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedShuffle != null)
          checkedShuffle.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedRepeat = repeatSubMenu.findItem(checkedId);
        if (checkedRepeat != null)
          checkedRepeat.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 map to the ringtone, notification and alarm types. The pending request is
   * cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults counts as denied.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are reloaded. EXPANDED status expands again, SAVED loads the JSON
    // with a one-day max age, and other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus localPlaylistStatus = Audio600211_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    // Saved only while a lookup runs; onCreate reads it as a lookup to restart.
    if (this.pendingItem != null)
      state.putParcelable("GettingTrackInfo", this.pendingItem);
    state.putString("LastBad7Html", this.lastHtml);
    state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      // The scroll is read from the live view here, since trackInfoScrollY is otherwise updated
      // only when the dialog resets it.
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        this.trackInfoScrollY = sv.getScrollY();
        state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", this.trackInfoTitle);
    state.putString("TrackInfoAlbum", this.trackInfoAlbum);
    state.putString("TrackInfoArtist", this.trackInfoArtist);
    state.putString("TrackInfoYear", this.trackInfoYear);
    state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    state.putString("TrackInfoDescription", this.trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", this.refreshing);
    state.putBoolean("NeedRefreshAction", this.needRefresh);
    state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    state.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // Binds with the START action and player type 0. bindRequested stays true until onStop.
      Intent startIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service stays bound until onDestroy; coming back syncs its items again.
    if (!this.cacheBound)
      this.cacheBound = bindService(new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    else
      startCacheSync();
    // Each receiver is created and registered only when none exists, and onStop unregisters and
    // nulls them, so at most one of each is registered while the screen is started.
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
    }
    // Refreshes the controls from the service's state at the start.
    bindPlaybackState();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Expandable playlists are saved when the screen stops, unless a save is already running.
    if ((this.playlistExpandable) && (!Audio600211_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Only the player connection is unbound here, also while its bind is still pending.
    // Receivers are removed so no updates reach the stopped screen.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Views cached during this start are dropped so the next start looks them up again.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A bgcolor of -1 leaves the control background unchanged; a textcolor of -1 derives the colors
   * from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bgcolor, int textcolor)
  {
    if (bgcolor != -1)
    {
      this.toolbarColor = bgcolor;
      LinearLayout controlFrame = (LinearLayout) findViewById(R.id.music_controls);
      if (controlFrame != null)
        controlFrame.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(textcolor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    // A loaded cache file is brought in line with the files and the player; every other cache
    // change redraws the rows, which show each track's cache state.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.LOADED".equals(intent.getAction()))
        startCacheSync();
      else if ((recyclerView != null) && (recyclerView.getAdapter() != null))
        recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist, so playback of another
   * playlist never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrent())
        return;
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.STATE");
        intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant, since valueOf throws otherwise.
        switch (AudioService.PlayerState.valueOf(stateName))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          // Preparing shows pause and a zero time, with the title taken from the service.
          updatePlayControls(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetSeekBar();
          updatePlayControls(false);
          stopBlinking();
          // Stopping blanks the title unless the no-track text is shown.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          // Playing refreshes the bar and restarts progressUpdater.
          bindPlaybackState();
          updatePlayControls(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayControls(false);
          startBlinking();
          break;
        default:
          break;
        }
        // The cache items follow the player's state (playing, streaming, paused).
        startCacheSync();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track text. A non-empty text while stopped blanks the title,
        // unless the no-track text is shown.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only an ERROR broadcast has an effect here: its message becomes the title.
      if ((!"com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dangdutngomongapikapik.ilyasmusik.broadcast.ERROR".equals(action)))
      {
        String title = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ERROR_MESSAGE");
        if (title != null)
          setTrackTitle(title);
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute. doInBackground reads the activity's fields from the
     * worker thread.
     */
    Audio600211 activity;

    /**
     * Returns whether any cache item changed. With the service present, each cached item's
     * downloaded flag is checked against the caching policy and the file, queued downloads are
     * queued again, stale PLAYING or STREAMING marks become STOPPED, and the current item gets
     * STREAMING, PLAYING or PAUSED. Without the service, only the file checks run.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean cacheAllowed = CachePolicy.isCacheAllowed();
        boolean downloadAllowed = CachePolicy.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // isCurrentItem is always combined with isCurrentPlaylist below, so an item counts as
          // current only while the service plays this playlist.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // Checking isCancelled on each pass lets a newer sync stop this one between items.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  // Example: an item marked downloaded whose file was deleted, or for which
                  // caching is off, is set to not downloaded, and the rows are redrawn.
                  if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  // For status DOWNLOADED without the flag, the flag is set when the file exists;
                  // otherwise the status becomes NONE.
                  if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.cacheService.setDownloaded(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  changed = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                if (downloadAllowed && (status == CacheItem.CacheItemStatus.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLive()))
                    this.activity.cacheService.queueDownload(audioItem.uri);
                }
                else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem)
              {
                CacheItem.CacheItemStatus newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                  else
                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                }
                else
                {
                  // A stopped service leaves the current item's status as it is.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  newStatus = CacheItem.CacheItemStatus.PAUSED;
                }
                this.activity.cacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))
                    continue;
                  this.activity.cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                    continue;
                  if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.cacheService.setDownloaded(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the rows only for a sync that changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // The service receives the new playlist unless the service is missing or holds a different
      // non-empty playlist.
      boolean updateService = true;
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The manager passes the loaded list through its static current playlist, and the stored
        // modes replace the ones it came with.
        Playlist loadedPlaylist = Audio600211_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateModeIndicators();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          bindPlaybackState();
          if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlayerState.Paused))
            startBlinking();
        }
        return;
      }
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When nothing suitable was loaded, the playlist is built again by expanding it from the
        // resources.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED, but without saving, since expandPlaylist already asked
        // the manager to save after expanding.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist expandedPlaylist = Audio600211_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio600211.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
          // effect: it stops the refresh animation.
          switch (PlaylistStatus.valueOf(statusName))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Success and error both show the service's MESSAGE extra as a long toast.
      if (("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action)) || ("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.ERROR".equals(action)))
        Toast.makeText(context, intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
    }
  }
}
