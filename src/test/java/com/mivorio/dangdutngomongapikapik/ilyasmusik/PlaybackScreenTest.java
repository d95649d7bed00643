/*
 * Drives the launched player screen through AppHost by tapping list rows, clicking controls and
 * menu items, and advancing the main looper's clock. It then checks what the activity shows
 * against the state of host.audioService. Each action helper performs one UI action and then calls
 * host.settle(), so the assertion that follows sees that action's effects; runFor only moves
 * simulated time forward. The activity's own Playlist is read by reflection and compared with the
 * one the service holds. Every test launches a fresh host, and the shuffle and repeat test
 * destroys its first host and launches a second one to check what a restart keeps.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The player screen: tap a row, transport controls, shuffle and repeat, share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    /**
     * Returns the item view of the holder bound at that adapter position.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
     * NullPointerException for an off-screen row, which is why the go-to test scrolls before
     * tapping.
     */
    private static View row(AppHost host, int index) {
        RecyclerView recycler = host.activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static void tapRow(AppHost host, int index) {
        row(host, index).performClick();
        host.settle();
    }

    private static void click(AppHost host, int id) {
        host.activity.findViewById(id).performClick();
        host.settle();
    }

    private static void menu(AppHost host, int id) {
        shadowOf(host.activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Unlike the other helpers this does not call settle. It only advances the paused main
     * looper's clock by millis, running each delayed message that comes due in that span.
     */
    private static void runFor(AppHost host, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Playlist playlist(AppHost host) {
        // Reads the activity's private field by its name, so renaming that field breaks these
        // tests when they run, not when they compile.
        return ReflectionHelpers.getField(host.activity, "playlist");
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        AppHost host = AppHost.launch();
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        tapRow(host, 0);
        assertTrue(host.audioService.isPlaying());
        String title = playlist(host).getItem(0).title;
        assertEquals(title, host.audioService.getNowPlayingText());
        // The controls string holds the title, then elapsed and total time, then whether the play
        // and pause buttons are shown; while a track plays, pause is shown and play is hidden.
        assertEquals(title + " | 0:00 / 2:00 | play false, pause true", host.controls());
        assertTrue(row(host, 0).isActivated());
        assertFalse(row(host, 1).isActivated());
        // After 5500 ms of simulated time the label shows whole seconds (0:05). The seek bar may
        // lag by up to 500 ms, depending on when its last update ran, so its progress is only
        // bounded to between 5000 and 5500.
        runFor(host, 5500);
        assertEquals("0:05", host.text(R.id.time_current));
        int progress = ((SeekBar) host.activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue("seek bar follows: " + progress, progress >= 5000 && progress < 5500);
    }

    @Test
    public void transportControlsPauseResumeStopSkipAndSeek() {
        AppHost host = AppHost.launch();
        tapRow(host, 0);
        runFor(host, 3000);
        click(host, R.id.pause);
        int pausedAt = host.audioService.getPosition();
        // pausedAt is at least 3000 because 3000 ms of playback ran before the pause.
        assertTrue(host.audioService.isPaused() && pausedAt >= 3000);
        assertTrue(host.shown(R.id.play) && !host.shown(R.id.pause));
        View elapsed = host.activity.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        // Advancing exactly one blink interval while paused must flip the elapsed label's
        // visibility, whichever state it started in.
        runFor(host, Blinker.INTERVAL_MS);
        assertNotEquals("elapsed time blinks", before, elapsed.getVisibility());

        click(host, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Resuming must continue within 200 ms of the paused position rather than restarting from
        // zero.
        assertTrue("resumes where it was", host.audioService.getPosition() - pausedAt < 200);
        assertTrue(host.shown(R.id.pause) && elapsed.getVisibility() == View.VISIBLE);

        SeekBar seekBar = host.activity.findViewById(R.id.seekbar);
        // The change listener is called directly with fromUser true, as a drag would call it;
        // 30000 ms should seek to 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        int position = host.audioService.getPosition();
        assertTrue("seeks to " + position, position >= 30000 && position < 30500);
        assertEquals("0:30", host.text(R.id.time_current));

        click(host, R.id.next);
        assertEquals(playlist(host).getItem(1).title, host.text(R.id.track_title));
        // next also moves the index of the playlist the service holds, here from 0 to 1.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        click(host, R.id.prev);
        assertEquals(playlist(host).getItem(0).title, host.text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        menu(host, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop the title goes back to the no-track text and play is shown again.
        assertEquals(host.activity.getString(R.string.no_track) + " | 0:00 / 2:00 | play true, pause false", host.controls());

        // While the service holds another playlist, next only moves this list's selection.
        Playlist other = new Playlist.Builder("other", "Other").addTracks(new String[] {"x.wav", "y.wav"},
                new String[] {"X", "Y"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        host.audioService.setPlaylist(other);
        int selected = playlist(host).getCurrentIndex();
        click(host, R.id.next);
        assertEquals(selected + 1, playlist(host).getCurrentIndex());
        // The other playlist never gets a current track (index -1), and the service stays stopped.
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(host.audioService.isStopped());
    }

    /**
     * The small screen size keeps the first and last rows from being laid out together, so
     * scrolling back to the top detaches the last row's holder.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void goToCurrentTrackBringsItsRowOnScreen() {
        AppHost host = AppHost.launch();
        RecyclerView recycler = host.activity.findViewById(R.id.recycler);
        menu(host, R.id.goto_current_track);
        // With nothing played yet, the menu item only shows a toast.
        assertEquals(host.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = recycler.getAdapter().getItemCount() - 1;
        recycler.scrollToPosition(last);
        host.settle();
        tapRow(host, last);
        recycler.scrollToPosition(0);
        host.settle();
        assertNull(recycler.findViewHolderForAdapterPosition(last));
        menu(host, R.id.goto_current_track);
        // The holder exists again after the menu item, which shows that the list scrolled the
        // tapped last row back into view.
        assertNotNull(recycler.findViewHolderForAdapterPosition(last));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() {
        AppHost host = AppHost.launch();
        ImageButton shuffle = host.activity.findViewById(R.id.indicator_shuffle);
        // Records the filter before shuffle is switched on; the test only checks that it changes,
        // not what it becomes.
        Object dimmed = shuffle.getColorFilter();
        click(host, R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(dimmed, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(host).shuffleMode);

        // Repeat starts at off, so clicks cycle current song, all songs, off, then current song
        // again; the four clicks leave ONE_TRACK.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
            R.string.repeating_current_song};
        for (int toast : toasts) {
            click(host, R.id.indicator_repeat);
            assertEquals(host.activity.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(host).repeatMode);
        assertTrue(checked(host, R.id.shuffle_mode_on) && checked(host, R.id.repeat_mode_single));
        tapRow(host, 0);
        // Tapping a row hands the playlist's repeat mode to the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(host, R.id.repeat_mode_all);
        // Choosing the menu item also changes the mode of the service that is already playing.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // The first activity is taken through pause, stop and destroy before the relaunch, so the
        // restarted screen has to get its modes from what the first one kept.
        host.controller.pause().stop().destroy();
        AppHost restarted = AppHost.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(restarted).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(restarted).repeatMode);
        assertTrue(checked(restarted, R.id.shuffle_mode_on) && checked(restarted, R.id.repeat_mode_all));
    }

    /** Whether the options menu, as prepared for showing, checks the item. */
    private static boolean checked(AppHost host, int id) {
        // A fresh menu is inflated from the options menu resource on each call, so the checked
        // state comes only from what onPrepareOptionsMenu sets.
        MenuBuilder menu = new MenuBuilder(host.activity);
        host.activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        host.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        AppHost host = AppHost.launch();
        String app = host.activity.getString(R.string.app_name);
        // With nothing playing, the shared text names the app.
        assertEquals(listeningTo(host, app), sharedText(host, () -> menu(host, R.id.share)));

        tapRow(host, 0);
        assertEquals(listeningTo(host, playlist(host).getItem(0).title), sharedText(host, () -> menu(host, R.id.share)));

        AudioItem song = playlist(host).getItem(2);
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(host.activity);
        // Fills the row's context menu the way a long press would.
        row(host, 2).createContextMenu(rowMenu);
        MenuItem share = null;
        for (int i = 0; i < rowMenu.size(); i++) {
            // Picks the item whose group id is 4; if several match, the last one is kept.
            if (rowMenu.getItem(i).getGroupId() == 4) {
                share = rowMenu.getItem(i);
            }
        }
        // Copied into a local that is never reassigned so that the lambda below can capture it;
        // share itself is reassigned in the loop.
        MenuItem rowShare = share;
        // A row share sends the track's title and its URI, joined by one space.
        assertEquals(listeningTo(host, song.title + " " + song.uri), sharedText(host, () -> host.activity.onContextItemSelected(rowShare)));
    }

    private static String listeningTo(AppHost host, String what) {
        return host.activity.getString(R.string.listening_to, what);
    }

    /**
     * Runs the action, then takes the next started activity intent, which must be ACTION_SEND with
     * type text/plain, and returns its EXTRA_TEXT. If the action started no activity,
     * getNextStartedActivity returns null and the getAction call throws.
     */
    private static String sharedText(AppHost host, Runnable action) {
        action.run();
        Intent sent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
