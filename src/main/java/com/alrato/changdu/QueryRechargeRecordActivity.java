/*
 * Shows the locally stored recharge records whose jiSuanStatus is false, newest id first, and lets
 * the operator reprint a receipt for the top record. onCreate checks for a stored operator name,
 * loads the records on a background thread, and posts them into the shared records list that the
 * adapter reads. Tapping the first card copies that record's values into activity fields.
 * Confirming the dialog calls preparePrint, which checks the printer status and then starts
 * QueryPrintThread. That thread runs startPrint and polls the printer until it is idle or reports
 * an error, and the error dialog's retry loops back into preparePrint.
 */
package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * @apiNote 充值记录查询
 */
public class QueryRechargeRecordActivity extends MyBaseLanDiApiActivity {
    private RecyclerView mLinesRV;
    /**
     * The adapter is given this same list object, so the loader refills it in place on the UI
     * thread rather than replacing it, and the adapter sees the new rows.
     */
    private List<RechargeRecord> records = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Printer mPrinter;
    /**
     * The receipt fields from here down are filled from the tapped record by the adapter's click
     * handler and read by startPrint. They keep these defaults until a tap parses a record without
     * throwing.
     */
    private String recharge_card_no = "";
    private String recharge_count = "";
    private String title = "";
    private String merchant = "";
    private String dot = "";
    private String windows = "";
    private String cardTypeName = "";
    private String tranType;
    /**
     * recharge_old_balance and rechargeMoney are integer amounts passed to
     * MoneyUtil.intToMoneyFormat. The printed present balance is their sum, so 5000 and 1000 print
     * as the formatted form of 6000.
     */
    private int recharge_old_balance = 0;
    private Date chargeDate = new Date();
    private int rechargeMoney;
    /**
     * dateFormat2 parses the stored chargeDate, a 14-character year-to-second string with no
     * separators. dateFormat writes that Date back out with slashes and colons for the receipt.
     */
    private DateFormat dateFormat2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private String center_count;
    private String user_name;
    private TextView noData;
    private AlertDialog mDialog;
    private String printTac = "";
    private static final String TAG = QueryRechargeRecordActivity.class.getSimpleName();
    private static final int CARD_TYPE_NORMAL = 100;//普通卡
    private static final int CARD_TYPE_FREQ = 200;
    private static final int CARD_TYPE_STUDENT = 300;//学生卡
    private static final int CARD_TYPE_LOVE = 400;//爱心卡
    private static final int CARD_TYPE_ADMIN = 500;//管理卡
    private RrcharegeRecordAdapter adapter;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_recharge_record);
        setTitle(getString(R.string.recharge_record));
        isShowBackButton(true);
        mLinesRV = findViewById(R.id.activity_recharge_record_rl);
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mLinesRV.setLayoutManager(layoutManager);
        // The adapter is built before any data arrives, so it first shows an empty list until the
        // loader thread posts results.
        adapter = new RrcharegeRecordAdapter(this, records);
        mLinesRV.setAdapter(adapter);
        noData = findViewById(R.id.no_data);
        // An empty or absent operator name ends the activity here, before the DAO is created, the
        // loader starts or any listener is registered.
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            MyToastUtil.showToast(this, getString(R.string.fail_to_get_operator_account));
            finish();
            return;
        }
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);

        // The query runs off the main thread. Its results are handed back through runOnUiThread,
        // because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is sorted descending, so the record with the largest id lands at
                    // index 0, which is the only row the click handler acts on.
                    final List<RechargeRecord> rechargeRecords = rechargeRecordDaoUtils.getDao().queryBuilder()
                            .orderBy("id", false).where().eq("jiSuanStatus", false).query();
                    // The isFinishing check skips posting UI work once the activity is closing,
                    // for example after a quick back press.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result only reveals the no-data view and leaves the
                                // list and adapter untouched.
                                if (rechargeRecords.size() == 0) {
                                    noData.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.GONE);
                                    // Clearing and refilling in place keeps the adapter's
                                    // reference valid, and notifyDataSetChanged makes it rebind
                                    // every row.
                                    records.clear();
                                    records.addAll(rechargeRecords);
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception from building or running the query lands here. The user gets a
                    // toast and the no-data view instead of a list.
                    Log.d("RrcharegeRecordAdapter", "查询数据失败：" + e);
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(QueryRechargeRecordActivity.this, getString(R.string.query_data_failed));
                                noData.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }
            }
        }).start();
        // init runs on the main thread while the loader may still be working. The loader does not
        // touch progressDialog or mPrinter, so this order does not matter to it.
        init();
        //监听事件
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(QueryRechargeRecordActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(QueryRechargeRecordActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void init() {
        // The dialog can be cancelled with back, and preparePrint replaces this message with the
        // printing text before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));
        // The printer comes from the DriverManager singleton. QueryPrintThread stops polling
        // without printing feedback if this is null.
        mPrinter = DriverManager.getInstance().getPrinter();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the print confirmation is kept in mDialog, so it is the one dialog closed when the
        // activity leaves the foreground. The failure dialogs are not tracked.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void startPrint() {
        // One PrnStrFormat is reused for every line. Each append uses its size, alignment and
        // style as they are at that moment, so the order of the setters decides the layout: a
        // centered bold title between blank lines, then left-aligned body lines.
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        // The title, merchant, outlet and terminal lines read RunParamsManager's static values.
        // The operator name and the card, amount, TAC and date lines use this activity's fields.
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        format.setStyle(PrnTextStyle.NORMAL);
        mPrinter.setPrintAppendString(" ", format);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        mPrinter.setPrintAppendString(String.format("%s%s", getString(R.string.merchant_name), RunParamsManager.mMerchant), format);
        mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
        mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
        mPrinter.setPrintAppendString(getString(R.string.card_type) + cardTypeName, format);
        // getTranType turns "0" and "1" into receipt wording. The three money lines that follow
        // print the old balance, the amount, and their sum.
        mPrinter.setPrintAppendString(getString(R.string.trans_type) + getTranType(tranType), format);
        //交易前余额
        mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((recharge_old_balance))), format);
        //交易金额
        mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
        //本次余额
        mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((recharge_old_balance + rechargeMoney))), format);
        //批次号
        mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
        // The batch number above is zero-padded to 6 digits and this serial to 8, so a count of 42
        // prints as 00000042.
        mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", RunParamsManager.count), format);
        //验证码
        mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
        //交易时间
        mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(chargeDate), format);
        // The check text is framed by blank lines, and the trailing blanks leave paper below the
        // last line.
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(getString(R.string.check), format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        // This starts output of the appended lines. QueryPrintThread then polls the status to
        // learn when printing ends.
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint");

    }

    /**
     * preparePrint reads the printer status on the calling thread, which is the UI thread when a
     * dialog button calls it. Status 0 starts a print, -1406 does nothing, and any other code
     * shows a failure dialog offering a retry.
     */
    private void preparePrint() {
        int status = mPrinter.getPrinterStatus();
        if (status == 0) {
            Log.d(TAG, "准备打印的当前线程" + Thread.currentThread().getName());
            // The progress dialog is shown through runOnUiThread, and the print thread is started
            // right after without waiting for it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打印小票
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
            });
            new QueryPrintThread().start();
        } else if (status == -1406) {//-1406：打印机打印中
            Log.d(TAG, "打印机打印中...");
            //不执行打印
        } else {
            //-1403：打印机无纸；
            //-1404：打印机过热；
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
            // The progress dialog is dismissed here, before the failure dialog is queued on the UI
            // thread.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    // The positive button calls preparePrint again. Each failure can therefore
                    // re-prompt until the status is 0 or -1406, or until the user cancels.
                    new AlertDialog.Builder(QueryRechargeRecordActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    preparePrint();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

        }
    }


    /**
     * 打印线程
     */
    private class QueryPrintThread extends Thread {

        /**
         * run prints once, then polls the printer. Status -1406 sleeps one second and checks
         * again, status 0 closes the progress dialog and ends, and any other code shows the retry
         * dialog and ends. If the status is already 0 right after setPrintStart, the loop ends on
         * its first pass.
         */
        @Override
        public void run() {

            //启动打印
            startPrint();
            //等待打印完成与否
            while (true) {
                // The loop also stops quietly when the thread is interrupted or the printer
                // reference is null, and no dialog is shown in those cases.
                if (isInterrupted()) {
                    break;
                }
                if (mPrinter == null) {
                    break;
                }
                int status = mPrinter.getPrinterStatus();

                if (status == 0) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    break;
                } else if (status == -1406) {//-1406：打印机打印中
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(mPrinter.getPrinterStatus()));
                    // The failure dialog is built on the UI thread, and its retry goes back
                    // through preparePrint's status check rather than straight into a new thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed) + getErrorDescription(mPrinter.getPrinterStatus()));
                            new AlertDialog.Builder(QueryRechargeRecordActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(mPrinter.getPrinterStatus()) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            preparePrint();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });

                    break;
                }
            }

        }
    }


    /**
     * The adapter holds the activity's records list itself, not a copy. As an inner class, its
     * click handler writes straight into the activity's receipt fields.
     */
    class RrcharegeRecordAdapter extends RecyclerView.Adapter<RrcharegeRecordAdapter.RechargeRecordViewHolder> {
        List<RechargeRecord> records;
        Context context;

        public RrcharegeRecordAdapter(Context context, List<RechargeRecord> records) {
            this.records = records;
            this.context = context;

        }

        @NonNull
        @Override
        public RechargeRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view is inflated with attachToRoot false, because RecyclerView attaches the row
            // itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_recharge_record, parent, false);
            RechargeRecordViewHolder holder = new RechargeRecordViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RechargeRecordViewHolder holder, int finalPosition) {
            // Each amount starts as an empty string. If parsing fails, the row still shows with a
            // blank value instead of failing to bind.
            RechargeRecord record = records.get(finalPosition);
            String beforeBalance = "";
            String money = "";
            try {
                // The stored balance is parsed as a long and cast to int before formatting, so
                // "5000" is passed in as 5000.
                beforeBalance = MoneyUtil.intToMoneyFormat((int) Long.parseLong(record.beforeBalance));
            } catch (Exception e) {

            }
            try {
                // The amount is characters 12 to 19 of otherInfo, the same slice the click handler
                // reads.
                money = record.otherInfo.substring(12, 20);
                money = MoneyUtil.intToMoneyFormat((int) Long.parseLong(money));
            } catch (Exception e) {

            }
            holder.cardNo.setText(getString(R.string.card_number) + record.cardNo);
            holder.beforeBalance.setText(getString(R.string.pre_transaction_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), beforeBalance));
            holder.recharge_money.setText(getString(R.string.transaction_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), money));
            holder.managerId.setText(getString(R.string.operator_id) + user_name);
            holder.pingzhengHao.setText(getString(R.string.transaction_status) + getDealType(record.tranType));
            // For tranType "1" the balance line is relabelled as the current amount, which
            // replaces the text set a few lines above.
            if (record.tranType.equals("1")) {
                holder.beforeBalance.setText(getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), beforeBalance));
            }
            // A new listener is attached on every bind. It captures the position the row had when
            // it was bound.
            holder.item_line_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only position 0, the newest record, leads to a print prompt. Taps on every
                    // other row do nothing.
                    if (finalPosition == 0) {
                        // The fields are filled in order. If any step throws, the tap ends and the
                        // confirmation dialog is not shown.
                        try {
                            recharge_card_no = records.get(finalPosition).cardNo;
                            Log.d("RrcharegeRecordAdapter", "recharge_card_no:" + recharge_card_no);
                            Log.d("RrcharegeRecordAdapter", "mainType:" + records.get(finalPosition).cardType.substring(0, 2));
                            // Integer.parseInt is used here, while the row display parses a long,
                            // so a balance outside the int range is displayed but ends the tap.
                            recharge_old_balance = Integer.parseInt(records.get(finalPosition).beforeBalance);
                            Log.d("RrcharegeRecordAdapter", "recharge_old_balance:" + recharge_old_balance);
                            // Characters 12 to 19 of otherInfo hold the amount as 8 digits. For
                            // example, "00001000" gives rechargeMoney 1000. A string shorter than
                            // 20 characters throws, and the catch below ends the tap.
                            String money = records.get(finalPosition).otherInfo.substring(12, 20);
                            Log.d("RrcharegeRecordAdapter", "money:" + money);
                            rechargeMoney = Integer.parseInt(money);
                            Log.d("RrcharegeRecordAdapter", "rechargeMoney:" + rechargeMoney);
                            // chargeDate must match the compact yyyyMMddHHmmss pattern, or the
                            // ParseException ends the tap.
                            chargeDate = dateFormat2.parse(records.get(finalPosition).chargeDate);
                            // recharge_count takes the first 8 characters of otherInfo.
                            recharge_count = records.get(finalPosition).otherInfo.substring(0, 8);
                            title = records.get(finalPosition).printTitle;
                            merchant = records.get(finalPosition).merchant;
                            printTac = records.get(finalPosition).tac;
                            center_count = records.get(finalPosition).keyCenterCount;
                            dot = records.get(finalPosition).dot;
                            windows = records.get(finalPosition).windows;
                            cardTypeName = records.get(finalPosition).cardTypeName;
                            tranType = records.get(finalPosition).tranType;
                        } catch (Exception e) {
                            Log.d("RrcharegeRecordAdapter", "解析记录失败：" + e);
                            return;
                        }
                        // The dialog is stored in mDialog so onPause can dismiss it, and the
                        // positive button closes it the same way.
                        if (!isFinishing()) {
                            mDialog = new AlertDialog.Builder(QueryRechargeRecordActivity.this)
                                    .setTitle(R.string.print_receipt)
                                    .setMessage(R.string.whether_to_print_the_receipt)
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mDialog.dismiss();
                                            // preparePrint runs here on the UI thread, using the
                                            // fields set just above.
                                            preparePrint();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it follows the loader's refill once
            // notifyDataSetChanged has been called.
            return records.size();
        }

        /**
         * The holder looks up its views once. The two key-center views are hidden in the
         * constructor, so these rows never show them.
         */
        class RechargeRecordViewHolder extends RecyclerView.ViewHolder {
            CardView item_line_card_view;
            TextView cardNo;
            TextView beforeBalance;
            TextView recharge_money;
            TextView managerId;
            TextView pingzhengHao;
            TextView keyCenterId;
            TextView keyCenterCount;

            public RechargeRecordViewHolder(@NonNull View view) {
                super(view);
                item_line_card_view = view.findViewById(R.id.item_line_card_view);
                cardNo = view.findViewById(R.id.cardNo);
                beforeBalance = view.findViewById(R.id.beforeBalance);
                recharge_money = view.findViewById(R.id.recharge_money);
                managerId = view.findViewById(R.id.managerId);
                pingzhengHao = view.findViewById(R.id.pingzhengHao);
                keyCenterId = view.findViewById(R.id.keyCenterId);
                keyCenterCount = view.findViewById(R.id.keyCenterCount);
                keyCenterId.setVisibility(View.GONE);
                keyCenterCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getDealType maps "0" to recharge and "1" to revocation for the row status, and any other
     * value gives an empty string.
     */
    private String getDealType(String tranType) {
        String dealType = "";
        switch (tranType) {
            case "0":
                dealType = getString(R.string.recharge);
                break;
            case "1":
                dealType = getString(R.string.revocation);
                break;
        }
        return dealType;
    }

    /**
     * 获取打印机错误状态描述
     * @param status int错误状态码
     * @return String 描述
     */
    private String getErrorDescription(int status) {
        // The generic error text is used only by the default branch, which puts the code in front
        // of it. A status of -1 gives "-1-" followed by that text, while -1403 and -1404 get their
        // own messages.
        String errorMsg = getString(R.string.z90_pos_other_error);
        switch (status) {
            case -1403:
                errorMsg = getString(R.string.out_of_paper);
                break;
            case -1404:
                errorMsg = getString(R.string.z90_print_too_heat);
                break;
            default:
                errorMsg = "" + status + "-" + errorMsg;
                break;
        }

        return errorMsg;
    }

    /**
     * 返回交易类型
     * @param tranType 0 充值  1 撤销
     * @return 交易类型描述，未知类型时为空串
     */
    private String getTranType(String tranType) {
        // getTranType uses the receipt wording for the same codes as getDealType. Any other value
        // prints an empty transaction type.
        String tranTypeDesc = "";
        switch (tranType) {
            case "0":
                tranTypeDesc = getString(R.string.cash_recharge);
                break;
            case "1":
                tranTypeDesc = getString(R.string.revocation_recharge);
                break;
        }
        return tranTypeDesc;
    }
}
