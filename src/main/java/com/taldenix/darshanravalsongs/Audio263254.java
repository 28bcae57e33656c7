package com.taldenix.darshanravalsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenix.darshanravalsongs.AudioService.PlayerState;
import com.taldenix.darshanravalsongs.CacheItem.EntryStatus;
import com.taldenix.darshanravalsongs.Playlist.RepeatMode;
import com.taldenix.darshanravalsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter calls back into this activity through TrackSelectionListener when a row is
 * tapped and through ContextMenuCreator when a row's context menu is built. View.OnClickListener
 * covers the transport and indicator buttons wired in onCreate.
 */
public class Audio263254 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed; share
     * text falls back to the title that StringResolver gives for this index.
     */
    int activityIndex = -1;
    /**
     * Managed dialog ids for showDialog. DIALOG_RETRIEVING_DATA is shown first, and preparing it
     * starts the fetch; DIALOG_TRACK_INFO is shown once the results arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_DATA = 3;

    /**
     * Each of these three codes is used twice: as the value kept in pendingRingtoneType and as the
     * request code given to requestPermissions, so onRequestPermissionsResult can map it back to
     * the matching RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult looks for it before going on with the pending request.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
    /**
     * The ringtone kind (one of the PERMISSION_REQUEST codes) and the track index that are waiting
     * for a permission answer; -1 in either means nothing is pending. Every path that ends a
     * request, whether granted, denied or cancelled, sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Keys for the instance state bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so an open or pending track info dialog, the title text and the refresh
     * flags survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Preferences file and keys that hold the repeat and shuffle modes as enum names.
     * getRepeatMode and getShuffleMode read them back with valueOf, so a stored name must match a
     * current constant.
     */
    private static final String PREFS_NAME = "com.taldenix.darshanravalsongs.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Action of the intent used only to bind AudioService in onStart.
     */
    private static final String SERVICE_ACTION = "com.taldenix.darshanravalsongs.audio.action.START";

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is on screen. Its OK button and cancel listener clear it,
     * and onCreate uses it to decide whether fresh playlist data is needed.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is set before DIALOG_RETRIEVING_DATA is shown and
     * cleared once a result, failure or cancel arrives, so a non-null value in the saved bundle
     * means a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the track info dialog. showTrackInfoDialog fills them, onPrepareDialog copies
     * them into the views, and they are saved in the bundle so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured on save and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream for which no details could be found; hasNewErrorHtml compares
     * against it so the same stream is not queried again. It is volatile because the failure
     * callback that writes it may run on the fetch task's thread.
     */
    volatile String lastErrorHtml;
    private static boolean firstRun = true;
    /**
     * Shared by every instance through the static field; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * bindRequested records that bindService was called, and serviceBound that the connection
     * arrived. onStart binds only when both are false; onStop unbinds when either is true and then
     * clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. onServiceConnected replaces it with the service's own instance
     * when the two describe the same playlist, and PlaylistManagerReceiver replaces it with the
     * manager's instance when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * When true, the next bindAdapter or service connection starts the first track and clears the
     * flag; onCreate always sets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the playlist comes from the playlist manager. Only then does onStop save it to a
     * file and onRestart check the manager's status.
     */
    private boolean playlistIsExpandable;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists, so
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Switches for the per-track context menu entries and the share action;
     * onCreateTrackContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * toolbarColor paints the controls bar. accentColor tints active controls, and inactiveColor,
     * a dimmed form of the accent, tints shuffle and repeat while they are off.
     */
    private int toolbarColor;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    private CacheStore cacheState;
    /**
     * Cache service, set only by cacheServiceConnection. When it is null, the download and delete
     * context actions reach AudioCacheService by intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache check, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheStatusTask;
    private boolean cacheServiceBound;
    /**
     * Receivers created and registered in onStart, then unregistered and nulled in onStop; the
     * null checks make sure each is registered only once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Views looked up lazily. seekBar and titleView are nulled in onStop, which stops
     * progressUpdater from posting itself again and makes updateSeekBar set the title again after
     * the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text sent to the title view. It is kept even when the view is missing and is saved in
     * the bundle.
     */
    private String statusText;
    /**
     * Which visibility the next blink step applies to the current time label.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the main thread; the track info callbacks use it
     * to work with dialogs and toasts from the fetch task.
     */
    private final Handler handler = new Handler();

    /**
     * While playback is paused, each run of this runnable flips the current time label between
     * visible and invisible, so the paused position blinks; startBlinking and stopBlinking control
     * it.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate; -1 until then, or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Supplies the layout that holds the list, the music controls stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the screen in a fixed order: the controls stub is inflated before buttons are looked
     * up, the list and its layout manager exist before any playlist can be bound, and saved state
     * is read before deciding how to get the playlist. When the manager is idle, an expandable
     * playlist is requested from it, while an inline one is built from resources and bound at
     * once. When the manager is busy, the activity waits for its broadcast and may queue the
     * refresh spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio263254_activity_title);

        // Because NO_ID is set as the inflated id, the inflated layout keeps its own id, so
        // R.id.music_controls still finds the controls for onToolbarSwatchReady.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button that is found is routed to onClick; a layout without one of them skips it
        // instead of failing.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

        // The layout must contain the recycler view, since it is used without a null check here
        // and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's position in activity_000_classes by comparing the full class name
        // with the package name plus "." plus each entry. For example, an entry "Audio263254"
        // would match "com.taldenix.darshanravalsongs.Audio263254". Stays -1 when nothing matches.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0; i < activityClassNames.length; i++) {
                String className = prefix + activityClassNames[i];
                if (activityClassName.equals(className)) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        // True when a dialog was on screen, or a fetch was under way, at the time state was saved;
        // either one makes the playlist request below use a zero age limit.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A non-null item here means the fetch for that item had not finished when state was
            // saved.
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            showTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title text is put back at once, which also caches titleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;
        // New playlist work starts only when the manager is neither loading nor expanding;
        // otherwise the PlaylistManagerReceiver registered in onStart picks up the finished
        // result.
        if (!Audio263254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                long maxAge = 86400000; // return cached version if no more than a day old
                // When a track info dialog is to be restored, the age limit drops from one day
                // (86,400,000 ms = 24 × 60 × 60 × 1000) to zero milliseconds.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Inline path. The four resource arrays are read in parallel, so entry i of the
                // files, titles, descriptions and types arrays describes track i. The expander
                // gets the same fileKey and className that expandPlaylist uses, plus the stored
                // shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileKey = "Audio263254/playlist_745228_681005_263254";
                expander.loaderType = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                String[] tracks = resources.getStringArray(R.array.Audio263254_track_files);
                String[] titles = resources.getStringArray(R.array.Audio263254_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio263254_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio263254_track_types);
                expander.setTracks(tracks, titles, descriptions, types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleSetting = getShuffleMode();
                expander.repeatSetting = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                bindAdapter();
            }
        } else {
            // With the manager busy, a fresh start works out expandability itself, while a
            // recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            // The menu usually does not exist yet during onCreate, so this normally only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio263254_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.setupAds(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a real color.
        applyThemeColors(-1);
    }

    /**
     * Binds the player service and registers the three receivers. Each step is guarded, so a
     * second onStart without an onStop in between does not repeat the work.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(SERVICE_ACTION, null, this, AudioService.class);
            // The extra gives the service a player type; this screen always passes 0, as it does
            // in every play request.
            startIntent.putExtra("com.taldenix.darshanravalsongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
            // audioServiceConnection.onServiceConnected runs.
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track and error;
            // AudioServiceReceiver ignores them unless the service is on this screen's playlist.
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.taldenix.darshanravalsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taldenix.darshanravalsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.taldenix.darshanravalsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.taldenix.darshanravalsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, which startSetRingtoneService launches.
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taldenix.darshanravalsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the playlist manager's load, save and expand work, started by
            // loadPlaylistWithMaxAge, savePlaylistFile and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start the binding has not completed yet, so the seek bar is disabled here
        // and enabled when onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * When the stopped screen comes back, an expandable playlist is brought up to date from the
     * manager's last status. EXPANDED expands again, SAVED reloads the saved file if it is at most
     * a day old, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdController.refresh();
            PlaylistManagerStatus status = Audio263254_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Undoes what onStart set up, after first saving the playlist file when the manager is not
     * already saving or expanding, so two writes do not overlap.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio263254_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling with true lets the background loop stop at its next isCancelled check, and
        // onPostExecute then skips the redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Without a cached seekBar, progressUpdater and POSITION_CHANGED stop updating the bar,
        // and updateSeekBar looks both views up again on the next start.
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady, so a later menu creation does not
        // start it again.
        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch still running and drops the item and service references this
     * instance holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The checks run in order: external storage is mounted, a playlist exists, the index is valid
     * and has an item, the track is not a live stream, and, for the ringtone type, the device has
     * a phone radio. The first failure shows a toast and nothing is started. ringtoneType must be
     * one of the three RingtoneManager types, because getRingtoneTypeLabel throws for any other
     * value.
     */
    private void startSetRingtoneService(int trackNumber, int ringtoneType) {
        // make sure external storage is available
        boolean canSave = false;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            canSave = true;
        }
        if (canSave) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    boolean canSet = true;
                    // Live streams are refused for all three kinds, and the toast names the kind
                    // that was asked for.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        canSet = false;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        canSet = false;
                    }
                    if (canSet) {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taldenix.darshanravalsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.taldenix.darshanravalsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.taldenix.darshanravalsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String action = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, action), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects trackNumber in the playlist, then asks the service to play it with an explicit
     * start, so playback keeps running after the binding is released. The item is read through the
     * adapter's playlist, and nothing is sent when that item or the service is missing.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackNumber);
        }
        if (item != null && audioService != null) {
            // The service gets this screen's playlist first, so the TRACK_INDEX extra refers to
            // positions in it; caching is turned off for this player.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachingEnabled(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.taldenix.darshanravalsongs.extra.TRACK_INDEX", trackNumber);
            startService(startIntent);
            // Nulling titleView makes the next updateSeekBar show the new track's now-playing
            // text.
            titleView = null;
            // If the binding was dropped, it is requested again with the same intent; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and Playlist.isSamePlaylist matches
     * them; controls and broadcasts use it to act only on playback that belongs to this screen.
     */
    private boolean isServiceOnPlaylist() {
        boolean onPlaylist = false;

        Playlist servicePlaylist = null;
        if ((audioService != null) && (playlist != null)) {
            servicePlaylist = audioService.getPlaylist();
            onPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return onPlaylist;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service is playing this playlist with a track loaded, the bar's maximum is the duration and
     * its progress is the position, both in the units getPosition and getDuration use; -1 from
     * either shows 0:00. Otherwise the bar is reset to 0 or disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServiceOnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled in only when the cached view was dropped, so text
                    // already on screen, such as an error message, is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // From here on, progressUpdater moves the bar once per second for as long as
                    // the service reports that it is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user reach the service, because setProgress calls from
                // this class report fromUser as false and so do not cause a seek. The time label
                // follows the drag even if the service has moved to another playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServiceOnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { /* ignore */ }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { /* ignore */ }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Looks the label up only once, and does nothing in layouts that lack it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list's top row, the player state and the current track before the screen can be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The scroll offset is read from the dialog only while it is visible. Otherwise no offset is
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastErrorHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
     * only when needRefreshAction is set, and in that case a spinner queued earlier through
     * startProgressWhenReady starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater ,menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Each of the three repeat modes maps to one entry; the "off" entry is the
                // default.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries set the mode but report unhandled, so the base class also receives them.
     * Repeat entries count as handled only when a playlist exists. Anything still unhandled at the
     * end goes to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The list position is stored before expanding, so bindAdapter can scroll back to
                // it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes from the first source that gives something: the service's
            // now-playing text plus the remote uri of its current item, then the playlist's
            // current item through buildNowPlayingText, then the activity title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if ((nowPlayingText != null)
                            && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StringResolver.getActivityTitle(this, activityIndex));
                }
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                break;

            // Scrolls so the current track sits at the top of the list, with zero offset.
            case R.id.goto_current_track:
                handled = true;
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Formats an item for sharing. The title comes first, followed by whichever of album, artist
     * and year are non-empty, in that order, inside one pair of parentheses; for example, title
     * "Song", album "Best" and artist "Band" with no year give "Song (Best, Band)". A remote item
     * then adds a space and its uri. Without a title, the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The menu item's id carries the track index and its group id selects the action, matching the
     * ids onCreateTrackContextMenu uses; an index of -1 skips every action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    handled = true;
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    handled = true;
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so another row's menu cannot pause or stop what is
                // playing.
                case 16:
                    handled = true;
                    if (audioService != null && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    handled = true;
                    if (audioService != null && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind. For the track the service is on, playback seeks to 0 and the cached
                // progress for its uri is reset. For any other track only the cached progress is
                // reset, and only when the cache service is bound. The list is redrawn whenever
                // something changed.
                case 18:
                    handled = true;
                    if (audioService != null && (playlist != null)) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Ringtone, notification and alarm all follow the same path. With write-settings
                // access the storage step runs at once; otherwise the user is first sent to the
                // settings screen, and the pending fields hold the request.
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;

                // Shares one track, using the same text builder as the options menu share.
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StringResolver.getActivityTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Records the item and shows the progress dialog; onPrepareDialog starts the fetch
                // for trackInfoItem.
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_RETRIEVING_DATA);
                        }
                    }
                    break;

                // Starts a download with the autoplay flag set. A bound cache service is called
                // directly; otherwise AudioCacheService is started with the uri and autoplay flag
                // in an intent. Only downloadable items that are not live are accepted.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                                && (audioItem.isDownloadable())
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.taldenix.darshanravalsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the case above, but with the autoplay flag false.
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                                && (audioItem.isDownloadable())
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.taldenix.darshanravalsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancels a download only while its cache entry is DOWNLOADING, by sending the
                // cancel action to FileDownloader through the cache service's application context;
                // queued and other entries are left alone. It needs a bound cache service.
                case 13:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if ((audioCacheService.cache != null) && (fromUri != null)
                                    && (fromUri.length() > 0)) {
                                EntryStatus status = audioCacheService.cache.getStatus(fromUri);
                                if (status != EntryStatus.QUEUED) {
                                    if (status == EntryStatus.DOWNLOADING) {
                                        Intent intent = new Intent("com.taldenix.darshanravalsongs.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", fromUri);
                                        audioCacheService.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached audio for the track, either directly or through an intent, as
                // with downloads.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.taldenix.darshanravalsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

            }
        }

        // Ids not handled here go to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Fills the long-press menu for one row. Every entry uses the row index as its item id and a
     * group id that onContextItemSelected switches on; an invalid index adds nothing. The ringtone
     * entry appears only with telephony, matching the check in startSetRingtoneService.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the generic header is used, and the track info entry is left
                // out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes button clicks by view id. Prev and next go through the service when it is playing
     * this playlist; otherwise they only move the selection in the local playlist and redraw the
     * list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, the service gets a null playlist and index 0; otherwise
                    // the playlist's current index is sent.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.taldenix.darshanravalsongs.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.taldenix.darshanravalsongs.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = isServiceOnPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio263254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Names the kind of sound for toasts; any value outside the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Lower-cases the type name and adds the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return  this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means the swatch has none, so the controls bar keeps its background.
     * lightColor is passed on, and -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightColor);
    }

    /**
     * Takes the accent from the argument or, when it is -1, from the toolbar theme's foreground,
     * then dims the accent against the same theme to get the inactive color. Without a theme
     * attribute the earlier colors stay. Transport buttons, title and time labels get the accent;
     * shuffle and repeat get the inactive color until updateShuffleIndicator and
     * updateRepeatIndicator recolor them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            accentColor = themeColor;
        }
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds each managed dialog once. The track info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields, and OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the fetch, clears
     * the item and removes the dialog, so the next showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                    alertBuilder.setView(trackInfoView);
                    alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;

            case DIALOG_RETRIEVING_DATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio263254.this.removeDialog(DIALOG_RETRIEVING_DATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing. For the info dialog it copies the cached fields into the views,
     * showing each optional field's heading, divider and text only when that field is non-empty.
     * For the progress dialog it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_RETRIEVING_DATA:
                // Picking the fetch. A live stream is queried with MetadataFetchTask unless its
                // uri is the last one that failed, in which case the dialog opens at once with
                // empty stream info. An asset is read through a file descriptor with
                // LocalTrackInfoTask. Anything else goes to RemoteTrackInfoTask with the uri.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasNewErrorHtml(item.uri)) {
                            trackInfoItem = item;

                            TrackInfoListener trackListener = new TrackInfoListener() {
                                public void onTrackInfoRetrieved(AudioItem item, ShoutcastInfo shoutcast) {
                                    showTrackInfoDialog(item, shoutcast);
                                }
                                public void onNoTrackInfoAvailable() {
                                    // Remembering the uri makes the next request for this stream
                                    // skip the query. The UI work is posted to the handler because
                                    // this callback may arrive off the main thread.
                                    lastErrorHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() { public void run() {
                                                    removeDialog(DIALOG_RETRIEVING_DATA);
                                                    Toast.makeText(Audio263254.this, getString(R.string.error_track_info_not_supported), Toast.LENGTH_LONG).show();
                                                } }
                                        );
                                    }
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(trackListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoListener trackListener = new TrackInfoListener() {
                            public void onTrackInfoRetrieved(AudioItem item, ShoutcastInfo shoutcast) {
                                showTrackInfoDialog(item, shoutcast);
                            }
                            public void onNoTrackInfoAvailable() {
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() { public void run() {
                                                removeDialog(DIALOG_RETRIEVING_DATA);
                                                Toast.makeText(Audio263254.this, getString(R.string.error_track_info_not_supported), Toast.LENGTH_LONG).show();
                                            } }
                                    );
                                }
                            }
                        };

                        if (item.isAsset()) {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackListener);
                            trackInfoTask = localTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder when one is set; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3". This
                                // path reads playlist.folder, so a playlist must exist.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                localTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVING_DATA);
                                            Toast.makeText(Audio263254.this, getString(R.string.error_track_info_not_supported), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item recorded there is nothing to fetch, so the progress dialog is
                    // removed and the same toast is shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() { public void run() {
                                    removeDialog(DIALOG_RETRIEVING_DATA);
                                    Toast.makeText(Audio263254.this, getString(R.string.error_track_info_not_supported), Toast.LENGTH_LONG).show();
                                } }
                        );
                    }
                }
                break;
        }
    }

    /**
     * Clears the task and item fields at once, on whatever thread calls it, then posts the UI work
     * to the main thread: the progress dialog goes away, the cached fields are filled and the info
     * dialog is shown. Stream info is used only when it is not the ShoutcastInfo.empty() instance,
     * which is compared by reference.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() { public void run() {
                        removeDialog(DIALOG_RETRIEVING_DATA);
                        if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
                            String EOL = System.getProperty("line.separator");
                            if (shoutcast.getSongTitle().length() > 0) {
                                // Two line separators set the current song apart; for example,
                                // item title "Radio" with song "Live Set" gives "Radio", a blank
                                // line, then "Live Set".
                                trackInfoTitle = item.title + EOL + EOL + shoutcast.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines of stream status: online or offline, depending on whether
                            // the online field is non-zero, then current and unique listeners,
                            // peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast = (shoutcast.online != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +
                                    getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + EOL +
                                    getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + EOL +
                                    getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + EOL +
                                    getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are "" when the item has none, so that values
                        // from an earlier track do not show.
                        trackInfoArtist = (item.artist != null) ? item.artist : "";
                        trackInfoAlbum = (item.album != null) ? item.album : "";
                        trackInfoYear = (item.year != null) ? item.year : "";
                        // The description is copied as it is, null included; onPrepareDialog
                        // treats null and empty the same way.
                        trackInfoDescription = item.description;
                        // A newly fetched track opens the dialog scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewErrorHtml(item.uri);
                    } }
            );
        }
    }

    /**
     * True when uri is non-null and differs from lastErrorHtml. A null uri gives false, so a live
     * item without a uri opens the dialog with empty stream info instead of sending a query.
     */
    private boolean hasNewErrorHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastErrorHtml);
        }
        return isNew;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.darshanravalsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.taldenix.darshanravalsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the player's broadcasts only while the service is on this screen's playlist;
     * broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnPlaylist()) {
                if ("com.taldenix.darshanravalsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.STATE");
                    intent.getIntExtra("com.taldenix.darshanravalsongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not the name of a
                    // PlayerState constant.
                    PlayerState playerState = PlayerState.valueOf(stateValue);
                    switch (playerState) {
                        // Stopped resets the bar and time to zero, shows play, stops blinking and
                        // blanks the title, unless the title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused keeps the position but makes the time label blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Preparing shows the new track's title and the pause button before
                        // playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing calls updateSeekBar, which reads the new duration and starts the
                        // once-per-second progress updates again.
                        case Playing:
                            isSeekBarEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                    }
                    // The list is redrawn after every state change so each row can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taldenix.darshanravalsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped after onStop, when seekBar is null.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.taldenix.darshanravalsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.taldenix.darshanravalsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text is replaced by an empty title
                    // while the service is stopped and the title is not already no_track, which
                    // matches what the Stopped case shows.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getState() == PlayerState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.taldenix.darshanravalsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.taldenix.darshanravalsongs.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message; a missing message leaves the
                    // title as it was.
                    String message = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE");
                    if ((message != null)) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Applies the playlist manager's results. After a load or an expansion, the manager's playlist
     * replaces this screen's, keeps the stored shuffle and repeat modes, is synced with the
     * service and is bound to the list. A PLAYLIST_NOT_LOADED answer starts expandPlaylist. Of the
     * error statuses, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist, before it is replaced; a service with
                // no playlist counts as being on it. onPlaylist can only be true when audioService
                // is non-null, and the later setPlaylist call relies on that.
                boolean onPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        onPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        onPlaylist = true;
                    }
                }
                // The stored modes are read first and written onto the new instance, because the
                // file or resources it came from may carry other modes.
                RepeatMode lastRepeatMode = getRepeatMode();
                ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio263254_PlaylistManager.getPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written back at once; after an expansion this
                    // is left to the manager, which expandPlaylist asks to save when it is done.
                    savePlaylistFile();

                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    isLoggingEnabled();

                    // If playback of this playlist is paused, the time label starts blinking, as
                    // it does when the service connects.
                    if (audioService != null && isServiceOnPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        onPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        onPlaylist = true;
                    }
                }
                RepeatMode lastRepeatMode = getRepeatMode();
                ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio263254_PlaylistManager.getPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCachingEnabled();
                }

                stopRefreshAnimation();

            } else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field and holds the manager's status name;
                // valueOf throws for names that are not PlaylistManagerStatus constants.
                String statusText = intent.getStringExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Points the service at the new playlist, keeping the track the service is on selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                Playlist current = playlist;
                boolean same;
                // Compares the service's playlist with the playlist field, which both callers have
                // already set to newPlaylist. They count as the same when they are one object, or
                // when every identifying field, the item list and the shuffled order are equal.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = EqualsUtil.areEqual(servicePlaylist.fileKey, current.fileKey)
                            && EqualsUtil.areEqual(servicePlaylist.className, current.className)
                            && EqualsUtil.areEqual(servicePlaylist.source, current.source)
                            && EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                            && EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsUtil.areEqual(servicePlaylist.loaderType, current.loaderType)
                            && EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsUtil.areEqual(servicePlaylist.savedIndex, current.savedIndex)
                            && EqualsUtil.areEqual(servicePlaylist.items, current.items)
                            && EqualsUtil.areEqual(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    same = false;
                }
                if (!same) {
                    // A different list that isSamePlaylist does not accept is never given to the
                    // service; the method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the track being
                    // played. Otherwise the current item is looked up in the new list, first with
                    // equals and then by uri ignoring case, so "Track.MP3" matches "track.mp3" at
                    // whatever position it has.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When nothing matched, index is -1 and the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's state so the list can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, when the two are the same, or after a
            // matching track position has been carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Installs the adapter on first use and otherwise swaps its playlist, then scrolls to the top
     * row that savePlaylistState stored under "listIndex". With refreshPending set, it starts the
     * first track when the service is stopped, or is paused on another playlist, and clears the
     * flag either way.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int topIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist. activity
     * must be set before execute, and the pass reads the activity's fields from the worker thread.
     * It returns Boolean true when any entry changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio263254 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = false;
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still lets the pass check whether files exist.
                if (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    cacheAvailable = true;
                }
                boolean online = NetworkCheck.isOnline();

                boolean onPlaylist = false;
                int size;
                AudioItem currentItem = null;

                if (activity.audioService != null) {
                    onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (onPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() is used as the
                        // current item; every status change for the current track below also
                        // requires onPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameFilename = false;
                        if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                            // Uris are compared after AudioItem.stripQueryString, ignoring case.
                            String uriWithoutQueryString = AudioItem.stripQueryString(item.uri);
                            String currentUriWithoutQueryString = AudioItem.stripQueryString(currentItem.uri);
                            sameFilename = uriWithoutQueryString.equalsIgnoreCase(currentUriWithoutQueryString);
                        }
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean cached = false;
                                // When storage is not mounted, cached stays false and the
                                // downloaded flag is cleared, just as for a missing file.
                                if (cacheAvailable) {
                                    if (activity.audioCacheService != null && uri != null
                                            && (uri.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getPath(uri));
                                        cached = file.exists();
                                    }
                                }
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            }
                            EntryStatus status = cacheItem.status;
                            // Queued downloads are restarted only while online, and only for
                            // downloadable items that are not live.
                            if (online && (status == EntryStatus.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((status == EntryStatus.PLAYING)
                                    || (status == EntryStatus.STREAMING)) {
                                // A PLAYING or STREAMING mark is kept only for the track the
                                // service is on; any other entry is set to STOPPED.
                                if (!onPlaylist || !sameFilename) {
                                    activity.audioCacheService.setStatus(uri, EntryStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves it unchanged.
                        if (onPlaylist && (sameFilename)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, EntryStatus.STREAMING);
                                    refresh = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, EntryStatus.PLAYING);
                                    refresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, EntryStatus.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean cached = false;
                                if (cacheAvailable) {
                                    if ((activity.audioCacheService != null) && (uri != null)
                                            && (uri.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getPath(uri));
                                        cached = file.exists();
                                    }
                                }
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task leaves the list alone even if it found changes.
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Below API 23, write-settings access is granted at install time, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            havePermission = Settings.System.canWrite(this);
        }
        return havePermission;
    }

    /**
     * Back from the settings screen, the pending request goes on to the storage step if access is
     * now granted, and is dropped otherwise; only the current permission is checked, not
     * resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    ensureStorageAndSet(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending ringtone kind, so each case maps it to its RingtoneManager
     * type and uses the stored track index. Whatever the code or the answer, the pending fields
     * are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stores the request, then explains why access is needed. OK opens the system screen for this
     * package, and the answer arrives in onActivityResult; Cancel, any other button, or dismissing
     * the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingRingtoneType = permissionType;
        pendingTrackPosition = index;
        String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app, so the system screen opens on its own
                        // entry.
                        Uri packageUri = Uri.parse("package:com.taldenix.darshanravalsongs");
                        settingsIntent.setData(packageUri);
                        startActivityForResult(settingsIntent, REQUEST_CODE_CHANGE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(request, onClick, onCancel);
    }

    /**
     * permissionType doubles as the request code. Without storage permission, the user first sees
     * an explanation when the system says one should be shown, or else the system prompt appears
     * directly; either way the result arrives in onRequestPermissionsResult. With permission
     * already granted, the type maps to a RingtoneManager constant, the service starts at once and
     * the pending fields are cleared.
     */
    private void ensureStorageAndSet(int permissionType, int index) {
        pendingRingtoneType = permissionType;
        pendingTrackPosition = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending kind at the time of the click as the request
                                // code.
                                ActivityCompat.requestPermissions(Audio263254.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
				}
			};
                showConfirmDialog(request, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button code it receives.
     */
    private void showConfirmDialog(String requestText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(requestText);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Reads the stored repeat mode, or OFF when none has been stored. The playlist, the service
     * and OFF are used as fallbacks only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences state = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            String modeName = state.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences state = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            String modeName = state.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only changes the tint to the accent; SEQUENTIAL and any other value also reset the
     * shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon in the
     * accent color, and OFF or any other value uses the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode everywhere it is kept: the service, this playlist, the indicator and the
     * preferences file, written with commit so the value is stored before returning. The toast
     * appears only for non-empty text, and the menu path passes null.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences state = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Setting SHUFFLE reshuffles this playlist. The service's playlist gets a copy of that
     * shuffled order when it is empty or has the same size, so both lists agree; otherwise it
     * shuffles itself. For example, 10 shuffled items are copied to a service list of 10 but not
     * to one of 12. SEQUENTIAL only changes the mode fields. The mode is then shown and stored
     * with commit.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null) {
                    if ((playlist.shuffledItems != null)
                            && (((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                            || (playlist.shuffledItems.size() == servicePlaylist.items.size())))) {
                        // A new list holds the order, so later reshuffling one playlist does not
                        // reorder the other.
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences state = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an
     * expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent startIntent = new Intent("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.LOAD", null, this, Audio263254_PlaylistManager.class);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", "Audio263254_playlist.json");
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible,
     * along with the playlist's player state name and current index; bindAdapter reads the row
     * back. Without a layout manager, nothing is saved.
     */
    private void savePlaylistState() {
        int topIndex;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with an indeterminate progress bar. Before the menu exists, it
     * sets startProgressWhenReady instead, so onCreateOptionsMenu does it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            MenuItemCompat.setActionView(refreshMenuItem, progressBar);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and clears any queued start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The running flag stops a second call from posting a second chain of blink callbacks.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable, progressBlinker.delayMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Cancels pending blink callbacks and makes the label visible, so it is not left hidden
     * partway through a blink; without the label, nothing changes.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.handler.removeCallbacks(progressBlinker.blinkRunnable);
            progressBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Fixed settings of this activity.
    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes this activity and the "material" argument to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connection for AudioService. Once connected, it refreshes the controls and starts blinking
     * if playback is paused, then makes sure the activity and the service share one playlist. A
     * non-empty service playlist that isSamePlaylist accepts replaces this screen's instance,
     * while an empty or missing one is replaced by this screen's playlist. A pending refresh then
     * starts the first track, and the indicators are updated last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateSeekBar();
            isLoggingEnabled();
            if (audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance lets track changes made by the service show up in
                        // the list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one; a different
                    // non-empty one is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. If the service already has another cache file loaded, that
     * file is saved and this screen's file is recorded in pendingLoadFileName. If it is the same
     * file, nothing is pending. If no file is loaded, this screen's file is loaded now.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            String cacheFile = "Audio263254_cache.dat";
            if (cacheFile.length() > 0) {
                if (audioCacheService.lastLoadedFileName != null && audioCacheService.lastLoadedFileName.length() != 0) {
                    if (!cacheFile.equals(audioCacheService.lastLoadedFileName)) {
                        audioCacheService.pendingLoadFileName = cacheFile;
                        audioCacheService.saveCache(audioCacheService.lastLoadedFileName);
                    } else {
                        audioCacheService.pendingLoadFileName = "";
                    }
                } else {
                    audioCacheService.loadCache(cacheFile);
                }
            }
            isCachingEnabled();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
            isCachingEnabled();
        }
    };

    /**
     * The playlist reaches the manager through its static setter before the save starts;
     * completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent startIntent = new Intent("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.SAVE", null, this, Audio263254_PlaylistManager.class);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", "Audio263254_playlist.json");
        Audio263254_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Builds a playlist shell with the same fileKey, className and stored modes as onCreate's
     * inline path, but without calling setTracks. It passes the four resource array ids so the
     * manager can fill the shell in, save it to the JSON file and report PLAYLIST_EXPANDED. The
     * spinner runs until that broadcast or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio263254_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileKey = "Audio263254/playlist_745228_681005_263254";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleSetting = getShuffleMode();
        expander.repeatSetting = getRepeatMode();
        expander.className = getClass().getName();

        Audio263254_PlaylistManager.setPlaylist(expander.build());
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263254_track_files);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263254_track_titles);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263254_track_descriptions);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263254_track_types);
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", "Audio263254_playlist.json");
        startIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * Progress tick that schedules itself again: each run copies the service's position into the
     * bar and label, then posts itself one second later while the service is playing. It stops
     * when playback stops or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };
}
