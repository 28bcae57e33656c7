/*
 * Handles each intent on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from the extras, stores the track as an audio file and sets it as the default
 * sound for that type. It then broadcasts RINGTONE_SET, or ERROR with the exception message.
 * addToMediaStore opens the source and chooses how to store the file by Android version; insert
 * and copy are shared by both branches.
 */
package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.taldenix.darshanravalsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR")
                    .putExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * From Android 10 the media store places the file in the folder and takes its bytes; before
     * that the file is written to the folder and the media store told its path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        String name = AudioItem.stripQueryString(item.uri);
        // The name is the text after the last slash; with no slash, lastIndexOf gives -1 and the
        // whole string is kept.
        name = name.substring(name.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        // guessContentTypeFromName works from the extension; an unknown extension falls back to
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Only the flag for the chosen type is true; a type that matches none of the three leaves
        // all three flags false and stores the file under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        InputStream in;
        // A local track is an asset path relative to the playlist folder; a null or empty folder
        // means the uri itself is the asset path.
        if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        }
        try {
            // From Android 10 the row is inserted first and the bytes are written through its uri;
            // a failed copy deletes the row so no empty entry remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(values);
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // Before Android 10 the row is added only after the file is complete, pointing the
            // media store at its path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(values);
        } finally {
            // The source stream is closed here on every path; copy closes only the output.
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert can return null, which is turned into an IOException so that the caller sends
        // ERROR.
        if (uri == null) {
            throw new IOException("Unable to add " + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " to the media store");
        }
        return uri;
    }

    /**
     * Closes out even when reading or writing fails; in is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
