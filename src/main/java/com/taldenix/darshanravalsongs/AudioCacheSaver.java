/*
 * Saves the audio cache map passed in an intent to an app-private file as raw parcel bytes, on the
 * IntentService worker thread. The bytes are writeToParcel's output with no class header, which
 * AudioCacheLoader reads back through the CREATOR. It broadcasts SAVED or ERROR with the FILENAME.
 */
package com.taldenix.darshanravalsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map to an app-private file, in the map's parcel form.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra("com.taldenix.darshanravalsongs.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.taldenix.darshanravalsongs.extra.FILENAME");
        String action = "com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.taldenix.darshanravalsongs.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.taldenix.darshanravalsongs.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
