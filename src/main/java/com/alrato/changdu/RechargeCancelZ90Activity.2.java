package com.alrato.changdu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class RechargeCancelZ90Activity extends MyBaseLanDiApiActivity {

    TextView cardNo;
    TextView beforeBalance;
    private TextView no_data;
    private String printTac;
    private RechargeRecord rechargeRecords;
    private String mCardType;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    private String user_name;
    private Date rechargeDate;
    private byte[] pasm_no;
    private int cancelMoney;

    private RfCard mRfCard;
    private Beeper mBeeper;

    private byte[] mConsumeKey;

    private boolean reswipeCardisRechargeSuccess = false;

    private int testParams = 1;

    private int rechargeMoney = 0;

    private ProgressDialog progressDialog;

    private MAC2 mac2;

    private int current_total_recharge_money = 0;

    private byte[] managerID;
    private Date rechargeDateTemp;
    private String recharge_card_no = "";
    private String recharge_card_no_temp = "";
    private int recharge_old_balance = 0;
    private int count;

    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;

    byte[] blockData2Temp;
    byte[] blockData4Temp;
    byte[] blockData5Temp;
    byte[] blockData6Temp;
    byte[] blockData8Temp;
    byte[] blockData9Temp;
    byte[] blockData10Temp;
    byte[] blockData12Temp;
    byte[] blockData13Temp;
    byte[] blockData14Temp;
    byte[] blockData16Temp;
    byte[] blockData17Temp;
    byte[] blockData18Temp;
    byte[] blockData20Temp;
    byte[] blockData21Temp;
    byte[] blockData22Temp;
    byte[] blockData24Temp;
    byte[] blockData25Temp;


    private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();
    private ProgressDialog progressReChargeDialog;


    private void recharge_M1(byte[] block1Data) throws MainNewActivity.M1RechargeException {
        Log.d(TAG, "rechare_2  1  " + reswipeCardisRechargeSuccess);
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.fail_to_get_operator_account));
                    finish();
                }
            });
            throw new MainNewActivity.M1RechargeException("error");
        }
        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.revocation_fail));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] consumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        this.mConsumeKey = consumeKey;
        if (consumeKey == null) {
            cancelRecharge_M1(getString(R.string.revocation_fail));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 由block1的前4字节和前2字节拼成扇区1的key A
        byte[] key0a = new byte[6];
        System.arraycopy(block1Data, 0, key0a, 0, 4);
        System.arraycopy(block1Data, 0, key0a, 4, 2);
        try {
            byte[] block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(key0a), (byte) 0);
            byte[] block5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(key0a), (byte) 0);

            Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(block4));
            Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(block5));

            if (BytesUtil.isZero(block4) || BytesUtil.isZero(block5)) {
                cancelRecharge_M1(getString(R.string.invalid_card));
                throw new MainNewActivity.M1RechargeException("error");
            }

            byte[] cardStatus = new byte[2];
            System.arraycopy(block4, 11, cardStatus, 0, 2);
            if (cardStatus[0] == 0x02) {
                // 状态正常，继续
            } else if (cardStatus[0] == 0x01 || cardStatus[0] == 0x04) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new MainNewActivity.M1RechargeException("error");
            } else if (cardStatus[0] == 0x03) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new MainNewActivity.M1RechargeException("error");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new MainNewActivity.M1RechargeException("error");
            }

            // 读取卡片有效日期
            byte[] mValidDate = new byte[4];
            System.arraycopy(block5, 4, mValidDate, 0, 4);

            Log.d(TAG, "读取卡片有效日期:" + StringUtils.convertBytesToHex(mValidDate));
            SimpleDateFormat time = new SimpleDateFormat("", Locale.getDefault());
            String currentDate = time.format(new java.util.Date());

            String StartStopDate = HexUtil.bytesToHexString(mValidDate);

            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") && !AppUtil.isVersionGeneral() && ((currentDate.compareTo(StartStopDate)) > 0)) {
                cancelRecharge_M1(getString(R.string.card_expired));
                throw new MainNewActivity.M1RechargeException("" + StartStopDate);
            }


        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.invalid_card));
            throw new MainNewActivity.M1RechargeException("error");
        }
        if (reswipeCardisRechargeSuccess) {
            Log.d(TAG, "progressDialog.isShowing():" + progressDialog.isShowing());
            RechargeCancelZ90Activity.this.dismissDialog();
        }

        // 验证扇区0的块3
        new M1_CARD_PUBLIC_APP_INFO();
        byte[] b3 = StringUtils.convertHexToBytes("");
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, b3) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }

        // 读取块1
        byte[] cardTAC_A = new byte[4];
        byte[] cardHEAD_A = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, cardHEAD_A) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        System.arraycopy(cardHEAD_A, 8, cardTAC_A, 0, 4);
        BytesUtil.bcd2Str(cardTAC_A).getBytes();

        // 读取块2
        byte[] debitCode = new byte[8];
        byte[] cardHEAD_B = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 2, cardHEAD_B) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        System.arraycopy(cardHEAD_B, 0, debitCode, 0, 8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitCode));

        byte[] industry_code = new byte[8];
        System.arraycopy(cardHEAD_B, 8, industry_code, 0, 8);
        Log.d(TAG, "读取行业代码:" + StringUtils.convertBytesToHex(industry_code));
        byte[] ambump = BytesUtil.bcd2Str(industry_code).getBytes();

        // 验证扇区1的块7
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 读取块4 获取卡号
        byte[] cardNO = new byte[8];
        byte[] cardHEADB = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 4, cardHEADB) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        System.arraycopy(cardHEADB, 0, cardNO, 0, 8);

        recharge_card_no = StringUtils.convertBytesToHex(cardNO);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardNO));
        // 卡号
        byte[] card_NO = BytesUtil.bcd2Str(cardNO).getBytes();

        byte[] cardStatus = new byte[2];
        System.arraycopy(cardHEADB, 12, cardStatus, 0, 2);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardStatus));

        if (AppUtil.isVersionGeneral()) {
            if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.disable_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.driver_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        } else {
            if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.counting_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.staff_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        }

        // 验证扇区0的块3
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, b3) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 卡号后两位
        byte[] cardNONo = new byte[2];
        System.arraycopy(cardNO, 6, cardNONo, 0, 2);
        byte[] debitKeyA = new byte[4];
        byte[] debitKeyB = new byte[4];
        byte[] debit_key = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, debit_key) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        System.arraycopy(debit_key, 0, debitKeyA, 0, 4);
        System.arraycopy(debit_key, 4, debitKeyB, 0, 4);

        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitKeyA));
        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitKeyB));

        // 计算扇区2的key A
        byte[] debit_sector_0_key = new byte[1];
        System.arraycopy(debitKeyA, 0, debit_sector_0_key, 0, 1);

        byte[] sectorKeyA = ConsumeKey.getM1SensorKeyA(consumeKey, block1Data, cardNONo, debit_sector_0_key, new byte[]{0x02});
        if (sectorKeyA == null) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] keyA2 = new byte[6];
        System.arraycopy(sectorKeyA, 0, keyA2, 0, 6);

        byte[] block8;
        try {
            block8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            if (BytesUtil.isZero(block8)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new MainNewActivity.M1RechargeException("error");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d("block 8", HexUtil.bytesToHexString(block8));

        byte[] block9;
        try {
            block9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            if (BytesUtil.isZero(block9)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new MainNewActivity.M1RechargeException("error");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d("block 9", HexUtil.bytesToHexString(block9));

        byte[] tradingKey = new byte[2];
        System.arraycopy(block8, 10, tradingKey, 0, 2);
        byte[] tradingIndex = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(tradingKey) + 1);
        Log.d(TAG, BytesUtil.twoBytesOfBigEndianToInt(tradingKey) + "");
        byte[] money = new byte[4];
        System.arraycopy(block8, 2, money, 0, 4);
        Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(money) + "");

        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }


        String cardNO1 = "";
        if (!recharge_card_no.equals(rechargeRecords.cardNo)) {
            cancelRecharge_M1(getString(R.string.revocation_card_not));
            throw new MainNewActivity.M1RechargeException("error");
        }

        if (appInfoM1 != null && !BytesUtil.isZero(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))) {
            cardNO1 = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        } else if (recharge_card_no_temp != null && recharge_card_no_temp.length() > 0) {
            cardNO1 = recharge_card_no_temp;
        }

        if (cardNO1.length() > 0 && cardNO1.equals(recharge_card_no) && reswipeCardisRechargeSuccess) {
            Log.e(TAG, cardNO1 + "");
            Log.e(TAG, count + "");
            try {
                reRecharge_M1(block1Data);
                if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                    progressReChargeDialog.dismiss();
                }
            } catch (MainNewActivity.M1RechargeException e) {
                e.printStackTrace();
                throw new MainNewActivity.M1RechargeException(e.toString());
            }
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.e(TAG, cardNO1 + "");

        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            RechargeCancelZ90Activity.this.dismissDialog();
            throw new MainNewActivity.M1RechargeException("error");
        }

        byte[] money1 = new byte[4];
        byte[] bytes = new byte[4];
        System.arraycopy(block9, 0, money1, 0, 4);
        System.arraycopy(money1, 3, bytes, 0, 1);
        System.arraycopy(money1, 2, bytes, 1, 1);
        System.arraycopy(money1, 1, bytes, 2, 1);
        System.arraycopy(money1, 0, bytes, 3, 1);

        recharge_old_balance = BytesUtil.fourBytesOfLittleEndianToInt(money1);
        Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(money1) + "");

        byte[] block5 = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 5, block5) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(block5));

        byte[] track2 = new byte[4];
        System.arraycopy(BytesUtil.intToFourBytesOfBigEndian(rechargeMoney), 0, track2, 0, 4);

        byte[] terminal_number = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        //时间
        byte[] cardValidDate = new byte[8];
        System.arraycopy(block8, 12, cardValidDate, 0, 4);
        Log.d(TAG, HexUtil.bytesToHexString(cardValidDate));
        rechargeDate = new Date();
        rechargeDateTemp = (Date) rechargeDate.clone();
        //日期
        byte[] cardID = new byte[7];
        SimpleDateFormat times = new SimpleDateFormat("", Locale.getDefault());
        String currentDates = times.format(rechargeDate);
        System.arraycopy(HexUtil.hexStringToBytes(currentDates), 0, cardID, 0, 7);
        Log.d(TAG, currentDates);
        byte[] mac2_flage = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, mac2_flage, 0, 1);
        byte[] tran_sector = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, tran_sector, 0, 1);

        recharge_card_no_temp = StringUtils.convertBytesToHex(cardNO);
        ComIso8583 iso8583 = new ComIso8583(this);

        byte[] b_count = BcdUtil.intToBcd(count, 4);
        byte[] b_t_center_num = managerID;
        byte[] b_center_count = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
        byte[] amount = BcdUtil.intToBcd(this.rechargeMoney, 4);

        CardUtils cardUtils = CardUtils.getInstance();

        byte[] for9F28 = cardUtils.GET_FOR_9F28_M1(debitCode, industry_code, cardNO, cardStatus, debitKeyB, tradingIndex, money, bytes, track2, terminal_number, cardValidDate, cardID, mac2_flage);
        byte[] data = Field48Util.getMac2(card_NO, b_count, b_t_center_num, b_center_count, ambump, amount, for9F28,
                cardStatus, pasm_no, block1Data, mac2_flage, tran_sector);

        try {
            mac2 = iso8583.getMac2(data, 1);
        } catch (ComIso8583Exception e) {
            e.printStackTrace();
            if (e.getErrorEvent().equals("FIELD_39_9A")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                .setTitle(R.string.operator_error)
                                .setCancelable(false)
                                .setMessage(e.getMessage())
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        RechargeCancelZ90Activity.this.finish();
                                        startActivity(new Intent(RechargeCancelZ90Activity.this, WelcomeActivity.class));
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        RechargeCancelZ90Activity.this.finish();
                                        startActivity(new Intent(RechargeCancelZ90Activity.this, WelcomeActivity.class));
                                    }
                                }).show();
                    }
                });
                throw new MainNewActivity.M1RechargeException("error");
            } else if (e.getErrorEvent().equals("FIELD_34_31")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.failed_to_card_lock));
                    }
                });
                throw new MainNewActivity.M1RechargeException("error");
            }
            cancelRecharge_M1(e.getMessage());
            throw new MainNewActivity.M1RechargeException("error");
        }
        String castType1 = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (castType1.length() > 0) {
            mCardType = castType1;
        }
        if (RunParamsManager.consumeKey == null) {
            return;
        }
        this.mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (this.mConsumeKey == null) {
            return;
        }

        byte[] sectorNum = new byte[1];
        System.arraycopy(debitKeyB, 0, sectorNum, 0, 1);

        byte[] mac2mac2 = this.mac2.mac2;

        StringUtils.convertHexToBytes("");
        byte[] sectorKeyB0 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x00});
        byte[] keyB0 = new byte[6];
        System.arraycopy(sectorKeyB0, 0, keyB0, 0, 6);

        byte[] sectorKeyB1 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x01});
        byte[] keyB1 = new byte[6];
        System.arraycopy(sectorKeyB1, 0, keyB1, 0, 6);

        byte[] sectorKeyB2 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x02});
        byte[] keyB2 = new byte[6];
        System.arraycopy(sectorKeyB2, 0, keyB2, 0, 6);

        byte[] sectorKeyB3 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x03});
        byte[] keyB3 = new byte[6];
        System.arraycopy(sectorKeyB3, 0, keyB3, 0, 6);

        byte[] sectorKeyB6 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x06});
        byte[] keyB6 = new byte[6];
        System.arraycopy(sectorKeyB6, 0, keyB6, 0, 6);

        if (testParams != 0) {
            byte[] block2;
            byte[] block4;
            byte[] block5_1;
            byte[] block6_0;
            byte[] block8_2;
            byte[] block9_2;
            byte[] block10_2;
            byte[] block12_3;
            byte[] block13_3;
            byte[] block14_3;
            byte[] block16_4;
            byte[] block17_4;
            byte[] block18_4;
            byte[] block20_5;
            byte[] block21_5;
            byte[] block22_5;
            byte[] block24_6;
            byte[] block25_6;
            // 读块2
            try {
                block2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyB0), (byte) 0x01);
                Log.d("block 2", HexUtil.bytesToHexString(block2));

                // 读块4
                block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 4", HexUtil.bytesToHexString(block4));

                // 读块5
                block5_1 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 5", HexUtil.bytesToHexString(block5_1));

                // 读块6
                block6_0 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 6", HexUtil.bytesToHexString(block6_0));

                // 读块8
                block8_2 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 8", HexUtil.bytesToHexString(block8_2));

                // 读块9
                block9_2 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 9", HexUtil.bytesToHexString(block9_2));

                // 读块10
                block10_2 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 10", HexUtil.bytesToHexString(block10_2));

                // 读块12
                block12_3 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 12", HexUtil.bytesToHexString(block12_3));

                // 读块13
                block13_3 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 13", HexUtil.bytesToHexString(block13_3));

                // 读块14
                block14_3 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 14", HexUtil.bytesToHexString(block14_3));

                // 读块16
                block16_4 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 16", HexUtil.bytesToHexString(block16_4));

                // 读块17
                block17_4 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 17", HexUtil.bytesToHexString(block17_4));

                // 读块18
                block18_4 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 18", HexUtil.bytesToHexString(block18_4));

                // 读块20
                block20_5 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 20", HexUtil.bytesToHexString(block20_5));

                // 读块21
                block21_5 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 21", HexUtil.bytesToHexString(block21_5));

                // 读块22
                block22_5 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 22", HexUtil.bytesToHexString(block22_5));

                // 读块24
                block24_6 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01);
                Log.d("block 24", HexUtil.bytesToHexString(block24_6));

                // 读块25
                block25_6 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01);
                Log.d("block 25", HexUtil.bytesToHexString(block25_6));

                if (BytesUtil.isZero(block2) || BytesUtil.isZero(block4) || BytesUtil.isZero(block5_1) || BytesUtil.isZero(block8_2) || BytesUtil.isZero(block9_2) || BytesUtil.isZero(block10_2) || BytesUtil.isZero(block24_6) || BytesUtil.isZero(block25_6)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException("");
                }
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }

            Log.e("", "");
            blockData2Temp = new byte[block2.length];
            blockData4Temp = new byte[block2.length];
            blockData5Temp = new byte[block2.length];
            blockData6Temp = new byte[block2.length];
            blockData8Temp = new byte[block2.length];
            blockData9Temp = new byte[block2.length];
            blockData10Temp = new byte[block2.length];
            blockData12Temp = new byte[block2.length];
            blockData13Temp = new byte[block2.length];
            blockData14Temp = new byte[block2.length];
            blockData16Temp = new byte[block2.length];
            blockData17Temp = new byte[block2.length];
            blockData18Temp = new byte[block2.length];
            blockData20Temp = new byte[block2.length];
            blockData21Temp = new byte[block2.length];
            blockData22Temp = new byte[block2.length];
            blockData24Temp = new byte[block2.length];
            blockData25Temp = new byte[block2.length];
            System.arraycopy(block2, 0, blockData2Temp, 0, block2.length);
            System.arraycopy(block4, 0, blockData4Temp, 0, block4.length);
            System.arraycopy(block5_1, 0, blockData5Temp, 0, block5_1.length);
            System.arraycopy(block6_0, 0, blockData6Temp, 0, block6_0.length);
            System.arraycopy(block8_2, 0, blockData8Temp, 0, block8_2.length);
            System.arraycopy(block9_2, 0, blockData9Temp, 0, block9_2.length);
            System.arraycopy(block10_2, 0, blockData10Temp, 0, block10_2.length);
            System.arraycopy(block12_3, 0, blockData12Temp, 0, block12_3.length);
            System.arraycopy(block13_3, 0, blockData13Temp, 0, block13_3.length);
            System.arraycopy(block14_3, 0, blockData14Temp, 0, block14_3.length);
            System.arraycopy(block16_4, 0, blockData16Temp, 0, block16_4.length);
            System.arraycopy(block17_4, 0, blockData17Temp, 0, block17_4.length);
            System.arraycopy(block18_4, 0, blockData18Temp, 0, block18_4.length);
            System.arraycopy(block20_5, 0, blockData20Temp, 0, block20_5.length);
            System.arraycopy(block21_5, 0, blockData21Temp, 0, block21_5.length);
            System.arraycopy(block22_5, 0, blockData22Temp, 0, block22_5.length);
            System.arraycopy(block24_6, 0, blockData24Temp, 0, block24_6.length);
            System.arraycopy(block25_6, 0, blockData25Temp, 0, block25_6.length);

            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            byte[] bytes1 = BytesUtil.concatArrays(block2, block4, block5_1, block6_0, block8_2, block9_2, block10_2, block24_6, block25_6, block12_3, block13_3, block14_3, block16_4, block17_4, block18_4, block20_5, block21_5, block22_5);
            appInfoM1.putData(bytes1);
            appInfoM1Temp.putData(bytes1);

            int money_l = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyNew = Integer.valueOf(rechargeRecords.beforeBalance);
            if (money_l != rechargeMoney + moneyNew) {
                cancelRecharge_M1(getString(R.string.revocation_amount_cannot));
                throw new MainNewActivity.M1RechargeException("");
            }
            recharge_old_balance = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            Log.d(TAG, recharge_old_balance + "");
            boolean insUsePurse = validWalletMoney(appInfoM1, false);
            boolean insLock = validWalletMoney(appInfoM1, true);
            if (!insUsePurse && !insLock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_error));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException("error");
            }

            if (!Arrays.equals(block9_2, block10_2)) {
                int money1_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
                int money2_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));

            }

            byte logCount = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
            Log.d(TAG, logCount + "");

            String TestSharedStringCardClient1 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "", "");
            M1_CARD_PUBLIC_APP_INFO m1_card_public_app_info_recharge = new M1_CARD_PUBLIC_APP_INFO();
            m1_card_public_app_info_recharge.putData(HexUtil.hexStringToBytes(TestSharedStringCardClient1));
            Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.money)));

            int logNumber = 0;
            if (logCount < 0x09) {
                logNumber = logCount + 1;
            } else {
                logNumber = 1;
            }
            Log.d(TAG, logNumber + "");

            Log.d(TAG, HexUtil.bytesToHexString(block5_1));
            byte[] terminalCode = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
            writeBytes(block5_1, terminalCode, 12, 4);
            Log.d(TAG, HexUtil.bytesToHexString(block5_1));

            Log.d(TAG, HexUtil.bytesToHexString(block6_0));

            SimpleDateFormat rechargeDateFormat = new SimpleDateFormat("", Locale.getDefault());
            String oldRechargeDate = rechargeDateFormat.format(rechargeDate);

            Log.d(TAG, HexUtil.bytesToHexString(block6_0));

            Log.d(TAG, HexUtil.bytesToHexString(block8_2));

            Log.d(TAG, HexUtil.bytesToHexString(block8_2));

            Log.d(TAG, HexUtil.bytesToHexString(block9_2));
            byte[] newBalanceBytes = BytesUtil.intToFourBytesOfLittleEndian(moneyNew);

            writeBytes(block9_2, newBalanceBytes, 0, 4);
            byte[] bytes1y = BytesUtil.intToFourBytesOfLittleEndian(~moneyNew);
            writeBytes(block9_2, bytes1y, 4, 4);
            boolean b = compareMoney(newBalanceBytes, bytes1y);
            writeBytes(block9_2, newBalanceBytes, 8, 4);
            Log.d(TAG, HexUtil.bytesToHexString(block9_2));

            Log.d(TAG, HexUtil.bytesToHexString(block10_2));

            writeBytes(block10_2, block9_2, 0, 16);

            Log.d(TAG, HexUtil.bytesToHexString(block10_2));

            byte[] logContent = new byte[16];
            System.arraycopy(HexUtil.hexStringToBytes(oldRechargeDate.substring(4, 12)), 0, logContent, 0, 4);
            System.arraycopy(BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.newMoney))), 0, logContent, 4, 4);
            System.arraycopy(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.rechargeMoney), 0, logContent, 8, 3);
            System.arraycopy(new byte[]{(byte) 0x02}, 0, logContent, 11, 1);
            System.arraycopy(terminalCode, 0, logContent, 12, 4);
            Log.d(TAG, HexUtil.bytesToHexString(logContent));

            byte[] sector = new byte[1];
            switch (logNumber) {
                case 1:
                    Log.d(TAG, HexUtil.bytesToHexString(block12_3));
                    writeBytes(block12_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block12_3));
                    System.arraycopy(new byte[]{(byte) 0x01}, 0, sector, 0, 1);
                    break;
                case 2:
                    Log.d(TAG, HexUtil.bytesToHexString(block13_3));
                    writeBytes(block13_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block13_3));
                    System.arraycopy(new byte[]{(byte) 0x02}, 0, sector, 0, 1);
                    break;
                case 3:
                    Log.d(TAG, HexUtil.bytesToHexString(block14_3));
                    writeBytes(block14_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block14_3));
                    System.arraycopy(new byte[]{(byte) 0x03}, 0, sector, 0, 1);
                    break;
                case 4:
                    Log.d(TAG, HexUtil.bytesToHexString(block16_4));
                    writeBytes(block16_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block16_4));
                    System.arraycopy(new byte[]{(byte) 0x04}, 0, sector, 0, 1);
                    break;
                case 5:
                    Log.d(TAG, HexUtil.bytesToHexString(block17_4));
                    writeBytes(block17_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block17_4));
                    System.arraycopy(new byte[]{(byte) 0x05}, 0, sector, 0, 1);
                    break;
                case 6:
                    Log.d(TAG, HexUtil.bytesToHexString(block18_4));
                    writeBytes(block18_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block18_4));
                    System.arraycopy(new byte[]{(byte) 0x06}, 0, sector, 0, 1);
                    break;
                case 7:
                    Log.d(TAG, HexUtil.bytesToHexString(block20_5));
                    writeBytes(block20_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block20_5));
                    System.arraycopy(new byte[]{(byte) 0x07}, 0, sector, 0, 1);
                    break;
                case 8:
                    Log.d(TAG, HexUtil.bytesToHexString(block21_5));
                    writeBytes(block21_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block21_5));
                    System.arraycopy(new byte[]{(byte) 0x08}, 0, sector, 0, 1);
                    break;
                case 9:
                    Log.d(TAG, HexUtil.bytesToHexString(block22_5));
                    writeBytes(block22_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block22_5));
                    System.arraycopy(new byte[]{(byte) 0x09}, 0, sector, 0, 1);
                    break;
            }

            Log.d(TAG, HexUtil.bytesToHexString(block24_6));
            writeBytes(block24_6, sector, 0, 1);
            int AllofRechargeCount = BytesUtil.twoBytesOfBigEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.releaseCount));
            int nextAllofRechargeCount = AllofRechargeCount + 1;
            byte[] next_m_allRechargeCount = BytesUtil.intToTwoBytesOfBigEndian(nextAllofRechargeCount);
            writeBytes(block24_6, next_m_allRechargeCount, 1, 2);

            writeBytes(block24_6, new byte[]{(byte) 0x01}, 3, 1);
            byte[] xor = new byte[]{(byte) (block24_6[0] ^ block24_6[1] ^ block24_6[2] ^ block24_6[3] ^ block24_6[4] ^ block24_6[5] ^ block24_6[6] ^ block24_6[7] ^ block24_6[8] ^ block24_6[9] ^ block24_6[10] ^ block24_6[11] ^ block24_6[12] ^ block24_6[13] ^ block24_6[14] ^ block24_6[15])};
            writeBytes(block24_6, xor, 15, 1);
            Log.d(TAG, HexUtil.bytesToHexString(block24_6));

            Log.d(TAG, HexUtil.bytesToHexString(block25_6));
            writeBytes(block25_6, block24_6, 0, 16);

            Log.d(TAG, HexUtil.bytesToHexString(block25_6));

            //更新数据
            new M1_CARD_PUBLIC_APP_INFO();
            byte[] bytes2 = BytesUtil.concatArrays(block2, block4, block5_1, block6_0, block8_2, block9_2, block10_2, block24_6, block25_6, block12_3, block13_3, block14_3, block16_4, block17_4, block18_4, block20_5, block21_5, block22_5);
            appInfoM1.putData(bytes2);

            String s = HexUtil.bytesToHexString(bytes2);
            SharedPreferencesUtil.saveData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "", s);
            String TestSharedStringCardClient1_after = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "", "");
            M1_CARD_PUBLIC_APP_INFO m1_card_public_app_info_recharge_after = new M1_CARD_PUBLIC_APP_INFO();
            m1_card_public_app_info_recharge.putData(HexUtil.hexStringToBytes(TestSharedStringCardClient1_after));
            Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge_after.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge_after.money)));

            Log.d(TAG, "" + current_total_recharge_money + "" + this.cancelMoney + " 加宽后余额：" + (current_total_recharge_money - this.cancelMoney));
            try {
                M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block24_6);
                M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block25_6);
                M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01, block5_1);
                M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01, block6_0);
                M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block8_2);
                M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block9_2);
                M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block10_2);

                switch (logNumber) {
                    case 1:
                        // 块 12
                        M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block12_3);
                        break;
                    case 2:
                        // 块 13
                        M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block13_3);
                        break;
                    case 3:
                        // 块 14
                        M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block14_3);
                        break;
                    case 4:
                        // 块 16
                        M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block16_4);
                        break;
                    case 5:
                        // 块 17
                        M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block17_4);
                        break;
                    case 6:
                        // 块 18
                        M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block18_4);
                        break;
                    case 7:
                        // 块 20
                        M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block20_5);
                        break;
                    case 8:
                        // 块 21
                        M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block21_5);
                        break;
                    case 9:
                        // 块 22
                        M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block22_5);
                        break;
                }
                writeBytes(block24_6, new byte[]{(byte) 0x02}, 3, 1);
                M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block24_6);
                System.arraycopy(block24_6, 0, block25_6, 0, 16);
                M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block25_6);
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                RechargeCancelZ90Activity.this.dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }

            if (testParams != 0) {
                // 读块9
                byte[] block6_1;
                try {
                    block6_1 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                    if (BytesUtil.isZero(block6_1)) {
                        cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                        reswipeCardisRechargeSuccess = true;
                        throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
                    }
                } catch (M1CardUtils.M1OperationException e) {
                    e.printStackTrace();
                    RechargeCancelZ90Activity.this.dismissDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException(e.toString());
                }

                Log.d(TAG, "读取block: 6:" + StringUtils.convertBytesToHex(block6_1));
                byte[] deposit = new byte[4];
                System.arraycopy(block6_1, 12, deposit, 0, 3);
                Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(deposit) + "");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
                    }
                });
                cancelMoney = BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.rechargeMoney));

                this.current_total_recharge_money = current_total_recharge_money - cancelMoney;
                ServerParamsManager.saveCurrentTotalRechargeMoney(RechargeCancelZ90Activity.this, user_name, current_total_recharge_money);
                ServerParamsManager.subRechargeBiShu(this);

                String oldRechargeDate1 = rechargeRecords.chargeDate;

                byte[] bytes3 = BytesUtil.intToFourBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(next_m_allRechargeCount));
                Log.e(TAG, "充值时的日期时间:" + oldRechargeDate1);
                Log.e(TAG, "撤销交易日期时间:" + rechargeDateFormat.format(rechargeDate));
                Log.e(TAG, "重刷充值1上报记录serialNum:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)) + "\n" +
                        "mCardType" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)) + "" + BytesUtil.twoBytesOfBigEndianToInt(next_m_allRechargeCount) + "" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase() + "" +
                        "count" + count + "\n" +
                        "center_count" + RunParamsManager.center_count + "" + user_name + "\n" + "cancelMoney:" + cancelMoney + "\n" + "moneyNew:" + moneyNew + "\n" + "oldRechargeDate:" + oldRechargeDate1 + "\n" + "rechargeDate:" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "");

                byte[] data1 = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes(), block1Data, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)), managerID, BcdUtil.intToBcd(count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3), HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes(), HexUtil.hexStringToBytes("00000000"), BcdUtil.intToBcd(cancelMoney, 4), BcdUtil.intToBcd(moneyNew, 4), HexUtil.hexStringToBytes(oldRechargeDate1), HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)), bytes3);
                try {
                    iso8583.cancelRecharge(data1);
                } catch (ComIso8583Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "撤销报文发送失败");
                }
                rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
                rechargeRecords.tranType = "";
                rechargeRecords.jiSuanStatus = true;
                String tac = HexUtil.bytesToHexString(bytes3);
                rechargeRecords.tac = tac;
                printTac = tac;


                try {
                    rechargeRecordDaoUtils.insertData(rechargeRecords);
                } catch (SQLException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                    .setTitle(R.string.save_failed)
                                    .setMessage(getString(R.string.revocation_save_fail))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                preparePrint(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        no_data.setVisibility(View.VISIBLE);
                        no_data.setText(getString(R.string.revocation_no_record));
                    }
                });
            } else {
                dismissDialog();
                testParams++;
                reswipeCardisRechargeSuccess = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
            }
        } else {
            dismissDialog();
            testParams++;
            reswipeCardisRechargeSuccess = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
        }
    }

}
