/*
 * Loads the audio cache map from an app-private file on the IntentService worker thread and
 * broadcasts it. The file holds the raw parcel bytes that AudioCacheSaver wrote, so both sides
 * depend on the field order of AudioCacheMap.writeToParcel and its CREATOR. Each request gets one
 * broadcast: LOADED with the map or ERROR without it, both carrying the requested FILENAME.
 */
package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map that AudioCacheSaver wrote; a file that does not exist yet gives an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
        Intent result = new Intent("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                byte[] bytes = read(filename);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data; without rewinding, the
                // CREATOR would read past it.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            result.putExtra("com.taldenix.darshanravalsongs.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.taldenix.darshanravalsongs.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
        sendBroadcast(result);
    }

    private byte[] read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1 at end of file.
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
