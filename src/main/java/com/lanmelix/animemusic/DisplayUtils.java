package com.lanmelix.animemusic;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
