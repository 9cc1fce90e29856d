/*
 * Fills the four text views of a sale row, each with a label from string resources followed by a
 * field of the BuyTicketRecord.
 */
package com.alrato.changdu.adapter;

import android.content.Context;

import com.alrato.changdu.R;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.utils.MoneyUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * One row per sale record: order number, amount, pay kind (cash 26, card 25, QR 27) and time.
 */
public class SellTicketRecordAdapter extends BaseQuickAdapter<BuyTicketRecord, BaseViewHolder> {
    /**
     * Used only to resolve the label strings.
     */
    private final Context mContext;

    public SellTicketRecordAdapter(Context context) {
        super(R.layout.item_sell_ticket_record);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, BuyTicketRecord item) {
        // "26" shows as cash and "27" as QR. Any other transType, null included, shows as card.
        int kind = "26".equals(item.transType) ? R.string.pay_in_cash
                : "27".equals(item.transType) ? R.string.qr_pay : R.string.pay_in_card;
        helper.setText(R.id.tv_record_order_no, mContext.getString(R.string.ticket_no) + item.orderNo);
        helper.setText(R.id.tv_record_price, mContext.getString(R.string.trans_amount)
                + MoneyUtil.intToMoneyFormat(Integer.parseInt(item.transAmount)));
        helper.setText(R.id.tv_record_type, mContext.getString(R.string.trans_type) + mContext.getString(kind));
        helper.setText(R.id.tv_record_time, mContext.getString(R.string.trans_time) + item.transTime);
    }
}
