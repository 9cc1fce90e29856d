// Stand-in for androidx.viewpager.widget.ViewPager (androidx viewpager library):
// a ViewGroup that makes every page of its PagerAdapter, shows the current one filling it,
// and turns to the next or previous page on a sideways swipe.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private PagerAdapter mAdapter;
    private final List<Object> mItems = new ArrayList<>();
    private int mCurItem;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mSwiping;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        clearPages();
        mAdapter = adapter;
        mCurItem = 0;
        populate();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /**
     * An out-of-range item is ignored here, where the library clamps it to the first or last page.
     * The switch is also immediate, with no sliding.
     */
    public void setCurrentItem(int item) {
        if (mAdapter == null || item < 0 || item >= mItems.size()) {
            return;
        }
        boolean changed = item != mCurItem;
        mCurItem = item;
        showCurrent();
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    private void clearPages() {
        for (int i = 0; i < mItems.size(); i++) {
            mAdapter.destroyItem(this, i, mItems.get(i));
        }
        mItems.clear();
        removeAllViews();
    }

    /** Makes every page the adapter has (once), then shows the current one. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // This instantiates every page and never calls startUpdate, setPrimaryItem or
        // finishUpdate. The library keeps only the pages within its offscreen limit and wraps
        // changes in those calls.
        int count = mAdapter.getCount();
        while (mItems.size() > count) {
            int last = mItems.size() - 1;
            mAdapter.destroyItem(this, last, mItems.remove(last));
        }
        for (int i = mItems.size(); i < count; i++) {
            mItems.add(mAdapter.instantiateItem(this, i));
        }
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        showCurrent();
    }

    private void showCurrent() {
        Object current = mItems.isEmpty() ? null : mItems.get(mCurItem);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(current != null && mAdapter.isViewFromObject(child, current) ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                }
                break;
            default:
                break;
        }
        return mSwiping;
    }

    /**
     * Pages don't follow the finger. A release more than a quarter of the width from the down
     * point turns one page, unlike the library's dragged paging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 4f) {
                setCurrentItem(mCurItem + (dx < 0 ? 1 : -1));
            }
            mSwiping = false;
        }
        return true;
    }
}
