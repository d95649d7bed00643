/*
 * Launches the playlist screen and checks its title, rows and controls, first with the shipped
 * playlist and then with a saved one. The second test writes a one-track playlist to FILE before
 * launch, so the screen opens that file instead of the shipped list. Refresh then replaces it with
 * the tracks from the resources, and reading the file afterwards shows the expanded list has been
 * written back.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The screen opens with the shipped or the saved playlist, and Refresh expands it from the resources. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * File name, in the app's files directory, written by the second test and read back after
     * Refresh.
     */
    private static final String FILE = "Audio600211_playlist.json";

    @Test
    public void opensWithTitleRowsAndNoTrack() {
        AppHost host = AppHost.launch();
        assertEquals(host.activity.getString(R.string.Audio600211_activity_title), host.title());
        // Only the first four rows are compared; any later rows are not checked.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Song", "Live radio"), Arrays.asList(host.rows()).subList(0, 4));
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
        assertFalse(host.shown(R.id.pause));
    }

    @Test
    public void opensSavedPlaylistThenRefreshExpandsIt() throws Exception {
        Playlist saved = new Playlist.Builder("Audio600211/playlist_998329_781143_600211", "Saved")
                .addTracks(new String[]{"tone_b.wav"}, new String[]{"Saved tone"}, new String[]{"From the file"},
                        new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), FILE);

        AppHost host = AppHost.launch();
        String opened = String.join("\n", host.rows());
        assertTrue(opened, opened.contains("Saved tone"));
        // Exactly one row, so the saved file replaced the shipped list entirely.
        assertEquals(1, host.rows().length);

        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        host.settle();
        String refreshed = String.join("\n", host.rows());
        for (String title : Arrays.asList("Tone A", "Tone B", "Song", "Live radio")) {
            assertTrue(refreshed, refreshed.contains(title));
        }
        // Refresh drops the saved track instead of adding to it.
        assertFalse(refreshed, refreshed.contains("Saved tone"));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(host.activity, FILE);
        // The file now holds the expanded playlist, with at least the four shipped tracks.
        assertTrue(loader.readPlaylist(host.activity).size() >= 4);
    }
}
