package com.alrato.changdu.adapter;

import android.content.Context;

import com.alrato.changdu.R;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.utils.MoneyUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * One row per sale record: order number, price, card or cash, and time.
 */
public class SellTicketRecordAdapter extends BaseQuickAdapter<BuyTicketRecord, BaseViewHolder> {
    private final Context mContext;

    public SellTicketRecordAdapter(Context context) {
        super(R.layout.item_sell_ticket_record);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, BuyTicketRecord item) {
        String price = item.strPrice;
        try {
            price = MoneyUtil.intToMoneyFormat(Integer.parseInt(item.strPrice));
        } catch (NumberFormatException e) {
            // keeps the stored text
        }
        helper.setText(R.id.tv_record_order_no, mContext.getString(R.string.ticket_no) + item.orderNo);
        helper.setText(R.id.tv_record_price, mContext.getString(R.string.trans_amount) + price);
        helper.setText(R.id.tv_record_type, mContext.getString("1".equals(item.transType)
                ? R.string.sell_ticket_card : R.string.sell_ticket_cash));
        helper.setText(R.id.tv_record_time, mContext.getString(R.string.trans_time) + item.transTime);
    }
}
