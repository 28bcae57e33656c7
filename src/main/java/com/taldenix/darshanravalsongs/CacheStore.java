/*
 * Declares the per-url audio cache operations that AudioCacheMap implements: status, download
 * progress, local file path and file naming.
 */
package com.taldenix.darshanravalsongs;

/**
 * What the audio cache knows of each url: its status, download progress and local file.
 */
public interface CacheStore {

    /**
     * Told when an implementation changes a url's status; AudioCacheMap calls it only from
     * setStatus and setItem.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.EntryStatus status);
    }

    CacheItem getItem(String url);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setItem(String url, int progress, CacheItem.EntryStatus status);

    void setStatus(String url, CacheItem.EntryStatus status);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean isDownloaded);

    boolean contains(String url);

    boolean hasFile(String url);

    CacheItem.EntryStatus getStatus(String url);

    String getPath(String url);

    String getFileName(String url);

    String makePath(String url);
}
