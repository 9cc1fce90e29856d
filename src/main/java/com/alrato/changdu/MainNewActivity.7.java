package com.alrato.changdu;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import alrato.com.customui.dialog.loading.LoadingDialog;

public class MainNewActivity extends MyBaseLanDiApiActivity
{
    private static final  String TAG               = MainNewActivity.class.getSimpleName()  ;

    private ServerParams serverParams = new ServerParams()  ;

    private LoadingDialog dialog  ;

    private CardReaderManager mCardReadManager;

    private Printer mPrinter  ;

    private AlertDialog reSwipeCardDialog ;

    private AlertDialog rechargeDialog ;

    private boolean reswipeCardisRechargeSuccess  ;

    private TextView totalMoneyTV  ;

    private String user_name  ;


    private int current_total_recharge_money = 0 ;

    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss" , Locale.getDefault())  ;

    private int current_total_recharge_money_temp = 0 ;
    private int recharge_count_temp = 0 ;

    private int cashSellTotalPriceTemp = 0 ;
    private int qrSellTotalPriceTemp = 0 ;
    private int cashSellTotalCountTemp = 0 ;
    private int qrSellTotalCountTemp = 0 ;

    private boolean isCanSearCard = true ;

    private Thread settlementSellTicketThread  ;


    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<BuyTicketRecord>()  ;

    private int rechargeMoney  ;


    private int reStartWaitCardTimes = 3  ;

    /**
     * Returns a copy of the first offset[0] bytes of buffer; offset is a one-element array
     * carrying the length. For example, a 64-byte buffer with offset[0] = 16 gives a 16-byte
     * array. It throws if offset[0] is negative or larger than buffer.length.
     */
    private byte[] dealByte(byte[] buffer, int[] offset)
    {
        byte[] bytes = new byte[offset[0]]  ;
        System.arraycopy(buffer, 0, bytes, 0, offset[0]);
        return bytes  ;
    }

    /**
     * Runs after a successful recharge. It persists the counter, prints the receipt, deducts the
     * amount from the merchant's available money and adds it to this device's running total. It
     * then asks for settlement if the persisted totals require it.
     */
    private void rechargeSuccess()     // 充值成功
    {
        SharedPreferencesUtil.saveData(this, "count", RunParamsManager.count);

        preparePrint(1)  ;

        serverParams.merchAbleMoney -= rechargeMoney    ;

        current_total_recharge_money += rechargeMoney  ;   // 本机充值总金额 用于计算是否需要结算
        // The label is updated through runOnUiThread so this method can be called from a non-UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalMoneyTV.setText(getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)));
            }
        });

        // The total is stored per user_name so that onResume can restore it after the activity is
        // recreated.
        ServerParamsManager.saveCurrentTotalRechargeMoney(this,user_name,current_total_recharge_money) ;

        ServerParamsManager.addRechargeBiShu(this)  ;

        // This dialog cannot be cancelled, and both the confirm and cancel paths call settle(), so
        // it never closes without settling.
        if(ServerParamsManager.posIsJieSuan(this,user_name))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_prompt)
                            .setMessage(getString(R.string.must_be_settled)+"\n"+getString(R.string.settlement_amount)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))+"\n"+ getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss()  ;
                                    settle();
                                }
                            }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss()  ;
                            settle();
                        }
                    }).show();
                }
            });

        }

    }

    /**
     * Restarts an RF card search on a worker thread so the reader can detect whether the re-swiped
     * card is still present.
     */
    public void findCardExistAfterReSwipeCard()         // 查询卡是否移除
    {
        Log.d(TAG, "重刷 -- 判断卡是否存在") ;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(! MainNewActivity.this.isFinishing()) {
                        // Any pending search is cancelled first so that only one search with
                        // mListener is active at a time.
                        mCardReadManager.cancelSearchCard();
                        mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
                        Log.d(TAG, "开始寻卡1") ;
                    }
                } catch (Exception e) {
                    // Each failure rebinds the device service and retries, using up one of
                    // reStartWaitCardTimes. This field starts at 3 and is shared by every call.
                    // Once it reaches 0, the operator is told the card cannot be detected.
                    if(reStartWaitCardTimes > 0)
                    {
                        bindDeviceService()  ;
                        reStartWaitCardTimes -- ;
                        findCardExistAfterReSwipeCard() ;
                    } else {
                        if(reSwipeCardDialog!=null && reSwipeCardDialog.isShowing())
                        {
                            reSwipeCardDialog.dismiss()  ;
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.wait_move_card)
                                .setMessage(R.string.wait_move_card_unable_remove)
                                .setCancelable(false)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }).start()  ;
    }

    @Override
    protected void onResume() {
        super.onResume();


        if(6 == Api.version)
        {
            updateFixedPrices()  ;   // 更新 固定金额选项
        }

        isCanSearCard = true ;

        // The field is reloaded from storage because rechargeSuccess persists every change, which
        // makes the stored value the authoritative one.
        current_total_recharge_money = ServerParamsManager.getCurrentTotalRechargeMoney(this, user_name);
        totalMoneyTV.setText(getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)));

        // If the recharge dialog survived the pause, card searching is resumed so the recharge can
        // continue.
        if(rechargeDialog!=null && rechargeDialog.isShowing())
        {
            searchCard() ;
        }

        if(reswipeCardisRechargeSuccess)
        {
            findCardExistAfterReSwipeCard()  ;
        }
    }


    /**
     * Returns true when there is nothing to re-upload. Otherwise it returns the result of
     * uploading the pending records.
     */
    private boolean reUploadConsume()
    {
        int records = getNeedReUploadRecords()  ;
        if(records > 0)
        {
            return  shouldReUploadRecords()  ;
        }
        return true  ;
    }


    private void posSellTicketSettlement() {
        // 开始结算
        runOnUiThread(()->
        {
            if(dialog!=null && dialog.isShowing())
            {
                dialog.cancel()  ;
            }
        });



        // The success dialog is posted to the UI thread. preparePrint(2) then runs on this worker
        // thread, so the printing does not block the UI.
        settlementSellTicketThread = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(()->
                {
                    dialog.cancel()  ;

                    new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_success)
                            .setMessage(getString(R.string.relogin))
                            .setPositiveButton(R.string.determine, (dialog, which) ->
                            {
                                dialog.dismiss();
                                startActivity(new Intent(MainNewActivity.this, UserLoginActivity.class));
                                // The login flag is cleared on both the confirm path and the
                                // cancel path, because either way the activity finishes and hands
                                // over to the login screen.
                                RunParamsManager.userIsLogig = false;
                                finish();
                            }).setOnCancelListener(dialog->
                    {
                        dialog.dismiss()  ;
                        startActivity(new Intent(MainNewActivity.this, UserLoginActivity.class));
                        RunParamsManager.userIsLogig = false;
                        finish();
                    }).setCancelable(false)
                            .show();
                });



                preparePrint(2);
            }
        });
        settlementSellTicketThread.start() ;
    }

    private int printerIndex = 1 ;
    private void startPrintSettlement()
    {

        printerIndex = RunParamsManager.printerNum  ;

        // A single format object is changed between appends. Each line takes whatever size,
        // alignment and style were set last, so the order of the setters decides the layout.
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(32);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        mPrinter.setPrintAppendString(getString(R.string.merchant), format);
        mPrinter.setPrintAppendString(" ", format);


        format.setStyle(PrnTextStyle.NORMAL);
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);


        mPrinter.setPrintAppendString(getString(R.string.merchant_name_lem)+ RunParamsManager.mMerchant, format);

        mPrinter.setPrintAppendString(getString(R.string.net_number_lem)+ RunParamsManager.mDot, format);

        mPrinter.setPrintAppendString(getString(R.string.terminal_non_lem)+ RunParamsManager.terminal_number, format);

        mPrinter.setPrintAppendString(getString(R.string.operrator_no_lem)+ user_name, format);

        // The batch number is zero-padded to six digits, so 42 prints as "000042".
        mPrinter.setPrintAppendString(getString(R.string.batch_number_lem)+ String.format("%06d",RunParamsManager.center_count), format);


        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.ticket_sales_summary), format);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_count)+ cashSellTotalCountTemp, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_price)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(cashSellTotalPriceTemp)), format);

        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_count)+ qrSellTotalCountTemp, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_amount)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(qrSellTotalPriceTemp)), format);


        // For example, cash 1500 plus QR 500 gives 2000, which is passed to intToMoneyFormat in
        // the same units as the parts.
        int totalMoney = cashSellTotalPriceTemp + qrSellTotalPriceTemp ;
        int totalCount = cashSellTotalCountTemp + qrSellTotalCountTemp;


        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_count)+ totalCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_price)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(totalMoney)), format);


        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);

        mPrinter.setPrintAppendString(getString(R.string.recharge_summary), format);

        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);



        // The receipt uses the *_temp snapshot fields, because the live recharge and consume info
        // is cleared right after printing starts.
        mPrinter.setPrintAppendString(getString(R.string.recharge_number_lem)+ recharge_count_temp, format);

        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.recharge_amount_lem)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(current_total_recharge_money_temp)), format);


        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);


        mPrinter.setPrintAppendString(getString(R.string.sign_time)+ RunParamsManager.mSignTime, format);

        mPrinter.setPrintAppendString(getString(R.string.settlement_time)+ dateFormat.format(new Date()), format);


        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);


        mPrinter.setPrintStart();


      LogUtil.d(TAG, "startPrintSettlement");

        // Clearing happens only after setPrintStart, so the figures above are already part of the
        // print job.
        ServerParamsManager.cleanRechargeInfo(this) ;
        RunParamsManager.total_recharge_money  =0;
        ServerParamsManager.cleanConsumeInfo(this)  ;

        // The batch number is advanced so the next settlement prints a new one.
        SharedPreferencesUtil.saveData(this, "center_count", RunParamsManager.center_count+1);
    }

    /**
     * Uploads the pending records in order and stops at the first failure, returning false.
     * Records before that point stay uploaded. An empty list returns true.
     */
    private boolean shouldReUploadRecords()
    {
        Log.d(TAG, "开始补传流水号1") ;

        try {
            if(isNeedReUploadRecords.size()>0)
            {
                if(AppUtil.isNetworkConnected(MainNewActivity.this))
                {
                    Log.d(TAG, "开始补传流水号2") ;

                    for(BuyTicketRecord record : isNeedReUploadRecords)
                    {
                        if(reUploadRecord(record))
                        {
                           //补传成功
                        } else {
                            return false ;
                        }
                    }

                } else {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) +getString(R.string.net_error_get_data_failed))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss()  ;
                                        searchCard() ;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss()  ;
                                searchCard() ;
                            }
                        }).setCancelable(false)
                                .show();
                    });
                    return false ;
                }
            }

        } catch (Exception e) {
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) +getString(R.string.net_error_get_data_failed))
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss()  ;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss()  ;
                    }
                }).setCancelable(false)
                        .show();
            });
            return false ;
        }

        return true  ;
    }
}
