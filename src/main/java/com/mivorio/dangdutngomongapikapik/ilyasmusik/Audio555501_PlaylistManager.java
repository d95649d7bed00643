/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current Playlist in a static field that other code reads and writes through
 * getSharedPlaylist and setSharedPlaylist. Each step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any Context without a service instance. Results go out as local
 * broadcasts, and failures go through broadcastError, which carries the status name. A CANCEL
 * intent is acted on in onStartCommand, where it flags the service and cancels the current loader
 * or expander. Expanding works on the shared playlist, so it needs an earlier load or
 * setSharedPlaylist call.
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

public class Audio555501_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared across the process; replaced after
   * a successful load or expand.
   */
  private static Playlist sharedPlaylist = null;
  /**
   * Set only by a CANCEL intent and never cleared within an instance, so any LOAD or EXPAND that
   * this instance handles afterwards reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * this on the worker thread.
   */
  private volatile Playlist.Builder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the loader of the most recent load or save, so a cancel or onDestroy can stop whichever
   * one is current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio555501_PlaylistManager()
  {
    super("Audio555501_PlaylistManager");
  }

  /**
   * The max age set here overrides the one-day default (86400000 ms) that onHandleIntent uses when
   * the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.LOAD", null, context, Audio555501_PlaylistManager.class);
    intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 disables the staleness check
    intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Age is the load start time minus the header timestamp. With maxAge 86400000 and a header
   * written 90000000 ms before the load, age 90000000 exceeds maxAge, so the status becomes STALE
   * and the tracks are never read. A negative age, meaning a timestamp later than now, is also
   * treated as stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        long startLoadTime = System.currentTimeMillis();
        // The header is read on its own first, so the staleness check can run before the rest of
        // the file is parsed.
        this.loader.readHeader(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
          long age = startLoadTime - this.loader.timestamp;
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    // Returns null when the load was cancelled, failed or stale; only a cancel leaves the status at
    // LOADING.
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. The stored value is always written with name()
   * in setStatus, so valueOf can read it back.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Every action and broadcast string begins with this prefix; the extra keys use a different
   * prefix without the Audio555501 segment.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException ends with ERROR_SAVING and an
   * ERROR broadcast. It replaces this.loader with a saving loader, so a CANCEL during the save
   * targets it.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean saved = false;
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null)
        try {
          this.loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          Intent intent = new Intent();
          intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
          ex.printStackTrace();
        }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus update)
  {
    this.status = update;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", update.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads this.status, so each caller sets the failure status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Compares against the stored preference, not the instance field.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if (status == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  /**
   * EXPANDING counts as loading too.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }

  /**
   * EXPANDING also counts as saving.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every result path sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a pending or running load has its state forced to
    // CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
      if ((this.loader.isPending()) || (this.loader.isRunning())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && (
      (this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.LOAD".equals(action)) {
        // Stored first, so isLoading is true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        String playlistId = null;
        // A missing or empty file name fails at once without touching the loader.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, playlistId);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Any cancel flag turns the outcome into CANCELLED_LOADING, even when a playlist was
          // read. An expander cancelled by an earlier EXPAND in the same instance also counts.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            // A null result leaves STALE, NOT_FOUND, ERROR_LOADING or LOADING in the status, and
            // the NOT_LOADED broadcast carries that name.
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Set before sending, so receivers can fetch it with getSharedPlaylist.
              sharedPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            } else {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, playlistId);
          }
        }
      } else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // An absent resource id extra reads as 0.
          int filesResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing file name still passes here, and savePlaylist
          // then ends with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (this.cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder keeps the old id, title, author, description, image URL and link, and
              // tracks are added from the four resource arrays.
              this.expander = new Playlist.Builder(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                this.expander.author = playlist.author;
                this.expander.description = playlist.description;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.link = playlist.link;
                expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build because a cancel from the main thread can arrive while the tracks
          // are being added.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Status and AudioService are updated before the shared playlist is replaced and the
            // broadcast is sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            sharedPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, saveFilename);
          } else if (!this.cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no shared playlist, the error broadcast carries no playlist id.
          playlistId = null;
          expandedPlaylist = null;
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again and uses whatever playlist is shared at this point.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.PlaylistManager.extra.FILENAME"));
      }
      // Cancellation is handled in onStartCommand
      else if (!"com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here on the main thread because an intent passed to onHandleIntent only runs after
    // the work queued before it, too late to stop that work.
    if ((intent != null) && ("com.mivorio.dangdutngomongapikapik.ilyasmusik.Audio555501.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // super.onStartCommand still queues this CANCEL intent, and onHandleIntent ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
