package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.StringUtils;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alrato.com.customui.dialog.loading.LoadingDialog;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class MainNewActivity extends MyBaseLanDiApiActivity {
    private final static String TAG = MainNewActivity.class.getSimpleName();
    /**
     * Snapshot copies taken at the start of settle, so both settlement attempts send the same
     * numbers.
     */
    private int current_total_recharge_money = 0;
    private int current_total_recharge_money_temp = 0;
    private int current_total_refund_money_temp = 0;
    private int recharge_count_temp = 0;
    private int cashSellTotalPriceTemp = 0;
    private int qrSellTotalPriceTemp = 0;
    private int cashSellTotalCountTemp = 0;
    private int qrSellTotalCountTemp = 0;
    private int refund_count_temp = 0;
    private Thread settleThread;
    private ProgressDialog progressDialog;
    private LoadingDialog dialog;
    private byte[] managerID;
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<>();
    private String user_name;
    private QueryBuilder queryBuilder = null;

    /**
     * Sends one pending ticket record as a batch delivery. strPrice, stationNo and direction must
     * hold decimal integers, because a NumberFormatException from parseInt is not caught here. On
     * a send or database failure it shows a non-cancelable dialog and returns false.
     */
    private boolean reUploadRecord(BuyTicketRecord recordItem) {
        Log.e(TAG, "reUploadRecord: " + recordItem.orderNo);
        try {
            byte[] field48 = Field48Util.batchDelivery(
                    "0",                    //文件标识
                    StringUtils.replenishZero(
                            recordItem.serialNumber                      //流水号
                            , 8),
                    recordItem.deptNo,                   //交易机构号
                    StringUtils.replenishZero(recordItem.boardLine
                            , 10),  //班次
                    StringUtils.replenishZero(recordItem.plateNo
                            , 10),   //车牌号
                    recordItem.termID,
                    StringUtils.replenishZero(null, 20),   //保留
                    StringUtils.replenishZero(null, 8),  //源流水号
                    StringUtils.replenishZero(recordItem.batchNo, 6),   //批次号
                    StringUtils.replenishZero(null, 8),  //支付保留
                    StringUtils.replenishZero(null, 20),   //支付保留
                    StringUtils.replenishZero(null, 2),  //支付保留
                    StringUtils.replenishZero(null, 2),   //支付保留
                    StringUtils.replenishZero(null, 8),  //支付保留
                    StringUtils.replenishZero(null, 8),  //支付保留
                    StringUtils.replenishZero(null, 8),   //支付保留
                    StringUtils.replenishZero(null, 6),  //支付保留
                    StringUtils.replenishZero("" + recordItem.serialNumber, 10),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero("" + recordItem.basePrice, 8),   //票价
                    StringUtils.replenishZero("" + recordItem.basePrice, 8),
                    recordItem.transTime,
                    recordItem.transType,     //交易类型
                    "04",
                    StringUtils.replenishZero("0", 4),
                    StringUtils.replenishZero(recordItem.stationCnt, 4),
                    StringUtils.replenishZero(recordItem.direction, 2),
                    StringUtils.replenishZero("" + recordItem.termID, 12),
                    StringUtils.replenishZero(null, 8),
                    "00",   //保留
                    "00",    //保留
                    "0",    //保留状态
                    "00000000",
                    StringUtils.replenishZero(null, 8),    //保留
                    StringUtils.replenishZero(null, 2),
                    StringUtils.replenishZero(null, 4),

                    BcdUtil.intToBcd(0, 1),                            //子域标识
                    BcdUtil.intToBcd(0, 2),                        //子域代码
                    BcdUtil.intToBcd(0, 1),                            //子域长度
                    BcdUtil.intToBcd(0, 6),                                //卡号
                    BcdUtil.intToBcd(0, 4),                                         //卡内余额
                    BcdUtil.intToBcd(0, 7),                    //卡交易流水
                    BcdUtil.intToBcd(0, 2),                                //卡类型
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.strPrice), 4),                            //交易金额
                    BcdUtil.stringToBcd(recordItem.transTime),                    //交易发生时间
                    BcdUtil.intToBcd(0, 8),                //PSAM卡号
                    BcdUtil.stringToBcd(recordItem.termID),
                    BcdUtil.intToBcd(0, 10),                    //TAC
                    BcdUtil.intToBcd(0, 4),                                 //管理卡操作员
                    BcdUtil.stringToBcd(recordItem.lineNo),                        //线路号
                    BcdUtil.intToBcd(0, 5),
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.stationNo), 2),                            //站点
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.direction), 1),                            //方向
                    BcdUtil.intToBcd(0, 3),                            //地理位置
                    BcdUtil.intToBcd(0, 3),                            //地理位置
                    BcdUtil.intToBcd(0, 8), recordItem.orderNo.getBytes(), "\n");
            Log.e(TAG, "reUploadRecord: " + HexUtil.bytesToHexString(field48));
            ComIso8583 comIso8583 = new ComIso8583(this);
            // Type "27" also sends the QR code data as ASCII bytes, so qrCodeData must be non-null
            // for that type. All other types send field 48 alone.
            if (recordItem.transType.equals("27")) {
                comIso8583.batchDelivery(field48, recordItem.qrCodeData.getBytes(StandardCharsets.US_ASCII));
            } else {
                comIso8583.batchDelivery(field48);
            }

            Log.d(TAG, "补传流水号更新：" + recordItem.serialNumber);
            // The flags are cleared and saved only after batchDelivery returns without an
            // exception, so a failed send leaves the record queued for the next run.
            recordItem.isNeedReUpload = false;
            recordItem.jiSuanStatus = false;
            ticketRecordDaoUtils.updateData(recordItem);//修改数据库

            // The counter grows only after the database update succeeds, and settle later passes
            // it in the first settlement message.
            RunParamsManager.consume_count++;//传流水加1
            return true;
        } catch (ComIso8583Exception | SQLException e) {
            Log.e(TAG, "补传失败: " + recordItem.serialNumber,e);
            // This runs on the settle thread, so the dialog work is posted to the UI thread.
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) + e.getMessage())
                        .setPositiveButton(R.string.determine, (di, i) -> di.dismiss())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .setCancelable(false)
                        .show();
            });
            return false;
        }
    }

    /**
     * Refills the list with this terminal's records flagged for re-upload, oldest transTime first.
     * An SQLException also returns 0, which callers cannot tell apart from having nothing to
     * upload.
     */
    private int getNeedReUploadRecords() {
        // The list is cleared first, so after a query failure it stays empty.
        isNeedReUploadRecords.clear();
        if (ticketRecordDaoUtils == null)
            ticketRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        try {
            // The query builder is created once and reused on later calls.
            if (queryBuilder == null)
                queryBuilder = ticketRecordDaoUtils.getDao().queryBuilder();
            queryBuilder.where().eq("termID", RunParamsManager.terminal_number).
                    and()
                    .eq("isNeedReUpload", true);
            queryBuilder.orderBy("transTime", true);
            List<BuyTicketRecord> records = queryBuilder.query();
            isNeedReUploadRecords.addAll(records);
        } catch (SQLException e) {
            return 0;
        }
        return isNeedReUploadRecords.size();
    }

    /**
     * Sends every recharge record whose jiSuanStatus is false as a settlement detail. The records
     * are not marked as sent here.
     */
    private boolean reUploadRecharge() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("jiSuanStatus", false);
            List<RechargeRecord> rechargeRecords = rechargeRecordDaoUtils.getDataEqByClause(map);
            Log.d(TAG, "rechargeRecords.size():" + rechargeRecords.size());
            ComIso8583 comIso8583 = new ComIso8583(this);
            for (int i = 0; i < rechargeRecords.size(); i++) {
                // Each detail carries 1 while more records follow and 0 on the last one, so three
                // pending records are sent with 1, 1, 0. An empty list sends nothing and still
                // returns true. An exception stops the loop, leaving the remaining records unsent.
                comIso8583.posJieSuanDetails(Field48Util.posJieSuanDetails(rechargeRecords.get(i), i != rechargeRecords.size() - 1 ? 1 : 0));
            }
            return true;
        } catch (ComIso8583Exception | SQLException e) {
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                        .setPositiveButton(R.string.determine, (di, witch) -> {
                            di.dismiss();
                        })
                        .setOnCancelListener(di -> {
                            di.dismiss();
                        })
                        .setCancelable(false)
                        .show();
            });
            return false;
        }
    }

    /**
     * Settlement runs on a background thread. Every failure path reaches the UI through
     * runOnUiThread, and `dialog` must be non-null there.
     */
    private void settle() {
        if (dialog != null) {
            dialog.showLoading(this, getString(R.string.in_settlement));
            dialog.setCancelable(false);
        }
        // A second call while the worker is alive returns early, so only one settlement runs at a
        // time. The loading dialog is still re-shown first.
        if (settleThread != null && settleThread.isAlive()) {
            Log.d(TAG, "jieSuanThread is alive");
            return;
        }
        settleThread = new Thread(() -> {
            // When reUploadConsume reports failure, settlement stops before any totals are read or
            // sent.
            if (!reUploadConsume()) {
                dialog.cancel();
                return;
            }
            // The field value overwrites the shared recharge total before the snapshot below, so
            // the settlement reports current_total_recharge_money.
            RunParamsManager.total_recharge_money = current_total_recharge_money;
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            recharge_count_temp = ServerParamsManager.getRechargeBiShu(this);
            current_total_refund_money_temp = RunParamsManager.total_refund_money;
            refund_count_temp = ServerParamsManager.getRefundBiShu(this);
            cashSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeMoney(this, user_name);
            cashSellTotalCountTemp = ServerParamsManager.getConsumeBiShu(this);
            qrSellTotalCountTemp = ServerParamsManager.getConsumeByQR(this);
            qrSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeQR(this, user_name);
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            current_total_refund_money_temp = RunParamsManager.total_refund_money;

            boolean result1;
            try {
                Log.d(TAG, "结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                Log.d(TAG, "结算 笔数 ==== > " + recharge_count_temp);
                Log.d(TAG, "充值结算 money ==== > " + current_total_recharge_money_temp);
                Log.d(TAG, "充值结算 笔数 ==== > " + current_total_refund_money_temp);
                Log.d(TAG, "消费结算 money ==== > " + cashSellTotalPriceTemp);
                Log.d(TAG, "消费结算 笔数 ==== > " + cashSellTotalCountTemp);
                // The first attempt sends flag 1 and also carries RunParamsManager.count and
                // consume_count. Cash and QR figures are summed, so 5 cash sales worth 1000 plus 3
                // QR sales worth 600 report a count of 8 and an amount of 1600.
                result1 = new ComIso8583(this).posJieSuan(Field48Util.settle(
                        managerID,                                                       //操作员号
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),     //白名单交易总笔数
                        BcdUtil.intToBcd(recharge_count_temp, 4),               //充值总笔数
                        BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4),                   //充值总金额
                        1,
                        BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),                    //系统消费总笔数
                        BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4),                                //系统消费总金额
                        RunParamsManager.count, RunParamsManager.consume_count));
                System.out.println("结算2 == >结果1： " + result1);
            } catch (ComIso8583Exception e) {
                runOnUiThread(() -> {
                    dialog.cancel();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.settlement_failure)
                            .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                            .setPositiveButton(R.string.determine, (di, witch) -> {
                                di.dismiss();
                            })
                            .setOnCancelListener(di -> {
                                di.dismiss();
                            })
                            .setCancelable(false)
                            .show();
                });
                return;
            }
            if (result1) {
                try {
                    // Local recharge records are cleared only after the server accepts settlement.
                    // If cleanTable throws, posSellTicketSettlement is skipped and the failure is
                    // only logged.
                    rechargeRecordDaoUtils.cleanTable("recharge_record");//清除本地充值流水
                    posSellTicketSettlement();
                } catch (SQLException e) {
                    Log.d(TAG, "清空本地充值数据失败");
                }
            } else {
                try {
                    ComIso8583 comIso8583 = new ComIso8583(MainNewActivity.this);
                    Log.d(TAG, "2次结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                    Log.d(TAG, "2次结算 笔数 ==== > " + recharge_count_temp);
                    // The retry runs only when the first attempt returned false, not after an
                    // exception. It sends flag 2 without the two trailing counters and reuses the
                    // same snapshot, so both attempts report identical totals.
                    boolean result2 = comIso8583.posJieSuan(Field48Util.settle(
                            managerID,                                                       //操作员号
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),     //白名单交易总笔数
                            BcdUtil.intToBcd(recharge_count_temp, 4),               //充值总笔数
                            BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4),                   //充值总金额
                            2,
                            BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),                    //系统消费总笔数
                            BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4)));                                 //系统消费总金额
                    System.out.println("结算2 == >结果2： " + result2);
                    if (result2) {
                        try {
                            rechargeRecordDaoUtils.cleanTable("recharge_record");//清除本地充值流水
                            posSellTicketSettlement();
                        } catch (SQLException e) {
                            Log.d(TAG, "清空本地充值数据失败");
                        }
                    } else {
                        // Both attempts were rejected, so the message carries no exception text.
                        runOnUiThread(() -> {
                            dialog.cancel();
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.settlement_failure)
                                    .setMessage(getString(R.string.settlement_failure_two))
                                    .setPositiveButton(R.string.determine, (di, witch) -> {
                                        di.dismiss();
                                    })
                                    .setOnCancelListener(di -> {
                                        di.dismiss();
                                    })
                                    .setCancelable(false)
                                    .show();
                        });
                    }
                } catch (ComIso8583Exception e) {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) + e.getMessage())
                                .setPositiveButton(R.string.determine, (dialog, which) -> dialog.dismiss())
                                .setOnCancelListener(dialog -> dialog.dismiss())
                                .setCancelable(false)
                                .show();
                    });
                }
            }
        });
        settleThread.start();
    }


    /**
     * A non-zero code always returns false. Only a response of more than two bytes can show the
     * card-lock message. A zero code needs at least two bytes, with the last two equal to 9000,
     * for example ... 0x90 0x00.
     */
    private boolean isCmdSuccess0f9000(int code, byte[] res) {
        if (code != 0) {
            // The comparison with lowercase "6a81" matches only if bytesToHexString produces
            // lowercase digits. The same applies to "9000" below.
            if ((res != null && res.length > 2) && HexUtil.bytesToHexString(BytesUtil.subBytes(res, res.length - 2, 2)).equals("6a81")) {     //命令执行后返回数据的状态码（帧尾前2个字节）为0x6a81时，表示卡片被锁死。
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_card_lock));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_recharge_try_again));
                    }
                });
            }
            return false;
        } else {
            if (res != null && res.length >= 2) {
                byte[] statusbyte = BytesUtil.subBytes(res, res.length - 2, 2);
                String status = HexUtil.bytesToHexString(statusbyte);
                if (status.equals("9000")) {
                    return true;
                } else {
                    // Any other status word is shown to the user through dealError, and false is
                    // returned.
                    dealError(status);
                    return false;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_recharge_try_again));
                    }
                });
                return false;
            }
        }
    }

    /**
     * Dismisses the progress dialog on the UI thread and shows the card-lock message for 6a81. Any
     * other status is appended to the error text, so "6985" shows as the recharge error message
     * followed by 6985. progressDialog must be non-null here.
     */
    private void dealError(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s.equals("6a81")) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_card_lock));
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error_code) + s);
                }
            }
        });
    }


}
