/*
 * Lets ItemTouchHelper drag rows of a RecyclerViewAdapter up or down only while isEdit is true,
 * and setEdit can change that at any time. getMovementFlags gates whether a drag starts, and
 * onMove forwards each step to the adapter's moveItem. Swiping is never enabled.
 */
package com.alrato.changdu.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the rows of a RecyclerViewAdapter, allowed only while in edit mode.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final RecyclerViewAdapter adapter;
    private boolean isEdit;

    public ItemTouchHelperCallback(RecyclerViewAdapter adapter, boolean isEdit) {
        this.adapter = adapter;
        this.isEdit = isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero drag flags mean ItemTouchHelper starts no drag at all outside edit mode.
        int dragFlags = isEdit ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // A second check, so a drag already under way stops moving rows once setEdit(false) is
        // called.
        if (!isEdit) {
            return false;
        }
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * Swipe flags are always 0, so this is never called.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
