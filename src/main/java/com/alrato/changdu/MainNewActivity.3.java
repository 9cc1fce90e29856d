package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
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
    private TextView textAmount;
    private Beeper mBeeper;
    private String user_name;
    private String mCardType;

    private RfCard mRfCard;
    private int rechargeMoney;//充值金额
    private Date rechargeDate; //充值时间
    private byte[] managerID;//账号
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    private MAC2 mac2;
    private ProgressDialog progressDialog;
    private ProgressDialog progressReChargeDialog;
    private String recharge_card_no = "";//充值时获取的卡号
    private String recharge_card_no_temp = "";//重刷时获取的卡号
    private boolean reswipeCardisRechargeSuccess;
    private byte[] mConsumeKey;
    private Date rechargeDateTemp;
    private ServerParams serverParams = new ServerParams();
    private int cardRechargeCount_int;
    private byte[] pasm_no; //PSAM卡号
    private String printTac;
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;

    private int recharge_old_balance = 0;
    private boolean isM1Error = false;
    byte [] blockData2Temp;
    byte []blockData4Temp;
    byte []blockData5Temp;
    byte []blockData6Temp;
    byte []blockData8Temp;
    byte []blockData9Temp;
    byte []blockData10Temp;
    byte []blockData12Temp;
    byte []blockData13Temp;
    byte []blockData14Temp;
    byte []blockData16Temp;
    byte []blockData17Temp;
    byte []blockData18Temp;
    byte []blockData20Temp;
    byte []blockData21Temp;
    byte []blockData22Temp;
    byte []blockData24Temp;
    byte []blockData25Temp;
    private int testParams = 1;

    public static class M1RechargeException extends Exception {
        private static final long serialVersionUID = 1L;

        public M1RechargeException(final String msg) {
            super(msg);
        }
    }

    private void recharge_M1(byte[] SAMSCard_no) throws M1RechargeException {
        //M1卡读卡失败标记
        isM1Error = false;
        byte[] cardMoney = new byte[4];//操作员账号字节
        try {
            //充值用户名
            String userName = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (userName.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                        finish();
                    }
                });

                throw new M1RechargeException("error");
            }
            byte[] mUserNameByte = userName.getBytes();
            byte[] mUserNameByteTemp = new byte[4];
            System.arraycopy(mUserNameByte, 0, mUserNameByteTemp, 0, 3);
            System.arraycopy(new byte[]{0}, 0, mUserNameByteTemp, 3, 1);
            System.arraycopy(mUserNameByteTemp, 0, cardMoney, 0, 4);

            System.arraycopy(mUserNameByte, 0, managerID, 0, 3);

        } catch (Exception e) {
            e.printStackTrace();
            throw new M1RechargeException("error");
        }

        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new M1RechargeException("error");
        }
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new M1RechargeException("error");
        }
        byte[] KeyA = new byte[6];
        System.arraycopy(SAMSCard_no, 0, KeyA, 0, 4);
        System.arraycopy(SAMSCard_no, 0, KeyA, 4, 2);

        try {
            byte[] info = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(KeyA), (byte) 0);
            byte[] m1_Psam_no = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(KeyA), (byte) 0);

            Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(info));
            Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(m1_Psam_no));
            if (BytesUtil.isZero(info) || BytesUtil.isZero(m1_Psam_no)) {
                cancelRecharge_M1(getString(R.string.invalid_card));
                throw new M1RechargeException("error");
            }

            //状态（2=启用，1、4=未启用，其它=停用）
            byte[] lock_status = new byte[2];
            System.arraycopy(info, 11, lock_status, 0, 2);

            if (lock_status[0] == 2) {
                //启用
            } else if (lock_status[0] == 1 || lock_status[0] == 4) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new M1RechargeException("error");
            } else if (lock_status[0] == 3) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("error");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("error");
            }
            byte[] m1CardValidityDate = new byte[4];
            System.arraycopy(m1_Psam_no, 4, m1CardValidityDate, 0, 4);
            Log.d(TAG, "读取卡片有效日期:" + StringUtils.convertBytesToHex(m1CardValidityDate));
            SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.getDefault());
            String s = dateFormat.format(new Date());
            String validityDateStamp = HexUtil.bytesToHexString(m1CardValidityDate);
            if (s.compareTo(validityDateStamp) > 0) {
                cancelRecharge_M1(getString(R.string.card_expired));
                throw new M1RechargeException("" + validityDateStamp);
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.blank_card));
            throw new M1RechargeException("error");
        }

        //执行到此处，说明卡已启用且在有效期内

        if (reswipeCardisRechargeSuccess) {
            Log.d(TAG, "progressDialog.isShowing():" + progressDialog.isShowing());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        Log.d(TAG, "serverParams.merchAbleMoney:" + serverParams.merchAbleMoney);
        //判断可用金额
        if (serverParams.merchAbleMoney - rechargeMoney < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(MainNewActivity.this)
                            .setTitle(R.string.recharge_error_title)
                            .setMessage(getString(R.string.current_available_not_enough) + "" + getString(R.string.current_available)
                                    + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.merchAbleMoney)))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            throw new M1RechargeException("error");
        }
        M1_CARD_PUBLIC_APP_INFO M1CardInfo = new M1_CARD_PUBLIC_APP_INFO();
        //M1扇区和块10进制
        int fDecimalism = 3;
        int bDecimalism = 0;
        byte[] fourFPassWord = StringUtils.convertHexToBytes("");
        //校验扇区3的密钥
        int readBuff1 = mRfCard.m1VerifyKey((byte) fDecimalism, (byte) bDecimalism, fourFPassWord);

        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        byte[] block1Code_4 = new byte[4];
        byte[] buff = new byte[16];
        int readBuffSPCode = mRfCard.m1ReadBlock((byte) 0x01, buff);
        if (0 != readBuffSPCode) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(buff, 8, block1Code_4, 0, 4);
        BytesUtil.bcd2Str(block1Code_4).getBytes();

        //读取块2
        buff = new byte[16];
        byte[] cardCode_8 = new byte[8];
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x02, buff);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(buff, 0, cardCode_8, 0, 8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardCode_8));
        //卡代码不匹配则为非法卡
        if (!StringUtils.convertBytesToHex(cardCode_8).contains(RunParamsManager.cardCode)) {
            cancelRecharge_M1(getString(R.string.illegal_card));
            throw new M1RechargeException("error");
        }
        byte[] industryCode_8 = new byte[8];
        System.arraycopy(buff, 8, industryCode_8, 0, 8);
        Log.d(TAG, "读取行业代码:" + StringUtils.convertBytesToHex(industryCode_8));
        byte[] jsonCode = BytesUtil.bcd2Str(industryCode_8).getBytes();

        readBuff1 = mRfCard.m1VerifyKey((byte) 7, (byte) 0, KeyA);
        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        //读取块4：卡号及卡类型
        byte[] SPCode_8 = new byte[8];
        byte[] cardBuff = new byte[16];
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x04, cardBuff);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(cardBuff, 0, SPCode_8, 0, 8);
        recharge_card_no = StringUtils.convertBytesToHex(SPCode_8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_8));
        byte[] cardNoBytes = BytesUtil.bcd2Str(SPCode_8).getBytes();
        byte[] four12 = new byte[2];
        System.arraycopy(cardBuff, 12, four12, 0, 2);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(four12));

        if (AppUtil.isVersionGeneral()) {
            if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.disable_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.driver_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        } else {

            if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.counting_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.staff_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }

        }

        readBuff1 = mRfCard.m1VerifyKey((byte) fDecimalism, (byte) bDecimalism, fourFPassWord);

        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }

        byte[] big14_4_s = new byte[2];
        System.arraycopy(SPCode_8, 6, big14_4_s, 0, 2);
        byte[] SPCode_4 = new byte[4];//卡内代码
        byte[] SPCode_info = new byte[4];//卡内信息
        byte[] bufferDate = new byte[16];
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x01, bufferDate);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }

        System.arraycopy(bufferDate, 0, SPCode_4, 0, 4);//卡内代码
        System.arraycopy(bufferDate, 4, SPCode_info, 0, 4);//卡内信息
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_4));
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_info));

        byte[] four01 = new byte[1];
        System.arraycopy(SPCode_4, 0, four01, 0, 1);
        byte[] read_key_a_t = new byte[6];
        //计算扇区2的密钥A
        byte[] read_IC_sector = ConsumeKey.getM1SensorKeyA(mConsumeKey, SAMSCard_no, big14_4_s, four01, new byte[]{0x02});
        if (read_IC_sector == null) {
            Log.d(TAG, "");
            dismissDialog();
            throw new M1RechargeException("error");
        }
        System.arraycopy(read_IC_sector, 0, read_key_a_t, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_a_t));

        byte[] ballData = new byte[4];
        byte[] ballDataP = new byte[4];


        byte[] ballDataReadBlock8 = null;
        byte[] ballDataReadBlock9 = null;
        byte[] six2s0s;
        try {
            ballDataReadBlock8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(read_key_a_t), (byte) 0);
            Log.d("block 8", HexUtil.bytesToHexString(ballDataReadBlock8));
            ballDataReadBlock9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_a_t), (byte) 0);
            Log.d("block 9", HexUtil.bytesToHexString(ballDataReadBlock9));
            if (BytesUtil.isZero(ballDataReadBlock8) || BytesUtil.isZero(ballDataReadBlock9)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new M1RechargeException("error");
            }

            //充值次数+1
            byte[] six2s0 = new byte[2];
            System.arraycopy(ballDataReadBlock8, 10, six2s0, 0, 2);
            six2s0s = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(six2s0) + 1);
            Log.d(TAG, "" + BytesUtil.twoBytesOfBigEndianToInt(six2s0));

            System.arraycopy(ballDataReadBlock8, 2, ballData, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballData));

            System.arraycopy(ballDataReadBlock9, 0, ballDataP, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballDataP));

            if (BytesUtil.fourBytesOfLittleEndianToInt(ballDataP) + rechargeMoney > serverParams.cardMaxBalance) {
                dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String mCardMaxBalance = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(mCardMaxBalance)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                throw new M1RechargeException("error");
            }

        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");

        }
        String cardNo_temp = "";
        if (appInfoM1 != null && !BytesUtil.isZero(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))) {
            cardNo_temp = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        } else if (recharge_card_no_temp != null && recharge_card_no_temp.length() > 0) {
            cardNo_temp = recharge_card_no_temp;
        }
        if (reswipeCardisRechargeSuccess) {
            //确认重刷的卡和充值时的卡是同一张卡
            if (cardNo_temp.length() > 0 && cardNo_temp.equals(recharge_card_no)) {
                Log.e(TAG, "" + cardNo_temp);
                RunParamsManager.count = RunParamsManager.count + 1;
                Log.e(TAG, "" + RunParamsManager.count);
                try {
                    reRecharge_M1(SAMSCard_no);
                    runOnUiThread(()->{
                        if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                            progressReChargeDialog.dismiss();
                        }
                    });


                } catch (M1RechargeException e) {
                    e.printStackTrace();
                    throw new M1RechargeException(e.toString());
                }
                throw new M1RechargeException("error");
            } else {
                cancelRecharge_M1(getString(R.string.not_the_same_card));
                throw new M1RechargeException("");
            }
        } else
            Log.e(TAG, "" + cardNo_temp);
        //校验扇区7的密钥A

        readBuff1 = mRfCard.m1VerifyKey((byte) 7, (byte) 0, KeyA);
        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            dismissDialog();
            throw new M1RechargeException("error");
        }
        byte[] ballData2 = new byte[4];
        byte[] ballData2P = new byte[4];
        System.arraycopy(ballDataReadBlock9, 0, ballData2, 0, 4);

        System.arraycopy(ballData2, 3, ballData2P, 0, 1);//电子钱包余额
        System.arraycopy(ballData2, 2, ballData2P, 1, 1);//电子钱包余额
        System.arraycopy(ballData2, 1, ballData2P, 2, 1);//电子钱包余额
        System.arraycopy(ballData2, 0, ballData2P, 3, 1);//电子钱包余额

        recharge_old_balance = BytesUtil.fourBytesOfLittleEndianToInt(ballData2);
        Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballData2));

        //充值金额
        byte[] rechargeMoneyByte = new byte[4];
        byte[] rechargeMoneyByteTemp = BytesUtil.intToFourBytesOfBigEndian(rechargeMoney);
        System.arraycopy(rechargeMoneyByteTemp, 0, rechargeMoneyByte, 0, 4);

        Log.d(TAG, "" + BytesUtil.fourBytesOfBigEndianToInt(rechargeMoneyByteTemp));


        //终端机编号
        byte[] recharge_POS = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);

        byte[] RechargeUtilCode = new byte[8];
        System.arraycopy(ballDataReadBlock8, 12, RechargeUtilCode, 0, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(RechargeUtilCode));

        //充值日期和时间
        rechargeDate = new Date();
        rechargeDateTemp = (Date) rechargeDate.clone();
        byte[] date_Time = new byte[7];
        SimpleDateFormat format = new SimpleDateFormat("", Locale.getDefault());
        String dataSuccess = format.format(rechargeDate);
        byte[] dataSuccessBytes = HexUtil.hexStringToBytes(dataSuccess);
        System.arraycopy(dataSuccessBytes, 0, date_Time, 0, 7);
        RunParamsManager.count = RunParamsManager.count + 1;

        byte[] auto_choose_flag = new byte[1];
        byte[] recharge_repeat_flag_byte = new byte[]{0x01};
        System.arraycopy(recharge_repeat_flag_byte, 0, auto_choose_flag, 0, 1);

        byte[] recharge_repeat_flag = new byte[1];
        this.recharge_card_no_temp = StringUtils.convertBytesToHex(SPCode_8);

        byte[] macII = null;
        Log.e("", "" + RunParamsManager.count);
        if (!reswipeCardisRechargeSuccess || mac2 == null) {
            ComIso8583 iso = new ComIso8583(this);
            byte[] mMerchantCount = BcdUtil.intToBcd(RunParamsManager.count, 4);
            byte[] keyCenterCountBCD = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
            byte[] amountBCD = BcdUtil.intToBcd(rechargeMoney, 4);
            macII = Field48Util.getMac2(cardNoBytes, mMerchantCount, managerID, keyCenterCountBCD,
                    jsonCode,
                    amountBCD, CardUtils.getInstance().GET_FOR_9F28_M1(cardCode_8, industryCode_8, SPCode_8, four12, SPCode_info, six2s0s, ballData, ballData2P, rechargeMoneyByte, recharge_POS, RechargeUtilCode, date_Time, auto_choose_flag),
                    four12, pasm_no, SAMSCard_no, auto_choose_flag, recharge_repeat_flag);
            try {
                mac2 = iso.getMac2(macII, 1);
            } catch (final ComIso8583Exception e) {
                RunParamsManager.count = RunParamsManager.count - 1;
                e.printStackTrace();
                if (e.getErrorEvent().equals("FIELD_39_9A")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(R.string.operator_error)
                                    .setCancelable(false)
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    })
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    })
                                    .show();
                        }
                    });

                    throw new M1RechargeException("error");
                } else if (e.getErrorEvent().equals("FIELD_34_31")) {
                    //挂失卡
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.loss_of_card));
                        }
                    });
                    throw new M1RechargeException("error");
                } else {
                    cancelRecharge_M1(e.getMessage());
                    throw new M1RechargeException("error");
                }
            }
        }
        String tempCardType = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (tempCardType.length() > 0) {
            mCardType = tempCardType;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        byte[] mac2 = this.mac2.mac2;

        byte[] four00 = new byte[1];
        System.arraycopy(SPCode_info, 0, four00, 0, 1);
        StringUtils.convertHexToBytes("");
        byte[] read_key_b = new byte[6];
        //扇区0的密钥B
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x00});
        System.arraycopy(read_IC_sector, 0, read_key_b, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b));

        //扇区1的密钥B
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x01});
        byte[] read_key_b1 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b1, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b1));

        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x02});
        byte[] read_key_b2 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b2, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b2));


        //扇区3的密钥B（扇区3~5共用）
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x03});
        byte[] read_key_b3 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b3, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b3));

        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x06});
        byte[] read_key_b6 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b6, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b6));


        byte[] readBuff2_2 = null;
        byte[] readBuff2_4 = null;
        byte[] readBuff2_6 = null;
        byte[] readBuff2_9 = null;
        byte[] readBuff2_10 = null;
        byte[] readBuff2_11 = null;

        byte[] readBuff3_0 = null;
        byte[] readBuff3_1 = null;
        byte[] readBuff3_2 = null;
        byte[] readBuff3_4 = null;
        byte[] readBuff3_5 = null;
        byte[] readBuff3_6 = null;
        byte[] readBuff3_8 = null;
        byte[] readBuff3_9 = null;
        byte[] readBuff3_10 = null;
        byte[] readBuff2_12 = null;
        byte[] readBuff2_8 = null;
        byte[] readBuff2_5 = null;
        try {
            readBuff2_2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(read_key_b), (byte) 1);
            Log.d("block 2", HexUtil.bytesToHexString(readBuff2_2));

            readBuff2_4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 4", HexUtil.bytesToHexString(readBuff2_4));
            readBuff2_5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 5", HexUtil.bytesToHexString(readBuff2_5));
            readBuff2_6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 6", HexUtil.bytesToHexString(readBuff2_6));
            readBuff2_8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 8", HexUtil.bytesToHexString(readBuff2_8));
            readBuff2_9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 9", HexUtil.bytesToHexString(readBuff2_9));

            readBuff2_10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 10", HexUtil.bytesToHexString(readBuff2_10));


            readBuff3_0 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 12", HexUtil.bytesToHexString(readBuff3_0));

            readBuff3_1 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 13", HexUtil.bytesToHexString(readBuff3_1));
            readBuff3_2 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 14", HexUtil.bytesToHexString(readBuff3_2));

            readBuff3_4 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 16", HexUtil.bytesToHexString(readBuff3_4));
            readBuff3_5 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 17", HexUtil.bytesToHexString(readBuff3_5));
            readBuff3_6 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 18", HexUtil.bytesToHexString(readBuff3_6));

            readBuff3_8 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 20", HexUtil.bytesToHexString(readBuff3_8));

            readBuff3_9 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 21", HexUtil.bytesToHexString(readBuff3_9));

            readBuff3_10 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 22", HexUtil.bytesToHexString(readBuff3_10));

            readBuff2_11 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1);
            Log.d("block 24", HexUtil.bytesToHexString(readBuff2_11));

            readBuff2_12 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1);
            Log.d("block 25", HexUtil.bytesToHexString(readBuff2_12));
            if (BytesUtil.isZero(readBuff2_2) || BytesUtil.isZero(readBuff2_4)
                    || BytesUtil.isZero(readBuff2_5) || BytesUtil.isZero(readBuff2_8)
                    || BytesUtil.isZero(readBuff2_9) || BytesUtil.isZero(readBuff2_10)
                    || BytesUtil.isZero(readBuff2_11) || BytesUtil.isZero(readBuff2_12)) {
                RunParamsManager.count = RunParamsManager.count - 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException("");
            }

        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count = RunParamsManager.count - 1;
            isM1Error = true;
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            reswipeCardisRechargeSuccess = true;
            throw new M1RechargeException(e.toString());
        }


        Log.e("", "");
        //备份读取的区块数据
        blockData2Temp = new byte[readBuff2_2.length];


        blockData4Temp = new byte[readBuff2_2.length];
        blockData5Temp = new byte[readBuff2_2.length];
        blockData6Temp = new byte[readBuff2_2.length];

        blockData8Temp = new byte[readBuff2_2.length];
        blockData9Temp = new byte[readBuff2_2.length];
        blockData10Temp = new byte[readBuff2_2.length];

        blockData12Temp = new byte[readBuff2_2.length];
        blockData13Temp = new byte[readBuff2_2.length];
        blockData14Temp = new byte[readBuff2_2.length];

        blockData16Temp = new byte[readBuff2_2.length];
        blockData17Temp = new byte[readBuff2_2.length];
        blockData18Temp = new byte[readBuff2_2.length];

        blockData20Temp = new byte[readBuff2_2.length];
        blockData21Temp = new byte[readBuff2_2.length];
        blockData22Temp = new byte[readBuff2_2.length];

        blockData24Temp = new byte[readBuff2_2.length];
        blockData25Temp = new byte[readBuff2_2.length];
        System.arraycopy(readBuff2_2, 0, blockData2Temp, 0, readBuff2_2.length);


        System.arraycopy(readBuff2_4, 0, blockData4Temp, 0, readBuff2_4.length);

        System.arraycopy(readBuff2_5, 0, blockData5Temp, 0, readBuff2_5.length);

        System.arraycopy(readBuff2_6, 0, blockData6Temp, 0, readBuff2_6.length);

        System.arraycopy(readBuff2_8, 0, blockData8Temp, 0, readBuff2_8.length);

        System.arraycopy(readBuff2_9, 0, blockData9Temp, 0, readBuff2_9.length);

        System.arraycopy(readBuff2_10, 0, blockData10Temp, 0, readBuff2_10.length);

        System.arraycopy(readBuff3_0, 0, blockData12Temp, 0, readBuff3_0.length);

        System.arraycopy(readBuff3_1, 0, blockData13Temp, 0, readBuff3_1.length);

        System.arraycopy(readBuff3_2, 0, blockData14Temp, 0, readBuff3_2.length);

        System.arraycopy(readBuff3_4, 0, blockData16Temp, 0, readBuff3_4.length);

        System.arraycopy(readBuff3_5, 0, blockData17Temp, 0, readBuff3_5.length);

        System.arraycopy(readBuff3_6, 0, blockData18Temp, 0, readBuff3_6.length);

        System.arraycopy(readBuff3_8, 0, blockData20Temp, 0, readBuff3_8.length);

        System.arraycopy(readBuff3_9, 0, blockData21Temp, 0, readBuff3_9.length);

        System.arraycopy(readBuff3_10, 0, blockData22Temp, 0, readBuff3_10.length);

        System.arraycopy(readBuff2_11, 0, blockData24Temp, 0, readBuff2_11.length);

        System.arraycopy(readBuff2_12, 0, blockData25Temp, 0, readBuff2_12.length);


        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
        byte[] data =
                BytesUtil.concatArrays(readBuff2_2, readBuff2_4, readBuff2_5, readBuff2_6, readBuff2_8,
                        readBuff2_9, readBuff2_10, readBuff2_11, readBuff2_12, readBuff3_0, readBuff3_1, readBuff3_2,
                        readBuff3_4, readBuff3_5, readBuff3_6, readBuff3_8, readBuff3_9, readBuff3_10);
        appInfoM1.putData(data);
        appInfoM1Temp.putData(data);
        //保存卡数据到本地
        String dataStrbt = HexUtil.bytesToHexString(data);
        SharedPreferencesUtil.saveData(MainNewActivity.this, StringUtils.convertBytesToHex(SPCode_8) + "", dataStrbt);

        boolean isValiduiateBlockData =
                validWalletMoney(appInfoM1, false);
        boolean isValiduiateBlockDataTemp =
                validWalletMoney(appInfoM1, true);
        if (!isValiduiateBlockData && !isValiduiateBlockDataTemp) {
            //流水号回退
            RunParamsManager.count = RunParamsManager.count - 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_error));
                }
            });
            reswipeCardisRechargeSuccess = true;
            return;
        }

        if (!Arrays.equals(readBuff2_9, readBuff2_10)) {
            int money = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyBackup = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        byte fourBytes = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "" + fourBytes);
        //        记录序号
        int TAC_count;
        if (fourBytes < 9) {
            TAC_count = fourBytes + 1;
        } else {
            TAC_count = 0x01;
        }
        Log.d(TAG, "" + TAC_count);

        //        修改扇区块5：写入终端机编号
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_5));
        byte[] terminal_no = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        writeBytes(readBuff2_5, terminal_no, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_5));

        //        修改扇区块6：充值时间
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_6));
        String dateStr = new SimpleDateFormat("", Locale.getDefault()).format(rechargeDate);
        writeBytes(readBuff2_6, HexUtil.hexStringToBytes(dateStr), 0, 6);
        //        修改扇区块6：钱包余额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney))), 6, 3);
        //        修改扇区块6：充值金额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(rechargeMoney), 9, 3);
        //        修改扇区块6：充值后金额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)) + rechargeMoney), 12, 3);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_6));


        //        修改扇区块8
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_8));

        byte[] tranCode2 = StructUtil.Unsigned8ToBytes(appInfoM1.totalRecharge);

        int total_recharge_int = BytesUtil.fourBytesOfLittleEndianToInt(tranCode2);

        //累计充值金额
        writeBytes(readBuff2_8,
                BytesUtil.intToFourBytesOfLittleEndian(total_recharge_int + rechargeMoney), 2, 4);

        //        充值次数+1
        tranCode2 = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeCount);
        int count2_single;
        byte[] count2_double;
        count2_single = BytesUtil.twoBytesOfBigEndianToInt(tranCode2) + 1;
        count2_double = BytesUtil.intToTwoBytesOfBigEndian(count2_single);
        writeBytes(readBuff2_8, count2_double, 10, 2);

        cardRechargeCount_int = count2_single;


//        操作人员账号 4字节
        user_name = (String) SharedPreferencesUtil.obtainData(MainNewActivity.this, "user_name", "");
        if (user_name.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                    finish();
                }
            });
            reswipeCardisRechargeSuccess = true;
            return;
        }
        writeBytes(readBuff2_8, cardMoney, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_8));


        //              扇区块9
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_9));

        int temp_all_Money = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money)) + rechargeMoney;

        //        修改扇区块9电子钱包余额信息：余额、余额取反、余额
        byte[] moneyTempBCDByte = BytesUtil.intToFourBytesOfLittleEndian(temp_all_Money);
        writeBytes(readBuff2_9, moneyTempBCDByte, 0, 4);
        byte[] moneyTempByte = BytesUtil.intToFourBytesOfLittleEndian(~temp_all_Money);
        writeBytes(readBuff2_9, moneyTempByte, 4, 4);

        boolean result = compareMoney(moneyTempBCDByte, moneyTempByte);
        writeBytes(readBuff2_9, moneyTempBCDByte, 8, 4);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_9));


        //        扇区块10为块9的备份
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_10));
        writeBytes(readBuff2_10, readBuff2_9, 0, 16);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_10));


        //        充值记录：月日时分、原余额、充值金额、标识、终端机编号
        byte[] block13_data = new byte[16];
        System.arraycopy(HexUtil.hexStringToBytes(dateStr.substring(4, 12)), 0, block13_data, 0, 4);
        byte[] ballDataFour = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)));
        System.arraycopy(ballDataFour, 0, block13_data, 4, 4);
        byte[] money_total = BytesUtil.intToFourBytesOfLittleEndian(rechargeMoney);
        System.arraycopy(money_total, 0, block13_data, 8, 3);
        System.arraycopy(new byte[]{0x01}, 0, block13_data, 11, 1);
        System.arraycopy(terminal_no, 0, block13_data, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(block13_data));

        byte[] block13_data_temp = new byte[1];
        switch (TAC_count) {
            case 1:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_0));
                writeBytes(readBuff3_0, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_0));
                byte[] NUM_temp_0x12 = new byte[]{0x01};
                System.arraycopy(NUM_temp_0x12, 0, block13_data_temp, 0, 1);
                break;

            case 2:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_1));
                writeBytes(readBuff3_1, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_1));
                byte[] NUM_temp_0x13 = new byte[]{0x02};
                System.arraycopy(NUM_temp_0x13, 0, block13_data_temp, 0, 1);
                break;

            case 3:

                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_2));
                writeBytes(readBuff3_2, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_2));
                byte[] NUM_temp_0x14 = new byte[]{0x03};
                System.arraycopy(NUM_temp_0x14, 0, block13_data_temp, 0, 1);
                break;

            case 4:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_4));
                writeBytes(readBuff3_4, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_4));
                byte[] NUM_temp_0x15 = new byte[]{0x04};
                System.arraycopy(NUM_temp_0x15, 0, block13_data_temp, 0, 1);
                break;

            case 5:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_5));
                writeBytes(readBuff3_5, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_5));
                byte[] NUM_temp_0x16 = new byte[]{0x05};
                System.arraycopy(NUM_temp_0x16, 0, block13_data_temp, 0, 1);
                break;

            case 6:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_6));
                writeBytes(readBuff3_6, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_6));
                byte[] NUM_temp_0x17 = new byte[]{0x06};
                System.arraycopy(NUM_temp_0x17, 0, block13_data_temp, 0, 1);
                break;

            case 7:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_8));
                writeBytes(readBuff3_8, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_8));
                byte[] NUM_temp_0x18 = new byte[]{0x07};
                System.arraycopy(NUM_temp_0x18, 0, block13_data_temp, 0, 1);
                break;

            case 8:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_9));
                writeBytes(readBuff3_9, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_9));
                byte[] NUM_temp_0x19 = new byte[]{0x08};
                System.arraycopy(NUM_temp_0x19, 0, block13_data_temp, 0, 1);
                break;

            case 9:

                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_10));
                writeBytes(readBuff3_10, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_10));
                byte[] NUM_temp_0x1A = new byte[]{0x09};
                System.arraycopy(NUM_temp_0x1A, 0, block13_data_temp, 0, 1);
                break;
        }

        //重新赋值block 24
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_11));
        writeBytes(readBuff2_11, block13_data_temp, 0, 1);
        writeBytes(readBuff2_11, new byte[]{0x01}, 3, 1);
        //异或校验字节

        byte[] crc124_temp = new byte[1];

        crc124_temp[0] = (byte) (readBuff2_11[0] ^
                readBuff2_11[1] ^
                readBuff2_11[2] ^
                readBuff2_11[3] ^
                readBuff2_11[4] ^
                readBuff2_11[5] ^
                readBuff2_11[6] ^
                readBuff2_11[7] ^
                readBuff2_11[8] ^
                readBuff2_11[9] ^
                readBuff2_11[10] ^
                readBuff2_11[11] ^
                readBuff2_11[12] ^
                readBuff2_11[13] ^
                readBuff2_11[14] ^
                readBuff2_11[15]);
        writeBytes(readBuff2_11, crc124_temp, 15, 1);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_11));


        //              扇区块25
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_12));
        //        block 25 为 block 24 的备份
        writeBytes(readBuff2_12, readBuff2_11, 0, 16);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_12));


        byte[] data2 = StructUtil.Unsigned8ToBytes(appInfoM1.money2Copy);
        M1_CARD_PUBLIC_APP_INFO mCardPublicAppInfo = new M1_CARD_PUBLIC_APP_INFO();
        data = BytesUtil.concatArrays(readBuff2_2, readBuff2_4, readBuff2_5, readBuff2_6, readBuff2_8,
                readBuff2_9, readBuff2_10, readBuff2_11, readBuff2_12, readBuff3_0, readBuff3_1, readBuff3_2,
                readBuff3_4, readBuff3_5, readBuff3_6, readBuff3_8, readBuff3_9, readBuff3_10);
        appInfoM1.putData(data);
        String dataStrtxm = HexUtil.bytesToHexString(data);
        SharedPreferencesUtil.saveData(MainNewActivity.this, StringUtils.convertBytesToHex(SPCode_8) + "", dataStrtxm);

        byte[] old_tempBuffer = HexUtil.hexStringToBytes(dataStrbt);
        byte[] current_data = HexUtil.hexStringToBytes(dataStrtxm);
        M1_CARD_PUBLIC_APP_INFO appInfo_new = new M1_CARD_PUBLIC_APP_INFO();
        appInfo_new.putData(old_tempBuffer);
        Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo_new.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfo_new.money)));
        M1_CARD_PUBLIC_APP_INFO appInfo_new_twice = new M1_CARD_PUBLIC_APP_INFO();
        appInfo_new_twice.putData(current_data);
        Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo_new_twice.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfo_new_twice.money)));


        try {
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_11);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_12);

            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1, readBuff2_5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1, readBuff2_6);


            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_10);
            switch (TAC_count) {
                case 1:
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_0);
                    break;
                case 2:
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_1);
                    break;
                case 3:
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_2);
                    break;
                case 4:
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_4);
                    break;
                case 5:
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_5);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_6);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_8);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_9);
                    break;
                case 9:
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_10);
                    break;
            }

            //  写卡完成，block 24/25 标识置为 2
            writeBytes(readBuff2_11, new byte[]{0x02}, 3, 1);

            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_11);

            System.arraycopy(readBuff2_11, 0, readBuff2_12, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_12);


        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count = RunParamsManager.count - 1;
            e.printStackTrace();
            dismissDialog();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new M1RechargeException(e.toString());
        }
        if (testParams != 0) {
            //M1卡余额查询,二次读取确认块9余额
            byte[] rbalanceLittleWrite = new byte[4];
            byte[] rbalanceLittle;

            try {
                rbalanceLittle = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
                if (BytesUtil.isZero(rbalanceLittle)) {
                    RunParamsManager.count = RunParamsManager.count - 1;

                    cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                    reswipeCardisRechargeSuccess = true;
                    throw new M1RechargeException("M1 card recharge fail");
                }
            } catch (M1CardUtils.M1OperationException e) {
                RunParamsManager.count = RunParamsManager.count - 1;
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException("M1 card recharge fail");
            }
            Log.d(TAG, "读取block: 9:" + StringUtils.convertBytesToHex(rbalanceLittle));
            System.arraycopy(rbalanceLittle, 0, rbalanceLittleWrite, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite));

            //存储充值记录
            RechargeRecord rechargeRecord = new RechargeRecord();
            rechargeRecord.jiSuanStatus = false;
            rechargeRecord.tranType = "";
            rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
            rechargeRecord.csn = HexUtil.bytesToHexString(SAMSCard_no);
            rechargeRecord.keyCenterId = RunParamsManager.psamNo;
            rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
            rechargeRecord.managerId = user_name;
            rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase();
            rechargeRecord.chooseFlag = "";
            rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate));
            rechargeRecord.beforeBalance = "" + recharge_old_balance;
            rechargeRecord.rhargeCount = "" + cardRechargeCount_int;
            Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))));
            rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)));
            rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
            rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
            rechargeRecord.tac = String.format(Locale.getDefault(), "", cardRechargeCount_int);
            rechargeRecord.cardTypeName = mCardType;
            rechargeRecord.merchant = RunParamsManager.mMerchant;
            rechargeRecord.dot = RunParamsManager.mDot;
            rechargeRecord.printTitle = RunParamsManager.title;
            rechargeRecord.windows = RunParamsManager.mWindow;

            printTac = String.valueOf(BytesUtil.twoBytesOfBigEndianToInt(count2_double));
            int mMerchantCountInt = (Integer) (RunParamsManager.count);//：第几笔交易
            String mMerchantCount = String.format(Locale.getDefault(), "", mMerchantCountInt);
            String keyCenterCount = mMerchantCount + "";
            int amountInt = rechargeMoney;
            String str_Reserve = String.format(Locale.getDefault(), "", amountInt);
            String strRechargeTemp = keyCenterCount + str_Reserve;
            String last4Zero = strRechargeTemp + "00000000";
            String last8Zero = last4Zero + "00000000";
            String last12Zero = last8Zero + "00000000";
            rechargeRecord.otherInfo = last12Zero + "";
            Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
            try {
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

            mBeeper.beep(50);

            //确认充值
            int tacInt = BytesUtil.twoBytesOfBigEndianToInt(count2_double);
            byte[] macII_success = BytesUtil.intToFourBytesOfBigEndian(tacInt);
            Log.e(TAG, "重刷充值1上报记录" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)) + "" + tacInt + "" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "" + rechargeMoney + "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase() + RunParamsManager.count + "" + RunParamsManager.center_count + "" + user_name + "" + BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite));
            ComIso8583 iso;
            iso = new ComIso8583(this);
            byte[] sure_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes();
            byte[] sure_date = HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
            byte[] sure_amount = BcdUtil.intToBcd(rechargeMoney, 4);
            byte[] sure_card_id = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes();
            byte[] sure_system_flow = BcdUtil.intToBcd(RunParamsManager.count, 4);//系统流水号
            byte[] sure_center = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
            byte[] sure_account = managerID;
            byte[] sure_auto_choose = null;
            byte[] sure_money = BcdUtil.intToBcd(BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite), 4);
            byte[] sureRechargePack = Field48Util.sureRehcrge(sure_card_no, macII_success, (byte) 0x00, sure_date,
                    sure_amount, sure_card_id, sure_system_flow, sure_center,
                    sure_account, SAMSCard_no, sure_auto_choose, sure_money);
            //网络错误时重发确认报文
            boolean isNetError;
            do {
                isNetError = false;
                try {
                    iso.sureRecharge(sureRechargePack);
                } catch (ComIso8583Exception e) {
                    Log.e(TAG, "充值成功，确认充值报文失败");
                    if (e.getErrorEvent().equals("NET_ERROR")) {
                        isNetError = true;
                    }
                }
            } while (isNetError);

            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            recharge_card_no_temp = "";
            reswipeCardisRechargeSuccess = false;
            this.mac2 = null;
            //进入充值成功的阶段
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Api.version != 6) {
                                textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(getString(R.string.recharge_success))
                                    .setMessage(getString(R.string.recharge_success_n) + "" +
                                            getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "" +
                                            getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite))))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }

            });
            rechargeSuccess();

        } else {
            dismissDialog();
            testParams++;
            RunParamsManager.count = RunParamsManager.count - 1;
            reswipeCardisRechargeSuccess = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            throw new M1RechargeException("M1 card recharge fail");
        }
    }

}
