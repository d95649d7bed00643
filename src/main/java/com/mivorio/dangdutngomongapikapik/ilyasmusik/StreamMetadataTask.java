package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's Shoutcast server for its stats: executed with the stream's URL, it reads
 * /7.html from the same server and parses its seven comma-separated fields (current listeners,
 * server status, peak listeners, max listeners, unique listeners, bitrate, song title). A failed
 * request or a malformed page is reported through the handler's onTimedOut.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamStats> {

    /** The largest page read; the stats line is far shorter. */
    private static final int MAX_PAGE_BYTES = 16384;

    /**
     * A stats listener that is told why a lookup failed. errorCode -1 (malformed page) and -3 (no
     * page) come with the text that was received.
     */
    public interface ResultCallback {

        void onResult(StreamStats result);

        void onError(String response, int errorCode);
    }

    private final StreamStatsHandler handler;

    public StreamMetadataTask(StreamStatsHandler handler) {
        this.handler = handler;
    }

    @Override
    protected StreamStats doInBackground(String... streamUrls) {
        try {
            URL streamUrl = new URL(streamUrls[0]);
            return parse(read(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html")));
        } catch (IOException e) {
            // Any I/O failure yields null, including a malformed URL, since MalformedURLException
            // is an IOException.
            return null;
        }
    }

    @Override
    protected void onResult(StreamStats result) {
        handler.onStreamStats(result);
    }

    @Override
    protected void onTimedOut() {
        handler.onTimedOut();
    }

    /**
     * Parses a 7.html page (its markup is dropped) into stats, or returns null when it does not
     * hold six numbers followed by the song title, which may itself contain commas.
     */
    static StreamStats parse(String page) {
        // fromHtml drops the page's tags. The limit of 7 keeps commas inside the title:
        // "12,1,30,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // One field that is not a number, even an empty one, rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(NETWORK_TIMEOUT_MILLIS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MILLIS);
            // Shoutcast servers answer 7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // The cap is checked before each write, so the page can exceed it by less than one
                // buffer (at most 20479 bytes). An interrupt stops reading, leaving a partial page
                // that parse may reject.
                while ((count = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES && !Thread.currentThread().isInterrupted()) {
                    page.write(buffer, 0, count);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
