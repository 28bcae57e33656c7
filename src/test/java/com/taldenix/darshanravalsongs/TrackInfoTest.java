/*
 * Robolectric tests for the track information dialog opened from the context menu. They cover
 * metadata tags for asset and remote audio, server status for live streams, the fallback when a
 * server has no status page, cancelling the fetch, and ShoutcastInfo parsing of the status line.
 * Metadata comes from ShadowMediaMetadataRetriever, keyed by DataSource, and status pages come
 * from a local HTTP server. Because the lookup shows a ProgressDialog first, tests wait until
 * another dialog takes its place before reading the result. Each test resets the DataSource
 * transform and stops its server afterwards.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The body is comma-separated. In order, the fields give current listeners 5, online 1, peak
     * 10, max 100, unique 4 and bitrate 128. Everything after the sixth comma is the song title,
     * including the comma inside "Song, Live".
     */
    private static final String STATUS_PAGE = "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>";

    private Host host;
    private ActivityController<Audio263254> controller;
    private Audio263254 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
        // The controller is kept so the asset test can recreate the activity later.
        controller = Robolectric.buildActivity(Audio263254.class).setup().visible();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        // Clears the file-descriptor transform set by the asset test, so later tests see plain
        // data sources.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private void chooseTrackInfo(int position) {
        activity.onContextItemSelected(Host.contextItem(activity, position, R.string.audio_context_menu_track_info));
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Changes the adapter's item in place, so the next menu choice looks up the new type and URI.
     */
    private void setTrack(int position, AudioItem.TrackType type, String uri) {
        AudioItem item = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(position);
        item.type = type;
        item.uri = uri;
    }

    @Test
    public void anAssetSongShowsItsMetadataAndSurvivesRecreation() throws Exception {
        // Asset files reach the retriever as file descriptors, so each one is mapped to "asset@"
        // plus its start offset. Metadata for song2.wav is then registered under that same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("Audio263254/song2.wav").getStartOffset();
        addTags(DataSource.toDataSource("asset@" + offset), "Tone Two", "Two");
        chooseTrackInfo(1);
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone Two", text(dialog, R.id.title_text));
        assertTags(dialog, "Two");
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());

        controller.recreate();
        host.run();
        // The framework shows a managed dialog again from the saved state; Robolectric's
        // showDialog keeps no managed dialogs, so the host does it.
        controller.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The recreated activity's dialog must be a new instance that is showing and filled in
        // again.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Tone Two", text(restored, R.id.title_text));
    }

    /**
     * Always sets the title. Artist, album and year are added only for a non-null tag, as "Artist
     * " plus the tag and so on, which is the format assertTags checks.
     */
    private static void addTags(DataSource source, String title, String tag) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (tag != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + tag);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + tag);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "Year " + tag);
        }
    }

    /**
     * The artist, album and year rows show that tag's values, or are all hidden for a null tag.
     */
    private void assertTags(Dialog dialog, String tag) {
        // Each pair holds a heading id and a value id. Only the heading's visibility is checked
        // for a null tag.
        int[][] rows = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text}, {R.id.year_heading, R.id.year_text}};
        String[] names = {"Artist ", "Album ", "Year "};
        for (int i = 0; i < rows.length; i++) {
            assertEquals((tag != null) ? View.VISIBLE : View.GONE, dialog.findViewById(rows[i][0]).getVisibility());
            if (tag != null) {
                assertEquals(names[i] + tag, text(dialog, rows[i][1]));
            }
        }
    }

    @Test
    public void aRemoteTrackShowsItsTagsAndOneWithoutTagsHidesThem() throws Exception {
        // Position 0 registers the tag R and must show "Artist R" and the other rows. Position 1
        // registers a title only, so all three rows are hidden.
        for (int position = 0; position < 2; position++) {
            setTrack(position, AudioItem.TrackType.AUDIO, "http://example.invalid/" + position + ".mp3");
            // Each position uses its own URL, so each data source key holds its own metadata.
            addTags(DataSource.toDataSource("http://example.invalid/" + position + ".mp3"), "Remote", (position == 0) ? "R" : null);
            chooseTrackInfo(position);
            Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertTags(ShadowDialog.getLatestDialog(), (position == 0) ? "R" : null);
            // Robolectric prepares a managed dialog only when it creates it; the framework
            // prepares it at each showDialog, as a new one is here.
            activity.removeDialog(2);
        }
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() throws Exception {
        server = Host.serve(200, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        String uri = Host.url(server, "/stream");
        setTrack(0, AudioItem.TrackType.LIVE, uri);
        chooseTrackInfo(0);
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String eol = System.getProperty("line.separator");
        // For a live stream, the title text is the URI, a blank line, then the song title from the
        // status page.
        assertEquals(uri + eol + eol + "Artist - Song, Live", text(dialog, R.id.title_text));
        // Built from the sample page: online 1 gives Online, and the bitrate of 128 is shown in
        // kbps.
        assertEquals("Online" + eol + "Listeners: 5 (4 unique)" + eol + "Peak listeners: 10" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aServerWithoutAStatusPageGivesTheToastThenTheDialogWithoutStreamData() throws Exception {
        server = Host.serve(404, "text/html", new byte[0]);
        setTrack(0, AudioItem.TrackType.LIVE, Host.url(server, "/stream"));
        chooseTrackInfo(0);
        String expected = activity.getString(R.string.error_track_info_not_supported);
        // Against a 404 server, the first choice ends in a toast, and the latest dialog stays the
        // progress dialog.
        Host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The second choice shows the dialog after host.run with no wait. It uses the item's own
        // title, Song 1, and hides the status section.
        chooseTrackInfo(0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        assertEquals("Song 1", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler sleeps 500 ms before answering, so the fetch is still running when the test
        // cancels it.
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        setTrack(0, AudioItem.TrackType.LIVE, Host.url(server, "/stream"));
        chooseTrackInfo(0);
        // The task is kept in a local variable because the activity clears its field once the
        // fetch is cancelled.
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // Waiting 800 ms, longer than the 500 ms delay, lets the late response arrive. The checks
        // after it show that the response opened no info dialog.
        Thread.sleep(800);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theStatusPageParses() {
        ShoutcastInfo info = ShoutcastInfo.parse(STATUS_PAGE);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        // Six fields with no seventh give an empty title rather than null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,0,0,64").getSongTitle());
        assertNull(ShoutcastInfo.parse("<html>Not found</html>"));
        // A non-numeric value in a numeric field rejects the whole line with null.
        assertNull(ShoutcastInfo.parse("5,up,10,100,4,128,Song"));
        // empty returns the same instance on each call.
        assertTrue(ShoutcastInfo.empty() == ShoutcastInfo.empty());
    }
}
