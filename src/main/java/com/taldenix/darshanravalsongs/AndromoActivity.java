package com.taldenix.darshanravalsongs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the layout, the toolbar as the action bar and its title, and
 * reports the toolbar's colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout, which holds the Toolbar with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours the status bar after its toolbar.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Told the toolbar's colour once it is set; lightColor is -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int color, int lightColor);

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Reports the toolbar's colour once the screen's onCreate has built all of its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if ((toolbar != null) && (toolbar.getBackground() instanceof ColorDrawable)) {
            int color = ((ColorDrawable) toolbar.getBackground()).getColor();
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screen's own items are inflated already; the menu shows when it has any. The base adds
     * none of its own, whatever addItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether Up leads to a parent screen: one that comes before the screen in its parent
     * class names.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return Arrays.asList(classNames).indexOf(activity.getClass().getSimpleName()) > 0;
        }
    }
}
