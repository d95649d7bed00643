/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a single process-wide current playlist in a static field. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress without a service instance. Outcomes go out as
 * local broadcasts that carry filename, playlist ID or status extras. EXPAND and SAVE work on the
 * current playlist, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is caught in
 * onStartCommand on the main thread, because a queued intent would wait behind the running one; it
 * flags the loader and expander, and the worker checks them.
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

public class Audio555498_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; replaced after a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it as the outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile; it holds whichever loader ran last, reading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents to
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio555498_PlaylistManager() {
		super("Audio555498_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its header timestamp, instead of using the one-day default.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.LOAD", null, packageContext, Audio555498_PlaylistManager.class);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;	
	}
	
	/**
	 * Reads the header first and reads the full playlist only if it is recent enough; returns null
	 * for a stale, missing, unreadable or cancelled file and leaves the reason in status. A
	 * sufficientlyRecent of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long sufficientlyRecent) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the header read, so the age is measured from the request and not
				// from whenever the read finishes.
				long requestTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled header read leaves the status as LOADING and returns null;
				// onHandleIntent then reports cancellation. A failed one throws.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = requestTime - loader.timestamp;
					// Example: with a limit of 86400000 ms and a header timestamp 90000000 ms
					// before the request, the age is over the limit and the file is STALE; a
					// timestamp later than the request gives a negative age and is also STALE.
					boolean playlistTooOld = sufficientlyRecent > 0 && (playlistAge < 0 || playlistAge > sufficientlyRecent);
					if (playlistTooOld) {
						setStatus(PlaylistStatus.STALE);	
						playlist = null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();		
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Works from any ContextWrapper, so other components can poll progress; with no saved STATUS
	 * entry it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = packageContext.getSharedPreferences("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * Matches the start of every action and broadcast action string in this class, but not the
	 * extra keys, which lack the Audio555498 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.";
	}
	
	/**
	 * Lets other code set the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
	 * an ERROR broadcast with the filename; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy sees this save loader, and it leaves that loader
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}	
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 					
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus called from other components
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so each caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME", filename);	
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper packageContext) {
		return readStatus(packageContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// below uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running read is marked cancelled so
		// the worker reports it as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any check, so isLoading is true for the whole request, including the
				// empty-filename failure path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxPlaylistAge = intent.getLongExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation wins over a result: a playlist read before CANCEL arrived is
					// dropped and not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); 					
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast so that receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME", filename);			
						broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename fails without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, the outer else reports ERROR_EXPANDING with no
				// playlist ID.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = null;
				if (playlist != null) {
					sourcePlaylistId = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String targetFilename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then turns it
					// into ERROR_SAVING.
					boolean savePlaylist = !"".equals(targetFilename) && intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Copies the ID, title and metadata of the source playlist, then adds
							// tracks from the four resource arrays given together to addTracks.
							expander = new Playlist.Builder(playlist.id, playlist.title);
							if (expander != null) {
								String[] trackStrings = resources.getStringArray(filesResId);
								String[] titleStrings = resources.getStringArray(titlesResId);
								String[] descriptionStrings = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypeResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								Playlist.Builder builder = expander.addTracks(trackStrings, titleStrings, descriptionStrings, trackTypeStrings);
								expandedPlaylist = builder.build();
							}				
						}
					}
					// A CANCEL during the build marks the expander cancelled, and any built result
					// is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, as the broadcast below does.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes current before the optional save, which writes this same
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, targetFilename);							
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId); 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if ("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.exampleaudio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dangdutngomongapikapik.exampleaudio.Audio555498.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander that is still pending or running.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
