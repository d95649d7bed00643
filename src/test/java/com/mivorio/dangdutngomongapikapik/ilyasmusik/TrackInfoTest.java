/*
 * Tests the track info dialog opened from a row's context menu: tags read from bundled assets,
 * stats fetched from a live stream's server, and the fallbacks when a lookup fails or the activity
 * is recreated mid-lookup. contextItem builds the menu a long press would offer and finds an entry
 * by its group id, and showTrackInfo waits until the dialog with the title line appears. asset
 * gives metadata a key that matches the data source the screen hands the retriever, and serve
 * answers the stats request from a local HttpServer. tearDown clears the data source transform and
 * stops the server after each test.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info from the row context menu: asset tags, live stream stats, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Group id of the "Track info" menu entry; TONE_A and LIVE are row positions in the playlist.
     */
    private static final int TRACK_INFO = 6;
    private static final int TONE_A = 0;
    private static final int LIVE = 3;

    /**
     * Set only by serve, so tests that run no server leave it null.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Clears the file descriptor transform installed by asset so it cannot affect later tests.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        AppHost host = AppHost.launch();
        // Metadata is registered before the dialog opens so that the retriever returns it for this
        // asset's key.
        DataSource source = asset(host, "tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        AlertDialog dialog = showTrackInfo(host, TONE_A);

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        // No year tag was given and an asset has no stream stats, so both lines are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A low tone shipped with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void assetLookupSurvivesRotation() throws Exception {
        AppHost host = AppHost.launch();
        ShadowMediaMetadataRetriever.addMetadata(asset(host, "tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        List<Runnable> held = new ArrayList<>();
        // Queued AsyncTask work is held instead of run, so the lookup is still pending while the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(host, TONE_A, TRACK_INFO));
        Bundle state = new Bundle();
        // The old activity is saved and fully destroyed, and the new one is built from the saved
        // state.
        host.controller.saveInstanceState(state).pause().stop().destroy();
        host.controller = Robolectric.buildActivity(Audio600211.class).setup(state);
        host.activity = host.controller.get();
        // The device restores the progress dialog before the saved playlist has loaded.
        host.activity.showDialog(3);
        // The held lookup runs only after recreation, so its result has to reach the new
        // activity's dialog.
        held.forEach(Runnable::run);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheServersStats() throws Exception {
        AppHost host = AppHost.launch();
        // Stats line fields: current 4, status 1, peak 9, max 100, unique 3, bitrate 128, then the
        // song.
        streamFrom(host, serve("<html><body>4,1,9,100,3,128,Artist - Song, Live</body></html>"));

        AlertDialog dialog = showTrackInfo(host, LIVE);

        String separator = System.lineSeparator();
        // The title joins the row title, a blank line and the current song.
        assertEquals("Live radio" + separator + separator + "Artist - Song, Live", text(dialog, R.id.title_text));
        // Each stat has its own line, and current and unique listeners share one string (4 and 3).
        assertEquals(String.join(separator, host.activity.getString(R.string.metadata_status_online),
                host.activity.getString(R.string.metadata_current_listeners, 4, 3),
                host.activity.getString(R.string.metadata_peak_listeners, 9),
                host.activity.getString(R.string.metadata_max_listeners, 100),
                host.activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sevenHtmlParsing() {
        // Field order is current, status, peak, max, unique, bitrate. The song is the rest after
        // the sixth comma, so its own comma stays, and &amp; is decoded to &.
        StreamStats stats = StreamMetadataTask.parse("<html><body>1,0,5,100,3,64,Tom &amp; Jerry, Theme</body></html>");
        assertEquals(1, stats.currentListeners);
        assertEquals(0, stats.serverStatus);
        assertEquals(5, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(3, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Tom & Jerry, Theme", stats.getCurrentSong());
        // A line without the HTML wrapper is accepted, and an empty seventh field gives an empty
        // song.
        assertEquals("", StreamMetadataTask.parse("1,1,5,100,3,128,").getCurrentSong());
        // Only six fields, a non-numeric count, or no commas at all each make parse return null.
        assertNull(StreamMetadataTask.parse("<html><body>1,1,5,100,3,128</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>1,1,five,100,3,128,Song</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>Server is down</body></html>"));
    }

    @Test
    public void failedLookupsStillShowTitleAndDescription() throws Exception {
        AppHost host = AppHost.launch();
        // The page has no stats line, so the dialog falls back to the title and description only.
        streamFrom(host, serve("<html><body>not a stats line</body></html>"));
        AlertDialog dialog = showTrackInfo(host, LIVE);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The media server's live stream", text(dialog, R.id.description_text));
        // The first dialog is closed before the second lookup so that getLatestDialog finds the
        // new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A device prepares a managed dialog on every showDialog; Robolectric only when it creates it.
        host.activity.removeDialog(2);

        // An asset the device cannot decode.
        ShadowMediaMetadataRetriever.addException(asset(host, "tone_b.wav"), new IllegalArgumentException("unsupported"));
        // Row 1 is Tone B; the registered exception makes the retriever fail, so the tag lines
        // stay hidden.
        dialog = showTrackInfo(host, 1);
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A high tone shipped with the app", text(dialog, R.id.description_text));
    }

    /** The data source the screen hands the retriever for an asset; assets differ by their place in the APK. */
    private static DataSource asset(AppHost host, String name) throws Exception {
        // The key depends only on the offset, so it matches the source the screen builds for the
        // same asset, while assets at different offsets get different keys.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio600211/playlist_998329_781143_600211/" + name);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The returned source keeps only the key string, so the descriptor can be closed here.
        file.close();
        return source;
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog. */
    static AlertDialog showTrackInfo(AppHost host, int row) throws InterruptedException {
        host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(host, row, TRACK_INFO));
        // The stream lookup goes over a real socket, so the loop polls up to 50 times with 100 ms
        // sleeps, about five seconds, settling each time.
        for (int i = 0; i < 50; i++) {
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text picks out the info dialog rather than another dialog that may
            // be showing.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no track info dialog");
    }

    /** The row's context menu item of the given group, as a long press would offer it. */
    static MenuItem contextItem(AppHost host, int row, int group) {
        RecyclerView recycler = host.activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for rows that are not laid out, so the row must be on
        // screen.
        View view = recycler.getLayoutManager().findViewByPosition(row);
        assertNotNull("row " + row, view);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        // The row's own context menu listener fills the builder, just as a long press would.
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by group id, and the first match is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + row + " offers no group " + group);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Every text read also asserts that the line is visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Points the live stream row at this test's server. */
    private static void streamFrom(AppHost host, String root) {
        RecyclerView recycler = host.activity.findViewById(R.id.recycler);
        // Position LIVE must hold the stream item; its uri is replaced so the lookup targets this
        // server.
        AudioItem live = ((PlaylistAdapter) recycler.getAdapter()).getItem(LIVE);
        assertEquals(AudioItem.TrackType.STREAM, live.type);
        live.uri = root + "live";
    }

    /** Serves the page as /7.html on 127.0.0.1 and returns the server's root URL. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, and the body is written before
            // the exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The root ends in '/', so streamFrom's "live" and the /7.html context share one host and
        // port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
