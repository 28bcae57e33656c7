/*
 * Runs the app's main screen under Robolectric with native graphics, prints what it shows and
 * saves a picture of it. A Host is built first, so media info and the service binding are in place
 * before the activity starts. The Host's pending work is then run before anything is read.
 */
package com.taldenix.darshanravalsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: mvn -q test -Dtest=AppStart. Prints the title, the track list and
 * the now-playing line, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio263254 activity = Robolectric.buildActivity(Audio263254.class).setup().visible().get();
        host.run();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Reads the playlist straight from the list's adapter, so the printed rows come from the
        // data rather than the views.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            System.out.println("Row " + (i + 1) + ": " + playlist.getItem(i).title + " - " + playlist.getItem(i).description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the window at a fixed 480 by 800 pixels so the bitmap drawn below
        // matches it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // PNG is lossless, so the quality of 100 has no effect; the target directory must already
        // exist, as a Maven build makes it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
