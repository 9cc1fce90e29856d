/*
 * Binds each BusLineInfo name into a CheckedTextView and checks the row whose index equals
 * selectPosition, which starts at 0.
 */
package com.alrato.changdu.adapter;

import android.widget.CheckedTextView;

import com.alrato.changdu.R;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Bus line rows: the line name, checked on the selected row (the first one until another is picked).
 */
public class LineRoadListAdapter extends BaseQuickAdapter<BusLineInfo, BaseViewHolder> {
    private int selectPosition = 0;

    public LineRoadListAdapter() {
        super(R.layout.item_line_road);
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * This only stores the index, so the caller must refresh the adapter before the check mark
     * moves.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    @Override
    protected void convert(BaseViewHolder helper, BusLineInfo item) {
        CheckedTextView name = helper.getView(R.id.tv_line_name);
        name.setText(item.getName());
        // indexOf returns the first equal item, so an item that appears twice is compared by its
        // first position.
        name.setChecked(getData().indexOf(item) == selectPosition);
    }
}
