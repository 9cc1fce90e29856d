/*
 * Keeps the caller's list by reference, with no copy, so the caller, getList and this adapter all
 * read and change the same entries. The drag callback in this package reorders rows through
 * moveItem, and binding reads the list fresh on each call.
 */
package com.alrato.changdu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.R;

import java.util.Collections;
import java.util.List;

/**
 * One row per text entry (a price or an amount). getList returns the live list, so changes made
 * through it show after notifyDataSetChanged; moveItem reorders it for the drag callback.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.TextViewHolder> {
    private final List<String> mList;

    public RecyclerViewAdapter(List<String> list) {
        this.mList = list;
    }

    public List<String> getList() {
        return mList;
    }

    /**
     * Package-private, so only same-package code such as ItemTouchHelperCallback calls it. It
     * swaps the two entries and announces a move. For example, from 1 to 2 on [A, B, C] gives [A,
     * C, B].
     */
    void moveItem(int from, int to) {
        Collections.swap(mList, from, to);
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_text, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        holder.text.setText(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the TextView once when the holder is created, so binding does not search the layout
     * again.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_item_text);
        }
    }
}
