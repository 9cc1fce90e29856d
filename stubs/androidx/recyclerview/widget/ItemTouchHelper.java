// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (androidx recyclerview library):
// holds its Callback for one RecyclerView; a long press picks an item up (drag), moving it over
// another item asks Callback.onMove.
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private RecyclerView.ViewHolder mCandidate;
    private RecyclerView.ViewHolder mSelected;
    private int mActionState = ACTION_STATE_IDLE;
    private float mDownX, mDownY;
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            if (mCandidate != null) {
                startDrag(mCandidate);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.mItemTouchHelper = null;
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.mItemTouchHelper = this;
        }
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        select(viewHolder, ACTION_STATE_DRAG);
    }

    private void select(RecyclerView.ViewHolder holder, int actionState) {
        int flags = mCallback.getMovementFlags(mRecyclerView, holder);
        int allowed = Callback.dragFlags(flags);
        if (allowed == 0) {
            return;
        }
        mSelected = holder;
        mActionState = actionState;
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private RecyclerView.ViewHolder holderUnder(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? null : mRecyclerView.getChildViewHolder(child);
    }

    /** Fed every touch of the RecyclerView; true while an item is being dragged. */
    boolean onTouch(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rv.removeCallbacks(mLongPress);
                mDownX = e.getX();
                mDownY = e.getY();
                mCandidate = holderUnder(e);
                if (mCandidate != null) {
                    // A long press always starts a drag here, while the library does this only
                    // when Callback.isLongPressDragEnabled returns true; this stub's Callback has
                    // no such method.
                    rv.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mDownX;
                float dy = e.getY() - mDownY;
                int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                if (mActionState == ACTION_STATE_IDLE && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
                    rv.removeCallbacks(mLongPress);
                    mCandidate = null;
                }
                if (mActionState == ACTION_STATE_DRAG) {
                    RecyclerView.ViewHolder target = holderUnder(e);
                    if (target != null && target != mSelected && target.getItemViewType() == mSelected.getItemViewType()) {
                        // The result of onMove is ignored and nothing like onMoved follows. The
                        // dragged view does not follow the finger; the target is simply the item
                        // under the finger.
                        mCallback.onMove(rv, mSelected, target);
                    }
                }
                return mActionState != ACTION_STATE_IDLE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rv.removeCallbacks(mLongPress);
                mCandidate = null;
                if (mActionState == ACTION_STATE_IDLE) {
                    return false;
                }
                mSelected = null;
                mActionState = ACTION_STATE_IDLE;
                return true;
            default:
                return mActionState != ACTION_STATE_IDLE;
        }
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // The library also sets the lowest byte to swipeFlags | dragFlags for the idle state;
            // here that byte stays 0.
            return (swipeFlags << 8) | (dragFlags << 16);
        }

        static int dragFlags(int movementFlags) {
            return (movementFlags >> 16) & 0xFF;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        /**
         * This stub tracks no swipe gesture, so onSwiped is never called.
         */
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }
}
