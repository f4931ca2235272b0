package com.lanmelix.animemusic;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static boolean isLandscape(Context context) {
        // Square and undefined orientations count as not landscape.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels as it is in portrait: the shorter side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. a 1080x1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
