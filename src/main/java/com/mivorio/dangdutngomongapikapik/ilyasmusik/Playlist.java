/*
 * Keeps an ordered list of tracks with a current row, and moves through it in row order or in a
 * stored shuffle permutation that is drawn again lazily once it no longer fits the list. Builder
 * collects tracks from resource arrays or from entries that can name RSS feeds, which it downloads
 * and pull-parses; it shares volatile flags and the open connection so another thread can cancel
 * it, and build() copies the result into a new Playlist. PlaylistLoader saves one playlist to the
 * app's files folder as a time header line followed by JSON, and reads it back in two calls:
 * readHeader, then readPlaylist, which reopens the same file.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. Under SHUFFLE
 * the tracks are visited in a kept permutation; the current index is always the row index.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * COMPLETED lets next() replay the track under ONE_TRACK; MANUAL always tries to move on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created on first shuffle; ensureInitialized and shuffle() both
     * lock Playlist.class around it.
     */
    private static Random random;

    public String id;
    public String title;
    /** Asset sub-folder of the asset tracks; "" means the assets root. */
    public String folder;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not read by navigation here; the loader saves and restores it by name.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; any other value is a row index into items.
     */
    private int currentIndex = -1;
    /** Visiting order under SHUFFLE: shuffleOrder[position] is a row index. */
    private int[] shuffleOrder = new int[0];

    /**
     * The method is static synchronized, so it locks Playlist.class, the same lock shuffle() holds
     * while using random.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track-type entry is a feed with a file to read, so the list must be expanded. */
    public static boolean isExpandable(Context ctx, int typesArrayId, int filesArrayId) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Types and files are paired by position, and only up to the shorter array; extra entries
        // in either array are never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED
                    && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range rows, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Accepts a row index or -1 (no current track); anything else is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // With no current track (-1), passing -1 still gives false.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Relies on List.indexOf, so AudioItem's equals decides the match.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        if (uri != null) {
            // Returns the first row with that URI, so later duplicates are never found; a null uri
            // gives -1.
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in visiting order. A completed track under ONE_TRACK is played again;
     * at the end ALL_TRACKS wraps around, the other modes have no next track and return false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL advance under ONE_TRACK skips this and moves on like any other mode. The
        // current index stays as it is, so the caller replays the same track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = visitingOrder();
        // positionOf gives -1 when there is no current track, so navigation then starts at the
        // first visited track.
        int position = positionOf(order, currentIndex);
        int target;
        if (position < 0) {
            target = 0;
        } else if (position + 1 < order.length) {
            target = position + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            target = 0;
        } else {
            return false;
        }
        // The order holds row indexes, so the position is mapped back to a row; currentIndex is
        // never a position.
        currentIndex = order[target];
        return true;
    }

    /** Moves to the previous track in visiting order; wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = visitingOrder();
        int position = positionOf(order, currentIndex);
        int target;
        if (position < 0) {
            // Without a current track, previous starts from the last track in visiting order.
            target = order.length - 1;
        } else if (position > 0) {
            target = position - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            target = order.length - 1;
        } else {
            return false;
        }
        currentIndex = order[target];
        return true;
    }

    /** Draws a new visiting order; the current track, if any, comes first. */
    public void shuffle() {
        ensureInitialized();
        // The current row is left out before shuffling so that it can be put at the front
        // afterwards.
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rows.add(i);
            }
        }
        synchronized (Playlist.class) {
            // Collections.shuffle draws from the shared Random, so it runs under the same class
            // lock as ensureInitialized.
            Collections.shuffle(rows, random);
        }
        if (isValidIndex(currentIndex)) {
            // Example: 4 tracks with current row 2 gives rows [0,1,3], shuffled to say [3,0,1],
            // and the order becomes [2,3,0,1]. With no current track, every row is shuffled and
            // none is put first.
            rows.add(0, currentIndex);
        }
        int[] order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
        shuffleOrder = order;
    }

    /** Same tracks visited in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are checked first, so the loop below can index both orders with the same position.
        if (other == null || other.size() != size()) {
            return false;
        }
        // visitingOrder may draw a new shuffle on either playlist as a side effect when its stored
        // order is stale.
        int[] mine = visitingOrder();
        int[] theirs = other.visitingOrder();
        for (int i = 0; i < mine.length; i++) {
            String uri = getUri(mine[i]);
            // Compares by URI along the visiting order; two null URIs count as equal.
            if (uri == null ? other.getUri(theirs[i]) != null : !uri.equals(other.getUri(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameAs(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    private int[] visitingOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is drawn again whenever it is not a permutation of the current
            // rows, for example when it is still empty or when the loader refused a saved order.
            if (!isPermutation(shuffleOrder, items.size())) {
                shuffle();
            }
            // Returns the stored array itself; callers in this class only read it.
            return shuffleOrder;
        }
        // SEQUENTIAL builds a fresh identity order on each call, so row i is visited at position
        // i.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPermutation(int[] order, int size) {
        if (order == null || order.length != size) {
            return false;
        }
        // Rejects out-of-range entries and repeats; since the length equals size, no repeats means
        // every row appears exactly once.
        boolean[] seen = new boolean[size];
        for (int index : order) {
            if (index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private static String element(String[] array, int index) {
        // Missing trailing entries in the optional arrays become null rather than throwing.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist from track entries. addTracks expands a FEED entry into the episodes of its
     * RSS feed, over the network, so it runs on a worker thread; cancel() may come from any thread.
     */
    public static class Builder {
        /**
         * Five seconds to connect and ten seconds for each read before readFeed gives up on a
         * feed.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 5000;
        private static final int READ_TIMEOUT_MILLIS = 10000;

        private enum BuildState { PENDING, RUNNING, DONE }

        public String id;
        public String title;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String description;
        public String imageUrl;
        public String link;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so another thread can read the progress through isPending and isRunning.
         */
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile boolean cancelled;
        /**
         * Holds the connection that readFeed has open, so cancel() on another thread can
         * disconnect it; null when no feed is being read.
         */
        private volatile URLConnection connection;

        /** The playlist takes its title from the screen (or the app) that builds it. */
        public Builder(Context ctx) {
            // An Activity gives its title; any other Context gives the application's label.
            CharSequence label = ctx instanceof Activity
                    ? ((Activity) ctx).getTitle()
                    : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
            title = label != null ? label.toString() : null;
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the resource arrays as they are, without reading any feed. */
        public Builder fromResources(Context ctx, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            // The files array decides how many entries there are; missing titles, descriptions or
            // types become null through element.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], element(titles, i), element(descriptions, i),
                        AudioItem.TrackType.parse(element(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries; a FEED entry becomes one FILE track per enclosure of its feed, and a feed
         * that cannot be read adds nothing. Stops adding once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            buildState = BuildState.RUNNING;
            try {
                // Checks the cancel flag before each entry, so a cancel stops the loop at the next
                // entry.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(element(types, i));
                    if (type == AudioItem.TrackType.FEED) {
                        // A feed that fails or is cancelled returns an empty list, so nothing is
                        // added for that entry.
                        tracks.addAll(readFeed(files[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], element(titles, i), element(descriptions, i), type));
                    }
                }
            } finally {
                // Back to PENDING even when an exception escapes; only build() sets DONE.
                buildState = BuildState.PENDING;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The folder is taken from the id.
            playlist.folder = id;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets its own list but holds the same AudioItem objects as the
            // builder.
            playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // No current track is set yet, so the drawn order covers every row.
                playlist.shuffle();
            }
            buildState = BuildState.DONE;
            return playlist;
        }

        /** Stops the expansion: no more entries are added and a feed being read is dropped. */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local so that readFeed clearing it between the check
            // and the disconnect cannot cause a null dereference.
            URLConnection open = connection;
            if (open instanceof HttpURLConnection) {
                ((HttpURLConnection) open).disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection http = null;
            try {
                // A malformed URL throws MalformedURLException, an IOException, and so ends in the
                // empty result below.
                URL url = new URL(feedUrl.trim());
                URLConnection opened = url.openConnection();
                if (!(opened instanceof HttpURLConnection)) {
                    // Only HTTP or HTTPS connections are read; any other scheme adds no episodes.
                    return episodes;
                }
                http = (HttpURLConnection) opened;
                // The connection is published before the cancel check. A cancel that comes earlier
                // is caught by the check, and one that comes later can disconnect this connection.
                connection = http;
                if (cancelled) {
                    return episodes;
                }
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any status other than 200, including redirects that are not followed, adds
                // nothing.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return episodes;
                }
                try (InputStream in = new BufferedInputStream(http.getInputStream())) {
                    parseFeed(url, in, episodes);
                }
            } catch (IOException | XmlPullParserException e) {
                // Partial results are dropped, so a feed that breaks halfway adds no episodes at
                // all.
                episodes.clear();
            } finally {
                // Cleared before disconnecting so that a later cancel() does not touch a finished
                // connection.
                connection = null;
                if (http != null) {
                    http.disconnect();
                }
            }
            // A cancel during parsing can also just end the parse loop without an exception, so
            // the result is dropped here.
            if (cancelled) {
                episodes.clear();
            }
            return episodes;
        }

        /** One FILE track per RSS item with an enclosure, titled and described by the item. */
        private void parseFeed(URL feedUrl, InputStream in, List<AudioItem> episodes) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            int itemDepth = -1;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // The loop stops early once cancelled; readFeed then throws the partial list away.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (itemDepth < 0) {
                        if ("item".equals(name)) {
                            // The depth of the item tag is remembered so that its end tag and its
                            // direct children can be recognised; an item nested inside an item is
                            // not started again.
                            itemDepth = parser.getDepth();
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(name)) {
                            // nextText moves the parser to the title's end tag. A repeated title
                            // overwrites the earlier one, and the same holds for description.
                            itemTitle = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        } else if ("enclosure".equals(name) && enclosure == null) {
                            // Only the first enclosure of an item is used.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && itemDepth >= 0 && parser.getDepth() == itemDepth) {
                    if (enclosure != null && enclosure.trim().length() > 0) {
                        // A relative enclosure, such as a bare file name, is resolved against the
                        // feed URL; an absolute URL is kept as it is.
                        String uri = new URL(feedUrl, enclosure.trim()).toString();
                        episodes.add(new AudioItem(uri, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                    }
                    // An item with no usable enclosure is skipped, and the search resumes for the
                    // next item.
                    itemDepth = -1;
                }
            }
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: the first line is the save time
     * (epoch ms), the rest is the playlist as JSON. Its state may be set to CANCELLED from another
     * thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile and public so that another thread can set it to CANCELLED; moveTo then leaves
         * that value in place.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time read from, or written to, the file's header. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by readHeader or save; readPlaylist refuses to run until one of them has set it.
         */
        private String fileName;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the save time; a header that is not a time leaves the loader FAILED and throws. */
        public void readHeader(Context ctx, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            // The name is kept even when reading then fails, so a later readPlaylist would try the
            // same file.
            fileName = file;
            state = LoaderState.READING;
            try (BufferedReader reader = open(ctx, file)) {
                String header = reader.readLine();
                // An empty file gives a null header, which is parsed as "", throws
                // NumberFormatException and ends FAILED with an IOException.
                timestamp = Long.parseLong(header != null ? header.trim() : "");
                // Returns to PENDING rather than DONE, so that readPlaylist can follow.
                moveTo(LoaderState.PENDING);
            } catch (NumberFormatException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist header in " + file, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Reads the playlist of the file whose header was read; null once cancelled. */
        public Playlist readPlaylist(Context ctx) throws IOException {
            if (isCancelled()) {
                return null;
            }
            if (fileName == null) {
                throw new IOException("No playlist file opened");
            }
            state = LoaderState.READING;
            try (BufferedReader reader = open(ctx, fileName)) {
                // The file is opened again, so the header line is skipped here.
                reader.readLine();
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                // Reads in chunks of 8192 chars and checks for a cancel between chunks.
                for (int n = reader.read(buffer); n >= 0 && !isCancelled(); n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
                // A cancel seen during the read returns null, and the loader stays CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                playlist = fromJson(new JSONObject(text.toString()));
                moveTo(LoaderState.DONE);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the header and the JSON to a temporary file, then puts it in place. */
        public void save(Context ctx, String file) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.WRITING;
            File target = new File(ctx.getFilesDir(), file);
            // The data is written to name.tmp next to the target, so a failed write does not touch
            // the target file.
            File temp = new File(target.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                String json = toJson(playlist).toString();
                try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                    out.write(Long.toString(now));
                    out.write('\n');
                    out.write(json);
                    out.write('\n');
                }
                // If the rename fails, the catch below deletes the temporary file and the loader
                // ends FAILED.
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot replace " + target);
                }
                // The timestamp and file name change only after the rename succeeds.
                timestamp = now;
                fileName = file;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                // Deleting the temporary file here keeps a half-written file from being left
                // behind.
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        /** A cancel set from another thread is never overwritten. */
        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static BufferedReader open(Context ctx, String file) throws IOException {
            return new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(ctx.getFilesDir(), file)), StandardCharsets.UTF_8));
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // putOpt leaves out null values, so those keys are missing from the file; on reading,
            // isNull treats a missing key like null.
            json.putOpt("id", playlist.id);
            json.putOpt("title", playlist.title);
            json.putOpt("folder", playlist.folder);
            json.putOpt("author", playlist.author);
            json.putOpt("description", playlist.description);
            json.putOpt("imageUrl", playlist.imageUrl);
            json.putOpt("link", playlist.link);
            json.putOpt("ownerClassName", playlist.ownerClassName);
            json.putOpt("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
            json.putOpt("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.putOpt("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.putOpt("state", playlist.state != null ? playlist.state.name() : null);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            // The current row and the stored order are saved, so a reloaded playlist can keep the
            // same shuffle.
            for (int index : playlist.shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("artist", item.artist);
                track.putOpt("album", item.album);
                track.putOpt("year", item.year);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.ownerClassName = string(json, "ownerClassName");
            // A missing mode keeps the field's default, such as SEQUENTIAL or OFF.
            if (!json.isNull("loadMode")) {
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            }
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("state")) {
                playlist.state = AudioService.PlayerState.valueOf(json.getString("state"));
            }
            // The items array is required; if it is missing, getJSONArray throws and readPlaylist
            // reports the file as unreadable.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.parse(string(track, "type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            // Runs after the items are added, so the saved index is checked against the loaded
            // rows; an out-of-range value is ignored and the index stays -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                int[] shuffleOrder = new int[order.length()];
                for (int i = 0; i < shuffleOrder.length; i++) {
                    shuffleOrder[i] = order.getInt(i);
                }
                // A saved order that does not fit the loaded rows is dropped and left empty, so
                // SHUFFLE navigation draws a new one on first use.
                if (isPermutation(shuffleOrder, playlist.items.size())) {
                    playlist.shuffleOrder = shuffleOrder;
                }
            }
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, so both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
