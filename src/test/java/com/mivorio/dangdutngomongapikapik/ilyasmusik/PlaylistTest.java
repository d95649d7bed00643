/*
 * Serves an RSS document from a local HttpServer on a free port and checks how Builder.build
 * handles feed entries. Each item with an enclosure becomes one track, a broken, missing or
 * unreachable feed adds nothing, and a cancel from another thread ends the build quickly with an
 * empty playlist. The second test steps a three-track playlist with next and previous under each
 * repeat mode and under shuffle.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Feed expansion (served on 127.0.0.1) and moving through a playlist under each mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: the middle one has no enclosure and yields no track, the last enclosure URL is
     * relative, and its CDATA description keeps its markup as plain text.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
            + "<enclosure url=\"e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    @Test
    public void feedEntriesExpandAndBadFeedsAddNothing() throws Exception {
        // Holds the /slow.xml handler until the finally block counts down, or for at most 20
        // seconds.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the real port is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the blocked slow handler from holding up the other contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/feed.xml", exchange -> reply(exchange, 200, FEED));
        // The first half of FEED, so the XML is cut off partway.
        server.createContext("/broken.xml", exchange -> reply(exchange, 200, FEED.substring(0, FEED.length() / 2)));
        server.createContext("/slow.xml", exchange -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, FEED);
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = new Playlist.Builder("feed", "Feed")
                    .addTracks(new String[]{"a.wav", base + "/feed.xml", base + "/broken.xml", base + "/missing.xml", "http://127.0.0.1:1/x.xml"},
                            new String[]{"A", "Podcast", "Broken", "Missing", "Closed"}, new String[]{"a", "p", "b", "m", "c"},
                            new String[]{"asset", "feed", "FEED", "feed", "feed"})
                    .build();
            // Three tracks: a.wav plus the two episodes with enclosures from /feed.xml; the
            // broken, missing and unreachable feeds add none.
            assertEquals(3, playlist.size());
            // The absolute enclosure URL is kept as is, while the relative "e2.mp3" is resolved
            // against the feed's URL to base + "/e2.mp3".
            assertEquals(Arrays.asList("a.wav", "http://127.0.0.1/e1.mp3", base + "/e2.mp3"),
                    Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));
            assertEquals(Arrays.asList("Episode 1", "First", "Episode 2", "Second <b>one</b>"),
                    Arrays.asList(playlist.getItem(1).title, playlist.getItem(1).description,
                            playlist.getItem(2).title, playlist.getItem(2).description));
            // An expanded episode becomes a FILE track that can be downloaded and shared as a URL.
            assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
            assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).isShareableUrl());

            // A cancel from another thread drops the feed being read and stops the expansion.
            Playlist.Builder cancelled = new Playlist.Builder("feed", "Feed");
            // A builder reports pending before build is called.
            assertTrue(cancelled.isPending());
            // Cancels after 300 ms, while build is still blocked reading /slow.xml.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                cancelled.cancel();
            }).start();
            long started = System.currentTimeMillis();
            Playlist none = cancelled.addTracks(new String[]{base + "/slow.xml", "b.wav"}, new String[]{"Slow", "B"},
                    new String[]{"s", "b"}, new String[]{"feed", "asset"}).build();
            // The build must end well within the 20-second hold, so the cancel stopped the read
            // rather than waiting for the server.
            assertTrue(System.currentTimeMillis() - started < 5000);
            assertTrue(cancelled.isCancelled());
            // b.wav after the feed is not added either; the cancelled build yields no tracks at
            // all.
            assertEquals(0, none.size());
        } finally {
            // Releases the held handler before stopping the server so that its thread is not left
            // waiting.
            release.countDown();
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sends the exact UTF-8 byte count as the content length; an IOException while writing,
        // such as when the reader has gone away, closes the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } catch (IOException e) {
            exchange.close();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = new Playlist.Builder("nav", "Nav").addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        // OFF: no current track, then one step at a time, no wrap at either end.
        assertEquals(-1, p.getCurrentIndex());
        // From no current track (-1), a manual next goes to 0 and returns true.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last track with repeat off, next returns false and leaves the index at 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        // From 2, two previous calls reach 0; a third returns false at the start.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: a completed track repeats, a manual next moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A completed track under ONE_TRACK returns true and stays at 0.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // ALL_TRACKS: wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Wraps forward from 2 to 0, then previous wraps back from 0 to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // SHUFFLE: every track once from the current one, then back the same way.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffled after setting index 1, so the shuffled order starts at the current track.
        p.shuffle();
        List<Integer> visited = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        // With repeat off, next returns false once every track has been visited, so the loop ends
        // after three entries.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(1, (int) visited.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
        assertEquals(3, visited.size());
        assertTrue(p.previous());
        // After the loop the current track is the last one visited, so previous goes back to the
        // second one visited.
        assertEquals(visited.get(1), Integer.valueOf(p.getCurrentIndex()));
        assertTrue(p.hasSameOrder(p));
    }
}
