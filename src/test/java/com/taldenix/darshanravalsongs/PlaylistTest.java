/*
 * Robolectric tests that drive the playlist manager service through its LOAD, SAVE, EXPAND and
 * CANCEL actions, then check the status it records and the broadcasts it sends. Each test builds
 * the service with an intent that carries a file name, a maximum age and the resource ids of the
 * track arrays. It runs the handler on the test thread, then reads the status back through
 * readStatus and the broadcasts through the host. The saved playlist file and the playlist held
 * statically by the manager carry state from one step to the next. So tests set the playlist
 * before SAVE or EXPAND, and clear it before LOAD when the file alone must supply the result. A
 * local HTTP server answers playlist URLs and is stopped after each test.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Actions are this prefix plus a suffix such as LOAD or SAVE. The broadcast and extra prefixes
     * below are joined the same way, so all three must match the strings the manager builds.
     */
    private static final String ACTION = "com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.";
    private static final String BROADCAST = "com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.taldenix.darshanravalsongs.PlaylistManager.extra.";
    /**
     * The saved file is read and rewritten through getFileStreamPath under this name, so the
     * manager keeps it in app-private file storage.
     */
    private static final String FILE = "Audio263254_playlist.json";

    /**
     * Serves the test's track data in place of the app's arrays.
     */
    public static class ManagerWithData extends Audio263254_PlaylistManager {
        /**
         * The array is static because Robolectric creates the service instance, so each test
         * assigns the URL of its own server here before handling EXPAND.
         */
        static String[] files;
        /**
         * The first file is typed as a playlist to expand, and the other two as plain audio.
         */
        static String[] types = {"playlist", "audio", "audio"};

        /**
         * Wraps the real assets, metrics and configuration in a Resources object. Its
         * getStringArray answers the track-type and track-file ids with the static arrays and
         * passes every other id, such as titles and descriptions, to the app's resources.
         */
        @Override
        public Resources getResources() {
            Resources app = super.getResources();
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio263254_track_types) {
                        return types;
                    }
                    return (id == R.array.Audio263254_track_files) ? files : app.getStringArray(id);
                }
            };
        }
    }

    private final Host host = new Host();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A maxAge of 0 loads even a file stamped in the future as FRESH, as the stale test shows, so
     * SAVE and EXPAND calls pass 0.
     */
    private Intent intent(String action, long maxAge) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio263254_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio263254_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio263254_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio263254_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * handleIntent runs the work synchronously, so the status and broadcasts are in place when the
     * next assertion runs.
     */
    private void handle(Class<? extends Audio263254_PlaylistManager> cls, String action, long maxAge) {
        Robolectric.buildIntentService(cls, intent(action, maxAge)).create().handleIntent();
    }

    /**
     * Each handle call builds a new service instance, so the status is read back through the
     * static readStatus with the app context rather than from a service object.
     */
    private PlaylistManagerStatus status() {
        return Audio263254_PlaylistManager.readStatus(host.app);
    }

    /**
     * isSamePlaylist compares fileKey and className, so both are set here for the equality checks
     * to hold. The tracks come from the app's real arrays, which give three items.
     */
    private static Playlist appPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio263254", "Songs");
        expander.fileKey = "Audio263254/playlist_745228_681005_263254";
        expander.className = Audio263254.class.getName();
        Resources resources = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        expander.setTracks(resources.getStringArray(R.array.Audio263254_track_files),
                resources.getStringArray(R.array.Audio263254_track_titles),
                resources.getStringArray(R.array.Audio263254_track_descriptions),
                resources.getStringArray(R.array.Audio263254_track_types));
        return expander.build();
    }

    @Test
    public void loadingAMissingFileIsNotFound() {
        // Nothing has been saved in this test, so LOAD reports NOT_FOUND both in the broadcast's
        // STATUS extra and in the stored status.
        handle(Audio263254_PlaylistManager.class, "LOAD", 86400000L);
        Intent sent = host.broadcasts(BROADCAST + "PLAYLIST_NOT_LOADED").get(0);
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        Playlist saved = appPlaylist();
        // A non-default index shows that the current position survives the save and load round
        // trip.
        saved.setCurrentIndex(2);
        Audio263254_PlaylistManager.setPlaylist(saved);
        handle(Audio263254_PlaylistManager.class, "SAVE", 0);
        assertEquals(PlaylistManagerStatus.SAVED, status());
        // Clearing the static playlist means the playlist checked below can only come from the
        // file that LOAD reads.
        Audio263254_PlaylistManager.setPlaylist(null);

        handle(Audio263254_PlaylistManager.class, "LOAD", 86400000L);
        assertEquals(PlaylistManagerStatus.FRESH, status());
        // Exactly one PLAYLIST_LOADED broadcast is expected for a single LOAD.
        assertEquals(1, host.broadcasts(BROADCAST + "PLAYLIST_LOADED").size());
        Playlist loaded = Audio263254_PlaylistManager.getPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio263254", loaded.folder);
        assertTrue(loaded.isSamePlaylist(saved));
    }

    @Test
    public void aFileOlderThanTheMaximumAgeOrFromTheFutureIsStale() throws Exception {
        Audio263254_PlaylistManager.setPlaylist(appPlaylist());
        handle(Audio263254_PlaylistManager.class, "SAVE", 0);
        File file = host.app.getFileStreamPath(FILE);
        // The file is JSON with a timestamp field. Only that field is rewritten, so the rest stays
        // valid and the age alone decides the status.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // With a one-day limit, an age of two days is too old. An age of minus one minute puts the
        // timestamp in the future. Both give STALE.
        for (long age : new long[] {2 * 86400000L, -60000L}) {
            json.put("timestamp", now - age);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            handle(Audio263254_PlaylistManager.class, "LOAD", 86400000L);
            assertEquals(PlaylistManagerStatus.STALE, status());
        }
        // The file still carries the future timestamp from the last loop pass, yet a maxAge of 0
        // loads it as FRESH.
        handle(Audio263254_PlaylistManager.class, "LOAD", 0);
        assertEquals(PlaylistManagerStatus.FRESH, status());

        // Unparseable content gives ERROR_LOADING rather than NOT_FOUND or STALE.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        handle(Audio263254_PlaylistManager.class, "LOAD", 0);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandingKeepsTheSeedsKeySavesItAndTheScreenPlaysItsAssetRow() throws Exception {
        // The activity is launched first, so its list can later show the expanded playlist and
        // play a row from it.
        Audio263254 activity = host.launch();
        // The server answers any path with an m3u body of two URLs.
        server = Host.serve(200, "audio/x-mpegurl", "http://example.invalid/a.mp3\nhttp://example.invalid/b.mp3\n".getBytes(StandardCharsets.UTF_8));
        // The first entry points at the server and is typed as a playlist. The two wav names are
        // typed as audio.
        ManagerWithData.files = new String[] {Host.url(server, "/list.m3u"), "song2.wav", "song3.wav"};
        Playlist seed = appPlaylist();
        // A non-default source is set to show that expansion copies it from the seed.
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        Audio263254_PlaylistManager.setPlaylist(seed);
        handle(ManagerWithData.class, "EXPAND", 0);
        assertEquals(1, host.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").size());
        Playlist expanded = Audio263254_PlaylistManager.getPlaylist();
        // The first entry expands to a.mp3 and b.mp3 at indexes 0 and 1, so song2.wav moves to
        // index 2. Its title comes from the app's titles array.
        assertEquals("Song 2", expanded.getItem(2).title);
        assertTrue(expanded.isSamePlaylist(seed));
        assertEquals(seed.source, expanded.source);
        assertEquals("Audio263254", expanded.folder);
        // SAVE_AFTER_EXPANDING is true in the intent, so EXPAND also writes the file and ends in
        // SAVED with the seed's fileKey.
        assertEquals(PlaylistManagerStatus.SAVED, status());
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        assertEquals(seed.fileKey, new JSONObject(saved).getString("fileKey"));

        // Row 2 is the song2.wav asset in the expanded list. Clicking it must start playback with
        // that title.
        host.run();
        Host.row(activity, 2).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Song 2", host.audioService.getNowPlayingText());
    }

    @Test
    public void aPlaylistEntryExpandsToItsM3uEntriesAndAFailingUrlFails() throws Exception {
        // The first EXTINF gives a duration of 123 and the title First. The blank line is skipped.
        // A duration of -1 marks Radio as live. b.mp3 has no EXTINF line.
        String m3u = "#EXTM3U\n#EXTINF:123,First\nhttp://example.invalid/a.mp3\n\n#EXTINF:-1,Radio\nhttp://example.invalid/live\nhttp://example.invalid/b.mp3\n";
        server = Host.serve(200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
        String[] types = {"playlist", "audio", "audio"};
        // expand takes parallel arrays for files, titles, descriptions and types, indexed
        // together.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[] {Host.url(server, "/list.m3u"), "song2.wav"}, new String[] {"List", "Song 2"}, new String[] {"", ""}, types);
        Playlist playlist = expander.build();
        // Three m3u entries plus Song 2 make four items.
        assertEquals(4, playlist.size());
        assertEquals("First", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).type.isLive());
        // With no EXTINF line, the title is the URL itself and the item is not live.
        assertEquals("http://example.invalid/b.mp3", playlist.getItem(2).title);
        assertFalse(playlist.getItem(2).type.isLive());
        assertEquals("Song 2", playlist.getItem(3).title);

        server.stop(0);
        // A 404 response for the playlist URL makes the expansion fail.
        server = Host.serve(404, "text/html", new byte[0]);
        ManagerWithData.files = new String[] {Host.url(server, "/list.m3u"), "song2.wav", "song3.wav"};
        String[] none = {};
        // With the failing URL, build returns null instead of a partial playlist.
        assertNull(new Playlist.PlaylistExpander("id", "name").expand(ManagerWithData.files, none, none, ManagerWithData.types).build());
        // An empty playlist is set so EXPAND has a current playlist, while the files array read
        // through ManagerWithData points at the 404 server.
        Audio263254_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        handle(ManagerWithData.class, "EXPAND", 0);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        // The failure gives ERROR_EXPANDING and exactly one ERROR broadcast.
        assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
    }

    @Test
    public void cancelDuringALoadEndsCancelled() {
        Audio263254_PlaylistManager.setPlaylist(appPlaylist());
        handle(Audio263254_PlaylistManager.class, "SAVE", 0);
        // create without handleIntent leaves the LOAD pending, so the CANCEL can arrive first.
        IntentServiceController<Audio263254_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio263254_PlaylistManager.class, intent("LOAD", 0)).create();
        // CANCEL goes through onStartCommand on the same instance, as a second start would. The
        // pending LOAD then sees the cancellation when it runs.
        controller.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        // The cancellation is broadcast as ERROR, with CANCELLED_LOADING in its STATUS extra.
        assertEquals("CANCELLED_LOADING", host.broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void samePlaylistMeansSameFileKeyAndClass() {
        Playlist playlist = appPlaylist();
        Playlist other = appPlaylist();
        // Clearing the items leaves fileKey and className alone, so the two playlists still count
        // as the same.
        other.items.clear();
        assertTrue(playlist.isSamePlaylist(other));
        other.className = "Other";
        assertFalse(playlist.isSamePlaylist(other));
        assertFalse(playlist.isSamePlaylist(null));
        assertNotNull(playlist.getItem(0));
        // The playlist has three tracks, so index 3 is out of range, and getItem returns null
        // there instead of throwing.
        assertNull(playlist.getItem(3));
    }
}
