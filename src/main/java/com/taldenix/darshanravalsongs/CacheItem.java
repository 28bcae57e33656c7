package com.taldenix.darshanravalsongs;

/**
 * One url's entry in the audio cache.
 */
public class CacheItem {

    public enum EntryStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED, READY
    }

    int progress;
    EntryStatus status = EntryStatus.NONE;
    String path = "";
    boolean downloaded;

    /**
     * A new entry that holds nothing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
