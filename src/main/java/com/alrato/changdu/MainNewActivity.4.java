package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.MoneyUtil;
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

public class MainNewActivity extends MyBaseLanDiApiActivity {
    private static final String TAG = MainNewActivity.class.getSimpleName();
    private ServerParams serverParams = new ServerParams();

    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;
    private MAC2 mac2;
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

    private Beeper mBeeper;
    private RfCard mRfCard;
    private int rechargeMoney;
    private byte[] pasm_no;
    private int cardRechargeCount_int;

    public static class M1RechargeException extends Exception {
        private static final long serialVersionUID = 1L;

        public M1RechargeException(String message) {
            super(message);
        }
    }

    private String printTac;
    private Date rechargeDate;
    private Date rechargeDateTemp;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    private String mCardType;
    private String user_name;
    //管理员账号的byte[]
    private byte[] managerID;
    private ProgressDialog progressDialog;
    private ProgressDialog progressReChargeDialog;
    private String recharge_card_no = "";
    private String recharge_card_no_temp = "";
    private boolean reswipeCardisRechargeSuccess;//重刷充值是否成功
    private int recharge_old_balance = 0;

    private TextView textAmount;

    // 重刷充值：用缓存的或重新读出的块数据再次写卡，保存充值记录并上报确认
    private boolean reRecharge_M1(byte[] csn) throws M1RechargeException {
        //操作员账号(自使用)
        byte[] operatorId = new byte[4];
        byte[] operatorIdTemp = new byte[4];
        try {
            //设置为自己的manager userName
            String userName = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (!userName.isEmpty()) {
                byte[] userNameBytes = userName.getBytes();
                System.arraycopy(userNameBytes, 0, operatorIdTemp, 0, 3);
                byte[] padding = new byte[]{0};
                System.arraycopy(padding, 0, operatorIdTemp, 3, 1);
                System.arraycopy(operatorIdTemp, 0, operatorId, 0, 4);
                System.arraycopy(userNameBytes, 0, managerID, 0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new M1RechargeException("重刷失败");
        }

        String cardType = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (cardType.length() > 0) {
            mCardType = cardType;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        byte[] passWordMy = new byte[6];
        System.arraycopy(csn, 0, passWordMy, 0, 4);
        byte[] pwd3 = new byte[2];
        System.arraycopy(csn, 0, pwd3, 0, 2);
        System.arraycopy(pwd3, 0, passWordMy, 4, 2);

        byte[] keyA = mac2.mac2;
        int ret = mRfCard.m1VerifyKey((byte) 7, (byte) 0, passWordMy);
        if (ret != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }

        byte[] cardNo = new byte[8];
        byte[] cardNoBlock = new byte[16];
        ret = mRfCard.m1ReadBlock((byte) 4, cardNoBlock);
        if (ret == 0) {
            System.arraycopy(cardNoBlock, 0, cardNo, 0, 8);
            recharge_card_no = StringUtils.convertBytesToHex(cardNo);
            Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(cardNo));
        } else {
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }
        BytesUtil.bcd2Str(cardNo).getBytes();

        byte[] pwd_zero = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        ret = mRfCard.m1VerifyKey((byte) 3, (byte) 0, pwd_zero);
        if (ret != 0) {
            Log.d(TAG, "M1卡第0分区验证失败");
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }

        //卡号末两字节，参与计算分区keyB
        byte[] cardNoSuffix = new byte[2];
        System.arraycopy(cardNo, 6, cardNoSuffix, 0, 2);
        //keyA认证码，KeyB认证码
        byte[] key_A_certification = new byte[4];
        byte[] key_B_certification = new byte[4];
        byte[] block_1 = new byte[16];
        ret = mRfCard.m1ReadBlock((byte) 1, block_1);
        if (ret == 0) {
            System.arraycopy(block_1, 0, key_A_certification, 0, 4);
            System.arraycopy(block_1, 4, key_B_certification, 0, 4);
            Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(key_A_certification));
            Log.d(TAG, "读取KeyB认证码:" + StringUtils.convertBytesToHex(key_B_certification));
        } else {
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }
        byte[] dataForKeyB = new byte[1];
        System.arraycopy(key_B_certification, 0, dataForKeyB, 0, 1);
        pwd_zero = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        byte[] block0KeyB = new byte[6];
        byte[] block0KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 0});
        System.arraycopy(block0KeyData, 0, block0KeyB, 0, 6);
        Log.d(TAG, "读取分区0keyB");
        byte[] block1KeyB = new byte[6];
        byte[] block1KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 1});
        System.arraycopy(block1KeyData, 0, block1KeyB, 0, 6);
        Log.d(TAG, "读取分区1keyB");
        byte[] block2KeyB = new byte[6];
        byte[] block2KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 2});
        System.arraycopy(block2KeyData, 0, block2KeyB, 0, 6);
        Log.d(TAG, "读取分区2keyB");
        byte[] block3KeyB = new byte[6];
        byte[] block3KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 3});
        System.arraycopy(block3KeyData, 0, block3KeyB, 0, 6);
        Log.d(TAG, "读取分区3keyB");
        byte[] block6KeyB = new byte[6];
        byte[] block6KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 6});
        System.arraycopy(block6KeyData, 0, block6KeyB, 0, 6);
        Log.d(TAG, "读取分区6keyB");

        byte[] block_2;
        byte[] block_4;
        byte[] block_5;
        byte[] block_6;
        byte[] block_8;
        byte[] block_9;
        byte[] block_10;
        byte[] block_12;
        byte[] block_13;
        byte[] block_14;
        byte[] block_16;
        byte[] block_17;
        byte[] block_18;
        byte[] block_20;
        byte[] block_21;
        byte[] block_22;
        byte[] block_24;
        byte[] block_25;
        if (BytesUtil.isZero(blockData2Temp)) {
            Log.e(TAG, "重刷充值1未缓存");
            if (mac2.mac2 == null) {
                throw new M1RechargeException("重刷失败");
            }
            try {
                block_2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(block0KeyB), (byte) 1);
                Log.d("block 2", HexUtil.bytesToHexString(block_2));
                block_4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 4", HexUtil.bytesToHexString(block_4));
                block_5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 5", HexUtil.bytesToHexString(block_5));
                block_6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 6", HexUtil.bytesToHexString(block_6));
                block_8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 8", HexUtil.bytesToHexString(block_8));
                block_9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 9", HexUtil.bytesToHexString(block_9));
                block_10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 10", HexUtil.bytesToHexString(block_10));
                block_12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 12", HexUtil.bytesToHexString(block_12));
                block_13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 13", HexUtil.bytesToHexString(block_13));
                block_14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 14", HexUtil.bytesToHexString(block_14));
                block_16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 16", HexUtil.bytesToHexString(block_16));
                block_17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 17", HexUtil.bytesToHexString(block_17));
                block_18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 18", HexUtil.bytesToHexString(block_18));
                block_20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 20", HexUtil.bytesToHexString(block_20));
                block_21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 21", HexUtil.bytesToHexString(block_21));
                block_22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 22", HexUtil.bytesToHexString(block_22));
                block_24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1);
                Log.d("block 24", HexUtil.bytesToHexString(block_24));
                block_25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1);
                Log.d("block 25", HexUtil.bytesToHexString(block_25));
                if (BytesUtil.isZero(block_2) || BytesUtil.isZero(block_4) || BytesUtil.isZero(block_5) ||
                        BytesUtil.isZero(block_8) || BytesUtil.isZero(block_9) || BytesUtil.isZero(block_10) ||
                        BytesUtil.isZero(block_24) || BytesUtil.isZero(block_25)) {
                    RunParamsManager.count--;
                    runOnUiThread(() -> {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new M1RechargeException("读卡异常");
                }
            } catch (M1CardUtils.M1OperationException e) {
                RunParamsManager.count--;
                e.printStackTrace();
                dismissDialog();
                runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException(e.toString());
            }
            blockData2Temp = new byte[block_2.length];
            blockData4Temp = new byte[block_2.length];
            blockData5Temp = new byte[block_2.length];
            blockData6Temp = new byte[block_2.length];
            blockData8Temp = new byte[block_2.length];
            blockData9Temp = new byte[block_2.length];
            blockData10Temp = new byte[block_2.length];
            blockData12Temp = new byte[block_2.length];
            blockData13Temp = new byte[block_2.length];
            blockData14Temp = new byte[block_2.length];
            blockData16Temp = new byte[block_2.length];
            blockData17Temp = new byte[block_2.length];
            blockData18Temp = new byte[block_2.length];
            blockData20Temp = new byte[block_2.length];
            blockData21Temp = new byte[block_2.length];
            blockData22Temp = new byte[block_2.length];
            blockData24Temp = new byte[block_2.length];
            blockData25Temp = new byte[block_2.length];
            System.arraycopy(block_2, 0, blockData2Temp, 0, block_2.length);
            System.arraycopy(block_4, 0, blockData4Temp, 0, block_4.length);
            System.arraycopy(block_5, 0, blockData5Temp, 0, block_5.length);
            System.arraycopy(block_6, 0, blockData6Temp, 0, block_6.length);
            System.arraycopy(block_8, 0, blockData8Temp, 0, block_8.length);
            System.arraycopy(block_9, 0, blockData9Temp, 0, block_9.length);
            System.arraycopy(block_10, 0, blockData10Temp, 0, block_10.length);
            System.arraycopy(block_12, 0, blockData12Temp, 0, block_12.length);
            System.arraycopy(block_13, 0, blockData13Temp, 0, block_13.length);
            System.arraycopy(block_14, 0, blockData14Temp, 0, block_14.length);
            System.arraycopy(block_16, 0, blockData16Temp, 0, block_16.length);
            System.arraycopy(block_17, 0, blockData17Temp, 0, block_17.length);
            System.arraycopy(block_18, 0, blockData18Temp, 0, block_18.length);
            System.arraycopy(block_20, 0, blockData20Temp, 0, block_20.length);
            System.arraycopy(block_21, 0, blockData21Temp, 0, block_21.length);
            System.arraycopy(block_22, 0, blockData22Temp, 0, block_22.length);
            System.arraycopy(block_24, 0, blockData24Temp, 0, block_24.length);
            System.arraycopy(block_25, 0, blockData25Temp, 0, block_25.length);

            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            byte[] data = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);

            appInfoM1.putData(data);
            appInfoM1Temp.putData(data);
        } else {
            Log.e(TAG, "重刷充值1有缓存");
            block_2 = new byte[blockData2Temp.length];
            block_4 = new byte[this.blockData4Temp.length];
            block_5 = new byte[this.blockData5Temp.length];
            block_6 = new byte[this.blockData6Temp.length];
            block_8 = new byte[this.blockData8Temp.length];
            block_9 = new byte[this.blockData9Temp.length];
            block_10 = new byte[this.blockData10Temp.length];
            block_12 = new byte[this.blockData12Temp.length];
            block_13 = new byte[this.blockData13Temp.length];
            block_14 = new byte[this.blockData14Temp.length];
            block_16 = new byte[this.blockData16Temp.length];
            block_17 = new byte[this.blockData17Temp.length];
            block_18 = new byte[this.blockData18Temp.length];
            block_20 = new byte[this.blockData20Temp.length];
            block_21 = new byte[this.blockData21Temp.length];
            block_22 = new byte[this.blockData22Temp.length];
            block_24 = new byte[this.blockData24Temp.length];
            block_25 = new byte[this.blockData25Temp.length];
            System.arraycopy(blockData2Temp, 0, block_2, 0, blockData2Temp.length);
            System.arraycopy(blockData4Temp, 0, block_4, 0, blockData4Temp.length);
            System.arraycopy(blockData5Temp, 0, block_5, 0, blockData5Temp.length);
            System.arraycopy(blockData6Temp, 0, block_6, 0, blockData6Temp.length);
            System.arraycopy(blockData8Temp, 0, block_8, 0, blockData8Temp.length);
            System.arraycopy(blockData9Temp, 0, block_9, 0, blockData9Temp.length);
            System.arraycopy(blockData10Temp, 0, block_10, 0, blockData10Temp.length);
            System.arraycopy(blockData12Temp, 0, block_12, 0, blockData12Temp.length);
            System.arraycopy(blockData13Temp, 0, block_13, 0, blockData13Temp.length);
            System.arraycopy(blockData14Temp, 0, block_14, 0, blockData14Temp.length);
            System.arraycopy(blockData16Temp, 0, block_16, 0, blockData16Temp.length);
            System.arraycopy(blockData17Temp, 0, block_17, 0, blockData17Temp.length);
            System.arraycopy(blockData18Temp, 0, block_18, 0, blockData18Temp.length);
            System.arraycopy(blockData20Temp, 0, block_20, 0, blockData20Temp.length);
            System.arraycopy(blockData21Temp, 0, block_21, 0, blockData21Temp.length);
            System.arraycopy(blockData22Temp, 0, block_22, 0, blockData22Temp.length);
            System.arraycopy(blockData24Temp, 0, block_24, 0, blockData24Temp.length);
            System.arraycopy(blockData25Temp, 0, block_25, 0, blockData25Temp.length);
        }
        byte[] blockData = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);
        appInfoM1.putData(blockData);
        rechargeDate = (Date) rechargeDateTemp.clone();
        boolean isValidWalletMoney_A = validWalletMoney(appInfoM1, false);
        boolean isValidWalletMoney_B = validWalletMoney(appInfoM1, true);
        if (!isValidWalletMoney_A && !isValidWalletMoney_B) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_error));
            });
            throw new M1RechargeException("重刷失败");
        }
        if (!Arrays.equals(block_9, block_10)) {
            int moneyTemp_1 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyTemp_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        if (currentDate.compareTo(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate))) > 0) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
            });
            throw new M1RechargeException("重刷失败");
        }
        if ((BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money)) + rechargeMoney) > serverParams.cardMaxBalance) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                String s = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.prompt)
                        .setMessage(s)
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show();
            });
            throw new M1RechargeException("重刷失败");
        }
        if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] != (byte) 0x02) {
            RunParamsManager.count--;
            if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x01 || StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x04) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new M1RechargeException("重刷失败");
            } else if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x03) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("重刷失败");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("重刷失败");
            }
        }
        byte logRecode = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "修改前 计算充值记录位置:" + logRecode);
        int logRecode_int;
        if (logRecode < (byte) 0x09) {
            logRecode_int = logRecode + 1;
        } else {
            logRecode_int = 1;
        }
        Log.d(TAG, "修改后 计算充值记录位置:" + logRecode_int);
        Log.d(TAG, "修改前 block5:" + HexUtil.bytesToHexString(block_5));
        byte[] terminal_no = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        writeBytes(block_5, terminal_no, 12, 4);
        Log.d(TAG, "修改后 block5:" + HexUtil.bytesToHexString(block_5));

        Log.d(TAG, "修改前 block6:" + HexUtil.bytesToHexString(block_6));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String dateString = simpleDateFormat.format(rechargeDate);
        writeBytes(block_6, HexUtil.hexStringToBytes(dateString), 0, 6);
        byte[] txAfterAmount = BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)));
        writeBytes(block_6, txAfterAmount, 6, 3);
        byte[] txBeforeDeposit = BytesUtil.intToThreeBytesOfLittleEndian(rechargeMoney);
        writeBytes(block_6, txBeforeDeposit, 9, 3);
        byte[] txAfterDeposit = BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)) + rechargeMoney);
        writeBytes(block_6, txAfterDeposit, 12, 3);
        Log.d(TAG, "修改后 block6:" + HexUtil.bytesToHexString(block_6));

        //累计充值 充值次数 操作员
        Log.d(TAG, "修改前 block8:" + HexUtil.bytesToHexString(block_8));
        byte[] total_money = StructUtil.Unsigned8ToBytes(appInfoM1.totalRecharge);
        byte[] total_money_byte = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.fourBytesOfLittleEndianToInt(total_money) + rechargeMoney);
        writeBytes(block_8, total_money_byte, 2, 4);
        byte[] rechargeCount = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeCount);
        int rechargeCount_int = BytesUtil.twoBytesOfBigEndianToInt(rechargeCount) + 1;
        byte[] rechargeCount_byte = BytesUtil.intToTwoBytesOfBigEndian(rechargeCount_int);
        writeBytes(block_8, rechargeCount_byte, 10, 2);
        cardRechargeCount_int = rechargeCount_int;
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                finish();
            });
            throw new M1RechargeException("重刷失败");
        }
        writeBytes(block_8, operatorId, 12, 4);
        Log.d(TAG, "修改后 block8:" + HexUtil.bytesToHexString(block_8));

        //余额 余额取反 余额
        Log.d(TAG, "修改前 block9:" + HexUtil.bytesToHexString(block_9));
        int moneyTemp = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
        byte[] block9_money = BytesUtil.intToFourBytesOfLittleEndian(moneyTemp + rechargeMoney);
        writeBytes(block_9, block9_money, 0, 4);
        byte[] blance_money_byte_reverse = BytesUtil.intToFourBytesOfLittleEndian(~(moneyTemp + rechargeMoney));
        writeBytes(block_9, blance_money_byte_reverse, 4, 4);
        compareMoney(block9_money, blance_money_byte_reverse);
        writeBytes(block_9, block9_money, 8, 4);
        Log.d(TAG, "修改后 block9:" + HexUtil.bytesToHexString(block_9));

        Log.d(TAG, "修改前 block10:" + HexUtil.bytesToHexString(block_10));
        writeBytes(block_10, block_9, 0, 16);
        Log.d(TAG, "修改后 block10:" + HexUtil.bytesToHexString(block_10));

        //定义交易流水log
        byte[] logArray = new byte[16];
        System.arraycopy(HexUtil.hexStringToBytes(dateString.substring(4, 12)), 0, logArray, 0, 4);
        System.arraycopy(BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney))), 0, logArray, 4, 4);
        byte[] rechargeMoney_bytes = BytesUtil.intToFourBytesOfLittleEndian(rechargeMoney);
        System.arraycopy(rechargeMoney_bytes, 0, logArray, 8, 3);
        byte[] status_write = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, status_write, 0, 1);
        System.arraycopy(status_write, 0, logArray, 11, 1);
        System.arraycopy(terminal_no, 0, logArray, 12, 4);
        Log.d(TAG, "准备修改 block history:" + HexUtil.bytesToHexString(logArray));

        byte[] historyBlock = new byte[1];
        switch (logRecode_int) {
            case 1://写入12块
                Log.d(TAG, "修改前 block12:" + HexUtil.bytesToHexString(block_12));
                writeBytes(block_12, logArray, 0, 16);
                Log.d(TAG, "修改后 block12:" + HexUtil.bytesToHexString(block_12));
                byte[] status_block_history_12 = new byte[1];
                System.arraycopy(new byte[]{0x01}, 0, status_block_history_12, 0, 1);
                System.arraycopy(status_block_history_12, 0, historyBlock, 0, 1);
                break;
            case 2://写入13块
                Log.d(TAG, "修改前 block13:" + HexUtil.bytesToHexString(block_13));
                writeBytes(block_13, logArray, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(block_13));
                byte[] status_block_history_13 = new byte[1];
                System.arraycopy(new byte[]{0x02}, 0, status_block_history_13, 0, 1);
                System.arraycopy(status_block_history_13, 0, historyBlock, 0, 1);
                break;
            case 3://写入14块
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(block_14));
                writeBytes(block_14, logArray, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(block_14));
                byte[] status_block_history_14 = new byte[1];
                System.arraycopy(new byte[]{0x03}, 0, status_block_history_14, 0, 1);
                System.arraycopy(status_block_history_14, 0, historyBlock, 0, 1);
                break;
            case 4://写入16块
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(block_16));
                writeBytes(block_16, logArray, 0, 16);
                Log.d(TAG, "修改后 block16:" + HexUtil.bytesToHexString(block_16));
                byte[] status_block_history_16 = new byte[1];
                System.arraycopy(new byte[]{0x04}, 0, status_block_history_16, 0, 1);
                System.arraycopy(status_block_history_16, 0, historyBlock, 0, 1);
                break;
            case 5://写入17块
                Log.d(TAG, "修改前 block17:" + HexUtil.bytesToHexString(block_17));
                writeBytes(block_17, logArray, 0, 16);
                Log.d(TAG, "修改后 block17:" + HexUtil.bytesToHexString(block_17));
                byte[] status_block_history_17 = new byte[1];
                System.arraycopy(new byte[]{0x05}, 0, status_block_history_17, 0, 1);
                System.arraycopy(status_block_history_17, 0, historyBlock, 0, 1);
                break;
            case 6://写入18块
                Log.d(TAG, "修改前 block18:" + HexUtil.bytesToHexString(block_18));
                writeBytes(block_18, logArray, 0, 16);
                Log.d(TAG, "修改后 block18:" + HexUtil.bytesToHexString(block_18));
                byte[] status_block_history_18 = new byte[1];
                System.arraycopy(new byte[]{0x06}, 0, status_block_history_18, 0, 1);
                System.arraycopy(status_block_history_18, 0, historyBlock, 0, 1);
                break;
            case 7://写入20块
                Log.d(TAG, "修改前 block20:" + HexUtil.bytesToHexString(block_20));
                writeBytes(block_20, logArray, 0, 16);
                Log.d(TAG, "修改后 block20:" + HexUtil.bytesToHexString(block_20));
                byte[] status_block_history_20 = new byte[1];
                System.arraycopy(new byte[]{0x07}, 0, status_block_history_20, 0, 1);
                System.arraycopy(status_block_history_20, 0, historyBlock, 0, 1);
                break;
            case 8://写入21块
                Log.d(TAG, "修改前 block21:" + HexUtil.bytesToHexString(block_21));
                writeBytes(block_21, logArray, 0, 16);
                Log.d(TAG, "修改后 block21:" + HexUtil.bytesToHexString(block_21));
                byte[] status_block_history_21 = new byte[1];
                System.arraycopy(new byte[]{(byte) 0x08}, 0, status_block_history_21, 0, 1);
                System.arraycopy(status_block_history_21, 0, historyBlock, 0, 1);
                break;
            case 9://写入22块
                Log.d(TAG, "修改前 block22:" + HexUtil.bytesToHexString(block_22));
                writeBytes(block_22, logArray, 0, 16);
                Log.d(TAG, "修改后 block22:" + HexUtil.bytesToHexString(block_22));
                byte[] status_block_history_22 = new byte[1];
                System.arraycopy(new byte[]{(byte) 0x09}, 0, status_block_history_22, 0, 1);
                System.arraycopy(status_block_history_22, 0, historyBlock, 0, 1);
                break;
            default:
                break;
        }

        //block24: 流水位置、标识位和异或校验
        Log.d(TAG, "修改前 block24:" + HexUtil.bytesToHexString(block_24));
        writeBytes(block_24, historyBlock, 0, 1);
        writeBytes(block_24, new byte[]{0x01}, 3, 1);
        byte[] block_24_check = new byte[1];
        block_24_check[0] = (byte) (block_24[0] ^ block_24[1] ^ block_24[2] ^ block_24[3] ^ block_24[4] ^ block_24[5] ^ block_24[6] ^ block_24[7] ^ block_24[8] ^ block_24[9] ^ block_24[10] ^ block_24[11] ^ block_24[12] ^ block_24[13] ^ block_24[14] ^ block_24[15]);
        writeBytes(block_24, block_24_check, 15, 1);
        Log.d(TAG, "修改后 block24:" + HexUtil.bytesToHexString(block_24));

        Log.d(TAG, "修改前 block25:" + HexUtil.bytesToHexString(block_25));
        writeBytes(block_25, block_24, 0, 16);
        Log.d(TAG, "修改后 block25:" + HexUtil.bytesToHexString(block_25));

        StructUtil.Unsigned8ToBytes(appInfoM1.money2Copy);
        byte[] newBlockData = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);
        appInfoM1.putData(blockData);
        //按卡号缓存修改后的块数据
        String newBlockDataHex = HexUtil.bytesToHexString(newBlockData);
        SharedPreferencesUtil.saveData(this, StringUtils.convertBytesToHex(cardNo) + "01", newBlockDataHex);
        byte[] savedBlockData = HexUtil.hexStringToBytes((String) SharedPreferencesUtil.obtainData(this,
                StringUtils.convertBytesToHex(cardNo) + "00", ""));
        byte[] newBlockDataCopy = HexUtil.hexStringToBytes(newBlockDataHex);
        M1_CARD_PUBLIC_APP_INFO savedInfo = new M1_CARD_PUBLIC_APP_INFO();
        savedInfo.putData(savedBlockData);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(savedInfo.mCardId)) + ":"
                + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(savedInfo.money)));
        M1_CARD_PUBLIC_APP_INFO newInfo = new M1_CARD_PUBLIC_APP_INFO();
        newInfo.putData(newBlockDataCopy);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(newInfo.mCardId)) + ":"
                + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(newInfo.money)));

        try {
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_24);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_25);
            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1, block_5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1, block_6);
            //累计充值 充值次数 操作员
            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_10);
            switch (logRecode_int) {
                case 1:
                    //充值流水log
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_12);
                    break;
                case 2:
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_13);
                    break;
                case 3:
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_14);
                    break;
                case 4:
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_16);
                    break;
                case 5:
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_17);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_18);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_20);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_21);
                    break;
                case 9:
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_22);
                    break;
                default:
                    break;
            }
            //正常标识
            writeBytes(block_24, new byte[]{0x02}, 3, 1);
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_24);
            System.arraycopy(block_24, 0, block_25, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_25);
        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count--;
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
            throw new M1RechargeException(e.toString());
        }

        byte[] money = new byte[4];
        byte[] block9_read;
        try {
            block9_read = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
            if (BytesUtil.isZero(block9_read)) {
                RunParamsManager.count--;
                runOnUiThread(() -> {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                });
                throw new M1RechargeException("重刷失败");
            }
        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count--;
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
            throw new M1RechargeException(e.toString());
        }
        Log.d(TAG, "读取block: 9:" + StringUtils.convertBytesToHex(block9_read));
        System.arraycopy(block9_read, 0, money, 0, 4);
        Log.d(TAG, "读取余额:" + BytesUtil.fourBytesOfLittleEndianToInt(money));

        RechargeRecord rechargeRecord = new RechargeRecord();
        rechargeRecord.jiSuanStatus = false;
        rechargeRecord.tranType = "0";
        rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        rechargeRecord.csn = HexUtil.bytesToHexString(csn);
        rechargeRecord.keyCenterId = RunParamsManager.psamNo;
        rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
        rechargeRecord.managerId = user_name;
        rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase();//内码的值
        rechargeRecord.chooseFlag = "0";
        rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate));
        rechargeRecord.beforeBalance = recharge_old_balance + "";
        rechargeRecord.rhargeCount = cardRechargeCount_int + "";
        Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))));
        rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)));
        rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
        rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecord.tac = String.format(Locale.getDefault(), "%04d", cardRechargeCount_int);
        rechargeRecord.cardTypeName = mCardType;
        rechargeRecord.merchant = RunParamsManager.mMerchant;
        rechargeRecord.dot = RunParamsManager.mDot;
        rechargeRecord.printTitle = RunParamsManager.title;
        rechargeRecord.windows = RunParamsManager.mWindow;
        printTac = String.valueOf(BytesUtil.twoBytesOfBigEndianToInt(rechargeCount_byte));
        String temp = "";
        temp = String.format(Locale.getDefault(), "%08d", RunParamsManager.count);
        temp += "4001";
        temp += String.format(Locale.getDefault(), "%08d", rechargeMoney);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += "01";
        rechargeRecord.otherInfo = temp;
        Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecord);
        } catch (SQLException e) {
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.save_recharge));
            });
            throw new M1RechargeException("重刷失败");
        }
        mBeeper.beep(50);
        int txCountInt = BytesUtil.twoBytesOfBigEndianToInt(rechargeCount_byte);
        byte[] TxCount = BytesUtil.intToFourBytesOfBigEndian(txCountInt);
        ComIso8583 comIso8583 = new ComIso8583(this);
        StringBuilder sb = new StringBuilder();
        sb.append("重刷充值1上报记录").append(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))).append("\n");
        sb.append(txCountInt).append("\n");
        sb.append("0").append("\n");
        sb.append(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)).append("\n");
        sb.append(rechargeMoney).append("\n");
        sb.append(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase()).append(RunParamsManager.count).append("\n");
        sb.append(RunParamsManager.center_count).append("\n");
        sb.append(user_name).append("\n");
        sb.append(BytesUtil.fourBytesOfLittleEndianToInt(money));
        Log.e(TAG, sb.toString());
        byte[] Serial = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes();
        byte[] chargeDate = HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
        byte[] chargeAmount = BcdUtil.intToBcd(rechargeMoney, 4);
        byte[] issuingCardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes();
        byte[] batchNo = BcdUtil.intToBcd(RunParamsManager.count, 4);
        byte[] merchantNo = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
        byte[] opID = managerID;
        byte[] balance = BcdUtil.intToBcd(BytesUtil.fourBytesOfLittleEndianToInt(money), 4);
        byte[] chargeInformation = Field48Util.sureRehcrge(Serial, TxCount, (byte) 0, chargeDate, chargeAmount, issuingCardNo, batchNo, merchantNo, opID, csn, null, balance);
        boolean sureRechargeFlag = false;
        //网络错误时重发确认充值报文
        do {
            try {
                comIso8583.sureRecharge(chargeInformation);
            } catch (ComIso8583Exception e) {
                Log.e(TAG, "充值成功，确认充值报文失败");
                if (e.getErrorEvent().equals("NET_ERROR")) {
                    continue;
                }
            }
            sureRechargeFlag = true;
        } while (!sureRechargeFlag);

        reswipeCardisRechargeSuccess = false;
        recharge_card_no_temp = "";
        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
        mac2 = null;
        blockData2Temp = new byte[0];
        blockData4Temp = new byte[0];
        blockData5Temp = new byte[0];
        blockData6Temp = new byte[0];
        blockData8Temp = new byte[0];
        blockData9Temp = new byte[0];
        blockData10Temp = new byte[0];
        blockData12Temp = new byte[0];
        blockData13Temp = new byte[0];
        blockData14Temp = new byte[0];
        blockData16Temp = new byte[0];
        blockData17Temp = new byte[0];
        blockData18Temp = new byte[0];
        blockData20Temp = new byte[0];
        blockData21Temp = new byte[0];
        blockData22Temp = new byte[0];
        blockData24Temp = new byte[0];
        blockData25Temp = new byte[0];

        runOnUiThread(() -> {
            runOnUiThread(() -> {
                        if (Api.version != 6) {
                            textAmount.setText(Constant.CurrencySymbol + (getString(R.string.init_money_input)));
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                            progressReChargeDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.recharge_success))
                                .setMessage(getString(R.string.recharge_success_n)
                                        + "\n" + getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney))
                                        + "\n" + getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfLittleEndianToInt(money))))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
            );
        });
        rechargeSuccess();
        return true;
    }

}
