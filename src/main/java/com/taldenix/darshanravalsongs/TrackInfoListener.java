package com.taldenix.darshanravalsongs;

/**
 * Told, on the task's background thread, what a TrackInfoTask found.
 */
public interface TrackInfoListener {
    void onTrackInfoRetrieved(AudioItem item, ShoutcastInfo shoutcast);

    void onNoTrackInfoAvailable();
}
