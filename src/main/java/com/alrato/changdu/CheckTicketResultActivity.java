/*
 * Displays one ticket check result, passed in as the Serializable "checkResult" extra. onCreate
 * reads it, initView binds the views, and initData fills them in. The last-check row appears only
 * when the count is above zero, and the status text and color follow the result code. The
 * application event listener set in onCreate is cleared in onDestroy.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrato.changdu.core.model.CheckTicketResult;
import com.alrato.changdu.utils.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import alrato.com.toolbar.ToolBarActivity;

/**
 * 单张票据信息展示
 */
public class CheckTicketResultActivity extends ToolBarActivity {
    private TextView tvOrderNo, tvStart, tvEnd, tvPrice, tvType, tvDate, tvCheckCount, tvStatus;
    private LinearLayout llLastCheck;
    private CheckTicketResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_ticket_result);
        // initData reads this object without a null check, so the extra must be present before
        // initView and initData run.
        result = (CheckTicketResult) getIntent().getSerializableExtra("checkResult");
        initView();
        initData();
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                //显示重新签到对话框
                MyApplication.getInstance().showReSignDialog(CheckTicketResultActivity.this);
            }

            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CheckTicketResultActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the application listener so events no longer reach this finished screen.
        MyApplication.getInstance().setEventReceiveListener(null);
        super.onDestroy();
    }

    private void initData() {
        tvOrderNo.setText(result.getOrderNo());  // 票据流水号
        tvStart.setText(result.getUpStationName());  // 上车站点
        tvEnd.setText(result.getDownStationName());  // 下车站点
        // The price is divided by 100f before printing, e.g. 250 shows as the currency symbol
        // followed by 2.5.
        tvPrice.setText(Constant.CurrencySymbol + result.getPrice() / 100f);  // 总价
        tvCheckCount.setText(result.getCount() + "");  // 检票次数
        //只要大于0 就说明检过票
        if (result.getCount() > 0) {
            // The BCD time string is parsed as 14 digits (yyyyMMddHHmmss) and reprinted with
            // dashes and colons. On a parse failure the date view keeps its layout text, but the
            // row is still made visible.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date_old;
            try {
                date_old = df.parse(result.getDate());
                SimpleDateFormat df_new = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                tvDate.setText(df_new.format(date_old));  // 上次检票时间
            } catch (ParseException e) {
                e.printStackTrace();
            }
            llLastCheck.setVisibility(View.VISIBLE);
        }
        // Code 0 is a fresh successful check (green), 1 means already checked, and every other
        // code shows the error text in red.
        if (result.getResultCode() == 0) {
            tvStatus.setText(getString(R.string.check_ticket_success));  //本次检票状态 0:检票成功；1 已检过
            tvStatus.setTextColor(getResources().getColor(R.color.green));
        } else if (result.getResultCode() == 1) {
            tvStatus.setText(getString(R.string.check_ticket_checked));
            tvStatus.setTextColor(getResources().getColor(R.color.sqqname));
        } else {
            tvStatus.setText(getString(R.string.check_ticket_error));
            tvStatus.setTextColor(getResources().getColor(R.color.sc_red));
        }
    }

    private void initView() {
        setTitle(getString(R.string.checkt_ticket_result));
        isShowBackButton(true);
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvOrderNo = (TextView) findViewById(R.id.tv_check_ticket_orderNo);
        tvStart = (TextView) findViewById(R.id.tv_check_ticket_start);
        tvEnd = (TextView) findViewById(R.id.tv_check_ticket_end);
        tvPrice = (TextView) findViewById(R.id.tv_check_ticket_sum_price);
        tvType = (TextView) findViewById(R.id.tv_check_ticket_pay_type);
        tvDate = (TextView) findViewById(R.id.tv_check_ticket_datetime);
        tvCheckCount = (TextView) findViewById(R.id.tv_check_ticket_check_num);
        tvStatus = (TextView) findViewById(R.id.tv_check_ticket_check_status);
        llLastCheck = (LinearLayout) findViewById(R.id.ll_check_ticket_lastCheck);
    }
}
