/*
 * Drives AudioCacheService through the intents it takes and checks the broadcasts it relays, with
 * a local HTTP server supplying the files. Each test builds a Host and makes live FileDownloader
 * and AudioCacheService instances. It then sends actions with send and waits for relayed
 * broadcasts, which are counted from the start of the test. Downloads, cancels, deletes, saving
 * and loading the cache file, and AudioCacheMap on its own are all covered.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Action, relayed broadcast and extra names are these prefixes joined to a short suffix such
     * as DOWNLOAD, DOWNLOADED or FROM_URI.
     */
    private static final String ACTION = "com.taldenix.darshanravalsongs.AudioCache.action.";
    private static final String RELAY = "com.taldenix.darshanravalsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.taldenix.darshanravalsongs.extra.";
    /**
     * Filled in setUp with (byte) i, so its bytes run 0 to 127, then -128 to -1, and repeat;
     * refilling it for each test gives the same content.
     */
    private static final byte[] SONG = new byte[20000];

    private final Host host = new Host();
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // FileDownloader is made live first, so Host.run hands its intents to this one instance
        // and its own worker thread instead of running each intent at once; the cancel test relies
        // on reaching that same instance.
        host.service(FileDownloader.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Calls onStartCommand directly, then runs the host so any intents the cache starts are
     * delivered; every action carries the file name cache.dat, which the load test later finds as
     * lastLoadedFileName.
     */
    private void send(String action, String url) {
        cache.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 0);
        host.run();
    }

    /**
     * Counts are cumulative, since host.broadcasts lists everything sent so far; Host.waitFor
     * gives up after about 1000 rounds of 10 ms.
     */
    private void waitForRelay(String name, int count) throws InterruptedException {
        Host.waitFor(() -> {
            host.run();
            return host.broadcasts(RELAY + name).size() >= count;
        });
    }

    private String downloadSong() throws Exception {
        // The server is kept in the field so tearDown stops it, and the url's query is left out of
        // the cached file name, as the endsWith check below shows.
        server = Host.serve(200, "audio/mpeg", SONG);
        String url = Host.url(server, "/music/song.mp3?session=1");
        send("DOWNLOAD", url);
        waitForRelay("DOWNLOADED", 1);
        return url;
    }

    @Test
    public void aDownloadIsRelayedAndThenFoundInTheCache() throws Exception {
        String url = downloadSong();
        assertEquals(1, host.broadcasts(RELAY + "DOWNLOADING").size());
        assertTrue(cache.getPath(url).endsWith("_song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        assertEquals(CacheItem.EntryStatus.DOWNLOADED, cache.getStatus(url));

        // A second download of a url already in the cache is relayed as ALREADY_IN_CACHE, and its
        // status moves from DOWNLOADED to READY.
        send("DOWNLOAD", url);
        assertEquals(1, host.broadcasts(RELAY + "ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.EntryStatus.READY, cache.getStatus(url));

        // Another url with the same last segment gets its own file, and deleting it leaves the first.
        byte[] other = {1, 2, 3};
        HttpServer second = Host.serve(200, "audio/mpeg", other);
        try {
            String url2 = Host.url(second, "/album2/song.mp3");
            send("DOWNLOAD", url2);
            // Two, because the first download's DOWNLOADED broadcast is still counted.
            waitForRelay("DOWNLOADED", 2);
            assertArrayEquals(other, Files.readAllBytes(new File(cache.getPath(url2)).toPath()));
            send("DELETE", url2);
            waitForRelay("DELETED", 1);
            assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        } finally {
            second.stop(0);
        }
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        // An HTML content type ends in ERROR before any DOWNLOADING relay, and no file is left at
        // the url's path.
        server = Host.serve(200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String url = Host.url(server, "/song.mp3");
        send("DOWNLOAD", url);
        waitForRelay("ERROR", 1);
        assertEquals(CacheItem.EntryStatus.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertEquals(0, host.broadcasts(RELAY + "DOWNLOADING").size());
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        // Streams 100 chunks of 1000 bytes with 50 ms between them, about five seconds in all, so
        // the cancel arrives mid-download; a length of 0 makes HttpServer send the body chunked.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        String url = Host.url(server, "/slow.mp3");
        send("DOWNLOAD", url);
        waitForRelay("DOWNLOADING", 1);
        // Sent as a started intent naming FileDownloader, so Host.run passes it to the live
        // instance that is downloading.
        host.app.startService(new Intent("com.taldenix.darshanravalsongs.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url));
        Host.waitFor(() -> {
            host.run();
            return cache.getStatus(url) == CacheItem.EntryStatus.CANCELLED;
        });
        assertEquals(0, host.broadcasts(RELAY + "DOWNLOADED").size());
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = downloadSong();
        send("DELETE", url);
        waitForRelay("DELETED", 1);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(cache.hasFile(url));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsDropped() throws Exception {
        String url = downloadSong();
        assertTrue(cache.deleteAudio(url));
        cache.onDestroy();
        boolean[] after = new boolean[1];
        // AsyncTask.execute runs tasks one at a time in order, so when this task's callback sets
        // the flag, a delete queued the same way before it has also ended.
        new DeleteTask(deleted -> after[0] = true).execute(url);
        Host.waitFor(() -> after[0]);
        assertEquals(0, host.broadcasts(RELAY + "DELETED").size());
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        String url = downloadSong();
        cache.saveCache("cache.dat");
        cache.loadCache("cache.dat");
        // Both saveCache and loadCache were called, yet only one started intent is pending, so the
        // load has not started on its own; resending the save intent taken here must then end in
        // LOADED.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.app.startService(save);
        waitForRelay("LOADED", 1);
        assertEquals("cache.dat", cache.lastLoadedFileName);
        assertTrue(cache.hasFile(url));
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        String url = downloadSong();
        send("SAVE_CACHE", url);
        waitForRelay("SAVED", 1);

        // A fresh instance built outside Host, so its map starts empty and send now reaches it,
        // while host.service still returns the instance made in setUp.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(cache.contains(url));
        send("LOAD_CACHE", url);
        waitForRelay("LOADED", 1);
        assertTrue(cache.hasFile(url));
        assertEquals(CacheItem.EntryStatus.DOWNLOADED, cache.getStatus(url));
        assertEquals(host.service(AudioCacheService.class).getPath(url), cache.getPath(url));
        assertEquals("cache.dat", cache.lastLoadedFileName);
    }

    @Test
    public void theMapKeepsEntriesByUrl() {
        AudioCacheMap map = new AudioCacheMap();
        String url = "http://example.invalid/a/b/track.mp3?x=1";
        // The file name is the url's last path segment without its query.
        assertEquals("track.mp3", map.getFileName(url));
        assertEquals(map.getCacheDirectory(), new File(map.makePath(url)).getParent());
        // The query does not change the path, but a different directory does, even with the same
        // file name.
        assertEquals(map.makePath("http://example.invalid/a/b/track.mp3"), map.makePath(url));
        assertFalse(map.makePath(url).equals(map.makePath("http://example.invalid/c/track.mp3")));
        assertFalse(map.contains(url));
        map.setPath(url, map.makePath(url));
        assertTrue(map.contains(url));
        assertFalse(map.hasFile(url));
        map.setDownloaded(url, true);
        assertTrue(map.hasFile(url));
        CacheItem.EntryStatus[] heard = new CacheItem.EntryStatus[1];
        map.setListener((changed, status) -> heard[0] = status);
        // setItem passes its status to the listener and stores the progress.
        map.setItem(url, 40, CacheItem.EntryStatus.QUEUED);
        assertEquals(CacheItem.EntryStatus.QUEUED, heard[0]);
        assertEquals(40, map.getItem(url).progress);
    }
}
