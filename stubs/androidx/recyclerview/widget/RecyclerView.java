// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx recyclerview library):
// a ViewGroup that makes one item view per adapter position through the adapter's view holders,
// lets its LayoutManager measure and place them, applies item decorations and scrolls by touch.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private List<ViewHolder> mHolders = new ArrayList<>();
    private final State mState = new State();
    ItemTouchHelper mItemTouchHelper;
    private final int mTouchSlop;
    private float mLastX, mLastY, mDownX, mDownY;
    private boolean mDragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        mAdapter = adapter;
        mHolders = new ArrayList<>();
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Unlike the library, this does not check whether the manager is already attached to another
     * RecyclerView; the library throws IllegalArgumentException in that case.
     */
    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        scrollTo(0, 0);
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchOnScrolled(l - oldl, t - oldt);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mLayout == null ? super.computeVerticalScrollRange()
                : mLayout.mContentHeight + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mLayout == null ? super.computeHorizontalScrollRange()
                : mLayout.mContentWidth + getPaddingLeft() + getPaddingRight();
    }

    public void scrollToPosition(int position) {
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
        }
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < mHolders.size() ? mHolders.get(position) : null;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float left = child.getLeft() - getScrollX();
            float top = child.getTop() - getScrollY();
            if (x >= left && x < left + child.getWidth() && y >= top && y < top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    /** Adapter changes: old holders in their new order (null where a new item came in), then rebind all. */
    void onItemsMoved(int from, int to) {
        if (from < mHolders.size() && to < mHolders.size()) {
            mHolders.add(to, mHolders.remove(from));
        }
        rebuild();
    }

    /** Shows one item view per adapter position, reusing the holder already there when its view type fits. */
    void rebuild() {
        List<ViewHolder> old = mHolders;
        mHolders = new ArrayList<>();
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            ViewHolder holder = i < old.size() ? old.get(i) : null;
            if (holder == null || holder.mItemViewType != type) {
                holder = mAdapter.onCreateViewHolder(this, type);
                holder.mItemViewType = type;
            }
            holder.mPosition = i;
            holder.mOwner = this;
            mAdapter.onBindViewHolder(holder, i);
            mHolders.add(holder);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            addView(holder.itemView, lp == null ? generateDefaultLayoutParams()
                    : checkLayoutParams(lp) ? lp : generateLayoutParams(lp));
        }
        for (ViewHolder holder : old) {
            if (holder != null && !mHolders.contains(holder)) {
                holder.mPosition = NO_POSITION;
                holder.mOwner = null;
            }
        }
        requestLayout();
        invalidate();
    }

    void getDecorInsets(View child, Rect out) {
        out.setEmpty();
        Rect tmp = new Rect();
        for (ItemDecoration decor : mItemDecorations) {
            tmp.setEmpty();
            decor.getItemOffsets(tmp, child, this, mState);
            out.left += tmp.left;
            out.top += tmp.top;
            out.right += tmp.right;
            out.bottom += tmp.bottom;
        }
    }

    void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        mLayout.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.layoutChildren();
            scrollTo(getScrollX(), getScrollY());
        }
        dispatchOnScrolled(0, 0);
    }

    /**
     * This takes absolute pixel offsets, clamped to the content, and moves the children through
     * View scrolling. The library's RecyclerView does not scroll on scrollTo; it only logs a
     * warning.
     */
    @Override
    public void scrollTo(int x, int y) {
        int maxX = 0, maxY = 0;
        if (mLayout != null) {
            maxX = Math.max(0, mLayout.mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
            maxY = Math.max(0, mLayout.mContentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
        }
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mItemTouchHelper != null && mItemTouchHelper.onTouch(this, e)) {
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = e.getX();
                mDownY = mLastY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(e.getX() - mDownX) > mTouchSlop || Math.abs(e.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    /**
     * Content follows the finger only while it drags. Unlike the library, nothing flings on
     * release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mItemTouchHelper != null && mItemTouchHelper.onTouch(this, e)) {
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mLayout != null) {
            boolean vertical = mLayout.canScrollVertically();
            scrollBy(vertical ? 0 : (int) (mLastX - e.getX()), vertical ? (int) (mLastY - e.getY()) : 0);
        }
        mLastX = e.getX();
        mLastY = e.getY();
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        /** Where the layout manager put this item: start of its line, offset across, decoration insets. */
        int mMain;
        int mCross;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** What the decorations are told about the list being laid out. */
    public static class State {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        RecyclerView mOwner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mOwner == null ? NO_POSITION : mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * This rebinds every item right away. The library only marks the items as changed and
         * binds them on the next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) {
                rv.rebuild();
            }
        }

        /**
         * This rebinds every position. The library moves the item without binding its contents
         * again.
         */
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) {
                rv.onItemsMoved(fromPosition, toPosition);
            }
        }
    }

    /** Measures and places the item views; subclasses say how (LinearLayoutManager, GridLayoutManager). */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        int mContentWidth;
        int mContentHeight;
        /** Items are always measured to fit their content here, so there is nothing to switch. */
        public void setAutoMeasureEnabled(boolean enabled) {
        }

        public boolean canScrollVertically() {
            return false;
        }

        public View findViewByPosition(int position) {
            ViewHolder holder = mRecyclerView == null ? null : mRecyclerView.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }

        public void scrollToPosition(int position) {
            View child = findViewByPosition(position);
            if (child != null) {
                mRecyclerView.scrollTo(child.getLeft() - mRecyclerView.getPaddingLeft(),
                        child.getTop() - mRecyclerView.getPaddingTop());
            }
        }

        /** Called with the RecyclerView's specs; must set its measured size. */
        abstract void onMeasure(int widthSpec, int heightSpec);

        /** Places the children measured in onMeasure. */
        abstract void layoutChildren();
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /**
     * Only getItemOffsets is offered. With no onDraw or onDrawOver, decorations draw nothing here,
     * as they would in the library.
     */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }
}
