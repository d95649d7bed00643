/*
 * Starts three IntentService playlist managers with action intents, records the local broadcasts
 * they send back, and also checks the saved file format and the loader's rules. start builds one
 * service, stores the action and extra prefixes that intent and the receiver read, and registers a
 * receiver that appends each broadcast to events as its short name, followed by ":STATUS" when a
 * status extra is set. run clears events, delivers one intent, idles the service's worker looper
 * and then the main looper, and returns a copy of what arrived. start has to run before intent or
 * run, because both read service, actions and extras.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers driven through their intents, and the loader's file rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefixes from which the managers' action and extra names are built.
     */
    private static final String ILYAS = "com.mivorio.dangdutngomongapikapik.ilyasmusik.";
    private static final String EXAMPLE = "com.mivorio.dangdutngomongapikapik.exampleaudio.";
    /**
     * The URIs expected as the first four entries after the shipped resource arrays are expanded.
     */
    private static final String[] SHIPPED = {"tone_a.wav", "tone_b.wav", "http://localhost:8000/song.mp3", "http://localhost:8000/live"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver registered in start, and cleared at the start of each run.
     */
    private final List<String> events = new ArrayList<>();
    private IntentService service;
    private String actions;
    private String extras;

    @Test
    public void expandSaveLoadRoundTripThroughIntents() {
        // The same round trip runs against all three managers; each gets its own action prefix and
        // the static setter and getter for the playlist it holds.
        roundTrip(Audio600211_PlaylistManager.class, ILYAS + "Audio600211.PlaylistManager.", ILYAS + "PlaylistManager.extra.",
                Audio600211_PlaylistManager::setCurrentPlaylist, Audio600211_PlaylistManager::getCurrentPlaylist);
        roundTrip(Audio555501_PlaylistManager.class, ILYAS + "Audio555501.PlaylistManager.", ILYAS + "PlaylistManager.extra.",
                Audio555501_PlaylistManager::setSharedPlaylist, Audio555501_PlaylistManager::getSharedPlaylist);
        roundTrip(Audio555498_PlaylistManager.class, EXAMPLE + "Audio555498.PlaylistManager.", EXAMPLE + "PlaylistManager.extra.",
                Audio555498_PlaylistManager::setCurrentPlaylist, Audio555498_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Sets an empty playlist that carries only an author and expands it from resource arrays. It
     * checks that a waiting player picks up the result at track 1, then saves the playlist, clears
     * the manager's copy, loads the file back and compares URIs and title.
     */
    private void roundTrip(Class<? extends IntentService> type, String actionPrefix, String extraPrefix,
                           Consumer<Playlist> set, Supplier<Playlist> get) {
        start(type, actionPrefix, extraPrefix);
        Playlist empty = new Playlist.Builder("round/trip", "Round trip").build();
        empty.author = "An author";
        set.accept(empty);
        // EXPAND takes the file name plus the resource ids of four parallel arrays; the same
        // Audio600211 arrays are used for every manager.
        Intent expand = intent("EXPAND", "list.json");
        expand.putExtra(extras + "FILES_RES_ID", R.array.Audio600211_track_files);
        expand.putExtra(extras + "TITLES_RES_ID", R.array.Audio600211_track_titles);
        expand.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio600211_track_descriptions);
        expand.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio600211_track_types);
        // A PLAY of the second track waits for the playlist, which this EXPAND hands the player.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(player.getPlayAction());
        play.putExtra(ILYAS + "extra.PLAYLIST_ID", "round/trip");
        play.putExtra(ILYAS + "extra.TRACK_INDEX", 1);
        play.putExtra(ILYAS + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expand, 0));
        // The PLAY is delivered before the EXPAND runs, so the player has to hold the request
        // until the expanded playlist arrives.
        player.onStartCommand(play, 0, 1);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand));
        Playlist expanded = get.get();
        // Same instance: the player holds the very object the manager holds.
        assertSame(expanded, player.getPlaylist());
        // The track index requested in the PLAY intent is applied to the expanded playlist.
        assertEquals(1, expanded.getCurrentIndex());
        // The feed entry became its episodes (none when no media server runs on port 8000).
        assertEquals(Arrays.asList(SHIPPED), uris(expanded).subList(0, 4));
        // No feed entry survives expansion as a FEED track.
        for (int i = 0; i < expanded.size(); i++) {
            assertNotEquals(AudioItem.TrackType.FEED, expanded.getItem(i).type);
        }
        // The author set on the empty playlist is carried through expansion.
        assertEquals("An author", expanded.author);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "list.json")));
        // Clearing the manager's playlist makes the LOAD that follows build it from the file
        // rather than reuse the one in memory.
        set.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "list.json")));
        assertEquals(uris(expanded), uris(get.get()));
        // The title comes from the playlist built in this method, not from the resources.
        assertEquals("Round trip", get.get().title);
    }

    @Test
    public void loadRules() throws Exception {
        start(Audio600211_PlaylistManager.class, ILYAS + "Audio600211.PlaylistManager.", ILYAS + "PlaylistManager.extra.");
        Playlist playlist = new Playlist.Builder("rules", "Rules")
                .addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"a"}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "rules.json");
        File file = new File(app.getFilesDir(), "rules.json");
        String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved file is a timestamp line followed by the JSON; this keeps the JSON so the
        // header can be rewritten with chosen ages.
        String json = body.substring(body.indexOf('\n') + 1);
        // One day is 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000L;

        Files.write(file.toPath(), ((System.currentTimeMillis() - 2 * day) + "\n" + json).getBytes(StandardCharsets.UTF_8));
        // A file two days old is refused as STALE, while the half-day-old file below loads, so the
        // default maximum age lies between 12 and 48 hours.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(intent("LOAD", "rules.json")));
        Intent anyAge = intent("LOAD", "rules.json");
        // A maximum age of 0 accepts a file of any age.
        anyAge.putExtra(extras + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(anyAge));
        Files.write(file.toPath(), ((System.currentTimeMillis() - day / 2) + "\n" + json).getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "rules.json")));
        assertEquals("rules", Audio600211_PlaylistManager.getCurrentPlaylist().id);

        // A missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(intent("LOAD", "missing.json")));
        // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(intent("LOAD", "")));
        // A header that is not a number, and below it a fresh header followed by cut-off JSON, are
        // both reported as ERROR_LOADING.
        Files.write(file.toPath(), "yesterday\n{".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(intent("LOAD", "rules.json")));
        Files.write(file.toPath(), (System.currentTimeMillis() + "\n{\"id\":").getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(intent("LOAD", "rules.json")));

        // The CANCEL is delivered without run, and run clears events before the LOAD, so only the
        // LOAD's broadcast is checked: it reports the cancellation, and readStatus returns the
        // same status.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(intent("LOAD", "rules.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio600211_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledExpandReportsOnce() {
        start(Audio555501_PlaylistManager.class, ILYAS + "Audio555501.PlaylistManager.", ILYAS + "PlaylistManager.extra.");
        Audio555501_PlaylistManager.setSharedPlaylist(new Playlist.Builder("cancel", "Cancel").build());
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(intent("EXPAND", "cancel.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio555501_PlaylistManager.readStatus(app));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("json/id", "Json title");
        builder.author = "Author";
        builder.description = "Description";
        builder.imageUrl = "http://127.0.0.1/image.png";
        builder.link = "http://127.0.0.1/";
        builder.ownerClassName = Audio600211.class.getName();
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.addTracks(new String[]{"a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"A", "B", "Live"}, new String[]{"a", "b", "live"}, new String[]{"asset", "file", "stream"}).build();
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "1999";
        saved.setCurrentIndex(2);
        saved.state = AudioService.PlayerState.Paused;
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(app, "json.json");
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "json.json").toPath());
        // The first line of the file is the writer's timestamp written in decimal.
        assertEquals(Long.toString(writer.timestamp), lines.get(0));

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // Reading takes two steps: readHeader opens the named file and yields its timestamp, then
        // readPlaylist parses the playlist.
        reader.readHeader(app, "json.json");
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist read = reader.readPlaylist(app);
        // folder reads back equal to the id, and loadMode reads back as AUTOMATIC, though the
        // builder set neither; the state and the current index of 2 are kept.
        assertEquals(Arrays.asList("json/id", "Json title", "json/id", "Author", "Description", "http://127.0.0.1/image.png",
                        "http://127.0.0.1/", Audio600211.class.getName(), "AUTOMATIC", "SHUFFLE", "ALL_TRACKS", "Paused", "2"),
                Arrays.asList(read.id, read.title, read.folder, read.author, read.description, read.imageUrl, read.link,
                        read.ownerClassName, read.loadMode.name(), read.shuffleMode.name(), read.repeatMode.name(),
                        read.state.name(), Integer.toString(read.getCurrentIndex())));
        assertEquals(saved.size(), read.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i);
            AudioItem b = read.getItem(i);
            assertEquals(Arrays.asList(a.uri, a.title, a.description, a.artist, a.album, a.year, a.type),
                    Arrays.asList(b.uri, b.title, b.description, b.artist, b.album, b.year, b.type));
        }
        // An artist that was never set reads back as null, not as an empty string.
        assertNull(read.getItem(0).artist);
        assertTrue(read.hasSameOrder(saved));
        assertTrue(read.isSameAs(saved));
    }

    private void start(Class<? extends IntentService> type, String actionPrefix, String extraPrefix) {
        // The service is created but not started; each intent reaches it through a direct
        // onStartCommand call.
        service = Robolectric.buildService(type).create().get();
        actions = actionPrefix;
        extras = extraPrefix;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each of the five result names is registered as the action prefix, then "broadcast.",
        // then the name, under the default category.
        for (String name : new String[]{"PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extras + "STATUS");
                // Strips the prefix and "broadcast." to leave the short name, so a stale file is
                // recorded as "PLAYLIST_NOT_LOADED:STALE".
                String name = intent.getAction().substring((actions + "broadcast.").length());
                events.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent for the running service's class. A null file name leaves the
     * FILENAME extra out, as for CANCEL.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(actions + "action." + action, null, app, service.getClass());
        if (filename != null) {
            intent.putExtra(extras + "FILENAME", filename);
        }
        return intent;
    }

    /** Starts the service with the intent, lets its worker finish, and returns the broadcasts. */
    private List<String> run(Intent intent) {
        events.clear();
        service.onStartCommand(intent, 0, 1);
        // Reads IntentService's private worker looper by reflection so that its queued work can be
        // run to completion.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        ((ShadowPausedLooper) shadowOf(looper)).idle();
        // Idled after the worker because LocalBroadcastManager delivers broadcasts from the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so that the next clear of events does not empty the list returned here.
        return new ArrayList<>(events);
    }

    /**
     * Lists getUri for each index in playlist order.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
