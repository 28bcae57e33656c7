/*
 * Plays the launched screen's tracks through the bound AudioService under Robolectric, where every
 * track lasts Host.DURATION. It checks the views and the service state after taps, menu items and
 * seek-bar moves. Each click is followed by Host.run, so the service intents it starts are handled
 * before the assertions. Time passes by idling the main looper. The last tests call Playlist's
 * advance rules and TimeFormatter directly.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldenix.darshanravalsongs.AudioService.PlayerState;
import com.taldenix.darshanravalsongs.Playlist.AdvanceReason;
import com.taldenix.darshanravalsongs.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio263254 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Host comes first, so the media info provider and the service binding exist when the
        // activity starts.
        host = new Host();
        activity = host.launch();
        service = host.audioService;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void playToEnd() {
        // Advances the looper 30100 ms, past the 30000 ms each track lasts, so the track ends
        // before the host runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 100));
        host.run();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        // Rows are zero-based, so row 1 is Song 2.
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Song 2", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeThenPlayResumes() {
        Host.row(activity, 1).performClick();
        host.run();
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the current time changes visibility, so after 600 ms it differs from its
        // state at the moment of pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(time.getVisibility() != before);
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aRowTappedWhilePausedPlaysThatRowFromItsStart() {
        Host.row(activity, 0).performClick();
        host.run();
        // Five seconds of play leave a nonzero position, so the 0:00 checked below shows that the
        // new row starts from its beginning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        click(R.id.pause);
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals("Song 2", title());
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void nextAndPrevMoveThroughTheList() {
        Host.row(activity, 1).performClick();
        host.run();
        click(R.id.next);
        assertEquals("Song 3", title());
        // From Song 3, two steps back reach Song 1.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Song 1", title());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        Host.row(activity, 0).performClick();
        host.run();
        // Stop is reached through the options menu item, not through a view.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
        Host.row(activity, 2).performClick();
        host.run();
        playToEnd();
        // With the starting repeat mode, playback stops when the last track ends.
        assertEquals(PlayerState.Stopped, service.getState());

        // Each tap moves the repeat mode on: here to ONE_TRACK, and later to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        Host.row(activity, 2).performClick();
        host.run();
        playToEnd();
        assertEquals("Song 3", service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());

        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Song 3 replays under ONE_TRACK, and when it ends under ALL_TRACKS the list wraps to Song
        // 1.
        playToEnd();
        assertEquals("Song 1", service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void shuffleFromTheIndicatorPlaysEveryTrackOnce() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Host.row(activity, 0).performClick();
        host.run();
        java.util.Set<String> played = new java.util.HashSet<>();
        played.add(service.getNowPlayingText());
        click(R.id.next);
        played.add(service.getNowPlayingText());
        click(R.id.next);
        played.add(service.getNowPlayingText());
        // With three tracks, three distinct titles show that shuffle did not repeat one.
        assertEquals(3, played.size());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Host.row(activity, 0).performClick();
        host.run();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as a drag gives; 12000 ms shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.run();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void aMissingAssetShowsTheError() {
        // Points row 1 at an asset that does not exist, so playing it broadcasts ERROR and the
        // title shows unable_to_play with the track's name.
        service.getPlaylist().items.get(1).uri = "missing.wav";
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(1, host.broadcasts("com.taldenix.darshanravalsongs.broadcast.ERROR").size());
        assertEquals(activity.getString(R.string.unable_to_play, "Song 2"), title());
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist playlist = new Playlist();
        for (int i = 0; i < 3; i++) {
            playlist.items.add(new AudioItem("t" + i, "T" + i, null, AudioItem.TrackType.AUDIO));
        }
        // A new playlist has no current track, so a manual advance lands on index 0.
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Going back from the first track wraps to the last, index 2, and a manual advance from
        // the last track wraps to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat OFF, a track ending on the last item returns false and stays put; under
        // ONE_TRACK it keeps index 2, yet a manual advance still moves on.
        assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = RepeatMode.OFF;
        playlist.shuffle();
        // In shuffle mode the steps follow shuffledItems: starting at its first item, two track
        // ends reach its third, a third end fails under OFF, and previous returns to its second.
        playlist.setCurrentIndex(playlist.items.indexOf(playlist.shuffledItems.get(0)));
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(playlist.shuffledItems.get(1), playlist.getCurrentItem());
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffledItems.get(1), playlist.getCurrentItem());
        // An empty playlist has no current item.
        assertNull(new Playlist().getCurrentItem());
    }

    @Test
    public void timesAreFormattedAsMinutesOrHours() {
        // 999 ms truncates to 0 s, 65000 ms is 1:05, and 3601000 ms reaches an hour, so hours are
        // shown.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
