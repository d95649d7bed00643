package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's tags over HTTP; executed with the track's URL. */
public class HttpMetadataTask extends TrackInfoTask<String, TrackDetails> {

    private final AudioMetadataTaskHandler handler;

    public HttpMetadataTask(AudioMetadataTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read. The empty map means the request carries no extra
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The release runs on every path, so the retriever is freed whether the read succeeded
            // or not.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResult(TrackDetails details) {
        handler.onMetadata(details.artist, details.album, details.year);
    }

    @Override
    protected void onTimedOut() {
        handler.onTimedOut();
    }
}
