/*
 * Tests AudioService's playback rules on Robolectric's ShadowMediaPlayer. Every data source
 * reports a 3000 ms duration with no preparation delay, and every created player is recorded.
 * STATE_CHANGED and ERROR broadcasts are collected. play sets a playlist, sends a play intent for
 * one track and idles the main looper. finishTrack then advances the looper clock by one track
 * length, so the shadow player completes and the service picks the next track by the playlist's
 * repeat and shuffle modes.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules playback rests on, through AudioService and the device's (shadowed) MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.";
    private static final String FOLDER = "Audio600211/playlist_998329_781143_600211";
    private static final int LENGTH = 3000;
    private static final String SONG = "http://localhost:8000/song.mp3";

    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay: 3000 ms and 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The newest player is the last one in players, which lets a test reach the player now in
        // use.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions share one receiver; an action ending in ERROR stores the message,
                // and any other stores the state extra.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
    }

    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.Builder builder = new Playlist.Builder(FOLDER, "Tones");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // The arrays run in parallel, one entry per track: two asset tones, then a file URL with
        // an empty title.
        return builder.addTracks(new String[] {"tone_a.wav", "tone_b.wav", SONG}, new String[] {"Tone A", "Tone B", ""},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "file"}).build();
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Advancing the clock by exactly LENGTH lets the 3000 ms track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        play(off, 1);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, off.state);
        finishTrack();
        // With repeat OFF, the end of track 1 moves to 2. The end of track 2 stops playback, and
        // the index stays at 2.
        assertEquals(2, off.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, off.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, off.state);

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        play(one, 1);
        MediaPlayer first = players.get(players.size() - 1);
        finishTrack();
        assertEquals(1, one.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A different last player shows that repeating one track plays it on a new MediaPlayer.
        assertNotSame(first, players.get(players.size() - 1));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        play(all, 2);
        finishTrack();
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0.
        assertEquals(0, all.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled and wrapping: each track plays once before the first comes round again.
        Playlist shuffled = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        play(shuffled, 0);
        Set<Integer> heard = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            heard.add(shuffled.getCurrentIndex());
            finishTrack();
        }
        assertEquals(3, heard.size());
        assertEquals(0, shuffled.getCurrentIndex());

        // Shuffled, no repeat: the picked track (here the last of the order drawn so far) plays
        // first, then each other track once, then playback stops.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
        Playlist picked = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // The shuffle order is read by reflection, and its last entry is started, so the picked
        // track must come first out of order.
        int[] drawn = ReflectionHelpers.getField(picked, "shuffleOrder");
        int pick = drawn[drawn.length - 1];
        play(picked, pick);
        List<Integer> order = new ArrayList<>();
        // The loop ends early if playback stops, so order holds only the tracks actually played.
        for (int i = 0; i < 3 && service.isPlaying(); i++) {
            order.add(picked.getCurrentIndex());
            finishTrack();
        }
        assertEquals(pick, (int) order.get(0));
        assertEquals(3, new HashSet<>(order).size());
        assertTrue(service.isStopped());
        assertTrue(states.contains("Preparing") && states.contains("Playing") && states.contains("Stopped"));
    }

    @Test
    public void trackThatCannotBePlayedIsReported() {
        String broken = "http://localhost:8000/broken.mp3";
        // Setting this URL as a data source throws, so preparing the first track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("not found"));
        Playlist.Builder builder = new Playlist.Builder(FOLDER, "Broken");
        Playlist playlist = builder.addTracks(new String[] {broken, "tone_a.wav"}, new String[] {"Broken", "Tone A"},
                new String[] {"", ""}, new String[] {"file", "asset"}).build();
        play(playlist, 0);
        assertTrue(service.isStopped());
        // The error message names the failing track by its title.
        assertEquals(service.getString(R.string.unable_to_play_track, "Broken"), errors.get(errors.size() - 1));

        // A track that fails while playing is reported the same way.
        play(playlist, 1);
        assertTrue(service.isPlaying());
        // The error listener is fired on the player in use to stand for a failure during playback.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, playlist.state);
        assertEquals(service.getString(R.string.unable_to_play_track, "Tone A"), errors.get(errors.size() - 1));
    }

    @Test
    public void nowPlayingTextNamesTheTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Before anything plays, the text is empty.
        assertEquals("", service.getNowPlayingText());
        play(playlist, 0);
        assertEquals("Tone A", service.getNowPlayingText());
        play(playlist, 2);
        // The third track has an empty title, so the text shown is song.mp3, the file name in its
        // URL.
        assertEquals("song.mp3", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
        assertEquals("", service.getNowPlayingText());
    }
}
