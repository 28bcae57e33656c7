package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.taldenix.darshanravalsongs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String name = AudioItem.stripQueryString(item.uri);
        File file = new File(dir, name.substring(name.lastIndexOf('/') + 1));
        InputStream in;
        if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any earlier entry for the same file.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }
}
