/*
 * Robolectric tests for the launched screen. They check the toolbar title and control colours, the
 * tints on the playback buttons and the shuffle and repeat indicators, the hidden ad layout, the
 * share text, and the go-to-current-track menu entry. Tints are compared as PorterDuffColorFilter
 * objects, whose equals compares colour and mode.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private Audio263254 activity;

    @Before
    public void setUp() {
        host = new Host();
        activity = host.launch();
    }

    /**
     * Casts the view's colour filter, so it gives null when the view has no filter.
     */
    private PorterDuffColorFilter tint(int id) {
        return (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * Clicks the share menu item and returns the text of the ACTION_SEND intent it starts.
     */
    private String share() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theScreenOpensWithItsToolbarColoursAndNoAd() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Songs", toolbar.getTitle().toString());
        int primary = ContextCompat.getColor(activity, R.color.primary);
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // White with SRC_IN is the full-strength tint on play and next.
        PorterDuffColorFilter accent = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(accent, tint(R.id.play));
        assertEquals(accent, tint(R.id.next));
        // Shuffle and repeat start off and share a filter that differs from the full tint.
        // Clicking shuffle switches it to the full tint.
        PorterDuffColorFilter dimmed = tint(R.id.indicator_shuffle);
        assertEquals(dimmed, tint(R.id.indicator_repeat));
        assertEquals(false, accent.equals(dimmed));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(accent, tint(R.id.indicator_shuffle));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shareSendsTheTitleThenTheNowPlayingThenTheStoppedTrack() {
        // With nothing played, the share text uses the playlist name. After row 1 plays, it uses
        // Song 2. After stop, it still names the last track.
        assertEquals("Listening to Songs", share());
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals("Listening to Song 2", share());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("Listening to Song 2", share());
    }

    @Test
    public void goToCurrentTrackScrollsToItOrShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With no track chosen, the entry shows the no_current_track toast instead of scrolling.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        Host.row(activity, 2).performClick();
        host.run();
        // The list is shrunk to one row's height, with -1 being MATCH_PARENT for the width. Only
        // one row fits, so the scroll position shows which row is on top.
        activity.findViewById(R.id.recycler).setLayoutParams(new LinearLayout.LayoutParams(-1, Host.row(activity, 0).getHeight()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.layoutManager.findFirstVisibleItemPosition());
        // Earlier toasts are cleared so that the count of zero checks only the second click.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, row 2, the playing track, is the first visible row.
        assertEquals(2, activity.layoutManager.findFirstVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
