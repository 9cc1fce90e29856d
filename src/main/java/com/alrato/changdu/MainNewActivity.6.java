package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.RfCard;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * Recharge screen for contactless cards. The card is read and loaded over APDUs, MAC2 and the
 * confirmation go through ComIso8583, and each recharge is stored as a RechargeRecord.
 */
public class MainNewActivity extends MyBaseLanDiApiActivity {

    private static final String TAG = MainNewActivity.class.getSimpleName();

    private ServerParams serverParams = new ServerParams();

    /**
     * Hex serial of the card being recharged, compared on a re-swipe.
     */
    private String recharge_card_no = "";
    /**
     * Card balance read before the load. On a re-swipe the expected balance is this plus
     * rechargeMoney.
     */
    private int recharge_old_balance = 0;

    private Date rechargeDate;

    private String pingzhenghao;

    private ProgressDialog progressDialog;

    private AlertDialog reSwipeCardDialog;

    /**
     * True while a load's outcome is unknown and the same card must be presented again.
     */
    private boolean reswipeCardisRechargeSuccess;

    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;

    private String user_name;

    private byte[] managerID;

    private CardReaderManager mCardReadManager;

    private RfCard mRfCard;

    private Beeper mBeeper;

    private byte[] pasm_no;

    private MAC2 mac2;

    private int rechargeMoney;

    private String printTac;

    /**
     * The card's recharge count from the initialisation reply, plus one.
     */
    private int cardRechargeCount_int;
    private String mCardType;

    private TextView textAmount;

    /**
     * Finishes a recharge in one of two modes, chosen by reswipeCardisRechargeSuccess. When the
     * flag is false it runs a full recharge: it checks the merchant limit and the card, gets MAC2
     * from the server, loads the card and confirms with the server. When the flag is true, a
     * previous load ended with an unknown result. This call then re-reads the card and decides
     * from its balance whether that load took effect. Card and server exchanges run on the calling
     * thread, and every dialog or toast is posted through runOnUiThread.
     */
    private void rechare_2(byte[] csn) throws RequestException {
        Log.d(TAG, "rechare_2  1  "+reswipeCardisRechargeSuccess);
        // The flag stays true after every failed step in this branch, because each one returns
        // through findCardExistAfterReSwipeCard without clearing it. The next card read therefore
        // lands here again until a decision is reached or the re-swipe dialog is cancelled.
        if (reswipeCardisRechargeSuccess){
            Log.d(TAG,"progressDialog.isShowing():"+progressDialog.isShowing());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The reply buffer is reused for every exchange, so each reply must be taken out
            // through dealByte before the next command.
            byte[] responseApdu = new byte[300];
            int[] responseLen = new int[1];
            int ApduResult;
            byte[] sendApdu;
            // 1. 选主目录
            sendApdu = HexUtil.hexStringToBytes("00A40000023F01");
            ApduResult = mRfCard.rfExchangeAPDU(sendApdu, responseApdu, responseLen);

            if (!isCmdSuccess0f9000NoNote(ApduResult, dealByte(responseApdu, responseLen))) {
                findCardExistAfterReSwipeCard();
                return;
            }
            //获取余额
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
            final byte[] responseBalance = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000NoNote(ApduResult, responseBalance)) {
                findCardExistAfterReSwipeCard();
                return;
            }
            // The balance is the first four bytes of the reply, read as big-endian.
            int now_balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(responseBalance, 0, 4));
            // 2. select MF
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                findCardExistAfterReSwipeCard();
                return;
            }
            //读公共区 0015文件

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), responseApdu, responseLen);
            final byte[] responseCPU = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000NoNote(ApduResult, responseCPU)) {
                findCardExistAfterReSwipeCard();
                return;
            }

            CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
            appInfo.putData(responseCPU);

            // The re-swiped card must be the one read before the load. The hex serial is compared
            // with recharge_card_no, which the full path saved, so a different card is rejected
            // and the wait goes on.
            if (!HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum)).equals(recharge_card_no)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.not_the_same_card));
                    }
                });
                findCardExistAfterReSwipeCard();
                return;
            }

            // The card counts as loaded only if its balance reached at least the old balance plus
            // the amount. For example, with recharge_old_balance 1000 and rechargeMoney 500, a
            // balance of 1500 or more confirms the load. A balance of 1499 or less takes the
            // failure branch.
            if (now_balance >= recharge_old_balance + rechargeMoney) {
                // 1. 选主目录

                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
                byte[] responseSelectMainDir = dealByte(responseApdu, responseLen);
                if (!isCmdSuccess0f9000(ApduResult, responseSelectMainDir)) {
                    findCardExistAfterReSwipeCard();
                    return;
                }

                // 2. 获取TAC
                sendApdu = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805A000202"), BytesUtil.intToTwoBytesOfBigEndian(cardRechargeCount_int + 1), new byte[1]);
                ApduResult = mRfCard.rfExchangeAPDU(sendApdu, responseApdu, responseLen);
                byte[] responseTac = dealByte(responseApdu, responseLen);

                Log.d(TAG, "重刷 ApduResult:" + HexUtil.bytesToHexStringWithSpace(sendApdu));
                if (!isCmdSuccess0f9000NoNote(ApduResult, responseTac)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_tac_error));
                        }
                    });
                    findCardExistAfterReSwipeCard();
                    return;
                }
                // The TAC is read from bytes 4 to 7 of the reply, so anything shorter than 8 bytes
                // cannot hold it.
                if (responseTac.length < 8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_tac_error_8));
                        }
                    });
                    findCardExistAfterReSwipeCard();
                    return;
                }
                // Bytes 4 to 7 of the reply.
                byte[] tac = BytesUtil.subBytes(responseTac, 4, 4);
                Log.d(TAG, "重刷TAC:" + HexUtil.bytesToHexStringWithSpace(tac));
                //提交充值
                reswipeCardisRechargeSuccess = false;
                // Confirms the recharge with flag 0 and the TAC read back from the card. The
                // balance reported is the one read now, not the computed sum.
                byte[] rechargeBytes = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                        StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                        tac, (byte) 0,
                        HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                        BcdUtil.intToBcd(rechargeMoney, 4),
                        HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                        BcdUtil.intToBcd(RunParamsManager.count, 4),
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                        managerID, csn, null, BcdUtil.intToBcd(now_balance, 4)
                );
                ComIso8583 net = new ComIso8583(MainNewActivity.this);
                // 网络错误时重发
                do {
                    try {
                        net.sureRecharge(rechargeBytes);
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值成功，确认充值报文失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);
                //充值成功，打印信息存入到数据中
                //写入数据库，以便打印
                RechargeRecord rechargeRecord = new RechargeRecord();
                rechargeRecord.jiSuanStatus = false;
                rechargeRecord.tranType = "0";
                // Same record layout as the full path, except that the TAC comes from the re-swipe
                // read and beforeBalance keeps the balance saved before the load.
                rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                rechargeRecord.csn = HexUtil.bytesToHexString(csn);
                rechargeRecord.keyCenterId = RunParamsManager.psamNo;
                rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
                rechargeRecord.managerId = user_name;
                rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase();
                rechargeRecord.chooseFlag = "0";
                rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));//卡片有效期
                rechargeRecord.beforeBalance = recharge_old_balance + "";
                rechargeRecord.rhargeCount = cardRechargeCount_int + "";//充值次数
                Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType))));
                rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)));
                rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
                rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
                rechargeRecord.tac = HexUtil.bytesToHexString(tac);
                rechargeRecord.cardTypeName = mCardType;
                rechargeRecord.merchant = RunParamsManager.mMerchant;
                rechargeRecord.dot = RunParamsManager.mDot;
                rechargeRecord.printTitle = RunParamsManager.title;
                rechargeRecord.windows = RunParamsManager.mWindow;
                printTac = HexUtil.bytesToHexString(tac);
                // Built as the count in 8 digits, then "4001", then the amount in 8 digits, then
                // 26 zeros, 46 characters in all. For example, count 12 and amount 500 give
                // "00000012400100000500" followed by 26 zeros. A value of more than eight digits
                // widens its field.
                String ortherInfo = String.format(Locale.getDefault(), "%08d", RunParamsManager.count) + "4001";
                ortherInfo += String.format(Locale.getDefault(), "%08d", rechargeMoney);
                ortherInfo += "00000000";
                ortherInfo += "00000000";
                ortherInfo += "00000000";
                ortherInfo += "00";
                rechargeRecord.otherInfo = ortherInfo;
                Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
                try {
                    // A failed save here only shows a toast. The success dialog and
                    // rechargeSuccess still follow.
                    rechargeRecordDaoUtils.insertData(rechargeRecord);
                } catch (SQLException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.save_recharge));
                        }
                    });
                }

                RunParamsManager.mRechargeCard = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (6 != Api.version)
                            textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                        if (reSwipeCardDialog != null && reSwipeCardDialog.isShowing()) {
                            reSwipeCardDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_success)
                                .setMessage(getString(R.string.recharge_success) + "\n" +
                                        getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "\n" +
                                        getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(now_balance)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }

                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });

                // Both success paths end with rechargeSuccess. The failure paths do not call it.
                rechargeSuccess();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reSwipeCardDialog != null && reSwipeCardDialog.isShowing()) {
                            reSwipeCardDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_error_title)
                                .setMessage(getString(R.string.confirm_recharge_again) + "," + getString(R.string.current_amount_card) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(now_balance)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
                // The load did not take effect. The flag is cleared so the next swipe starts over.
                // The server then gets flag 1 with an all-0xFF TAC.
                reswipeCardisRechargeSuccess = false;
                byte[] rechargeBytes = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                        StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                        new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, (byte) 1,
                        HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                        BcdUtil.intToBcd(rechargeMoney, 4),
                        HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                        BcdUtil.intToBcd(RunParamsManager.count, 4),
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                        managerID, csn, null, BcdUtil.intToBcd(now_balance, 4)
                );
                ComIso8583 net = new ComIso8583(MainNewActivity.this);
                // 网络错误时重发
                do {
                    try {
                        net.sureRecharge(rechargeBytes);
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值失败，确认充值报文失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);

            }
        } else {
            Log.d(TAG, "serverParams.merchAbleMoney:" + serverParams.merchAbleMoney);
            // Checked before any card command, so a recharge larger than merchAbleMoney never
            // reaches the card. Equal amounts pass.
            if (serverParams.merchAbleMoney - rechargeMoney < 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_error_title)
                                .setMessage(getString(R.string.current_available_not_enough) + "\n" +
                                        getString(R.string.current_available) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.merchAbleMoney)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }
            byte[] responseApdu = new byte[300];
            int[] responseLen = new int[1];
            int ApduResult;
            // select MF
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            byte[] responseCode = dealByte(responseApdu, responseLen);
            Log.d(TAG, "cardCode 1："+HexUtil.bytesToHexString(responseCode));
            if (!isCmdSuccess0f9000(ApduResult, responseCode)) {
                return;
            }

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0860000"), responseApdu, responseLen);
            byte[] responseCode2 = dealByte(responseApdu, responseLen);
            Log.d(TAG, "cardCode 2："+HexUtil.bytesToHexString(responseCode2));
            byte[] cardCode = new byte[4];
            // The last two bytes of the reply are the status word, and the code takes 6A82 to mean
            // a blank card. The caller gets the blank-card dialog and nothing else is read.
            if (HexUtil.bytesToHexString(BytesUtil.subBytes(responseCode2, responseCode2.length-2,2)).equals("6a82")){
                runOnUiThread(() -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(MainNewActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.blank_card)
                            .setCancelable(false)
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setOnCancelListener((dialog) -> dialog.dismiss())
                            .show();

                });
                return;
            }
            // If the read does not succeed, the card code becomes four zero bytes. The card then
            // passes only if RunParamsManager.cardCode equals the hex of those zeros.
            if (!isCmdSuccessFalse(ApduResult, responseCode2)) {
                for (int i=0;i<4;i++){
                    cardCode[i] = 0x00;
                }
            }else {
                // Only the first four bytes of the file are used as the card code.
                System.arraycopy(responseCode2,0,cardCode,0,4);
            }
            Log.d(TAG, "cardCode :" + HexUtil.bytesToHexString(cardCode)+"  cardCode1: "+RunParamsManager.cardCode);
            // The card is refused unless its code matches the configured RunParamsManager.cardCode
            // exactly as a hex string.
            if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cardCode))){
                Log.d(TAG,"===============判断卡片是否在允许的商户内");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.illegal_card)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
            byte[] responseSelectMainDir = dealByte(responseApdu, responseLen);
            Log.d(TAG, "读卡操作 ==  读取余额  == " + HexUtil.bytesToHexString(responseSelectMainDir) + "  ApduResult:" + ApduResult);
            if (!isCmdSuccess0f9000(ApduResult, responseSelectMainDir)) {
                return;
            }
            Log.d(TAG, "读卡操作 == isCmdSuccess0f9000 ");
            // get balance
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
            final byte[] responseBalance = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseBalance)) {
                return;
            }

            final int balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(responseBalance, 0, 4));

            // A recharge that would take the balance above cardMaxBalance is refused. For example,
            // with a maximum of 10000 and a balance of 9800, 200 is allowed but 201 is not.
            if (balance + rechargeMoney > serverParams.cardMaxBalance) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String msg = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(msg)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }
            try {
                // 读取有效期
                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00b095000000"), responseApdu, responseLen);
                final byte[] responseEndDate = dealByte(responseApdu, responseLen);
                if (!isCmdSuccess0f9000(ApduResult, responseEndDate)) {
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String systemDate = simpleDateFormat.format(new Date());
                // The end date is taken from bytes 22 to 24 of the file, shown as hex and prefixed
                // with "20" to give yyyyMMdd. Any exception in this block is only printed, so the
                // check is skipped and the recharge continues.
                String cardEndDate = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(responseEndDate, 22, 3));
                // Comparing strings is correct here only because both are eight-digit yyyyMMdd
                // values. An expiry equal to today still passes.
                if (systemDate.compareTo(cardEndDate) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 读公共区 0015文件
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), responseApdu, responseLen);
            byte[] responseCPU = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseCPU)) {
                return;
            }

            Log.d(TAG, "responseApdu.getData:" + HexUtil.bytesToHexString(responseCPU));
            CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
            appInfo.putData(responseCPU);
            Log.d(TAG, "appInfo.mCityId:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCityId)));
            Log.d(TAG, "appInfo.orgVersion.get():" + appInfo.orgVersion.get());
            // Only orgVersion 2 may be recharged. Values 1 and 4 show "not in use", while 3 and
            // every other value show "disabled".
            if (appInfo.orgVersion.get() != 2) {
                if (appInfo.orgVersion.get() == 1 || appInfo.orgVersion.get() == 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_not_use));
                        }
                    });
                    return;
                } else if (appInfo.orgVersion.get() == 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_disable));
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_disable));
                    }
                });
                return;
            } else {
                String startDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.startDate));
                String endDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));
                Log.d(TAG, "startDate:" + startDate);
                Log.d(TAG, "endDate:" + endDate);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String systemDate = simpleDateFormat.format(new Date());
                // Same fixed-width string comparison as above. Today must fall between the start
                // and end dates, with both ends included.
                if (systemDate.compareTo(startDate) < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_not_use));
                        }
                    });
                    return;
                } else if (systemDate.compareTo(endDate) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            }
            // Saved for a possible re-swipe call, which uses them to recognise the same card and
            // to compute the balance it should have.
            recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
            recharge_old_balance = balance;

            // 选中主目录
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }

            // 校验口令
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("0020000006123456ffffff"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }

            //充值初始化
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().CREDIT_FOR_INIT(pasm_no, BytesUtil.intToFourBytesOfBigEndian(rechargeMoney)), responseApdu, responseLen);
            byte[] responseInit = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseInit)) {
                return;
            }
            // The initialisation reply is split into fixed 4, 2, 2, 4 and 4 byte fields at offsets
            // 0 to 15, so at least 16 bytes are needed.
            if (responseInit.length < 16) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_module_initialization_failed));
                    }
                });
                return;
            }
            byte[] systemNo = new byte[4];
            System.arraycopy(responseInit, 0, systemNo, 0, 4);
            byte[] cardRechargeCount = new byte[2];
            System.arraycopy(responseInit, 4, cardRechargeCount, 0, 2);
            Log.e(TAG, "cardRechargeCount1: " + HexUtil.bytesToHexString(cardRechargeCount));
            // Stored as the card's count plus one. This value goes into rhargeCount, and the
            // re-swipe TAC request adds one more.
            cardRechargeCount_int = BytesUtil.twoBytesOfBigEndianToInt(cardRechargeCount) + 1;
            byte[] cardRandom = new byte[2];
            System.arraycopy(responseInit, 6, cardRandom, 0, 2);
            byte[] cardKey = new byte[4];
            System.arraycopy(responseInit, 8, cardKey, 0, 4);
            byte[] tac = new byte[4];
            System.arraycopy(responseInit, 12, tac, 0, 4);
            byte[] transFlag = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

            SimpleDateFormat simpleDateForma = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // Kept in a field so that the MAC2 request, every confirmation (including those from a
            // later re-swipe call) and the saved record all carry the same time.
            rechargeDate = new Date();
            String sysDate = simpleDateForma.format(rechargeDate);

            byte[] sysDateBcd = BcdUtil.stringToBcd(sysDate);

            // Taken from a new Date, so it can differ from rechargeDate by the time between the
            // two calls.
            pingzhenghao = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());

            // The count is raised before the MAC2 request is built, because that request carries
            // it. It is rolled back only when getMac2 fails. Every later path keeps the raised
            // value, and the confirmations and otherInfo use it.
            RunParamsManager.count = RunParamsManager.count + 1;

            final byte[] stateRes = new byte[1];
            final byte[] auth = new byte[1];
            ComIso8583 net = new ComIso8583(MainNewActivity.this);
            //请求MAC2
            byte[] load_request = Field48Util.getMac2(
                    HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),//卡号
                    BcdUtil.intToBcd(RunParamsManager.count, 4),//计数
                    this.managerID,//操作员
                    BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                    HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                    BcdUtil.intToBcd(rechargeMoney, 4),//充值金额
                    CardUtils.getInstance().GET_FOR_9F28(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum),
                            cardKey,
                            cardRechargeCount,
                            transFlag,
                            tac,
                            systemNo,
                            BcdUtil.intToByteArray(rechargeMoney),
                            pasm_no,
                            sysDateBcd),
                    BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)),//卡类型标识
                    pasm_no,
                    csn,
                    stateRes, auth);

            try {
                mac2 = net.getMac2(load_request, 0);
            } catch (ComIso8583Exception e) {
                // Undoes the increment above so that a refused MAC2 request does not use up a
                // count.
                RunParamsManager.count = RunParamsManager.count - 1;
                // FIELD_39_9A shows the server message as an operator error. Either closing action
                // finishes this screen and opens WelcomeActivity.
                if (e.getErrorEvent().equals("FIELD_39_9A")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this).
                                    setTitle(R.string.operator_error).setCancelable(false).
                                    setMessage(e.getMessage()).
                                    setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                    startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                }
                            }).show();
                        }
                    });
                } else if (e.getErrorEvent().equals("FIELD_34_31")) {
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
                            MyToastUtil.showToast(MainNewActivity.this, e.getMessage());
                        }
                    });
                }
                return;
            }
            try {
                // The card type name comes from the MAC2 reply with padding trimmed. If decoding
                // fails, the previous value stays.
                mCardType = new String(mac2.mCardType, "UTF-8").trim();
                Log.d(TAG, "mCardType:" + ApduResult);
                Log.d(TAG, "mPrintTitle:" + ApduResult);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 充值
            reswipeCardisRechargeSuccess = false;
            boolean rechargeResponseState = false;
            try {
                // The load command must reuse sysDateBcd, the same time bytes that went into the
                // MAC2 request through GET_FOR_9F28, along with the mac2 that the server returned.
                ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().CREDIT_FOR_LOAD(sysDateBcd, mac2.mac2), responseApdu, responseLen);
                responseInit = dealByte(responseApdu, responseLen);
                Log.d(TAG, "ApduResult:" + ApduResult);
                // A non-zero transport result, or the exception below, leaves the load's outcome
                // unknown. Either one sets the flag, which sends the next card read into the
                // re-swipe branch. Only a zero result is judged by its status word.
                reswipeCardisRechargeSuccess = ApduResult != 0;
                if (!reswipeCardisRechargeSuccess) {
                    // rechargeResponseState is true only when the exchange returned 0 and the
                    // status check passed.
                    rechargeResponseState = isCmdSuccess0f9000(ApduResult, responseInit);
                }
            } catch (Exception e) {
                Log.d(TAG, "充值时发生异常");
                reswipeCardisRechargeSuccess = true;
            }
            if (reswipeCardisRechargeSuccess){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d(TAG,"progressDialog.isShowing():"+progressDialog.isShowing());
                        reSwipeCardDialog = new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_exceptiong)
                                .setMessage(R.string.re_swipe)
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    // Cancelling the re-swipe dialog clears the flag and stops the
                                    // card search, which abandons the pending check.
                                    dialog.dismiss();
                                    reswipeCardisRechargeSuccess = false;
                                    mCardReadManager.cancelSearchCard();
                                })
                                .setCancelable(false)
                                .create();
                        reSwipeCardDialog.show();
                    }
                });
                // Waits for the card again, and the next call goes to the re-swipe branch.
                findCardExistAfterReSwipeCard();
                return;
            }else {
                // The card answered and refused the load, so the outcome is known. The
                // confirmation goes out with flag 1, an all-0xFF TAC and the old balance, and
                // nothing is recorded or printed.
                if (!rechargeResponseState) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_failed));
                        }
                    });

                    byte[] rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, (byte) 1,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, null, BcdUtil.intToBcd(recharge_old_balance, 4)
                    );
                    // 网络错误时重发
                    do {
                        try {
                            net.sureRecharge(rechargeRequest);
                            break;
                        } catch (ComIso8583Exception e) {
                            Log.e(TAG, "充值成功，确认充值报文失败");
                            if (e.getErrorEvent() != "NET_ERROR") {
                                break;
                            }
                        }
                    } while (true);
                    return;
                }

                // On a successful load, the first four bytes of the load reply are the TAC used
                // for the confirmation, the record and printing.
                byte[] tac_2 = BytesUtil.subBytes(responseInit, 0, 4);

                // 取随机数
                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("0084000004"), responseApdu, responseLen);
                byte[] responseRandom = dealByte(responseApdu, responseLen);
                // randomState only decides which confirmation is built. On success the request
                // carries the card type and the issuing id as stored. Otherwise it carries null
                // and the issuing id in upper case.
                boolean randomState = isCmdSuccess0f9000NoNote(ApduResult, responseRandom);
                byte[] rechargeRequest;
                if (randomState) {
                    // Reports the computed balance, old balance plus amount, with the TAC from the
                    // load reply and flag 0.
                    rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            tac_2, (byte) 0,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)),
                            BcdUtil.intToBcd(recharge_old_balance + rechargeMoney, 4)
                    );
                } else {
                    rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            tac_2, (byte) 0,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, null,
                            BcdUtil.intToBcd(recharge_old_balance + rechargeMoney, 4)
                    );
                }

                // A non-empty server reply is sent to the card as a command, but only when the
                // random number was obtained. An empty reply ends the loop.
                byte[] rechargeResult = null;
                do {
                    try {
                        rechargeResult = net.sureRecharge(rechargeRequest);
                        if (rechargeResult != null && rechargeResult.length > 0) {
                            //增加余额到有效合作商家信息
                            if (!randomState) {
                                continue;
                            }
                            int ApduResult_2;
                            try {
                                ApduResult_2 = mRfCard.rfExchangeAPDU(rechargeResult, responseApdu, responseLen);
                                responseSelectMainDir = dealByte(responseApdu, responseLen);
                                boolean responseEndateState = isCmdSuccess0f9000NoNote(ApduResult_2, responseSelectMainDir);
                                Log.d(TAG, "修改有效期指令是否成功：" + responseEndateState);
                                continue;
                            } catch (Exception e) {
                                Log.e(TAG, "修改有效期指令 -- 通信失败");
                            }
                        }
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值成功，确认充值失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);
            }

            // Reached after every successful load, whatever happened during confirmation. The
            // record is what is later printed.
            RechargeRecord rechargeRecord = new RechargeRecord();
            rechargeRecord.jiSuanStatus = false;
            rechargeRecord.tranType = "0";
            rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
            rechargeRecord.csn = HexUtil.bytesToHexString(csn);
            rechargeRecord.keyCenterId = RunParamsManager.psamNo;
            rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
            rechargeRecord.managerId = user_name;
            rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase();
            rechargeRecord.chooseFlag = "0";
            rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));//卡片有效期
            rechargeRecord.beforeBalance = recharge_old_balance + "";
            rechargeRecord.rhargeCount = cardRechargeCount_int + "";//充值次数
            Log.d(TAG, "cardType1 == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType))));
            rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)));
            rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
            rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
            rechargeRecord.tac = HexUtil.bytesToHexString(tac_2);
            rechargeRecord.cardTypeName = mCardType;
            rechargeRecord.merchant = RunParamsManager.mMerchant;
            rechargeRecord.dot = RunParamsManager.mDot;
            rechargeRecord.printTitle = RunParamsManager.title;
            rechargeRecord.windows = RunParamsManager.mWindow;
            printTac = HexUtil.bytesToHexString(tac_2);
            String ortherInfo = String.format(Locale.getDefault(), "%08d", RunParamsManager.count) + "4001";
            ortherInfo += String.format(Locale.getDefault(), "%08d", rechargeMoney);
            ortherInfo += "00000000";
            ortherInfo += "00000000";
            ortherInfo += "00000000";
            ortherInfo += "00";
            rechargeRecord.otherInfo = ortherInfo;
            Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
            // A failed save only shows a dialog, and the flow still beeps and shows success.
            try {
                rechargeRecordDaoUtils.insertData(rechargeRecord);
            } catch (SQLException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.save_failed)
                                .setMessage(getString(R.string.save_recharge)).
                                setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            }

            mBeeper.beep(50);
            boolean isGetCurrentBalance = false;
            byte[] moneyCurrent = null;
            try {
                RunParamsManager.mRechargeCard = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
                moneyCurrent = dealByte(responseApdu, responseLen);
                isGetCurrentBalance = isCmdSuccess0f9000NoNote(ApduResult, moneyCurrent);
            } catch (Exception e) {
            }
            Log.d(TAG, "是否获取到当前余额：" + isGetCurrentBalance);
            // If the balance cannot be read back, the display falls back to the old balance plus
            // the amount.
            final int currentBalance = isGetCurrentBalance ? BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(moneyCurrent, 0, 4)) : recharge_old_balance + rechargeMoney;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (6 != Api.version)
                                textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(getString(R.string.recharge_success))
                                    .setMessage(getString(R.string.recharge_success_n) + "\n" +
                                            getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "\n" +
                                            getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(currentBalance)))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
                }
            });

            rechargeSuccess();
        }
    }
}
