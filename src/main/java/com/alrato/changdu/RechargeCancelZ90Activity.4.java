package com.alrato.changdu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.card.RfCard;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * Cancels a stored recharge by debiting the same amount back from the card wallet. It then reports
 * the cancel online, stores it and prints it.
 */
public class RechargeCancelZ90Activity extends MyBaseLanDiApiActivity {


    private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();

    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    /**
     * 当前TAC
     */


    private String printTac;

    private int count;

    private ProgressDialog progressDialog;
    private byte[] managerID;

    private byte[] mConsumeKey;

    /**
     * Running recharge total for user_name, reduced by each successful cancel.
     */
    private int current_total_recharge_money = 0;
    private String recharge_card_no = "";
    /**
     * 最后一次充值的旧余额
     */
    private int recharge_old_balance = 0;
    private int cancelMoney;


    private RfCard mRfCard;


    private Date rechargeDate;


    private Beeper mBeeper;


    private RechargeRecord rechargeRecords;


    private String mCardType;
    private String user_name;


    private TextView no_data;
    TextView beforeBalance, cardNo;

    /**
     * Reads the 4-byte wallet balance.
     */
    public static final byte[] GET_BALANCE = {(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};

    /**
     * Can be called from any thread, and does nothing when no dialog exists or it is already
     * hidden.
     */
    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 撤销充值
     *
     * @param tradeSeq
     */
    private void rechare_2(byte[] tradeSeq) throws RequestException {

        byte[] selectMF = HexUtil.hexStringToBytes("00A40000023f00");
        byte[] selectDF01 = HexUtil.hexStringToBytes("00B0850000");
        // One 300-byte buffer and one length slot are reused by every exchange, so each reply has
        // to be copied out by dealByte before the next command.
        byte[] apduResponse = new byte[300];
        byte[] resApduData = null;
        int[] resApduLen = new int[1];
        int apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        byte[] MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }
        apduResult = mRfCard.rfExchangeAPDU(selectDF01, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        CARD_PUBLIC_APP_INFO revoationCardInfo = new CARD_PUBLIC_APP_INFO();
        revoationCardInfo.putData(resApduData);

        // Only orgVersion 2 may continue. Values 1 and 4 show card_not_use, and every other value
        // shows card_disable.
        if (revoationCardInfo.orgVersion.get() != 2) {
            if (revoationCardInfo.orgVersion.get() != 1 && revoationCardInfo.orgVersion.get() != 4) {
                if (revoationCardInfo.orgVersion.get() == 3) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_disable));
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

                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_disable));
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

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_not_use));

                }
            });

            return;
        }
        // These dates are compared as strings, which orders them correctly only while both sides
        // are 8-digit yyyyMMdd values.
        String startDateString = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.startDate));
        String endDateString = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.endDate));
        String currDateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        if (currDateString.compareTo(startDateString) < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_not_use));
                }
            });

            return;
        }

        // For the com.alrato.spain package the end date is not enforced.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {
            if (currDateString.compareTo(endDateString) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        }
        //卡号
        recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.serialNum));
        // The card on the reader must be the one the recharge record was written for.
        if (!recharge_card_no.equals(rechargeRecords.cardNo)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_card_not));
                }
            });
            return;
        }
        //搞密钥
        byte[] keyTmp0 = new byte[24];
        System.arraycopy(resApduData, 0, keyTmp0, 0, 24);
        //求rootA
        byte[] k1 = new byte[8];
        System.arraycopy(resApduData, 0, k1, 0, 8);
        byte[] root_xf_a = ConsumeKey.getXfRoot(k1, mConsumeKey);
        //求rootB
        byte[] k2 = new byte[8];
        System.arraycopy(resApduData, 8, k2, 0, 8);
        byte[] root_xf_b = ConsumeKey.getXfRoot(k2, root_xf_a);
        //求rootC
        byte[] k3 = new byte[8];
        System.arraycopy(resApduData, 16, k3, 0, 8);
        byte[] root_xf_c = ConsumeKey.getXfRoot(k3, root_xf_b);
        if (root_xf_c == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_consum_key_error));
                }
            });
            return;
        }
        //求证卡商
        selectMF = HexUtil.hexStringToBytes("00A40000023f00");
        apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }

        byte[] KD3F00 = HexUtil.hexStringToBytes("00B0860000");
        apduResult = mRfCard.rfExchangeAPDU(KD3F00, apduResponse, resApduLen);
        byte[] K3F00Data = dealByte(apduResponse, resApduLen);
        byte[] systemFlag = new byte[4];
        // When isCmdSuccessFalse returns false, systemFlag stays four zero bytes. The comparison
        // below then decides the issuer check with that value.
        if (!isCmdSuccessFalse(apduResult, K3F00Data)) {
            for (int i = 0; i < 4; i++) {

                systemFlag[i] = 0;

            }
        } else {

            System.arraycopy(K3F00Data, 0, systemFlag, 0, 4);

        }
        int card_issuer_check = RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(systemFlag)) ? 1 : 0;
        if (card_issuer_check == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(RechargeCancelZ90Activity.this).setTitle(R.string.prompt)
                            .setMessage(getString(R.string.revocation_card_issuer))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
            });
            return;
        }

        //找到15文件
        selectMF = HexUtil.hexStringToBytes("00A40000023F01");
        apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }

        //读15文件
        byte[] readF1 = HexUtil.hexStringToBytes("00b095000000");
        apduResult = mRfCard.rfExchangeAPDU(readF1, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        Log.d("MainActivity", "读卡15 == " + HexUtil.bytesToHexString(resApduData) + "  ApduResult:" + apduResult);
        //检查卡内日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateString = sdf.format(new Date());

        boolean card_date_check;
        // The date in bytes 22-24 is checked only if the reply has at least 25 bytes, the package
        // is not com.alrato.spain and isVersionGeneral is false. The card is still valid on
        // that date itself.
        if (resApduData.length >= 25) {
            String cardDateA = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(resApduData, 22, 3));
            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {

                if (!AppUtil.isVersionGeneral()) {
                    if (dateString.compareTo(cardDateA) <= 0) {
                        card_date_check = true;
                    } else {
                        card_date_check = false;
                    }
                    if (!card_date_check) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_expired));
                            }
                        });
                        return;
                    }
                }
            }
        }
        //读余额
        byte[] money_begin = GET_BALANCE;
        apduResult = mRfCard.rfExchangeAPDU(money_begin, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        // The first 4 reply bytes are a big-endian balance, e.g. 00 00 05 DC is 1500.
        int current_wallet_money = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(resApduData, 0, 4));

        //校验余额
        recharge_old_balance = Integer.parseInt(rechargeRecords.beforeBalance);

        // The amount is the 8 characters at positions 12 to 19 of otherInfo, read as a decimal
        // number. A shorter or non-numeric otherInfo throws here.
        cancelMoney = Integer.parseInt(rechargeRecords.otherInfo.substring(12, 20));
        // The cancel only goes ahead if nothing has touched the wallet since the recharge: the
        // card must hold exactly the old balance plus the recharged amount. For example,
        // beforeBalance 1000 and amount 500 require a card balance of 1500.
        if (current_wallet_money != recharge_old_balance + cancelMoney) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_amount_cannot));
                }
            });
            return;
        }
        //扣款初始化
        byte[] debit = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805001020B01"), BytesUtil.intToFourBytesOfBigEndian(cancelMoney), HexUtil.hexStringToBytes(rechargeRecords.PSAM), HexUtil.hexStringToBytes("0F"));
        apduResult = mRfCard.rfExchangeAPDU(debit, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        // Fixed layout of the debit-initialisation reply, which needs at least 15 bytes: bytes 4-5
        // are the card random number and bytes 11-14 are PRAPDU. Both feed the session key.
        byte[] apdu_04 = new byte[4];
        System.arraycopy(resApduData, 0, apdu_04, 0, 4);
        byte[] c_rancard = new byte[2];
        System.arraycopy(resApduData, 4, c_rancard, 0, 2);
        byte[] tac_offapdu = new byte[3];
        System.arraycopy(resApduData, 6, tac_offapdu, 0, 3);
        byte[] reserve_padding00 = new byte[2];
        System.arraycopy(resApduData, 9, reserve_padding00, 0, 2);
        byte[] PRAPDU = new byte[4];
        System.arraycopy(resApduData, 11, PRAPDU, 0, 4);
        //搞工作密钥
        byte[] xfKeyOri = root_xf_c;
        byte[] keyxf_e = ConsumeKey.getCourseKey(xfKeyOri, PRAPDU, c_rancard, HexUtil.hexStringToBytes("0000"));
        if (keyxf_e == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_process));
                }
            });
            return;
        }
        //算MAC1
        int fa_mac1_money = cancelMoney;
        // The amount goes into MAC1 as 4 big-endian bytes, e.g. 500 becomes 00 00 01 F4. It must
        // equal the amount sent in the debit initialisation.
        byte[] f_mac1_TradeNum = BytesUtil.intToFourBytesOfBigEndian(fa_mac1_money);
        byte[] f_TradeTypeTag_06 = HexUtil.hexStringToBytes("06");
        byte[] f_TerminalNum = HexUtil.hexStringToBytes(rechargeRecords.PSAM);
        // rechargeDate is taken once, so MAC1, the debit command, field 48 and the stored record
        // all carry the same time. Taking a new Date later would break that match.
        rechargeDate = new Date();
        String tradeTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        byte[] f_TerminalTime = HexUtil.hexStringToBytes(tradeTime);
        byte[] mac0Key = HexUtil.hexStringToBytes("0000000000000000");
        byte[] tach2 = ConsumeKey.getMac1(keyxf_e, f_mac1_TradeNum, f_TradeTypeTag_06, f_TerminalNum, f_TerminalTime, mac0Key);
        if (tach2 == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_mac1_pars));
                }
            });
            return;
        }

        //从钱包取钱
        int mac1off_offset = 0;


        // The length byte 0F counts 15 data bytes: 4 zero bytes, then 7 bytes of tradeTime (14
        // digits, yyyyMMddHHmmss), then the 4-byte MAC1. tach2 must therefore be exactly 4 bytes.
        byte[] mac1off = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805401000F"), HexUtil.hexStringToBytes("00000000"),
                HexUtil.hexStringToBytes(tradeTime), tach2);

        apduResult = mRfCard.rfExchangeAPDU(mac1off, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        // The first 4 bytes of the debit reply are kept as the TAC for field 48, the record and
        // the receipt.
        byte[] tachB1 = BytesUtil.subBytes(resApduData, mac1off_offset, 4);

        //比较余额
        byte[] queryBalance = HexUtil.hexStringToBytes("805C000204");
        apduResult = mRfCard.rfExchangeAPDU(queryBalance, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        int ques_current_money = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(resApduData, 0, 4));
        // After the debit the card must be back at the balance recorded before the recharge. If it
        // is not, nothing is counted or stored, even though the debit command has already
        // succeeded.
        if (ques_current_money != recharge_old_balance) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_fail));
                }
            });
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
            }
        });

        // Local totals are adjusted only after the card balance has been confirmed, and before the
        // online message is sent.
        current_total_recharge_money -= cancelMoney;
        ServerParamsManager.saveCurrentTotalRechargeMoney(this, user_name, current_total_recharge_money);
        ServerParamsManager.subRechargeBiShu(this);
        String oldTime = rechargeRecords.chargeDate;
        //联机记录处理
        ComIso8583 iso8583 = new ComIso8583(this);
        // Card serial and card ID are sent as ASCII hex text, with the ID in upper case. Counters
        // and amounts are BCD of widths 4 and 3 bytes.
        byte[] mesg48 = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.serialNum)).getBytes(),
                tradeSeq, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(revoationCardInfo.mCardType)),
                managerID, BcdUtil.intToBcd(RunParamsManager.count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.mCardId)).toUpperCase().getBytes(),
                HexUtil.hexStringToBytes("00000000"), BcdUtil.intToBcd(cancelMoney, 4),
                BcdUtil.intToBcd(ques_current_money, 4),
                HexUtil.hexStringToBytes(oldTime),
                HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                tachB1);
        // A failed online send is only logged. The card debit stands and the local record is still
        // written.
        try {
            iso8583.cancelRecharge(mesg48);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "撤销报文发送失败");
        }

        //记录更新
        rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecords.tranType = "1";

        rechargeRecords.jiSuanStatus = true;

        rechargeRecords.tac = HexUtil.bytesToHexString(tachB1);
        printTac = HexUtil.bytesToHexString(tachB1);
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecords);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new AlertDialog.Builder(RechargeCancelZ90Activity.this).setTitle(R.string.save_failed)
                            .setMessage(getString(R.string.revocation_save_fail))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
            });

        }

        mBeeper.beep(50);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // In the general version the balance used for printing is raised back by the cancelled
        // amount.
        if (AppUtil.isVersionGeneral()) {
            recharge_old_balance += cancelMoney;
        }
        preparePrint(1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                no_data.setVisibility(View.VISIBLE);
                no_data.setText(getString(R.string.revocation_no_record));
            }
        });
        // Both counters advance, but only the local count is persisted under the key "count".
        count++;
        RunParamsManager.count++;
        SharedPreferencesUtil.saveData(this, "count", count);
    }


}
