/*
 * Keeps the audio cache's per-url state in a HashMap of CacheItem entries and implements
 * CacheStore over it. Setters go through entry, which adds an entry for an unknown url, while
 * getters fall back to a fresh empty CacheItem without adding one, so reading never changes
 * contains. Only setStatus and setItem notify the listener. The map is flattened to a parcel for
 * intents and for the file that AudioCacheSaver writes and AudioCacheLoader reads back; the
 * listener is left out.
 */
package com.taldenix.darshanravalsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from url to entry. Setters create the entry of an unknown url; the
 * listener hears of every status change. It travels in intents as a Parcelable, without its
 * listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private; entries are changed in place through their package-private fields.
     */
    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The only path that adds entries; both the setters and CREATOR rely on it.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The fallback is a new object on each call and is not stored, so changing it does not
        // touch the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * This app's folder on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.taldenix.darshanravalsongs/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setItem(String url, int progress, CacheItem.EntryStatus status) {
        // Progress is stored before setStatus, so a listener that reads the entry already sees the
        // new progress.
        entry(url).progress = progress;
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.EntryStatus status) {
        entry(url).status = status;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setPath(String url, String path) {
        entry(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean isDownloaded) {
        entry(url).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean hasFile(String url) {
        CacheItem item = items.get(url);
        // A file counts only when the entry is marked downloaded and has a non-empty path; the
        // default path is the empty string.
        return (item != null) && item.downloaded && (item.path != null) && (item.path.length() > 0);
    }

    @Override
    public CacheItem.EntryStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * The url's last path segment, without its query.
     */
    @Override
    public String getFileName(String url) {
        String path = AudioItem.stripQueryString(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file name starts with the hex hash of the url without its query, so two urls with the
     * same last segment keep apart.
     */
    @Override
    public String makePath(String url) {
        return new File(getCacheDirectory(), Integer.toHexString(AudioItem.stripQueryString(url).hashCode()) + "_" + getFileName(url)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: the entry count, then per entry the url, progress, status name, path and a 1/0
        // downloaded flag; CREATOR reads the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.progress);
            out.writeString(item.status.name());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the count written first; each url goes through entry so it lands in
            // the new map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.progress = in.readInt();
                item.status = CacheItem.EntryStatus.valueOf(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
