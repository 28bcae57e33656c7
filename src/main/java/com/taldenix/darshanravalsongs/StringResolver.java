package com.taldenix.darshanravalsongs;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the app's screen titles.
 */
public final class StringResolver {

    private StringResolver() {
    }

    /**
     * The title (string <name>_activity_title) of the screen at that index of
     * activity_000_classes; the app's label for an index outside it, such as -1.
     */
    public static String getActivityTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        int id = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return context.getString(id);
    }
}
