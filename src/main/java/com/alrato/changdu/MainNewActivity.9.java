package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Layout;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainNewActivity extends MyBaseLanDiApiActivity {
    private static final String TAG = MainNewActivity.class.getSimpleName();
    private Printer mPrinter;
    private Beeper mBeeper;
    private String printTac;
    private ProgressDialog progressDialog;
    private boolean isCanPrint = true; //防止多次点击
    private int printerIndex = 1;  //打印计数
    private Date rechargeDate;  //充值日期
    private int rechargeMoney;
    private String mCardType;
    private String user_name;
    private String recharge_card_no = "";
    private int recharge_old_balance = 0;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /**
     * Returns true only when v is 0 and the last two bytes of Data, rendered as hex text by
     * HexUtil, equal "9000". A null Data or one shorter than two bytes returns false instead of
     * throwing.
     */
    private boolean isCmdSuccessFalse(int v, byte[] Data) {
        if (v == 0) {
            if (Data != null && Data.length >= 2) {
                String s = HexUtil.bytesToHexString(BytesUtil.subBytes(Data,
                        Data.length - 2, 2));
                return s.equals("9000");
            }
        }
        return false;
    }

    /**
     * Makes exactly the same check as isCmdSuccessFalse: v must be 0 and Data must end in the two
     * bytes rendered as "9000".
     */
    private boolean isCmdSuccess0f9000NoNote(int v, byte[] Data) {
        if (v == 0) {
            if (Data != null && Data.length >= 2) {
                String s = HexUtil.bytesToHexString(BytesUtil.subBytes(Data,
                        Data.length - 2, 2));
                return s.equals("9000");
            }
        }
        return false;
    }

    /**
     * Checks the printer status before printing. Status 0 shows the progress dialog and hands the
     * job to QueryPrintThread. Status -1406 is only logged. Any other status shows a failure
     * dialog whose confirm button calls this method again with the same type.
     */
    private void preparePrint(final int type) {
        if (!isCanPrint) {
            Log.e(TAG, "重复多次点击拦截");
            return;
        }
        // The flag is cleared before the status is read, so a second tap that arrives during this
        // call is dropped by the check above.
        isCanPrint = false;
        int status = mPrinter.getPrinterStatus();
        if (status == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            });
            // Printing and status polling run off the UI thread. Only the dialog updates are
            // posted back through runOnUiThread.
            QueryPrintThread thread = new QueryPrintThread();
            thread.setType(type);
            thread.start();
        } else if (status == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            // Re-enabled before the dialog is shown, so that the retry button's call to
            // preparePrint gets past the repeat-tap guard.
            isCanPrint = true;
            // 检查打印机状态出错
            String msg = getString(R.string.print_failed) + getErrorDescription(status);
            Log.d(TAG, msg);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // 打印机状态为非0，弹出提醒对话框
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String msg = getString(R.string.receipt_printing_failed);
                    // 打印失败提示
                    Log.d("MainActivity", msg);
                    new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint(type);
                                }
                            })
                            .setCancelable(false)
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
     * -1403 and -1404 map to their own messages. Any other code is put in front of the generic
     * text, so -1 gives "-1-" followed by the other-error string.
     */
    private String getErrorDescription(int errorCode) {
        String msg = getString(R.string.z90_pos_other_error);
        switch (errorCode) {
            case -1403: // 缺纸
                msg = getString(R.string.out_of_paper);
                break;
            case -1404: // 过热
                msg = getString(R.string.z90_print_too_heat);
                break;
            default:
                msg = errorCode + "-" + msg;
                break;
        }
        return msg;
    }
    /**
     * Appends the receipt lines and then starts the job. The first branch (general version,
     * Api.version not 2) prints the full receipt without printTac. Api.version 2 leaves out the
     * copy counter, the merchant, dot and terminal lines, the transaction type and the serial
     * number. The last branch prints everything, including printTac. Type 3 adds the check_error
     * line.
     */
    private void startPrint(int type) {
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        // One PrnStrFormat is reused for every line, so a style or alignment change applies to
        // every later append until it is changed again. The title is the only bold line.
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        format.setStyle(PrnTextStyle.NORMAL);
        // Copy counter, for example "1/2" on the first of two copies. printerIndex is advanced by
        // QueryPrintThread.
        if(Api.version != 2)
            mPrinter.setPrintAppendString(printerIndex + "/"+RunParamsManager.printerNum, format);

        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        if (AppUtil.isVersionGeneral() && Api.version != 2) {
            mPrinter.setPrintAppendString(String.format("%s%s", getString(R.string.merchant_name), RunParamsManager.mMerchant), format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name), format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.cash_recharge), format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            // The new balance is computed here, not read back. An old balance of 1000 and a
            // recharge of 500 passes 1500 to MoneyUtil.intToMoneyFormat.
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);
            // The batch number is zero-padded to 6 digits (42 prints as "000042") and the serial
            // number to 8 digits (42 prints as "00000042"). Longer values print in full; they are
            // not cut.
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", (RunParamsManager.count)), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);

            mPrinter.setPrintAppendString(" ", format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);

        } else if(Api.version == 2){  //版本2只打印部分内容
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name),format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        }else {

            mPrinter.setPrintAppendString(String.format("%s%s", getString(R.string.merchant_name), RunParamsManager.mMerchant), format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);

            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name), format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.cash_recharge), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(),"%08d", (RunParamsManager.count)), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);

        }
        // After this call, QueryPrintThread polls getPrinterStatus to learn when the job has
        // finished.
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint");
    }

    public static class M1RechargeException extends Exception {
        private static final long serialVersionUID = 1L;

        public M1RechargeException(String s) {
            super(s);
        }
    }

    /**
     * Prints once, with a beep first for type 2. It then polls the printer once a second. Status 0
     * means a copy is done: if printerIndex equals printerNum the dialog is dismissed and the
     * thread ends; if it is lower, the thread waits 3 s, increments the index and prints the next
     * copy with the same type. -1406 keeps polling, and any other status shows the failure dialog
     * and stops.
     */
    private class QueryPrintThread extends Thread {
        /**
         * Used when setType is never called, which gives the normal receipt.
         */
        private int type = 1;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            if (type == 2) {//结算
                mBeeper.beep(50);
                startPrintSettlement();
            } else {
                startPrint(type);
            }
            // The loop ends on interrupt, on a null printer, after the last copy, or on a failing
            // status.
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                if(mPrinter == null){
                    runOnUiThread(() -> {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    });
                    break;
                }
                Log.d(TAG, "打印状态：" + mPrinter.getPrinterStatus());
                if (mPrinter.getPrinterStatus() == 0) {
                    // Re-enabled as soon as any copy finishes, even if more copies are still to
                    // come.
                    isCanPrint = true;
                    if (RunParamsManager.printerNum == printerIndex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        return;
                    } else {
                        if (RunParamsManager.printerNum > printerIndex) {
                            try {
                                // An interrupt during this pause is only logged. The next copy
                                // still prints.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Increment before printing, so that the counter line reads 2/2 on the
                            // second copy.
                            printerIndex++;
                            startPrint(type);//再次打印
                        }
                    }
                } else if (mPrinter.getPrinterStatus() != -1406) {
                    // Re-enabled so that the retry button in the dialog gets past the guard in
                    // preparePrint.
                    isCanPrint = true;
                    String msg = getString(R.string.print_failed) + getErrorDescription(mPrinter.getPrinterStatus());
                    Log.d(TAG, msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            final String msg = getString(R.string.receipt_printing_failed);
                            // 打印失败提示
                            Log.d("MainActivity", msg);
                            new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(mPrinter.getPrinterStatus()) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The retry keeps printerIndex where it stopped. It
                                            // does not start again from the first copy.
                                            preparePrint(type);
                                        }
                                    })
                                    .setCancelable(false)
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
                try {
                    // An interrupt here ends polling, unlike the pause between copies.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

        }
    }
}
