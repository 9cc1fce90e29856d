/*
 * Shows each amount of the list as a centred TextView prefixed with Constant.CurrencySymbol, with
 * one highlighted entry. The highlight index is shared by setSelect, getView and the click
 * handler. A tap stores its position, redraws the whole list so the old highlight clears, and only
 * then reports the position to the listener.
 */
package com.alrato.changdu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrato.changdu.utils.Constant;

import java.util.ArrayList;

/**
 * Grid of fixed amounts (cash prices or recharge amounts). A tap marks the item as selected and
 * hands its position to the listener.
 */
public class CashPriceAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<String> mList;
    private final ItemOnClickListener mListener;
    /**
     * -1 matches no position, since positions start at 0, so nothing is highlighted until
     * setSelect or a tap.
     */
    private int select = -1;

    public interface ItemOnClickListener {
        void onClick(View view, int position);
    }

    public CashPriceAdapter(Context context, ArrayList<String> list, ItemOnClickListener listener) {
        this.mContext = context;
        this.mList = list;
        this.mListener = listener;
    }

    public void setSelect(int position) {
        this.select = position;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView and getItem are not reached for it.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused, and both colours are set on every bind, so a
        // recycled view never keeps the highlight of the row it showed before.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(8, 24, 8, 24);
        tv.setText(Constant.CurrencySymbol + mList.get(position));
        tv.setTextColor(position == select ? Color.WHITE : Color.BLACK);
        tv.setBackgroundColor(position == select ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0xee, 0xee, 0xee));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is set before notifyDataSetChanged so that the redraw already paints
                // the new row. The listener may be null, in which case the tap only moves the
                // highlight.
                select = position;
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onClick(v, position);
                }
            }
        });
        return tv;
    }
}
