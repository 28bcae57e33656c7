/*
 * Points a MediaMetadataRetriever at a track's URL and passes it to report together with the URL,
 * or reports no track info when the retriever throws a RuntimeException.
 */
package com.taldenix.darshanravalsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            report(retriever, urls[0]);
        } catch (RuntimeException e) {
            listener.onNoTrackInfoAvailable();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
