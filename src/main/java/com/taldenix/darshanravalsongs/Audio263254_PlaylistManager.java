/*
 * An Android IntentService that loads a playlist from an app-private file, rebuilds the current
 * playlist from string-array resources ("expanding"), and writes a playlist back to a private
 * file. Work arrives as LOAD, EXPAND, SAVE or CANCEL intents, and each outcome is announced by a
 * broadcast. Each status change is stored under the key STATUS in a private SharedPreferences
 * file, so the static query helpers can report progress from any component. The working playlist
 * lives in a static field shared with callers through getPlaylist and setPlaylist. CANCEL is
 * handled in onStartCommand on the main thread, where it sets flags that the worker thread checks
 * between steps.
 */
package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio263254_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistManagerStatus     status     = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by onHandleIntent between steps;
	 * it belongs to this instance, so a new service instance starts uncancelled.
	 */
	private volatile boolean                   cancelled;
	/**
	 * Holds the most recent reader or writer, so that onStartCommand and onDestroy can mark it
	 * CANCELLED while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it before
	 * broadcasting, and SAVE and EXPAND read from it.
	 */
	private static Playlist currentPlaylist;

	public Audio263254_PlaylistManager() {
		super("Audio263254_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only when loading succeeded and was not cancelled and the saved copy is
	 * young enough. In every other case it returns null and the stored status explains why (STALE,
	 * NOT_FOUND or ERROR_LOADING). A cancelled or FAILED load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading the file, so the age is measured from when the
				// load started.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				final boolean doNotLoad = loader.isCancelled();
				if (!doNotLoad &&
						!(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
					// Example: with the default 86,400,000 ms maximum and a timestamp 90,000,000
					// ms old, the age exceeds the limit and the playlist is STALE. A
					// maxAgeMillisecs of 0 or below turns the age check off.
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// A saved playlist older than the maximum age (or from the future) is stale:
					if ((maxAgeMillisecs > 0) &&
							((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						this.setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						playlist = new Playlist(loader, this);
						this.setStatus(PlaylistManagerStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException fnfException) {
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (final IOException ioException) {
				ioException.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, from any context; it gives UNKNOWN when
	 * nothing has been stored yet. The stored name must match a PlaylistManagerStatus constant
	 * because it is parsed with valueOf.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus managerStatus = PlaylistManagerStatus.UNKNOWN;
		final String statusLabel = "com.taldenix.darshanravalsongs.Audio263254.PlaylistManager";
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(statusLabel, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String STATUS = "STATUS";
			if (prefs.contains(STATUS)) {
				final String statusName = prefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name());
				managerStatus = PlaylistManagerStatus.valueOf(statusName);
			}
		}
		return managerStatus;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
	 * broadcast; the broadcast carries no FILENAME extra when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			this.setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
				DataOutputStream dataOutputStream = null;
				try {
					// The inner try marks the loader FAILED and rethrows, so the outer catch
					// reports the error. The finally block flushes and then closes the stream even
					// if the flush throws.
					try {
						dataOutputStream = new DataOutputStream(
								                   new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						loader.write(dataOutputStream);
						loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
					}
					catch (IOException ioException) {
						loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
						throw ioException;
					}
					finally {
						if (dataOutputStream != null) {
							try {
								dataOutputStream.flush();
							}
							finally {
								dataOutputStream.close();
							}
						}
					}
					// Reached only after the stream has closed without error, so a failure in
					// flush or close yields ERROR_SAVING rather than SAVED.
					this.setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException exception) {
					exception.printStackTrace();
					this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Uses commit rather than apply, so the new status is on disk before this returns and a
	 * readStatus call that follows sees it.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		this.status = newStatus;
		final String statusLabel = "com.taldenix.darshanravalsongs.Audio263254.PlaylistManager";
		final SharedPreferences prefs = this.getSharedPreferences(statusLabel, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				final String STATUS = "STATUS";
				prefsEditor.putString(STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * STATUS is always attached and holds the status set just before this call; FILENAME and
	 * PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Like the two helpers below, this reflects the last persisted status, not whether a service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.LOADING) ||
						(status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.SAVING) ||
						(status == PlaylistManagerStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing, during SAVING, is left untouched; otherwise a pending or
		// running load is marked CANCELLED. A pending or running expander is cancelled through its
		// own method.
		if ((status != PlaylistManagerStatus.SAVING) &&
				(loader != null) &&
				((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
						 (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
						 (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				this.setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent.getStringExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 86400000
				if ((fileName != null) && !("".equals(fileName))) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading: the instance flag and the loader both
					// count, and so does an expander left from an earlier EXPAND on this instance.
					if (!this.cancelled &&
							!((loader != null) && loader.isCancelled()) &&
							!((expander != null) && expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast `PLAYLIST_LOADED`:
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getPlaylist get the new one.
								Audio263254_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast `PLAYLIST_NOT_LOADED`:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here carries the reason left by loadPlaylist, such as STALE
							// or NOT_FOUND.
							broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistManagerStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or setPlaylist; without one
				// it reports ERROR_EXPANDING with no extras besides STATUS.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					// Each of these IDs is passed to getStringArray, so each must name a
					// string-array resource.
					final int filesResID = intent.getIntExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesResID = intent.getIntExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tracksTypesResID = intent.getIntExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME");
					// A null file name still allows save to be true, because !"".equals(null) is
					// true; savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(fileName) &&
							                      intent.getBooleanExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Playlist expandedPlaylist;
					if (this.cancelled) {
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filesArray =
										resources.getStringArray(filesResID);
								final String[] namesArray =
										resources.getStringArray(namesResID);
								final String[] descriptionsArray =
										resources.getStringArray(descriptionsResID);
								final String[] trackTypesArray =
										resources.getStringArray(tracksTypesResID);
								// Metadata is copied from the source playlist, so the expanded
								// playlist keeps these fields alongside the new tracks.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.fileKey = playlist.fileKey;
								expander.className = playlist.className;
								expander.source = playlist.source;
								expandedPlaylist =
										expander.expand(filesArray, namesArray, descriptionsArray, trackTypesArray)
												.build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if expand built a result.
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistManagerStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast `PLAYLIST_EXPANDED`:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio263254_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the PLAYLIST_EXPANDED broadcast and moves the
						// status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							// `Save` the `expandedPlaylist` to the file `fileName`:
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else if (!this.cancelled) {
						this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is currently stored in the static field.
				this.setStatus(PlaylistManagerStatus.SAVING);
				final String fileName = intent.getStringExtra("com.taldenix.darshanravalsongs.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing is left to do here, because onStartCommand already acted on the cancel
				// when it arrived.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && "com.taldenix.darshanravalsongs.Audio263254.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
