// Stand-in for androidx.recyclerview.widget.GridLayoutManager (androidx recyclerview library):
// a LinearLayoutManager whose lines hold spanCount equal cells.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    /**
     * The library returns early when the count is unchanged; here the same count still requests a
     * layout.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    @Override
    public int getSpanCount() {
        return mSpanCount;
    }
}
