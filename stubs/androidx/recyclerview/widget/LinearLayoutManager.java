// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx recyclerview library):
// places the items one after another, vertically or horizontally, in lines of getSpanCount() items.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Every adapter position is measured and placed as a child, where the library's layout manager
 * lays out only the items in view and recycles the rest.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mOrientation;
    private final boolean mReverseLayout;
    private int mContentMain;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    int getSpanCount() {
        return 1;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    /**
     * This scrolls at once, and only when the position has an item. The library stores the
     * position and offset and applies them on the next layout pass.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        View child = findViewByPosition(position);
        if (child != null) {
            RecyclerView rv = mRecyclerView;
            boolean vertical = mOrientation == VERTICAL;
            rv.scrollTo(vertical ? rv.getScrollX() : child.getLeft() - rv.getPaddingLeft() - offset,
                    vertical ? child.getTop() - rv.getPaddingTop() - offset : rv.getScrollY());
        }
    }

    @Override
    void onMeasure(int widthSpec, int heightSpec) {
        RecyclerView rv = mRecyclerView;
        boolean vertical = mOrientation == VERTICAL;
        int padH = rv.getPaddingLeft() + rv.getPaddingRight();
        int padV = rv.getPaddingTop() + rv.getPaddingBottom();
        int crossSpec = vertical ? widthSpec : heightSpec;
        int crossMode = View.MeasureSpec.getMode(crossSpec);
        int span = Math.max(1, getSpanCount());
        int cell = crossMode == View.MeasureSpec.UNSPECIFIED ? 0
                : Math.max(0, View.MeasureSpec.getSize(crossSpec) - (vertical ? padH : padV)) / span;
        int crossParent = View.MeasureSpec.makeMeasureSpec(cell, crossMode);
        int mainParent = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int main = 0, line = 0, cross = 0, crossMax = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            rv.getDecorInsets(child, insets);
            int h = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            int v = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            child.measure(ViewGroup.getChildMeasureSpec(vertical ? crossParent : mainParent, h, lp.width),
                    ViewGroup.getChildMeasureSpec(vertical ? mainParent : crossParent, v, lp.height));
            int childMain = vertical ? child.getMeasuredHeight() + v : child.getMeasuredWidth() + h;
            int childCross = vertical ? child.getMeasuredWidth() + h : child.getMeasuredHeight() + v;
            int col = i % span;
            if (col == 0) {
                main += line;
                line = 0;
                cross = 0;
            }
            lp.mMain = main;
            lp.mCross = cell > 0 ? col * cell : cross;
            cross = lp.mCross + childCross;
            line = Math.max(line, childMain);
            crossMax = Math.max(crossMax, cross);
        }
        main += line;
        mContentMain = main;
        mContentWidth = vertical ? crossMax : main;
        mContentHeight = vertical ? main : crossMax;
        rv.setMeasuredSize(View.resolveSize(mContentWidth + padH, widthSpec),
                View.resolveSize(mContentHeight + padV, heightSpec));
    }

    @Override
    void layoutChildren() {
        RecyclerView rv = mRecyclerView;
        boolean vertical = mOrientation == VERTICAL;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int main = lp.mMain;
            if (mReverseLayout) {
                main = mContentMain - main - (vertical ? h + insets.top + insets.bottom + lp.topMargin + lp.bottomMargin
                        : w + insets.left + insets.right + lp.leftMargin + lp.rightMargin);
            }
            int left = rv.getPaddingLeft() + (vertical ? lp.mCross : main) + insets.left + lp.leftMargin;
            int top = rv.getPaddingTop() + (vertical ? main : lp.mCross) + insets.top + lp.topMargin;
            child.layout(left, top, left + w, top + h);
        }
    }
}
