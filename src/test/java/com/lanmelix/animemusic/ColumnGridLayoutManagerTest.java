/*
 * Checks how ColumnGridLayoutManager picks its span count on a landscape screen of 1800 by 1000 dp
 * at mdpi, where dp and pixels are equal. The count is expected to give the track width nearest a
 * target, the portrait width divided by the minimum count, and it is recounted once a view not yet
 * laid out gets its width.
 */
package com.lanmelix.animemusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1800dp-h1000dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void landscapePicksTheCountNearestTheOptimalTrackWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        // Portrait width 1000, min 2: target 500; a full-width 1800 view goes 900, 600, 450, 360
        // and keeps 4 (450).
        RecyclerView laidOut = addRecyclerView(activity, 1800);
        // Running the pending layout gives this view its width before the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        laidOut.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());

        // 1500 / 3 meets the target 500 exactly, once the first layout gives the width.
        RecyclerView notLaidOut = addRecyclerView(activity, 1500);
        manager = new ColumnGridLayoutManager(activity, 2);
        notLaidOut.setLayoutManager(manager);
        // With no width yet the manager still holds the minimum count of 2.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    private static RecyclerView addRecyclerView(Activity activity, int width) {
        RecyclerView recyclerView = new RecyclerView(activity);
        // Height 400 is fixed; only the width matters to the span count.
        activity.addContentView(recyclerView, new ViewGroup.LayoutParams(width, 400));
        return recyclerView;
    }
}
