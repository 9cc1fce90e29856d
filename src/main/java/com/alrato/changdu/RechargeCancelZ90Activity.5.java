package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Layout;
import android.util.Log;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for cancelling a recharge. It checks the card's replies to commands and prints one or
 * more receipts for the cancellation.
 */
public class RechargeCancelZ90Activity extends MyBaseLanDiApiActivity {

    private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private RechargeRecord rechargeRecords;
    private Date rechargeDate;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private String user_name;
    private String recharge_card_no = "";
    private int recharge_old_balance = 0;
    private int cancelMoney;
    private int count;
    private String printTac;
    private Printer mPrinter;

    private int printerIndex = 1;


    /**
     * Returns true only when code is 0 and the last two reply bytes read as "9000". Every false
     * path except an exception dismisses the progress dialog and shows a toast on the UI thread. A
     * non-zero code always returns false. An exception is only printed, then false is returned
     * with no toast.
     */
    private boolean isCmdSuccess0f9000(int code, byte[] bytesRet) {
        try {
            if (code != 0) {
                if (bytesRet != null && bytesRet.length <= 2
                        || !HexUtil.bytesToHexString(BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2)).equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                    getString(R.string.revocation_return_invalid) + "1");
                        }
                    });
                    return false;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                    getString(R.string.failed_revocation_card_lock));
                        }
                    });
                    return false;
                }
            } else if (null == bytesRet || bytesRet.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                getString(R.string.revocation_return_invalid) + "2");
                    }
                });
                return false;
            } else {
                // The status word is always the last two bytes. For example, a reply ending in 90
                // 00 gives "9000" no matter how long the data before it is.
                byte[] ret9000 = BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2);
                String retStr0f9000 = HexUtil.bytesToHexString(ret9000);
                if (retStr0f9000.equals("9000")) {
                    return true;
                } else {
                    // Any other status is passed to dealError, which decides the message and still
                    // ends in false.
                    dealError(retStr0f9000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts to the UI thread, so it can be called from a worker thread. "6a81" gets the card-lock
     * message. Any other status is appended to the retry text, so "6985" is shown after
     * revocation_fail_again.
     */
    private void dealError(final String retStr0f9000) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retStr0f9000.equals("6a81")) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                            getString(R.string.failed_revocation_card_lock));
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                            getString(R.string.revocation_fail_again) + retStr0f9000);
                }
            }
        });
    }

    /**
     * Applies the same success test as isCmdSuccess0f9000 but is silent. It never touches the
     * dialog and never shows a toast, and it returns false on a non-zero code, a short or null
     * reply, or an exception.
     */
    private boolean isCmdSuccessFalse(int code, byte[] bytesRet) {
        if (code != 0) {
            return false;
        } else {
            try {
                if (bytesRet == null || bytesRet.length < 2) {
                    return false;
                }
                byte[] ret9000 = BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2);
                String retStr0f9000 = HexUtil.bytesToHexString(ret9000);
                if (retStr0f9000.equals("9000")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    /**
     * Appends one receipt copy to the printer buffer and then starts printing it. There are three
     * layouts: version 2, general non-version-2, and everything else. Amounts are ints passed to
     * MoneyUtil.intToMoneyFormat.
     */
    private void startPrint(int type) {
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        format.setStyle(PrnTextStyle.NORMAL);

        // Copy counter, for example "1/2" for the first of two copies. Version 2 omits it.
        if (2 != Api.version) {
            mPrinter.setPrintAppendString(printerIndex + "/" + RunParamsManager.printerNum, format);
        }

        format.setAli(Layout.Alignment.ALIGN_NORMAL);

        if (AppUtil.isVersionGeneral() && 2 != Api.version) {
            mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.revocation_recharge), format);
            // Here recharge_old_balance is the balance before the cancel. The before line shows
            // 5000 and the present line shows 5000 - 2000 = 3000 when cancelMoney is 2000.
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance - cancelMoney)), format);
            // Batch is zero-padded to six digits (12 → "000012"), and serial to eight digits (345
            // → "00000345").
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", count), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            // The check_error line appears only for type 3, and only in this layout and the
            // version 2 layout. The last layout ignores type.
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            // The three trailing blank lines pad the end of each receipt.
            mPrinter.setPrintAppendString(" ", format);
        } else if (2 == Api.version) {
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance - cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);

            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        } else {
            mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.revocation_recharge), format);
            // In this layout recharge_old_balance is the balance after the cancel. With 3000 and
            // cancelMoney 2000, it prints 5000 before and 3000 present.
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + cancelMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", count), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        }
        // Starts printing only after every line of this copy has been appended.
        mPrinter.setPrintStart();

        LogUtil.d(TAG, "startPrint");
    }

    /**
     * Worker that prints the first copy, then polls the printer once a second. Each time the
     * printer is idle and copies remain, it prints the next one. It stops once printerIndex equals
     * RunParamsManager.printerNum, or on a failure status.
     */
    private class QueryPrintThread extends Thread {

        private int type = 1;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            startPrint(this.type);
            while (!isInterrupted()) {

                if (mPrinter == null)
                    return;
                // 0: idle, -1406: still printing, anything else: failure
                if (mPrinter.getPrinterStatus() == 0) {

                    // printerIndex is 1-based, so with printerNum 2 the loop ends after the second
                    // copy goes idle.
                    if (RunParamsManager.printerNum == printerIndex) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                    } else if (RunParamsManager.printerNum > printerIndex) {
                        try {
                            // Leaves a three-second gap between copies before queuing the next
                            // one.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Increment before startPrint so the counter line reads "2/2" on the
                        // second copy.
                        printerIndex++;
                        startPrint(this.type);
                    }
                } else if (mPrinter.getPrinterStatus() != -1406) {
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(mPrinter.getPrinterStatus()));

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(mPrinter.getPrinterStatus()) + " \n"
                                            + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retries through preparePrint with the same type.
                                            // printerIndex is not reset here, so printing resumes
                                            // at the copy that failed rather than at 1.
                                            preparePrint(type);
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                    // Stop polling. Any further printing starts only from the dialog's positive
                    // button.
                    break;
                }
                try {
                    // One-second poll interval while the printer reports busy.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Checks the printer status once before doing anything. Only an idle printer starts a
     * QueryPrintThread. A busy printer is only logged, with no dialog and no retry. Any other
     * status shows the failure dialog, whose OK button calls this method again.
     */
    private void preparePrint(int type) {


        int printStatus = mPrinter.getPrinterStatus();
        if (printStatus == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        // Shows the dialog on the UI thread before the worker starts, so the
                        // worker can dismiss it when the last copy finishes.
                        progressDialog.show();
                    }
                }
            });

            // Printing and polling run off the UI thread because the loop sleeps between checks.
            QueryPrintThread queryPrintThread = new QueryPrintThread();
            queryPrintThread.setType(type);
            queryPrintThread.start();

        } else if (printStatus == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(printStatus));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(printStatus) + " \n"
                                    + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint(type);
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Two codes have their own message. Every other code keeps its number in front of the generic
     * text, so -1405 gives "-1405-" followed by the z90_pos_other_error text.
     */
    private String getErrorDescription(int code) {
        String errorDescription;
        switch (code) {
            case -1403:
                errorDescription = getString(R.string.out_of_paper);
                break;
            case -1404:
                errorDescription = getString(R.string.z90_print_too_heat);
                break;
            default:
                errorDescription = getString(R.string.z90_pos_other_error);
                errorDescription = code + "-" + errorDescription;
        }
        return errorDescription;
    }

    /**
     * Copies length bytes from writeBytes into originBytes starting at index, in place. It returns
     * the same array it was given. With index 4 and length 2, writeBytes[0] and writeBytes[1] land
     * in originBytes[4] and originBytes[5]. It needs index + length ≤ originBytes.length and
     * length ≤ writeBytes.length, or it throws ArrayIndexOutOfBoundsException.
     */
    private byte[] writeBytes(byte[] originBytes, byte[] writeBytes, int index, int length) {
        for (int i = index; i < index + length; i++) {
            originBytes[i] = writeBytes[i - index];
        }
        return originBytes;
    }


    /**
     * The wallet is valid only when money equals money2, inverseMoney is the complement of money,
     * and place2 matches the fixed marker. isDouble switches all three checks to the Copy fields.
     */
    private boolean validWalletMoney(M1_CARD_PUBLIC_APP_INFO publicAppInfo, boolean isDouble) {
        if (isDouble) {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.money2Copy))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoneyCopy))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2Copy)).equals("09f609f6");
        } else {
            return  Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.money2))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoney))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2)).equals("09f609f6");
        }
    }


    /**
     * Runs the same three checks as validWalletMoney on the same fields, chosen the same way by
     * isDouble.
     */
    private boolean validPublicInfo(M1_CARD_PUBLIC_APP_INFO publicAppInfo, boolean isDouble) {
        if (isDouble) {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.money2Copy))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoneyCopy))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2Copy)).equals("09F609F6");
        } else {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.money2))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoney))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2)).equals("09F609F6");
        }
    }

    // The stored inverse value must be the bitwise complement of the amount.
    private boolean compareMoney(byte[] moneyBytes, byte[] inverseMoneyBytes) {
        // Both values are read as four little-endian bytes. For money 100, ~100 is -101
        // (0xFFFFFF9B), so the inverse bytes must be 9B FF FF FF.
        int money = BytesUtil.fourBytesOfLittleEndianToInt(moneyBytes);
        int inverseMoney = BytesUtil.fourBytesOfLittleEndianToInt(inverseMoneyBytes);
        Log.d(TAG, "原码:" + money);
        Log.d(TAG, "反码:" + ~money);
        Log.d(TAG, "反码校验:" + inverseMoney);
        if (~money == inverseMoney) {
            return true;
        }
        return false;
    }


}
