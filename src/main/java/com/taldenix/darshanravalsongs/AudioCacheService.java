/*
 * Keeps a per-URL record of cached audio files inside an Android service and answers every
 * CacheStore call by delegating to the held cache object. Start intents reach onStartCommand and
 * lead to startDownload, deleteAudio, saveCache or loadCache, which hand the slow work to
 * FileDownloader, DeleteTask, AudioCacheSaver or AudioCacheLoader. The three inner receivers
 * registered in onCreate take those helpers' broadcasts, update entry statuses and re-broadcast
 * them under this service's own actions. The saving flag, savingFileName, loadingFileName and
 * pendingLoadFileName are shared between the request methods and the receivers, so a load asked
 * for during a save is held back and started when the save ends. Each status change in the cache
 * goes through the listener set in onCreate, and set again after a load, to a STATUS_CHANGE
 * broadcast and to the listener given through setListener.
 */
package com.taldenix.darshanravalsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each delegating method checks cache for null because onDestroy sets it to null; getters then
 * return a neutral value (empty item, empty string, NONE, false) and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the file from the last load that ended with LOADED; onDestroy saves the cache back
     * to it, and while it is still empty saveCache returns without saving.
     */
    String lastLoadedFileName = "";
    /**
     * A load asked for while a save is running; empty means none. Only one name is kept, so a
     * second deferred load during the same save replaces the first.
     */
    String pendingLoadFileName = "";
    /**
     * The store every CacheStore call goes to; a successful load replaces the whole object and
     * onDestroy sets it to null.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Outside listener set through setListener; it is told of each status change after the
     * STATUS_CHANGE broadcast.
     */
    private CacheStore.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from saveCache until the saver reports SAVED, CANCELLED or ERROR for savingFileName;
     * while it is true loadCache defers instead of starting a load.
     */
    private boolean saving;
    private boolean loading;
    /**
     * File of the save or load in flight; used to drop a repeat request for the same file and to
     * make the receivers ignore broadcasts about any other file.
     */
    private String savingFileName;
    private String loadingFileName;

    @Override
    public final CacheItem getItem(String url) {
        // With no cache this returns CacheItem.empty() rather than null.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheStore.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setItem(String url, int progress, CacheItem.EntryStatus status) {
        if (cache != null) {
            cache.setItem(url, progress, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.EntryStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setPath(String url, String path) {
        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    @Override
    public final void setDownloaded(String url, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(url, isDownloaded);
        }
    }

    /**
     * Returns true when the request was answered from disk or handed to FileDownloader, not when a
     * download has finished; the outcome arrives later through FileDownloaderReceiver. Returns
     * false for a null cache, a null or empty url, or no network.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlaySoon) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // Unless overwrite is asked for, an entry that already has a file is reused only if that
        // file is still on disk; if it is gone, control falls through and the url is downloaded
        // again to a new path.
        if (!overwrite && cache.hasFile(url)) {
            // audio already exists in memory
            final String path = cache.getPath(url);
            final File file = new File(path);
            if (file.exists()) {
                // audio file still exists on disk
                cache.setStatus(url, CacheItem.EntryStatus.READY);
                // ALREADY_IN_CACHE carries the same url, path and autoplay extras as the
                // DOWNLOADED relay, so a listener can handle both alike.
                Intent intent = new Intent();
                intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", url);
                intent.putExtra("com.taldenix.darshanravalsongs.extra.TO_PATH", path);
                intent.putExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", autoPlaySoon);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network check comes after the cache shortcut, so an audio file already on disk is
        // served even when offline.
        if (!NetworkCheck.isAvailable()) {
            return false;
        }
        // Status goes to QUEUED before the downloader starts; FileDownloaderReceiver later moves
        // it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(url, CacheItem.EntryStatus.QUEUED);
        // Creates the cache directory before the downloader writes into it; mkdirs also returns
        // false when the directory already exists, so its result is not checked.
        new File(cache.getCacheDirectory()).mkdirs();
        // A new path is made and stored for the url, replacing any older path, and the intent
        // reads it back from the cache.
        String path = cache.makePath(url);
        cache.setPath(url, path);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", url);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.taldenix.darshanravalsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", autoPlaySoon);
        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether the existing-file shortcut above is skipped.
        intent.putExtra("com.taldenix.darshanravalsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.taldenix.darshanravalsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // do the actual downloading in FileDownloader:
        startService(intent);
        return true;
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra; used when a download error has
     * no message and for every saver or loader error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, for example "DOWNLOADED", with the url in FILE; called
     * from the cache listener on each status change.
     */
    final void broadcastStatus(String url, CacheItem.EntryStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.STATUS", status.name());
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String url) {
        return cache != null && cache.contains(url);
    }

    @Override
    public final boolean hasFile(String url) {
        return cache != null && cache.hasFile(url);
    }

    @Override
    public final CacheItem.EntryStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheItem.EntryStatus.NONE;
    }

    @Override
    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String makePath(String url) {
        return cache != null ? cache.makePath(url) : "";
    }

    final void saveCache(String filename) {
        // Drops a null or empty name, a null cache, or a second request for the file already being
        // saved. A different name while a save runs starts another save and replaces
        // savingFileName, so the saver receiver then accepts only the newer file's result.
        if (filename == null || filename.length() <= 0 || cache == null || (filename.equals(savingFileName))) {
            return;
        }
        // do the actual saving in AudioCacheSaver:
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap here; any other CacheStore would throw
        // ClassCastException.
        intent.putExtra("com.taldenix.darshanravalsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Same guards as saveCache. Example: a save of a.dat is running and loadCache("b.dat") is
     * called, so b.dat is stored as pending; when SAVED for a.dat arrives, the saver receiver
     * clears saving and calls loadCache("b.dat"), which now starts the loader.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || (filename.equals(loadingFileName))) {
            return;
        }
        // A load asked for during a save waits for it as pendingLoadFileName.
        if (saving) {
            pendingLoadFileName = filename;
            return;
        }
        // do the actual loading in AudioCacheLoader:
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        startService(intent);

        // Clears the pending name when this call is the deferred load being started; the receivers
        // clear it as well after the call returns.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns true as soon as an entry with a file is found, before the asynchronous delete ends;
     * the outcome arrives as a DELETED or ERROR broadcast. An entry with an empty path is left
     * unchanged yet still returns true.
     */
    public final boolean deleteAudio(String url) {
        // Returns false and changes nothing for an empty url or an entry without a file.
        if (cache == null || url == null || url.length() <= 0 || !cache.hasFile(url)) {
            return false;
        }
        final String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // DeleteTask receives the path and reports through onComplete whether the file was
                // deleted.
                new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        // A delete that ends after onDestroy finds no cache to update.
                        if (cache == null) {
                            return;
                        }
                        if (deleted) {
                            // mark it as undownloaded
                            cache.setDownloaded(url, false);
                            cache.setStatus(url, CacheItem.EntryStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", url);
                            intent.putExtra("com.taldenix.darshanravalsongs.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        }
                        else {
                            // error deleting file
                            String msg = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE", msg);
                            intent.putExtra("com.taldenix.darshanravalsongs.extra.FILE", url);
                            sendBroadcast(intent);
                        }
                    }
                }).execute(path);
            }
            else {
                // mark it as undownloaded
                cache.setDownloaded(url, false);
                cache.setStatus(url, CacheItem.EntryStatus.READY);
            }
        }
        return true;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already made a cache, so on a first creation this keeps it and
        // only a null or EMPTY cache is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change in the cache becomes a STATUS_CHANGE broadcast and a call to the
        // outside listener; a cache object swapped in later needs this set again, as the loader
        // receiver does.
        cache.setListener(new CacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String path, CacheItem.EntryStatus status) {
                broadcastStatus(path, status);
                if (listener != null) {
                    listener.onStatusChanged(path, status);
                }
            }
        });
        // receive and respond to downloader events
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldenix.darshanravalsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldenix.darshanravalsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.darshanravalsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }
        // receive and respond to saver events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                // The save state is reset together with registering the saver receiver, so no save
                // appears to be in flight at start.
                saving = false;
                savingFileName = "";
            }
        }
        // receive and respond to loader events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receivers are registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach them; older versions use the plain registration.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of the final save below are not received by
        // this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFileName is reset before the final save, so saveCache does not skip it as a
            // repeat of the current file.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // save the cache before exiting
        saveCache(lastLoadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // With cache null, the CacheStore methods return neutral values, and a delete callback
        // that ends later returns early.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service; the other actions dispatch to
        // the request methods.
        if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.START")) {
            // started
        }
        else if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the
                // FILENAME extra is missing or empty.
                filename = "com.taldenix.darshanravalsongs_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.taldenix.darshanravalsongs_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.DOWNLOAD")) {
            // start downloading a specific url to a local file
            final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.taldenix.darshanravalsongs.extra.OVERWRITE", false);
            boolean autoPlaySoon = intent.getBooleanExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", false);
            // The boolean result of startDownload is not reported back to the sender of this
            // intent.
            startDownload(url, overwriteExisting, autoPlaySoon);
        }
        else if (action.equals("com.taldenix.darshanravalsongs.AudioCache.action.DELETE")) {
            // delete the local file in cache for a specific url
            final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
            deleteAudio(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into entry statuses; each branch ignores a missing or empty
     * url and any url not in the current cache, such as one left over after a load replaced the
     * cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.darshanravalsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // started downloading a file
                final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0 || !cache.contains(url)) {
                    return;
                }
                final String path = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.TO_PATH");
                // DOWNLOADING is set on the entry and relayed with the url and target path under
                // this service's own action.
                cache.setStatus(url, CacheItem.EntryStatus.DOWNLOADING);
                // relay to anyone looking
                Intent newIntent = new Intent();
                newIntent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", url);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.TO_PATH", path);
                sendBroadcast(newIntent);
            }
            if ("com.taldenix.darshanravalsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // downloaded a file
                final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0 || !cache.contains(url)) {
                    return;
                }
                final String path = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.TO_PATH");
                // mark it as downloaded
                cache.setDownloaded(url, true);
                cache.setStatus(url, CacheItem.EntryStatus.DOWNLOADED);
                boolean autoPlaySoon = intent.getBooleanExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", false);
                // relay to anyone looking
                Intent newIntent = new Intent();
                newIntent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.DOWNLOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.FROM_URI", url);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.TO_PATH", path);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.AUTOPLAY", autoPlaySoon);
                sendBroadcast(newIntent);
            }
            else if ("com.taldenix.darshanravalsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled downloading a file
                final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0 || !cache.contains(url)) {
                    return;
                }
                // A cancelled download only changes the status; no broadcast of its own is sent
                // beyond the status change.
                cache.setStatus(url, CacheItem.EntryStatus.CANCELLED);
            }
            else if ("com.taldenix.darshanravalsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // error downloading a file
                final String url = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FROM_URI");
                if (url == null || url.length() <= 0 || !cache.contains(url)) {
                    return;
                }
                cache.setStatus(url, CacheItem.EntryStatus.ERROR);
                String msg = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE");
                // The downloader's message is relayed with the url when it is non-empty; otherwise
                // the generic error with an empty FILE is sent.
                if (msg != null && msg.length() > 0) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.ERROR");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE", msg);
                    newIntent.putExtra("com.taldenix.darshanravalsongs.extra.FILE", url);
                    sendBroadcast(newIntent);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Accepts only broadcasts whose FILENAME matches savingFileName; each of SAVED, CANCELLED and
     * ERROR ends the save and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // relay to anyone looking
                Intent newIntent = new Intent();
                newIntent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
                sendBroadcast(newIntent);

                // saving is cleared before the pending load is started; with it still true,
                // loadCache would just store the name as pending again.
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    // load pending file next
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled saving the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    // load pending file next
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error saving the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    // load pending file next
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Accepts only broadcasts whose FILENAME matches loadingFileName; LOADED swaps in the loaded
     * cache, while CANCELLED and ERROR keep the current cache and only end the load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // loaded the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                // Recording the name here makes onDestroy save the cache back to this same file.
                lastLoadedFileName = filename;
                // The loaded object replaces the whole cache, so entries added since the last save
                // are dropped unless they are in the file.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.taldenix.darshanravalsongs.extra.AUDIO_CACHE");
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
                // listen to any status changes in the loaded cache
                cache.setListener(new CacheStore.StatusListener() {
                    @Override
                    public final void onStatusChanged(String path, CacheItem.EntryStatus status) {
                        broadcastStatus(path, status);
                        if (listener != null) {
                            listener.onStatusChanged(path, status);
                        }
                    }
                });
                // relay to anyone looking
                Intent newIntent = new Intent();
                newIntent.setAction("com.taldenix.darshanravalsongs.AudioCache.broadcast.LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
                sendBroadcast(newIntent);

                // The load state is cleared only after the relay, so a LOADED for the same file
                // arriving during the relay is still matched.
                loading = false;
                loadingFileName = "";
            }
            else if ("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled loading the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                loading = false;
                loadingFileName = "";
            }
            else if ("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error loading the cache
                final String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

}
