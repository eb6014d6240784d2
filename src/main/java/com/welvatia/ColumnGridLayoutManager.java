/*
 * Grid layout manager that picks its column count from the RecyclerView's width, keeping columns
 * close to a target width: ScreenUtils' reference width divided by the constructor's count. The
 * count is worked out on attach. If the view has no width yet, a one-shot global layout listener
 * recomputes it after layout and sets it on the view's grid manager. The view is held weakly and
 * cleared on detach, when the pending listener is removed.
 */
package com.welvatia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive; while it holds null, before attach or
     * after detach, calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * The count given to the constructor, which every recalculation starts from.
     */
    protected final int spanCount;
    protected SpanCountUpdater spanCountUpdater;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Candidates run from originalSpanCount to originalSpanCount + 8, so the result is never below
     * it, and it must be positive since it divides. Example: reference 1080 with 2 gives target
     * 540; for width 1600, 2 columns give 800 (diff 260), 3 give 533 (diff 7), 4 give 400 (diff
     * 140, worse than 7), so the loop stops with 3.
     */
    protected final int calculateSpanCount(int originalSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) return originalSpanCount;
        if (recyclerView.getWidth() == 0) {

            // Not laid out yet: recalculate once the layout pass is done
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // A new one-shot listener is added on every call made while the width is zero; detach
            // removes the last one.
            spanCountUpdater = new SpanCountUpdater(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(spanCountUpdater);
            return originalSpanCount;
        }
        final Context context = recyclerView.getContext();
        int spanCountResult = originalSpanCount;

        // When ScreenUtils says not to adjust, the count passed in is returned as it is.
        boolean shouldUpdateSpanCount = ScreenUtils.shouldAdjustSpanCount(context);
        if (shouldUpdateSpanCount) {
            int recyclerViewWidth = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / originalSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;
            // Pick the span count whose column width is closest to the target, stopping once it gets worse
            for (int spans = 0; spans < 9; spans++) {
                int potentialSpanCount = originalSpanCount + spans;
                int columnWidth = recyclerViewWidth / potentialSpanCount;
                int diff = Math.abs(columnWidth - targetColumnWidth);
                if (diff < minDiff) {
                    spanCountResult = potentialSpanCount;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
        }

        return spanCountResult;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the constructor's count, not from the count a previous attach raised.
        final int updatedSpanCount = calculateSpanCount(spanCount);
        setSpanCount(updatedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Removes the most recent pending updater so it cannot fire for a view that is no longer
        // attached.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(spanCountUpdater);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Holds the view strongly until it fires and unregisters itself.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            // Before Jelly Bean only the older removal method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes from the constructor's count now that the view has a width, and applies
            // it to whatever grid manager the view has.
            int currentSpanCount = calculateSpanCount(spanCount);
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(currentSpanCount);
        }
    }

}
