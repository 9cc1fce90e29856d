package com.alrato.changdu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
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

    private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();
    private Beeper mBeeper;
    private ProgressDialog progressDialog;
    private TextView no_data;
    private RechargeRecord rechargeRecords;
    private boolean reswipeCardisRechargeSuccess = false;
    private RfCard mRfCard;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    private MAC2 mac2;
    private byte[] mConsumeKey;
    private int count;
    private String mCardType;
    private byte[] managerID;
    private int rechargeMoney = 0;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    private Date rechargeDate;
    private String printTac;
    private int current_total_recharge_money = 0;
    private String user_name;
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
    private int cancelMoney;
    private String recharge_card_no="";
    private String recharge_card_no_temp="";
    private Date rechargeDateTemp;
    TextView beforeBalance;

    /**
     * M1卡重刷充值
     **/
    private boolean reRecharge_M1(byte[] uid) throws MainNewActivity.M1RechargeException {
        byte[] keyM0B = new byte[4];
        byte[] managerIdByte_length4 = new byte[4];
        try {
            String managerIdString = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (!managerIdString.isEmpty()) {
                byte[] memberCodeBytes = managerIdString.getBytes();
                System.arraycopy(memberCodeBytes, 0, managerIdByte_length4, 0, 3);
                byte[] byte00 = new byte[]{0x00};
                System.arraycopy(byte00, 0, managerIdByte_length4, 3, 1);
                System.arraycopy(managerIdByte_length4, 0, keyM0B, 0, 4);
                System.arraycopy(memberCodeBytes, 0, managerID, 0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        String mCardName = new String(mac2.mCardType, StandardCharsets.UTF_8);
        String mCardNameTRIM = mCardName.trim();
        if (mCardNameTRIM.length() > 0) {
            mCardType = mCardNameTRIM;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        byte[] keyM = new byte[6];
        System.arraycopy(uid, 0, keyM, 0, 4);
        System.arraycopy(uid, 0, keyM, 4, 2);
        byte[] keyA = mac2.mac2;
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, keyM) != 0) {
            //校验密码失败
            Log.d(TAG, "M1卡第1分区验证失败");
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        byte[] tempCardNo = new byte[8];
        byte[] state_M0B = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 4, state_M0B) != 0) {
            //读取状态块失败
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        //读取出的卡号
        System.arraycopy(state_M0B, 0, tempCardNo, 0, 8);
        recharge_card_no = StringUtils.convertBytesToHex(tempCardNo);
        Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(tempCardNo));
        byte[] High32CardNumberBytes = BytesUtil.bcd2Str(tempCardNo).getBytes();
        byte[] m0KeyApassword = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, m0KeyApassword) != 0) {
            //校验初始密码失败
            Log.d(TAG, "M1卡第0分区验证失败");
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        byte[] uidLastTwoBytes = new byte[2];
        System.arraycopy(tempCardNo, 6, uidLastTwoBytes, 0, 2);
        byte[] keyPasswordAuth = new byte[4];
        byte[] consumeAuthByte = new byte[4];
        byte[] m1State = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, m1State) != 0) {
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        System.arraycopy(m1State, 0, keyPasswordAuth, 0, 4);
        System.arraycopy(m1State, 4, consumeAuthByte, 0, 4);
        Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(keyPasswordAuth));
        Log.d(TAG, "读取KeyB认证码:" + StringUtils.convertBytesToHex(consumeAuthByte));
        byte[] revisionByte = new byte[1];
        System.arraycopy(consumeAuthByte, 0, revisionByte, 0, 1);
        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new MainNewActivity.M1RechargeException("error");
        }
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] _0;
        byte[] _1;
        byte[] _2;
        byte[] _3;
        byte[] _6;
        byte[] blockData2 = null;
        byte[] blockData4 = null;
        byte[] blockData5 = null;
        byte[] blockData6 = null;
        byte[] blockData8 = null;
        byte[] blockData9 = null;
        byte[] blockData10 = null;
        byte[] blockData12 = null;
        byte[] blockData13 = null;
        byte[] blockData14 = null;
        byte[] blockData16 = null;
        byte[] blockData17 = null;
        byte[] blockData18 = null;
        byte[] blockData20 = null;
        byte[] blockData21 = null;
        byte[] blockData22 = null;
        byte[] blockData24 = null;
        byte[] blockData25 = null;
        byte[] mSensorIdByte = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        _0 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x00});
        byte[] keyB0 = new byte[6];
        System.arraycopy(_0, 0, keyB0, 0, 6);
        Log.d(TAG, "读取分区0keyB:" + HexUtil.bytesToHexString(keyB0));
        _1 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x01});
        byte[] keyB1 = new byte[6];
        System.arraycopy(_1, 0, keyB1, 0, 6);
        Log.d(TAG, "读取分区1keyB:" + HexUtil.bytesToHexString(keyB1));
        _2 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x02});
        byte[] keyB2 = new byte[6];
        System.arraycopy(_2, 0, keyB2, 0, 6);
        Log.d(TAG, "读取分区2keyB:" + HexUtil.bytesToHexString(keyB2));
        _3 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x03});
        byte[] keyB3 = new byte[6];
        System.arraycopy(_3, 0, keyB3, 0, 6);
        Log.d(TAG, "读取分区3keyB:" + HexUtil.bytesToHexString(keyB3));
        _6 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x06});
        byte[] keyB6 = new byte[6];
        System.arraycopy(_6, 0, keyB6, 0, 6);
        Log.d(TAG, "读取分区6keyB:" + HexUtil.bytesToHexString(keyB6));
        if (BytesUtil.isZero(blockData2Temp)) {
            //没有缓存 从卡中读取各块数据并缓存
            Log.e(TAG, "重刷充值1未缓存");
            if (mac2.mac2 == null) {
                throw new MainNewActivity.M1RechargeException("重刷失败");
            }
            try {
                blockData2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyB0), (byte) 1);
                Log.d("block 2", HexUtil.bytesToHexString(blockData2));
                blockData4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 4", HexUtil.bytesToHexString(blockData4));
                blockData5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 5", HexUtil.bytesToHexString(blockData5));
                blockData6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 6", HexUtil.bytesToHexString(blockData6));
                blockData8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 8", HexUtil.bytesToHexString(blockData8));
                blockData9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 9", HexUtil.bytesToHexString(blockData9));
                blockData10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 10", HexUtil.bytesToHexString(blockData10));
                blockData12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 12", HexUtil.bytesToHexString(blockData12));
                blockData13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 13", HexUtil.bytesToHexString(blockData13));
                blockData14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 14", HexUtil.bytesToHexString(blockData14));
                blockData16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 16", HexUtil.bytesToHexString(blockData16));
                blockData17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 17", HexUtil.bytesToHexString(blockData17));
                blockData18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 18", HexUtil.bytesToHexString(blockData18));
                blockData20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 20", HexUtil.bytesToHexString(blockData20));
                blockData21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 21", HexUtil.bytesToHexString(blockData21));
                blockData22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 22", HexUtil.bytesToHexString(blockData22));
                blockData24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1);
                Log.d("block 24", HexUtil.bytesToHexString(blockData24));
                blockData25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1);
                Log.d("block 25", HexUtil.bytesToHexString(blockData25));
                if (BytesUtil.isZero(blockData2) || BytesUtil.isZero(blockData4) || BytesUtil.isZero(blockData5)
                        || BytesUtil.isZero(blockData8)
                        || BytesUtil.isZero(blockData9) || BytesUtil.isZero(blockData10) || BytesUtil.isZero(blockData24) || BytesUtil.isZero(blockData25)) {
                    cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException("读卡异常");
                }
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }
            blockData2Temp = new byte[blockData2.length];
            blockData4Temp = new byte[blockData2.length];
            blockData5Temp = new byte[blockData2.length];
            blockData6Temp = new byte[blockData2.length];
            blockData8Temp = new byte[blockData2.length];
            blockData9Temp = new byte[blockData2.length];
            blockData10Temp = new byte[blockData2.length];
            blockData12Temp = new byte[blockData2.length];
            blockData13Temp = new byte[blockData2.length];
            blockData14Temp = new byte[blockData2.length];
            blockData16Temp = new byte[blockData2.length];
            blockData17Temp = new byte[blockData2.length];
            blockData18Temp = new byte[blockData2.length];
            blockData20Temp = new byte[blockData2.length];
            blockData21Temp = new byte[blockData2.length];
            blockData22Temp = new byte[blockData2.length];
            blockData24Temp = new byte[blockData2.length];
            blockData25Temp = new byte[blockData2.length];
            System.arraycopy(blockData2, 0, blockData2Temp, 0, blockData2.length);
            System.arraycopy(blockData4, 0, blockData4Temp, 0, blockData4.length);
            System.arraycopy(blockData5, 0, blockData5Temp, 0, blockData5.length);
            System.arraycopy(blockData6, 0, blockData6Temp, 0, blockData6.length);
            System.arraycopy(blockData8, 0, blockData8Temp, 0, blockData8.length);
            System.arraycopy(blockData9, 0, blockData9Temp, 0, blockData9.length);
            System.arraycopy(blockData10, 0, blockData10Temp, 0, blockData10.length);
            System.arraycopy(blockData12, 0, blockData12Temp, 0, blockData12.length);
            System.arraycopy(blockData13, 0, blockData13Temp, 0, blockData13.length);
            System.arraycopy(blockData14, 0, blockData14Temp, 0, blockData14.length);
            System.arraycopy(blockData16, 0, blockData16Temp, 0, blockData16.length);
            System.arraycopy(blockData17, 0, blockData17Temp, 0, blockData17.length);
            System.arraycopy(blockData18, 0, blockData18Temp, 0, blockData18.length);
            System.arraycopy(blockData20, 0, blockData20Temp, 0, blockData20.length);
            System.arraycopy(blockData21, 0, blockData21Temp, 0, blockData21.length);
            System.arraycopy(blockData22, 0, blockData22Temp, 0, blockData22.length);
            System.arraycopy(blockData24, 0, blockData24Temp, 0, blockData24.length);
            System.arraycopy(blockData25, 0, blockData25Temp, 0, blockData25.length);
            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            byte[] blockData_all = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8,
                    blockData9, blockData10, blockData24, blockData25,
                    blockData12, blockData13, blockData14, blockData16, blockData17, blockData18, blockData20, blockData21, blockData22);
            appInfoM1.putData(blockData_all);
            appInfoM1Temp.putData(blockData_all);
        } else {
            //已有缓存 使用缓存的块数据
            Log.e(TAG, "重刷充值1有缓存");
            blockData2 = new byte[blockData2Temp.length];
            blockData4 = new byte[blockData4Temp.length];
            blockData5 = new byte[blockData5Temp.length];
            blockData6 = new byte[blockData6Temp.length];
            blockData8 = new byte[blockData8Temp.length];
            blockData9 = new byte[blockData9Temp.length];
            blockData10 = new byte[blockData10Temp.length];
            blockData12 = new byte[blockData12Temp.length];
            blockData13 = new byte[blockData13Temp.length];
            blockData14 = new byte[blockData14Temp.length];
            blockData16 = new byte[blockData16Temp.length];
            blockData17 = new byte[blockData17Temp.length];
            blockData18 = new byte[blockData18Temp.length];
            blockData20 = new byte[blockData20Temp.length];
            blockData21 = new byte[blockData21Temp.length];
            blockData22 = new byte[blockData22Temp.length];
            blockData24 = new byte[blockData24Temp.length];
            blockData25 = new byte[blockData25Temp.length];
            System.arraycopy(blockData2Temp, 0, blockData2, 0, blockData2Temp.length);
            System.arraycopy(blockData4Temp, 0, blockData4, 0, blockData4Temp.length);
            System.arraycopy(blockData5Temp, 0, blockData5, 0, blockData5Temp.length);
            System.arraycopy(blockData6Temp, 0, blockData6, 0, blockData6Temp.length);
            System.arraycopy(blockData8Temp, 0, blockData8, 0, blockData8Temp.length);
            System.arraycopy(blockData9Temp, 0, blockData9, 0, blockData9Temp.length);
            System.arraycopy(blockData10Temp, 0, blockData10, 0, blockData10Temp.length);
            System.arraycopy(blockData12Temp, 0, blockData12, 0, blockData12Temp.length);
            System.arraycopy(blockData13Temp, 0, blockData13, 0, blockData13Temp.length);
            System.arraycopy(blockData14Temp, 0, blockData14, 0, blockData14Temp.length);
            System.arraycopy(blockData16Temp, 0, blockData16, 0, blockData16Temp.length);
            System.arraycopy(blockData17Temp, 0, blockData17, 0, blockData17Temp.length);
            System.arraycopy(blockData18Temp, 0, blockData18, 0, blockData18Temp.length);
            System.arraycopy(blockData20Temp, 0, blockData20, 0, blockData20Temp.length);
            System.arraycopy(blockData21Temp, 0, blockData21, 0, blockData21Temp.length);
            System.arraycopy(blockData22Temp, 0, blockData22, 0, blockData22Temp.length);
            System.arraycopy(blockData24Temp, 0, blockData24, 0, blockData24Temp.length);
            System.arraycopy(blockData25Temp, 0, blockData25, 0, blockData25Temp.length);
        }
        byte[] allBlocksExceptBlock0 = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8, blockData9, blockData10,
                blockData24, blockData25,
                blockData12, blockData13, blockData14, blockData16, blockData17, blockData18,
                blockData20, blockData21, blockData22);
        appInfoM1.putData(allBlocksExceptBlock0);
        rechargeDate = (Date) rechargeDateTemp.clone();
        boolean tag_temp = validWalletMoney(appInfoM1, false);
        boolean tag = validWalletMoney(appInfoM1, true);
        if (!tag && !tag_temp) {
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
        int moneyBase = 0;
        int moneyCopyBase = 0;
        if (!Arrays.equals(blockData9, blockData10)) {
            moneyBase = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            moneyCopyBase = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        byte logCountByte = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "修改前 计算充值记录位置:" + logCountByte);

        String strData_01 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "01", "");
        //将获取的数据转换为字节数组
        byte[] byteData01 = HexUtil.hexStringToBytes(strData_01);
        //读取出来的缓存数据
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_tempCache_01 = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache_01.putData(byteData01);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.money)));
        //获取缓存
        String strData = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "00", "");
        //将获取的数据转换为字节数组
        byte[] byteData = HexUtil.hexStringToBytes(strData);
        //读取出来的缓存数据
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_tempCache = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache.putData(byteData);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache.money)));
        int bigTimes = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
        //卡内余额须等于充值前余额加充值金额 才可撤销
        if (bigTimes != (rechargeMoney + Integer.valueOf(rechargeRecords.beforeBalance))) {
            cancelRecharge_M1(getString(R.string.revocation_amount_cannot));
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        //充值记录 下一笔的位置 -- 接下来的充值数据要从这里开始写
        int newNextLogOffset = 0;
        if (logCountByte < 9) {
            newNextLogOffset = logCountByte + 1;
        } else {
            //如果记录到第9个时，则重新记录最新的一笔记录，后面充值的数据即从第一块的第一个位置开始
            newNextLogOffset = 1;
        }
        Log.d(TAG, "修改后 计算充值记录位置:" + newNextLogOffset);
        //充值之后
        Log.d(TAG, "修改前 block5:" + HexUtil.bytesToHexString(blockData5));
        //终端号
        byte[] posCodeByte = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        //写入block5
        writeBytes(blockData5, posCodeByte, 12, 4);
        Log.d(TAG, "修改后 block5:" + HexUtil.bytesToHexString(blockData5));
        Log.d(TAG, "修改前 block6:" + HexUtil.bytesToHexString(blockData6));
        SimpleDateFormat rechargeSDTF = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String rechargeTime = rechargeSDTF.format(rechargeDate);
        Log.d(TAG, "修改后 block6:" + HexUtil.bytesToHexString(blockData6));
        Log.d(TAG, "修改前 block8:" + HexUtil.bytesToHexString(blockData8));
        Log.d(TAG, "修改后 block8:" + HexUtil.bytesToHexString(blockData8));
        Log.d(TAG, "修改前 block9:" + HexUtil.bytesToHexString(blockData9));
        //整数转4字节小端返回
        byte[] moneyNewBytes_LittleEndian = BytesUtil.intToFourBytesOfLittleEndian(rechargeMoney);
        //钱包额取反
        byte[] moneyNewBytesReversal_LittleEndian = BytesUtil.intToFourBytesOfLittleEndian(~rechargeMoney);
        //money
        writeBytes(blockData9, moneyNewBytes_LittleEndian, 0, 4);//写入余额
        //moneyRevert
        writeBytes(blockData9, moneyNewBytesReversal_LittleEndian, 4, 4);//写入余额取反
        //判断新余额是否合法
        compareMoney(moneyNewBytes_LittleEndian, moneyNewBytesReversal_LittleEndian);
        //moneyCopy
        writeBytes(blockData9, moneyNewBytes_LittleEndian, 8, 4);
        Log.d(TAG, "修改后 block9:" + HexUtil.bytesToHexString(blockData9));
        Log.d(TAG, "修改前 block10:" + HexUtil.bytesToHexString(blockData10));
        //money
        writeBytes(blockData10, blockData9, 0, 16);
        Log.d(TAG, "修改后 block10:" + HexUtil.bytesToHexString(blockData10));
        byte[] currentRechargeInfo = new byte[16];
        byte[] rechargeTimeByte = HexUtil.hexStringToBytes(rechargeTime.substring(4, 12));
        System.arraycopy(rechargeTimeByte, 0, currentRechargeInfo, 0, 4);
        //moneyOld
        byte[] moneyRecharge = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.newMoney)));
        System.arraycopy(moneyRecharge, 0, currentRechargeInfo, 4, 4);
        //充值金额
        System.arraycopy(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.rechargeMoney), 0, currentRechargeInfo, 8, 3);
        System.arraycopy(new byte[]{0x02}, 0, currentRechargeInfo, 11, 1);
        System.arraycopy(posCodeByte, 0, currentRechargeInfo, 12, 4);
        Log.d(TAG, "准备修改 block history:" + HexUtil.bytesToHexString(currentRechargeInfo));
        //记录序号 占一个字节
        byte[] logCountOffsetBlock = new byte[1];
        switch (newNextLogOffset) {
            case 1:
                //1
                Log.d(TAG, "修改前 block12:" + HexUtil.bytesToHexString(blockData12));
                writeBytes(blockData12, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block12:" + HexUtil.bytesToHexString(blockData12));
                System.arraycopy(new byte[]{0x01}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 2:
                //2
                Log.d(TAG, "修改前 block13:" + HexUtil.bytesToHexString(blockData13));
                writeBytes(blockData13, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(blockData13));
                System.arraycopy(new byte[]{0x02}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 3:
                //3
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(blockData14));
                writeBytes(blockData14, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block14:" + HexUtil.bytesToHexString(blockData14));
                System.arraycopy(new byte[]{0x03}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 4:
                //4
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(blockData16));
                writeBytes(blockData16, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block14:" + HexUtil.bytesToHexString(blockData16));
                System.arraycopy(new byte[]{0x04}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 5:
                //5
                Log.d(TAG, "修改前 block17:" + HexUtil.bytesToHexString(blockData17));
                writeBytes(blockData17, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block17:" + HexUtil.bytesToHexString(blockData17));
                System.arraycopy(new byte[]{0x05}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 6:
                //6
                Log.d(TAG, "修改前 block18:" + HexUtil.bytesToHexString(blockData18));
                writeBytes(blockData18, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block18:" + HexUtil.bytesToHexString(blockData18));
                System.arraycopy(new byte[]{0x06}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 7:
                //7
                Log.d(TAG, "修改前 block20:" + HexUtil.bytesToHexString(blockData20));
                writeBytes(blockData20, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block20:" + HexUtil.bytesToHexString(blockData20));
                System.arraycopy(new byte[]{0x07}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 8:
                //8
                Log.d(TAG, "修改前 block21:" + HexUtil.bytesToHexString(blockData21));
                writeBytes(blockData21, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block21:" + HexUtil.bytesToHexString(blockData21));
                System.arraycopy(new byte[]{0x08}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 9:
                //扇区内容更新--写
                Log.d(TAG, "修改前 block22:" + HexUtil.bytesToHexString(blockData22));
                writeBytes(blockData22, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block22:" + HexUtil.bytesToHexString(blockData22));
                System.arraycopy(new byte[]{0x09}, 0, logCountOffsetBlock, 0, 1);
                break;
        }
        //扇区内容更新--写
        Log.d(TAG, "修改前 block24:" + HexUtil.bytesToHexString(blockData24));
        //更新充值记录的序号
        writeBytes(blockData24, logCountOffsetBlock, 0, 1);
        byte[] countRecharge = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.releaseCount)) + 1);
        //计数器
        writeBytes(blockData24, countRecharge, 1, 2);
        //执行
        writeBytes(blockData24, new byte[]{0x01}, 3, 1);
        //异或校验
        byte[] jiaoYanMa = new byte[]{(byte) (blockData24[0] ^ blockData24[1] ^ blockData24[2] ^ blockData24[3] ^ blockData24[4]
                ^ blockData24[5] ^ blockData24[6] ^ blockData24[7] ^ blockData24[8] ^ blockData24[9] ^ blockData24[10] ^ blockData24[11] ^ blockData24[12] ^ blockData24[13] ^ blockData24[14] ^ blockData24[15])};
        writeBytes(blockData24, jiaoYanMa, 15, 1);
        Log.d(TAG, "修改后 block24:" + HexUtil.bytesToHexString(blockData24));
        //备份
        Log.d(TAG, "修改前 block25:" + HexUtil.bytesToHexString(blockData25));
        writeBytes(blockData25, blockData24, 0, 16);
        Log.d(TAG, "修改后 block25:" + HexUtil.bytesToHexString(blockData25));
        byte[] alldata = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8, blockData9,
                blockData10, blockData24, blockData25, blockData12, blockData13, blockData14, blockData16, blockData17, blockData18,
                blockData20, blockData21, blockData22);
        appInfoM1.putData(alldata);
        String strData1 = HexUtil.bytesToHexString(alldata);
        SharedPreferencesUtil.saveData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "03", strData1);
        String strData_03 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "03", "");
        //将获取的数据转换为字节数组
        byte[] byteData_03 = HexUtil.hexStringToBytes(strData_03);
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_03 = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache_01.putData(byteData_03);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_03.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_03.money)));
        Log.d(TAG, "目标： 累计加额：" + current_total_recharge_money + " 减宽额：" + cancelMoney + " 加宽后余额：" + (current_total_recharge_money - cancelMoney));

        try {
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData24);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData25);
            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1, blockData5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1, blockData6);
            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData10);
            switch (newNextLogOffset) {
                case 1:
                    //1
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData12);
                    break;
                case 2:
                    //2
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData13);
                    break;
                case 3:
                    //3
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData14);
                    break;
                case 4:
                    //4
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData16);
                    break;
                case 5:
                    //5
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData17);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData18);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData20);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData21);
                    break;
                case 9:
                    //扇区内容更新--写
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData22);
                    break;
            }
            writeBytes(blockData24, new byte[]{0x02}, 3, 1);
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData24);
            System.arraycopy(blockData24, 0, blockData25, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData25);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new MainNewActivity.M1RechargeException(e.toString());
        }
        byte[] block6 = new byte[0];
        byte[] moneyByte = new byte[4];
        try {
            block6 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
            if (BytesUtil.isZero(block6)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new MainNewActivity.M1RechargeException(e.toString());
        }
        Log.d(TAG, "读取block: 6:" + StringUtils.convertBytesToHex(block6));
        System.arraycopy(block6, 12, moneyByte, 0, 3);
        Log.d(TAG, "读取余额:" + BytesUtil.fourBytesOfLittleEndianToInt(moneyByte));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
            }
        });
        cancelMoney = BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.rechargeMoney));
        current_total_recharge_money = current_total_recharge_money - cancelMoney;
        ServerParamsManager.saveCurrentTotalRechargeMoney(this, user_name, current_total_recharge_money);
        ServerParamsManager.subRechargeBiShu(this);
        //上报数据 该笔充值时间yyyyMMddHHmmss
        String oldRechargeDate = rechargeRecords.chargeDate;
        //上报数据 本次充值交易号
        int counter = BytesUtil.twoBytesOfBigEndianToInt(countRecharge);
        //交易号转4字节上送
        byte[] reviewCancelMoney = BytesUtil.intToFourBytesOfBigEndian(counter);
        Log.e(TAG, "重刷充值1上报记录serialNum:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))
                + "\nmCardType" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))
                + "\nTAC" + counter
                + "\n" + 0
                + "\n" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)
                + "\n\nmCardId" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase()
                + "count" + count
                + "\ncenter_count" + RunParamsManager.center_count
                + "\n" + user_name
                + "\n" + "cancelMoney:" + cancelMoney
                + "\n" + "moneyNew:" + rechargeMoney
                + "\n" + "oldRechargeDate:" + oldRechargeDate
                + "\n" + "rechargeDate:" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
        SimpleDateFormat revoke_sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Log.d(TAG, "充值时的日期时间:" + oldRechargeDate);
        Log.d(TAG, "撤销交易日期时间:" + revoke_sdf.format(rechargeDate));
        ComIso8583 comIso8583 = new ComIso8583(RechargeCancelZ90Activity.this);
        byte[] data = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes(), uid,
                BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)),
                managerID,
                BcdUtil.intToBcd(count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3), HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes(), HexUtil.hexStringToBytes("00000000"),
                BcdUtil.intToBcd(cancelMoney, 4), BcdUtil.intToBcd(rechargeMoney, 4),
                HexUtil.hexStringToBytes(oldRechargeDate), HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                reviewCancelMoney);
        try {
            comIso8583.cancelRecharge(data);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "撤销报文发送失败");
        }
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
        rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecords.tranType = "1";
        rechargeRecords.jiSuanStatus = true;
        rechargeRecords.tac = HexUtil.bytesToHexString(reviewCancelMoney);
        printTac = HexUtil.bytesToHexString(reviewCancelMoney);
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecords);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(RechargeCancelZ90Activity.this)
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
                            });
                    builder.show();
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

        return true;
    }
}
