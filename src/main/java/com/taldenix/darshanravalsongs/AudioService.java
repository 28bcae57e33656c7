/*
 * Runs playback for one Playlist in a service that is both started and bound: commands arrive as
 * action intents in onStartCommand, the bound screen calls the public getters and setters, and
 * every change is broadcast with the DEFAULT category. playCurrent builds a new MediaPlayer for
 * the playlist's current track and prepares it asynchronously; onPrepared starts it, onCompletion
 * asks the playlist for the next track, and setup failures and onError go through failed. setState
 * copies each state into the playlist. PLAY, PREVIOUS and NEXT do nothing until setPlaylist has
 * been called.
 */
package com.taldenix.darshanravalsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.taldenix.darshanravalsongs.Playlist.RepeatMode;
import com.taldenix.darshanravalsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the actions below and bound by
 * the screen, which reads its state; each change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as strings in the STATE extra.
     */
    public enum PlayerState { Stopped, Paused, Preparing, Playing }

    private static final String PREFIX = "com.taldenix.darshanravalsongs.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Only read when setState puts it into STATE_CHANGED broadcasts.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track handed to the current player; null after stop. Resuming from pause and error
     * reporting use it.
     */
    private AudioItem loadedItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by setCachingEnabled; when true, a remote track plays from its cached file if that file
     * exists.
     */
    private boolean cachingEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && (playlist != null)) {
            // A missing TRACK_INDEX extra gives -1, which means the first track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            if (index == -1) {
                index = 0;
            }
            // Resumes without reloading only when paused on the very same AudioItem object (a
            // reference comparison) at that index; otherwise the index becomes current and the
            // track is opened afresh.
            if ((state == PlayerState.Paused) && (loadedItem == playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless playing, so pausing while Preparing or Stopped does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            // PREVIOUS and NEXT reload only when previous or advance returns true.
            if (playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Opens the playlist's current track and prepares it; onPrepared starts it. An asset track is
     * opened from the playlist folder, a remote one from its URL (or its cached copy while
     * caching is enabled).
     */
    private void playCurrent() {
        // The old player is released first, so a failure below leaves no player from the previous
        // track.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                String uri = item.uri;
                // A null or empty folder means the asset name is used as is; otherwise it becomes
                // folder/uri, e.g. songs/a.mp3.
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    uri = playlist.folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer.setDataSource leaves closing the descriptor to the caller, which
                    // may do it once the call returns.
                    afd.close();
                }
            } else {
                // The cache path comes from a fresh AudioCacheMap because makePath depends only on
                // the url; the copy is used only if that file already exists.
                String cached = cachingEnabled ? new AudioCacheMap().makePath(item.uri) : null;
                player.setDataSource(((cached != null) && new File(cached).exists()) ? cached : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            failed(item);
            return;
        }
        // Preparing is announced before prepareAsync, so the screen gets the new track and text
        // before onPrepared moves to Playing.
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /**
     * Stops first, so the ERROR message is what the screen shows last.
     */
    private void failed(AudioItem item) {
        stop();
        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void stop() {
        releasePlayer();
        loadedItem = null;
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The STATE extra holds the enum name, e.g. "Paused", which receivers can map back with
     * PlayerState.valueOf.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a player that is no longer the current one, e.g. after playCurrent replaced it.
        if (mediaPlayer == player) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Moves on as the repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((mediaPlayer == player) && (playlist != null)) {
            if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                playCurrent();
            } else {
                // stop also clears loadedItem, so getNowPlayingText falls back to the no-track
                // text.
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if ((mediaPlayer == player) && (loadedItem != null)) {
            failed(loadedItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public boolean isTrackLoaded() {
        // Only Playing and Paused have a prepared player; while Preparing, position and duration
        // read -1.
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        if (loadedItem == null) {
            return getString(R.string.no_track);
        }
        return ((loadedItem.title != null) && (loadedItem.title.length() > 0)) ? loadedItem.title : loadedItem.uri;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // loadedItem is set before a track can reach Playing, so it is not null here.
        return isPlaying() && loadedItem.isRemote();
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // Ignored, with no broadcast, unless a track is loaded.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
        // no effect.
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
