package com.taldenix.darshanravalsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and tells the listener from there.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the title, artist, album and year that the retriever read, or that there are none.
     */
    final void report(MediaMetadataRetriever retriever, String uri) {
        AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                null, AudioItem.TrackType.AUDIO);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (isCancelled()) {
            return;
        }
        if ((item.title == null) && (item.artist == null) && (item.album == null) && (item.year == null)) {
            listener.onNoTrackInfoAvailable();
        } else {
            listener.onTrackInfoRetrieved(item, ShoutcastInfo.empty());
        }
    }
}
