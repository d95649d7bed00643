package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags; executed with the asset's file descriptor, which it closes. */
public class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final AudioMetadataTaskHandler handler;

    public LocalMetadataTask(AudioMetadataTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used. The task takes ownership of it, since the finally
        // block below closes it.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the file that holds
            // it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The descriptor is closed in its own try, so it still closes when the release above
            // throws.
            try {
                file.close();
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
