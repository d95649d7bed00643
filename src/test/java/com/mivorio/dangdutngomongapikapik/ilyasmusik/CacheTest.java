/*
 * Robolectric tests that drive AudioCacheService, FileDownloader, the cache saver and loader, and
 * the activity's row menu against a loopback HttpServer that setUp starts for each test. setUp
 * clears both stored cache maps and the broadcast manager singleton, then serves three paths: a
 * tiny audio body, a text/html page, and a slow audio body that stops after its first chunk until
 * slowRelease opens. Tests move work forward with AppHost's settle and deliverStarted. They poll
 * with waitFor when a result is reached off the test thread. They use record to collect the file
 * name or path carried by the broadcasts they expect.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache: downloads through AudioCacheService and FileDownloader, delete, save/load, row menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * PREFIX is joined to action and extra names to build the intents and broadcasts the services
     * exchange.
     */
    private static final String PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.";
    private static final String MAIN_CACHE = "audio_cache.dat";
    /**
     * A second map file, used where one cache file is merged into the selected one.
     */
    private static final String SCREEN_CACHE = "Audio600211_cache.dat";
    /**
     * SONG is served by /song.mp3 and compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "ID3 a tiny song".getBytes();
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, sent as 48 chunks of 64 KiB: one before the pause and 47
     * after it.
     */
    private static final int SLOW_LENGTH = 3 * 1024 * 1024;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * songRequests counts hits on /song.mp3, so a test can show that no request was made.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * slowStarted opens once the first slow chunk is flushed; slowRelease holds back the remaining
     * chunks.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static singleton: drop the one earlier tests' services hold.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Passing null for both file names leaves no map from an earlier test in the service's
        // static store, so each test reads or builds its maps afresh.
        AudioCacheService.putCacheMap(MAIN_CACHE, null);
        AudioCacheService.putCacheMap(SCREEN_CACHE, null);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body of unknown length; only the
            // content type should matter to the downloader.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>not a song</html>".getBytes());
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is announced up front, so the client waits for all 3,145,728 bytes
            // while the handler is paused.
            exchange.sendResponseHeaders(200, SLOW_LENGTH);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[64 * 1024];
                out.write(chunk);
                // The flush gets the first chunk to the client before slowStarted tells the test
                // the download is running.
                out.flush();
                slowStarted.countDown();
                // The wait is capped at 10 s, so the handler finishes sending even if no test
                // releases it.
                slowRelease.await(10, TimeUnit.SECONDS);
                for (int sent = chunk.length; sent < SLOW_LENGTH; sent += chunk.length) {
                    out.write(chunk);
                }
            } catch (IOException | InterruptedException e) {
                // The client hung up after cancelling.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first keeps a paused slow handler from holding its thread for up to 10 s
        // during the stop.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void serviceDownloadsThenDeletes() {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String uri = base + "/song.mp3";
        // Downloads are made against the selected map, so its selection is settled before the
        // first download.
        cache.selectFile(MAIN_CACHE);
        host.settle();

        assertTrue(cache.download(uri, false, false, null));
        host.settle();

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(cache.getCachedPath(uri));
        // The item's stored file name and the cached path must resolve to the same file.
        assertEquals(file.getAbsolutePath(), cache.getFilePath(item.fileName));
        assertArrayEquals(SONG, read(file));

        // The delete goes through onStartCommand as a real start intent would. Its end is reached
        // over several settle passes, hence waitFor.
        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(PREFIX + "extra.FROM_URI", uri);
        cache.onStartCommand(delete, 0, 1);
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheItemStatus.READY, host);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        // Downloaded again, then asked once more: the cached file is reported as such and leaves
        // no download notification.
        assertTrue(cache.download(uri, false, false, null));
        host.settle();
        assertTrue(cache.download(uri, false, false, null));
        host.settle();
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // A delete that ends after the service is destroyed resets the item in the stored map.
        AudioCacheMap stored = AudioCacheService.getCacheMap(MAIN_CACHE);
        assertTrue(stored.isCached(uri));
        // A second start id, with onDestroy right after, makes the delete finish after the service
        // is gone. It must then update the map held in the static store, which stored refers to.
        cache.onStartCommand(delete, 0, 2);
        cache.onDestroy();
        waitFor(() -> !stored.isCached(uri), host);
        assertEquals(CacheItem.CacheItemStatus.READY, stored.getItem(uri).status);
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String uri = base + "/song.mp3";
        String early = base + "/early.mp3";
        // An entry made before the first file is selected is kept in that file's map.
        cache.setStatus(early, CacheItem.CacheItemStatus.QUEUED);
        cache.selectFile(MAIN_CACHE);
        host.settle();
        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setDownloaded(uri, true);
        // The position 4321 is checked again after the map is read back from the file.
        cache.setPlaybackPosition(uri, 4321);
        // The receiver is registered before the save, so the single SAVED broadcast carrying
        // MAIN_CACHE is caught.
        List<String> saved = record(PREFIX + "AudioCache.broadcast.SAVED");

        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.settle();
        assertEquals(Arrays.asList(MAIN_CACHE), saved);

        // A new service instance with nothing in memory reads the file back.
        cache.onDestroy();
        // With the in-memory map dropped, the restarted service can only get its items from the
        // file.
        AudioCacheService.putCacheMap(MAIN_CACHE, null);
        // A fresh instance is built outside AppHost, so nothing carries over from the destroyed
        // service but the file and the static store.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        List<String> loaded = record(PREFIX + "AudioCache.broadcast.LOADED");
        restarted.selectFile(MAIN_CACHE);
        host.settle();
        assertEquals(Arrays.asList(MAIN_CACHE), loaded);
        CacheItem item = restarted.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(4321, item.position);
        // The QUEUED entry made before any file was selected was written and read back with the
        // rest.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, restarted.getCacheItem(early).status);
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String later = base + "/later.mp3";
        cache.selectFile(MAIN_CACHE);
        host.settle();
        cache.setStatus(base + "/song.mp3", CacheItem.CacheItemStatus.QUEUED);
        List<String> saved = record(PREFIX + "AudioCache.broadcast.SAVED");
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver writes the file; a status changes before its reply reaches the service.
        host.deliverStarted();
        // The host's started services are looked up by class name to reach the saver's own looper.
        // Idling only that looper lets the saver write without its reply being handled on the main
        // looper yet.
        Map<String, Service> started = ReflectionHelpers.getField(host, "started");
        shadowOf((Looper) ReflectionHelpers.getField(started.get(AudioCacheSaver.class.getName()), "mServiceLooper")).idle();
        Thread.sleep(5);
        cache.setStatus(later, CacheItem.CacheItemStatus.QUEUED);
        host.settle();

        // With ONLY_IF_CHANGED, a second SAVED broadcast happens only if the change made after the
        // first write still counts as unsaved.
        Intent ifChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        ifChanged.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(ifChanged, 0, 2);
        host.settle();
        assertEquals(Arrays.asList(MAIN_CACHE, MAIN_CACHE), saved);
        // The file itself is read back to show that the later entry reached the disk.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, AudioCacheLoader.read(app.getFileStreamPath(MAIN_CACHE)).getItem(later).status);
    }

    @Test
    public void rowMenuDownloadsAndPlays() {
        AppHost host = AppHost.launch();
        Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
        // The first downloadable track is kept, because the index < 0 guard stops later matches;
        // the launched playlist must hold at least one.
        int index = -1;
        for (int i = 0; i < playlist.size(); i++) {
            if (index < 0 && playlist.getItem(i).isDownloadable()) {
                index = i;
            }
        }
        AudioItem track = playlist.getItem(index);
        // The track is pointed at the local server so the download stays on the loopback.
        track.uri = base + "/song.mp3";

        MenuItem downloadAndPlay = rowMenuItem(host, index, 11);
        assertNotNull("row menu offers download and play", downloadAndPlay);
        host.activity.onContextItemSelected(downloadAndPlay);
        host.settle();

        CacheItem item = host.cacheService.getCacheItem(track.uri);
        assertTrue(item.downloaded);
        // CacheSyncTask marks the item that plays from its file.
        assertEquals(CacheItem.CacheItemStatus.PLAYING, item.status);
        assertArrayEquals(SONG, read(new File(host.cacheService.getCachedPath(track.uri))));
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(track.uri, host.audioService.getCurrentItem().uri);
        assertFalse("plays the cached file", host.audioService.isStreaming());
        // The row's text ends with Downloaded once the file is cached.
        assertTrue(host.rows()[index].endsWith("Downloaded"));
        // Once cached and playing, the row offers pause and delete instead of download.
        assertNull(rowMenuItem(host, index, 11));
        assertNotNull(rowMenuItem(host, index, 16));
        assertNotNull(rowMenuItem(host, index, 19));

        // Once the player stops, the row offers play again, and not pause, resume or stop.
        shadowOf(host.activity).clickMenuItem(R.id.stop);
        host.settle();
        assertNotNull(rowMenuItem(host, index, 14));
        assertNull(rowMenuItem(host, index, 15));
        assertNull(rowMenuItem(host, index, 16));
        assertNull(rowMenuItem(host, index, 17));
    }

    @Test
    public void downloaderRules() throws Exception {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        cache.selectFile(MAIN_CACHE);
        host.settle();

        // A text/html answer is refused: ERROR, and no file.
        String page = base + "/page.mp3";
        // A refused answer must raise exactly one ERROR broadcast.
        List<String> errors = record(PREFIX + "FileDownloader.broadcast.ERROR");
        cache.download(page, false, false, null);
        host.settle();
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(page).status);
        assertEquals(1, errors.size());
        assertFalse(new File(cache.getCachedPath(page)).exists());

        // An existing file without overwrite is returned as downloaded, without a request.
        File existing = new File(cache.getFilePath("existing.mp3"));
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), new byte[] {7});
        List<String> downloaded = record(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        // FileDownloader is started directly, without the cache service, so its rule for an
        // existing file is tested on its own.
        Intent direct = new Intent(app, FileDownloader.class);
        direct.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.mp3");
        direct.putExtra(FileDownloader.EXTRA_TO_PATH, existing.getAbsolutePath());
        direct.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        app.startService(direct);
        host.settle();
        // The DOWNLOADED broadcast carries no file name here, so record falls back to the TO_PATH
        // extra.
        assertEquals(Arrays.asList(existing.getAbsolutePath()), downloaded);
        // No request to /song.mp3 shows that the existing file was never fetched again, and its
        // single byte 7 stays unchanged.
        assertEquals(0, songRequests.get());
        assertArrayEquals(new byte[] {7}, read(existing));
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueuedOneRun() throws Exception {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String slow = base + "/slow.mp3";
        String song = base + "/song.mp3";
        List<String> cancelled = record(PREFIX + "FileDownloader.broadcast.CANCELLED");
        startSlowThenQueue(host, song);
        // The slow item is already DOWNLOADING while its handler holds back the body, so the
        // cancel hits a running transfer.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache.getCacheItem(slow).status);
        cache.cancelDownload(slow);
        // The cancel is handed to the started services before the slow handler is released.
        host.deliverStarted();
        slowRelease.countDown();
        waitFor(() -> cache.getCacheItem(song).status == CacheItem.CacheItemStatus.DOWNLOADED, host);
        assertArrayEquals(SONG, read(new File(cache.getCachedPath(song))));
        assertEquals(1, cancelled.size());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(new File(cache.getCachedPath(slow)).exists());
        // Neither the final file nor its .part companion is left behind.
        assertFalse(new File(cache.getCachedPath(slow) + ".part").exists());
    }

    @Test
    public void cancellingAQueuedDownloadSkipsIt() throws Exception {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String song = base + "/song.mp3";
        List<String> errors = record(PREFIX + "FileDownloader.broadcast.ERROR");
        startSlowThenQueue(host, song);
        cache.cancelDownload(song);
        host.deliverStarted();
        slowRelease.countDown();
        waitFor(() -> cache.getCacheItem(base + "/slow.mp3").status == CacheItem.CacheItemStatus.DOWNLOADED, host);
        host.settle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(song).status);
        // The queued download was dropped before any request, and skipping it raised no ERROR
        // broadcast.
        assertEquals(0, songRequests.get());
        assertEquals(0, errors.size());
        assertFalse(new File(cache.getCachedPath(song)).exists());
    }

    @Test
    public void downloadAgainAfterCancelEndsWithTheFile() throws Exception {
        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String slow = base + "/slow.mp3";
        startSlowThenQueue(host, null);
        cache.cancelDownload(slow);
        host.deliverStarted();
        // The cancel's results are applied on the main looper before the same URL is asked for
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.download(slow, false, false, null));
        host.deliverStarted();
        slowRelease.countDown();
        waitFor(() -> cache.getCacheItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADED, host);
        // The full 3,145,728 bytes show the file came from the second, complete transfer.
        assertEquals(SLOW_LENGTH, new File(cache.getCachedPath(slow)).length());
    }

    /** Starts the slow download, queues another URL (if any) behind it, and waits until the slow one runs. */
    private void startSlowThenQueue(AppHost host, String queued) throws InterruptedException {
        host.cacheService.selectFile(MAIN_CACHE);
        host.settle();
        // The slow download is asked for first, so any queued URL has to wait behind it.
        host.cacheService.download(base + "/slow.mp3", false, false, null);
        if (queued != null) {
            host.cacheService.download(queued, false, false, null);
        }
        host.deliverStarted();
        // Waits up to 10 s for the first chunk, so the slow download is running rather than still
        // queued.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Idling the main looper applies the status changes that starting the download posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mergeAndDeleteTakesInSecondCacheFile() throws Exception {
        String other = base + "/other.mp3";
        // The second map is built in memory and written to the SCREEN_CACHE file before any
        // service exists.
        AudioCacheMap second = new AudioCacheMap(null);
        second.setPath(other, second.generatePath(other));
        second.setDownloaded(other, true);
        second.setStatus(other, CacheItem.CacheItemStatus.DOWNLOADED);
        File secondFile = app.getFileStreamPath(SCREEN_CACHE);
        AudioCacheSaver.write(second, secondFile);

        AppHost host = new AppHost(app);
        AudioCacheService cache = host.cacheService;
        String own = base + "/song.mp3";
        cache.selectFile(MAIN_CACHE);
        host.settle();
        cache.setStatus(own, CacheItem.CacheItemStatus.QUEUED);
        // Loading the second file while MAIN_CACHE is selected merges its items into the selected
        // map.
        cache.loadCache(SCREEN_CACHE);
        host.settle();
        // The merged file is deleted once its items are taken in; the test waits for that.
        waitFor(() -> !secondFile.exists(), host);

        assertTrue(cache.isCached(other));
        // The merged item keeps the path the second map generated for it, and the selected map's
        // own QUEUED item is untouched.
        assertEquals(second.getPath(other), cache.getCachedPath(other));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getCacheItem(own).status);
        assertNull(AudioCacheService.getCacheMap(SCREEN_CACHE));
        // The merged file is remembered as gone, so it is not asked for again.
        cache.loadCache(SCREEN_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds a fresh context menu for the row at adapter position index, as a long press would,
     * and returns the first item in the given group, or null. The row must be laid out, or the
     * view holder lookup returns null.
     */
    private MenuItem rowMenuItem(AppHost host, int index, int group) {
        RecyclerView recycler = host.activity.findViewById(R.id.recycler);
        View row = recycler.findViewHolderForAdapterPosition(index).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Each broadcast adds its FILENAME extra, or TO_PATH when FILENAME is absent. The receiver
     * stays registered until setUp drops the broadcast manager for the next test.
     */
    private List<String> record(String action) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = intent.getStringExtra(PREFIX + "extra.FILENAME");
                seen.add(value != null ? value : intent.getStringExtra(PREFIX + "extra.TO_PATH"));
            }
        }, filter);
        return seen;
    }

    /**
     * Checks the condition, calling settle between checks, for up to 10,000 ms; if it is still
     * false, the final assertTrue fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition, AppHost host) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A missing or unreadable file fails as an AssertionError naming the file, so callers need no
     * IOException handling.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(file + " is missing", e);
        }
    }
}
