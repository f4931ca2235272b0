/*
 * Grid layout manager that, once attached to a RecyclerView, can raise its span count in landscape
 * so each column's width comes close to the width a column would have if the screen were split
 * into the base number of columns. The view is held weakly between onAttachedToWindow and
 * onDetachedFromWindow, and computeSpanCount reads it from there. If the view has no width yet, a
 * one-shot SpanCountUpdater repeats the computation after the next global layout. The spanCount
 * field mirrors the last count given to setSpanCount and is the minimum for each recomputation.
 */
package com.lanmelix.animemusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until attach, so computeSpanCount returns its argument unchanged while no view is
     * attached; a weak reference does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Result lies between minSpanCount and minSpanCount + 8 and uses integer division. Example:
     * screen 1920, view 1800, min 2 gives a target of 960; count 2 gives 900 (off by 60) and is
     * kept, count 3 gives 600 (off by 360), so 2 is returned. A tie neither replaces the best
     * count nor stops the search.
     */
    protected final int computeSpanCount(int minSpanCount) {

        int maxSpanCount = minSpanCount, lastDist = Integer.MAX_VALUE;
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) return minSpanCount;

        // With no width there is nothing to divide, so the minimum is used for now and
        // SpanCountUpdater recomputes once layout gives the view a size.
        if(recyclerView.getWidth() == 0) {
            // RecyclerView's layout hasn't happened yet

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnGridLayoutManager.SpanCountUpdater(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();

        if(DisplayUtils.isLandscape(context)) {

            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            final int maxAttempts = 9;
            final int optimalTrackWidth = screenWidth / minSpanCount;
            int trackWidth, spanCountDist = Integer.MAX_VALUE;
            // Pick the span count whose track width is closest to the optimal track width.

            for(int i = 0; i < maxAttempts; ++i) {

                // Find span count distance: difference between actual and ideal track widths
                final int thisSpanCount = minSpanCount + i;
                trackWidth = recyclerViewWidth / thisSpanCount;
                spanCountDist = Math.abs(trackWidth - optimalTrackWidth);

                if(spanCountDist < lastDist) {
                    // This one's better

                    lastDist = spanCountDist;
                    maxSpanCount = thisSpanCount;
                } else if(spanCountDist > lastDist) {
                    // We're getting worse

                    return maxSpanCount;
                }
            }
        } else {

            // Outside landscape the count is never raised above the minimum.
            maxSpanCount = minSpanCount;
        }

        return maxSpanCount;
    }

    /**
     * Non-static so onGlobalLayout can call the enclosing manager's computeSpanCount with that
     * manager's current spanCount.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Unregisters first so it runs once per registration; before Jelly Bean only the
            // deprecated removal method exists, hence the suppression.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)
                    recyclerView.getLayoutManager();

            // Applies to whatever GridLayoutManager the view holds at that moment.
            layoutManager.setSpanCount(
                    computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        // Must be stored before computeSpanCount, which reads the view through this reference.
        recyclerViewRef = new WeakReference<>(view);
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Keeps the field in step, so attach and SpanCountUpdater start from the last applied
        // count.
        spanCount = count;
    }
}
