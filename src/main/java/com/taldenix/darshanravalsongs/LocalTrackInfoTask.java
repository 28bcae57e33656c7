/*
 * Reads a packaged asset's metadata on the task's background thread and passes the retriever to
 * report, or tells the listener that no info is available when the retriever throws a
 * RuntimeException for the source.
 */
package com.taldenix.darshanravalsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor covers a slice of a larger file, so the offset and length are passed
            // so that only the asset's bytes are read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            report(retriever, null);
        } catch (RuntimeException e) {
            listener.onNoTrackInfoAvailable();
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
