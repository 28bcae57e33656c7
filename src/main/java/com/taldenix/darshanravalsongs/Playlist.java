/*
 * Holds a screen's tracks with the current position and the repeat and shuffle settings, and
 * converts them to and from a JSON object. PlaylistExpander builds a fresh playlist from resource
 * track arrays, fetching M3U files in place of playlist entries. PlaylistLoader reads a saved file
 * into a JSONObject, which the Playlist constructor turns back into a playlist, and writes one out
 * through toJson with a timestamp added. savedIndex always points into items, while previous and
 * advance step through playOrder, which is either items or the shuffled copy.
 */
package com.taldenix.darshanravalsongs;

import android.app.Activity;
import android.content.Context;

import com.taldenix.darshanravalsongs.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the play order. The current index always refers
 * to items; while shuffling, previous and advance move through shuffledItems instead.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL comes from the Next control; TRACK_ENDED from the player at the end of a track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Counts the updates begun on a playlist that the activity shares with the service.
     */
    static int updateCount;

    String id;
    String name;
    String author;
    String category;
    String description;
    String language;
    String fileKey;
    String className;
    PlaylistSource source;
    /**
     * The directory part of fileKey; asset uris are relative to it.
     */
    String folder;
    PlaylistExpander.ExpanderState loaderType;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The current index into items, kept when the playlist is saved; -1 for none.
     */
    int savedIndex = -1;
    List<AudioItem> items = new ArrayList<AudioItem>();
    List<AudioItem> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Used by PlaylistExpander.build, which fills the fields directly.
     */
    Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Missing keys fall back to null or to the field defaults; an enum name that is not in its
        // enum makes valueOf throw IllegalArgumentException.
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        description = json.optString("description", null);
        language = json.optString("language", null);
        fileKey = json.optString("fileKey", null);
        className = json.optString("className", null);
        // folder is derived rather than read from the JSON, so it always follows fileKey; see
        // folderOf.
        folder = folderOf(fileKey);
        String value = json.optString("source", null);
        source = (value == null) ? null : PlaylistSource.valueOf(value);
        value = json.optString("loaderType", null);
        loaderType = (value == null) ? null : PlaylistExpander.ExpanderState.valueOf(value);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        savedIndex = json.optInt("savedIndex", -1);
        // The fallback is Stopped, the field's initial value, because field initializers run
        // before this body.
        playerState = AudioService.PlayerState.valueOf(json.optString("playerState", playerState.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject track = array.optJSONObject(i);
            // A track with no type key is read as AUDIO.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.optString("type", TrackType.AUDIO.name())));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // toJson does not write shuffledItems, so a shuffled playlist gets a new random order each
        // time it is loaded.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Uses the same keys the constructor reads. put drops a null value, so a null field reads back
     * as null through the constructor's optString fallbacks; shuffledItems and folder are left out
     * and rebuilt on load.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("author", author);
        json.put("category", category);
        json.put("description", description);
        json.put("language", language);
        json.put("fileKey", fileKey);
        json.put("className", className);
        json.put("source", (source == null) ? null : source.name());
        json.put("loaderType", (loaderType == null) ? null : loaderType.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("savedIndex", savedIndex);
        json.put("playerState", playerState.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", item.type.name());
            array.put(track);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Returns everything before the last slash: music/pop/list.json gives music/pop, a key without
     * a slash gives the empty string, and null gives null.
     */
    static String folderOf(String fileKey) {
        if (fileKey == null) {
            return null;
        }
        int slash = fileKey.lastIndexOf('/');
        return (slash == -1) ? "" : fileKey.substring(0, slash);
    }

    /**
     * updateCount is static, so each call adds to the single total shared by every playlist.
     */
    public static void beginUpdate() {
        updateCount++;
    }

    /**
     * True when the screen's track types hold a playlist entry, which expansion replaces by the
     * tracks it lists.
     */
    public static boolean isExpandable(Context context) {
        // The check reads the screen's type array, not the tracks, so it can run before any
        // playlist is built.
        String[] types = context.getResources().getStringArray(R.array.Audio263254_track_types);
        return Arrays.asList(types).contains(TrackType.PLAYLIST.typeName);
    }

    public int size() {
        // A null items list counts as empty, which keeps isValidIndex and getItem from throwing.
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // savedIndex may be stale, for example 5 with three tracks; any out-of-range value reads
        // as -1.
        return isValidIndex(savedIndex) ? savedIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // Stored without a range check; getCurrentIndex validates the value on every read.
        savedIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Rejecting -1 first means no row matches when there is no current track.
        return (index != -1) && (index == getCurrentIndex());
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose size no longer matches items, is rebuilt, so the first
            // call in SHUFFLE mode creates it.
            if ((shuffledItems == null) || (shuffledItems.size() != size())) {
                shuffle();
            }
            return shuffledItems;
        }
        return (items == null) ? Collections.<AudioItem>emptyList() : items;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     * False for an empty playlist.
     */
    public boolean previous() {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // indexOf gives -1 when there is no current item, so position becomes -2 and wraps to the
        // last track. Example: order [A, B, C] with A current gives -1, which wraps to C at 2.
        int position = order.indexOf(getCurrentItem()) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        // The track found in play order is mapped back to its index in items. indexOf takes the
        // first equal item, so duplicate tracks resolve to the first one.
        savedIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the next track in play order, the first one when there is no current track. At a
     * track's end ONE_TRACK keeps the current track, and after the last track ALL_TRACKS wraps
     * while OFF returns false: there is nothing more to play. MANUAL always wraps.
     */
    public boolean advance(AdvanceReason reason) {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        boolean ended = (reason == AdvanceReason.TRACK_ENDED);
        // ONE_TRACK repeats only when a track is current; with none it falls through and starts
        // the first track.
        if (ended && (repeatMode == RepeatMode.ONE_TRACK) && (getCurrentIndex() != -1)) {
            return true;
        }
        // With no current item, indexOf gives -1, so position 0 starts the first track. Example
        // with three tracks: the last track at position 2 gives 3. Under OFF with TRACK_ENDED this
        // ends play and leaves savedIndex unchanged; otherwise it wraps to 0.
        int position = order.indexOf(getCurrentItem()) + 1;
        if (position >= order.size()) {
            if (ended && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        savedIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * A new random play order.
     */
    public void shuffle() {
        // The copy leaves items in its own order, so indexes into items stay valid while
        // shuffling.
        shuffledItems = new ArrayList<AudioItem>(items);
        Collections.shuffle(shuffledItems);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only fileKey and className are compared, so playlists with different tracks or settings
        // can still count as the same.
        return (other != null) && EqualsUtil.areEqual(fileKey, other.fileKey)
                && EqualsUtil.areEqual(className, other.className);
    }

    /**
     * Reads and writes the playlist's app-private JSON file.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a state set from another thread is seen here; load keeps CANCELLED
         * rather than replacing it with FINISHED.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        JSONObject json;
        /**
         * Null when built with the no-argument constructor; only write reads it.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file is missing, IOException when it can't be read or
         * parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            // RUNNING replaces any earlier state, including CANCELLED, at the start of every load.
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong and getJSONArray throw JSONException when their key is missing or of the
                // wrong type, which is rethrown below as IOException with the state FAILED. The
                // fetched array serves only as this check and is discarded.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // A CANCELLED state set by another thread while the file was being read is kept.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist as JSON with the time of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                // load reads this timestamp back and fails without it. The bytes are UTF-8, the
                // charset that load decodes with.
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the track arrays. expand also replaces each playlist entry by the
     * tracks of the M3U file at its URL.
     */
    public static class PlaylistExpander {

        /**
         * RESOURCES is the loader type of a playlist built from the resource arrays.
         */
        public enum ExpanderState { PENDING, RUNNING, RESOURCES, FINISHED, FAILED, CANCELLED }

        final String id;
        final String name;
        String fileKey;
        String className;
        String author;
        String category;
        String description;
        String language;
        ExpanderState loaderType;
        volatile ExpanderState state = ExpanderState.PENDING;
        PlaylistSource source;
        /**
         * Applied by build: SHUFFLE gives the new playlist a shuffled order.
         */
        ShuffleMode shuffleSetting = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatSetting = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Named after the screen: its class and its title.
         */
        public PlaylistExpander(Context context) {
            // A context that is not an Activity gives a null name.
            this(context.getClass().getSimpleName(),
                    (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // files sets the track count; titles, descriptions or types shorter than it give null
            // for the missing entries, as track handles it.
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            // Nothing is fetched here, so playlist entries stay as single tracks and the state
            // goes straight to FINISHED.
            state = ExpanderState.FINISHED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            tracks.clear();
            try {
                // Cancellation is checked before each track. A cancelled loop still calls finish,
                // which keeps CANCELLED.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem item = track(files, titles, descriptions, types, i);
                    if (item.type == TrackType.PLAYLIST) {
                        // The fetch runs on the calling thread, and its entries take the playlist
                        // entry's place in the order.
                        tracks.addAll(fetchEntries(item.uri));
                    } else {
                        tracks.add(item);
                    }
                }
                finish(ExpanderState.FINISHED);
            } catch (IOException e) {
                // An IOException from any fetch stops the loop. tracks keeps what was gathered so
                // far, but build returns null for FAILED.
                e.printStackTrace();
                finish(ExpanderState.FAILED);
            }
            return this;
        }

        /**
         * Leaves CANCELLED in place, so a cancel during expansion is not overwritten by the end
         * state.
         */
        private synchronized void finish(ExpanderState endState) {
            if (state != ExpanderState.CANCELLED) {
                state = endState;
            }
        }

        /**
         * Only files is assumed to reach index i; the other arrays are bounds-checked, and a
         * missing type is passed to fromName as null.
         */
        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], (i < titles.length) ? titles[i] : null,
                    (i < descriptions.length) ? descriptions[i] : null,
                    TrackType.fromName((i < types.length) ? types[i] : null));
        }

        /**
         * The entries of the M3U file at url: each line that is not a comment is a track, titled
         * by the #EXTINF line before it; a length below zero marks a live stream.
         */
        static List<AudioItem> fetchEntries(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 fails; for example 404 / 100 is 4, not 2.
                if ((code / 100) != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<AudioItem> entries = new ArrayList<AudioItem>();
                String title = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text between #EXTINF: (eight characters) and the comma is the
                        // length. Example: #EXTINF:-1,Radio One gives length -1, so live is true
                        // and the title is Radio One; #EXTINF:215,Song gives a track that is not
                        // live, titled Song.
                        live = line.substring(8, (comma == -1) ? line.length() : comma).trim().startsWith("-");
                        title = (comma == -1) ? null : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        entries.add(new AudioItem(line, (title != null) ? title : line, null,
                                live ? TrackType.LIVE : TrackType.AUDIO));
                        // Reset so that an #EXTINF line applies only to the next URI line.
                        title = null;
                        live = false;
                    }
                }
                return entries;
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist, or null after a failed or cancelled expansion.
         */
        public Playlist build() {
            // PENDING and RUNNING still build, from whatever tracks holds at that point.
            if ((state == ExpanderState.FAILED) || (state == ExpanderState.CANCELLED)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            playlist.fileKey = fileKey;
            playlist.folder = folderOf(fileKey);
            playlist.className = className;
            playlist.source = source;
            playlist.loaderType = loaderType;
            playlist.repeatMode = repeatSetting;
            playlist.shuffleMode = shuffleSetting;
            // A copy, so later setTracks or expand calls on this expander leave the built playlist
            // unchanged. savedIndex stays -1, so no track is current.
            playlist.items = new ArrayList<AudioItem>(tracks);
            if (shuffleSetting == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
