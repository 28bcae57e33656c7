/*
 * Downloads a url to a file on the IntentService worker thread and reports each outcome by
 * broadcast. A request's broadcasts carry its FROM_URI, TO_PATH and AUTOPLAY extras, with the
 * action DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The cancelled set is shared by the main
 * thread, where onStartCommand adds to it, and the worker, which checks it before and during a
 * download and clears it when the CANCEL request itself is handled.
 */
package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url to a file per request, one request at a time on the IntentService worker
 * thread. CANCEL is seen at once in onStartCommand, so the running download stops; a failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.taldenix.darshanravalsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.taldenix.darshanravalsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.taldenix.darshanravalsongs.extra.";

    /**
     * Urls cancelled by a CANCEL that the worker has not reached yet: requests queued before it
     * stop, those after it run.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the download already
        // running sees the cancel instead of waiting for its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                cancelled.add(url);
            }
        }
        // The CANCEL intent is still queued so that the worker can later remove the url.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // A CANCEL intent downloads nothing and sends no broadcast.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(url);
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA + "FROM_URI", url);
        result.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.contains(url)) {
            broadcast(result, "CANCELLED");
        } else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(result, "DOWNLOADED");
        } else {
            try {
                broadcast(result, download(intent, url, file, result) ? "DOWNLOADED" : "CANCELLED");
            } catch (IOException e) {
                // Any partial file is removed, and the exception message travels in ERROR_MESSAGE.
                file.delete();
                result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
                broadcast(result, "ERROR");
            }
        }
    }

    /**
     * False when the download was cancelled; the file is deleted then.
     */
    private boolean download(Intent intent, String url, File file, Intent result) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes: 404 / 100 is 4 and throws, 206 / 100 is 2 and goes on.
            if ((code / 100) != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the refused list must hold lowercase bare types.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + url);
            }
            // A copy is sent so these extras go out now while result stays free for the final
            // broadcast.
            broadcast(new Intent(result), "DOWNLOADING");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel stops the copy within one 8192-byte
                    // chunk.
                    if (cancelled.contains(url)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed before the cancel check below deletes the partial file.
                out.close();
                in.close();
            }
            if (cancelled.contains(url)) {
                file.delete();
                return false;
            }
            return true;
        } finally {
            // Runs on every path, including the HTTP status and type errors thrown above.
            connection.disconnect();
        }
    }

    private void broadcast(Intent intent, String name) {
        intent.setAction(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
