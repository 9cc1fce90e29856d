/*
 * Reads a contactless card held to the terminal and shows its balance. There is one path for cards
 * the reader reports as RF type 0x04 (M1 cards) and one for all other RF cards (CPU cards).
 * onCreate loads the operator account and terminal number, init registers the reader callback, and
 * onResume/onPause start and cancel the card search. The callback sends each card through
 * rechargeMoney, which turns any exception into a failure toast and a new search. Both paths check
 * the card's city code against RunParamsManager.cardCode and check its status and dates before
 * posting the balance to the two TextViews on the UI thread.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import alrato.com.toolbar.ToolBarActivity;

public class QueryBalanceNewActivity extends ToolBarActivity {

    private static final String TAG = QueryBalanceNewActivity.class.getSimpleName();
    /**
     * APDU sent to a CPU card once directory 3F01 is selected; rechare_2 reads the first four
     * response bytes as a big-endian balance and the last two as the status word.
     */
    public static final byte[] GET_BALANCE = {(byte) 0x80, (byte) 0x5C, (byte) 0x00, (byte) 0x02, (byte) 0x04};

    private RfCard mRfCard;
    private MAC2 mac2;

    /**
     * Operator account name as raw bytes, taken from the stored "user_name" value in onCreate.
     */
    private byte[] managerID;

    /**
     * Terminal number prefixed with two zero bytes, set in onCreate and rebuilt on every M1 read.
     */
    private byte[] pasm_no;
    /**
     * Time of the latest M1 read, set in recharge_M1 just before its timestamp bytes are built.
     */
    private Date rechargeDate;
    /**
     * Consume sub-key derived in recharge_M1 from RunParamsManager.consumeKey and workKey; it is
     * stored before the null check, so it may hold null after a failed derivation.
     */
    private byte[] mConsumeKey;

    private String user_name;
    private CardReader cardReader;

    private TextView mTvContent;
    private TextView mTvMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_balance);

        mTvContent = findViewById(R.id.tv_content);
        mTvMsg = findViewById(R.id.tv_msg);
        BaseAppManager.getInstance().addActivity(this);
        setTitle(getString(R.string.query_balance));
        isShowBackButton(true);
        init();

        // An empty or unreadable stored account finishes the activity. init has already run by
        // then, so onDestroy still releases the reader.
        try {
            user_name = (String) SharedPreferencesUtil.obtainData(QueryBalanceNewActivity.this, "user_name", "");
            if (user_name.isEmpty()) {
                MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.get_operator_id_error));
                finish();
                return;
            }
            managerID = user_name.getBytes();
        } catch (Exception e) {
            MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }

        //读取操作员账户
        user_name = (String) SharedPreferencesUtil.obtainData(QueryBalanceNewActivity.this, "user_name", "");
        if (user_name.isEmpty()) {
            MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.fail_to_get_operator_account));
            finish();
            return;
        }
        // Example: terminal_number "12345678" gives "000012345678", which becomes the six bytes 00
        // 00 12 34 56 78.
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);

        // Application-wide events: onEventReceived shows the re-sign dialog over this screen, and
        // onReLogin exits the app and restarts at WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(QueryBalanceNewActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(QueryBalanceNewActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Takes the shared CardReader and its RfCard, and installs the callback that routes each
     * detected card. The search itself starts only in onResume.
     */
    private void init() {
        cardReader = CardReader.getInstance();
        mRfCard = cardReader.getRfCard();
        cardReader.setCardReaderListener(new CardReader.CardReaderListener() {
            @Override
            public void onCardInfo(CardInfoEntity cardInfoEntity) {
                // Only cards in the RF slot are handled; anything else restarts the search at
                // once.
                if (cardInfoEntity.getCardExistslot() != CardReaderTypeEnum.RF_CARD) {
                    Log.e(TAG, "未知卡 03");
                    cardReader.reSearch();
                } else {
                    byte[] cardUid = cardInfoEntity.getRFuid();
                    Log.d(TAG, "csn：" + HexUtil.bytesToHexString(cardUid));
                    byte cardType = cardInfoEntity.getRfCardType();
                    // Type 0x04 goes to the M1 path and every other RF type goes to the CPU path.
                    // After a successful read no new search is started here; the screen returns to
                    // its prompt through onRemoveCard.
                    if (cardType == 0x04) {
                        String cardTypeStr = "card type :" + cardType + " M1 Card";
                        Log.d(TAG, cardTypeStr);
                        readM1Card(cardUid);
                    } else {
                        String cardTypeStr = "card type :" + cardType + " CPU Card";
                        Log.d(TAG, cardTypeStr);
                        dealCard(cardUid);
                    }
                }

            }

            @Override
            public void onRemoveCard() {
                // Views are changed only through runOnUiThread, whatever thread the reader calls
                // back on.
                runOnUiThread(() -> {
                    mTvContent.setText(getString(R.string.please_swipe_the_card));
                    mTvMsg.setVisibility(View.GONE);
                });

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the prompt and restarts the search. onPause cancels it, so the reader
        // does not search while the screen is hidden.
        mTvContent.setText(getString(R.string.please_swipe_the_card));
        cardReader.searchCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cardReader.cancelSearchCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cardReader.release();
    }

    private void dealCard(byte[] cardUid) {
        // The CPU card must reset with result 0 before any APDU is exchanged; any other result
        // drops the card and searches again.
        int ret = mRfCard.rfReset();
        Log.d(TAG, "重置卡片状态");
        if (ret != 0) {
            cardReader.reSearch();
            return;
        }
        rechargeMoney(cardUid, 0);
    }

    private void readM1Card(byte[] cardUid) {
        rechargeMoney(cardUid, 1);
    }

    /**
     * iCardType 0 selects the CPU path and any other value the M1 path. Exceptions from either
     * path, including RequestException from rechare_2, end in the query-failed toast and a new
     * search. Early returns inside the paths only show their own message, or none, and start no
     * new search.
     */
    private void rechargeMoney(byte[] cardCode, int iCardType) {
        try {
            Log.d(TAG, "rechargeMoney 6");

            if (iCardType == 0) {
                rechare_2(cardCode);
            } else {
                recharge_M1(cardCode);
            }

            Log.d(TAG, "cardCode 1");
        } catch (Exception e) {
            runOnUiThread(() -> MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.query_failed_08)));
            cardReader.reSearch();
        }
    }

    /**
     * Copies the first outlen[0] bytes of the reply buffer, so the result is the response data
     * followed by the two status bytes. outlen[0] must not exceed respByte.length, or arraycopy
     * throws.
     */
    private byte[] dealByte(byte[] respByte, int[] outlen) {
        byte[] byteRet = new byte[outlen[0]];
        System.arraycopy(respByte, 0, byteRet, 0, outlen[0]);
        return byteRet;
    }


    /**
     * M1 read sequence: sector 1 status check with a UID-derived key, city code check in sector 0,
     * card number and balance bytes from sector 1, expiry check, then derivation of the sector 2
     * key whose block supplies the displayed balance. Every failed authentication or block read
     * returns at once.
     */
    private void recharge_M1(byte[] cardNum) {
        String keyTemp = "";
        byte[] keyByte = new byte[6];
        byte[] keya = new byte[6];//密钥A
        byte[] consumeKey;
        byte[] aid;
        byte[] block4;
        byte[] block5;
        byte[] blockCityCode;
        byte[] block2;

        // The six-byte sector 1 key is the first four UID bytes followed by the first two again.
        // For example, UID 11 22 33 44 gives 11 22 33 44 11 22, so cardNum needs at least four
        // bytes.
        System.arraycopy(cardNum, 0, keyByte, 0, 4);
        System.arraycopy(cardNum, 0, keyByte, 4, 2);
        try {
            // A read that throws is reported as a blank card; a block that reads back as all zero
            // bytes is reported as a wrong card.
            block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyByte), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.blank_card));
            return;
        }
        Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(block4));
        if (BytesUtil.isZero(block4)) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }

        byte[] cardCode = new byte[2];
        // Bytes 11 and 12 of this block hold the card status checked below.
        System.arraycopy(block4, 11, cardCode, 0, 2);

        // Only status byte 0x02 lets the read go on, and even then a second byte of 0x02 stops it
        // with the lock message. 0x01 and 0x04 mean not in use; 0x03 and every other value mean
        // disabled.
        if(cardCode[0] == 0x02){
            if(cardCode[1] == 0x02){
                cancelRecharge_M1(getString(R.string.failed_revocation_card_lock));
                return;
            }
        }else if(cardCode[0] == 0x01 || cardCode[0] == 0x04){
            cancelRecharge_M1(getString(R.string.card_not_use));
            return;
        }else if (cardCode[0] == 0x03){
            cancelRecharge_M1(getString(R.string.card_disable));
            return;
        }else {
            cancelRecharge_M1(getString(R.string.card_disable));
            return;
        }

        keyTemp = "A5A4A3A2A1A0";
        byte[] sector0Key = StringUtils.convertHexToBytes(keyTemp);
        // Sector 0 authentication uses a fixed key; block 3 is the target, matching the sector 0
        // text in the log. On failure the method returns with no message and no new search.
        if (mRfCard.m1VerifyKey((byte) 0x03, (byte) 0x00, sector0Key) != 0x00) {
            Log.d(TAG, "M1卡第0分区验证失败");
            return;
        }
        //读取城市交通卡代码
        byte[] cityCode = new byte[8];
        blockCityCode = new byte[16];
        // Block 2 holds the city code in bytes 0..7 and the industry code in bytes 8..15.
        if (mRfCard.m1ReadBlock((byte) 0x02, blockCityCode) != 0) {
            return;
        }
        System.arraycopy(blockCityCode, 0, cityCode, 0, 8);
        Log.d(TAG, "读取城市代码:" + StringUtils.convertBytesToHex(cityCode));
        // The card passes when the 16-digit hex form of the city code contains
        // RunParamsManager.cardCode anywhere. The CPU path uses an exact match instead.
        if(!StringUtils.convertBytesToHex(cityCode).contains(RunParamsManager.cardCode)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.illegal_card_not_query));
                }
            });
            return;
        }
        byte[] industryCode = new byte[8];
        System.arraycopy(blockCityCode, 8, industryCode, 0, 8);
        Log.d(TAG, "读取行业代码:" + StringUtils.convertBytesToHex(industryCode));
        industryCode = BytesUtil.bcd2Str(industryCode).getBytes();

        //进入第一分区，读取卡号
        if (mRfCard.m1VerifyKey((byte) 0x07, (byte) 0x00, keyByte) != 0x00) {
            Log.d(TAG, "M1卡第1分区验证失败");
            return;
        }

        //读取卡号16进制
        byte[] cardNumber = new byte[8];
        block4 = new byte[16];
        // Block 4 gives the card number in bytes 0..7; bytes 12..13 are only logged, as the card
        // type.
        if (mRfCard.m1ReadBlock((byte) 0x04, block4) != 0) {
            return;
        }
        System.arraycopy(block4, 0, cardNumber, 0, 8);
        Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(cardNumber));
        BytesUtil.bcd2Str(cardNumber).getBytes();

        byte[] recharge_time = new byte[2];
        System.arraycopy(block4, 12, recharge_time, 0, 2);
        Log.d(TAG, "读取卡类型:" + StringUtils.convertBytesToHex(recharge_time));

        //读取Key A认证码
        if (mRfCard.m1VerifyKey((byte) 0x03, (byte) 0x00, sector0Key) != 0x00) {
            Log.d(TAG, "M1卡第0分区验证失败");
            return;
        }

        keya = new byte[4];
        block2 = new byte[16];
        // The first byte of block 1 later feeds the sector 2 key derivation.
        if (mRfCard.m1ReadBlock((byte) 0x01, block2) != 0) {
            return;
        }
        System.arraycopy(block2, 0, keya, 0, 4);
        Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(keya));

        //进入第一分区，读取余额
        if (mRfCard.m1VerifyKey((byte) 0x07, (byte) 0x00, keyByte) != 0x00) {
            Log.d(TAG, "M1卡第1分区验证失败");
            return;
        }

        //Block6，读余额
        byte[] blockBalance = new byte[16];
        byte[] balance = new byte[3];
        byte[] balanceBignend = new byte[3];
        if (mRfCard.m1ReadBlock((byte) 0x06, blockBalance) != 0) {
            return;
        }
        Log.d(TAG, "读取block: 6:" + StringUtils.convertBytesToHex(blockBalance));
        // Bytes 12..14 of block 6 are a little-endian amount, reversed into big-endian. For
        // example, 10 27 00 becomes 00 27 10, which is 10000. This value is only logged; the
        // displayed balance comes from block 9.
        System.arraycopy(blockBalance, 12, balance, 0, 3);
        Log.d(TAG, "读取余额:" + BytesUtil.threeBytesOfLittleEndianToInt(balance));

        //余额转为大端
        System.arraycopy(blockBalance, 12, balance, 0, 3);

        System.arraycopy(balance, 2, balanceBignend, 0, 1);
        System.arraycopy(balance, 1, balanceBignend, 1, 1);
        System.arraycopy(balance, 0, balanceBignend, 2, 1);

        byte[] byteCardType = new byte[1];
        byte b = 0x00;
        byteCardType[0] = b;
        BytesUtil.concatArrays(byteCardType, new byte[][]{balanceBignend});

        keyByte = new byte[4];
        System.arraycopy(BytesUtil.intToFourBytesOfBigEndian(0), 0, keyByte, 0, 4);

        String terminal_code = RunParamsManager.terminal_number;
        byte[] terminal_code_byte = HexUtil.hexStringToBytes(terminal_code);

        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);


        rechargeDate = new Date();
        SimpleDateFormat rechargeDate_format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String rechargeDate_str = rechargeDate_format.format(rechargeDate);
        // Fourteen decimal digits read as hex give seven bytes, each holding two digits of the
        // timestamp.
        byte[] rechargeDate_byte = HexUtil.hexStringToBytes(rechargeDate_str);
        byte[] rechargeDate_last = new byte[7];
        System.arraycopy(rechargeDate_byte, 0, rechargeDate_last, 0, 7);


        //检查当前卡片是否在使用期限内
        block5 = new byte[16];
        // Block 5 is still in sector 1, so the authentication done before block 6 covers it.
        if (mRfCard.m1ReadBlock((byte) 0x05, block5) != 0) {
            return;
        }
        Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(block5));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date_today = sdf.format(new Date());

        //时间戳转换
        byte[] timeStr = new byte[4];
        // Bytes 4..7 of block 5 become eight hex digits, which are compared as a string with
        // today's yyyyMMdd. This orders days correctly only when the bytes hold decimal digits; an
        // expiry string smaller than today means the card has expired.
        System.arraycopy(block5, 4, timeStr, 0, 4);
        String timeStr2 = HexUtil.bytesToHexString(timeStr);
        // The expiry check is skipped for the com.alrato.spain package and for the general
        // version.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain"))
            if (!AppUtil.isVersionGeneral())
                if (date_today.compareTo(timeStr2) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }

        byte[] CPDF = new byte[1];
        byte b2 = 0x01;
        byte[] b_2 = new byte[1];
        b_2[0] = b2;
        System.arraycopy(b_2, 0, CPDF, 0, 1);
        //取出ConsumeKey
        if (RunParamsManager.consumeKey == null) {
            return;
        }

        //用ConsumeKey和组件密钥，用散彩计算出消费子密钥
        consumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);

        //保存消费子密钥
        this.mConsumeKey = consumeKey;

        if (consumeKey == null) {
            return;
        }

        byte[] cardNum_2 = new byte[2];
        // The last two bytes of the eight-byte card number go into the key derivation.
        System.arraycopy(cardNumber, 6, cardNum_2, 0, 2);

        //用消费子密钥和卡号，用散彩算法计算出上传分区子密钥
        keya = new byte[1];
        System.arraycopy(block2, 0, keya, 0, 1);
        byte[] aid1 = new byte[1];
        byte b3 = 0x02;
        aid1[0] = b3;
        aid = new byte[6];
        // The derivation takes the sub-key, the UID, those two card-number bytes, the first byte
        // of block 1 and the constant 0x02. Its first six bytes are used as the key for the sector
        // 2 read; a null result stops the read silently.
        byte[] upkey = ConsumeKey.getM1SensorKeyA(consumeKey, cardNum, cardNum_2, keya, aid1);
        if (upkey == null)
            return;
        System.arraycopy(upkey, 0, aid, 0, 6);
        Log.d(TAG, "读取分区2keyA:" + HexUtil.bytesToHexString(aid));
        byte[] block9;
        try {
            // A failed or all-zero read of this block is shown as a wrong card.
            block9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(aid), (byte) 0);
            if (BytesUtil.isZero(block9)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                return;
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        Log.d("block 9", HexUtil.bytesToHexString(block9));

        byte[] balance3sp = new byte[4];
        // Bytes 0..3 of the block are read as a little-endian amount and displayed. For example,
        // 10 27 00 00 gives 10000, which is passed to MoneyUtil.intToMoneyFormat and placed into
        // the currency format string.
        System.arraycopy(block9, 0, balance3sp, 0, 4);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvContent.setText(getString(R.string.query_success));
                mTvMsg.setVisibility(View.VISIBLE);
                mTvMsg.setText(getString(R.string.current_amount)+String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat( BytesUtil.fourBytesOfLittleEndianToInt(balance3sp))));
            }
        });

    }

    /**
     * CPU card sequence: select 3F00 and read the city code, select 3F01 and fetch the balance,
     * then select 3F00 again and read the public application info, whose status and dates decide
     * whether the balance is shown. The status word of each APDU is the last two bytes of its
     * response.
     */
    private void rechare_2(byte[] cardNum) throws RequestException, Exception {
        byte[] getResponse1 = new byte[300];
        int len_per_1[] = new int[1];
        boolean flag1 = false;
        int ret_value = 0;
        byte[] sw = new byte[2];
        //选中主目录3F00
        byte[] reqmessage1 = HexUtil.hexStringToBytes("00A40000023f00");
        ret_value = mRfCard.rfExchangeAPDU(reqmessage1, getResponse1, len_per_1);
        sw = dealByte(getResponse1, len_per_1);
        flag1 = isCmdSuccess0f9000(ret_value, sw);
        if (!flag1) {
            return;
        }
        //读取城市代码: 00B0860000
        byte[] reqmessage2 = HexUtil.hexStringToBytes("00B0860000");
        ret_value = mRfCard.rfExchangeAPDU(reqmessage2, getResponse1, len_per_1);
        byte[] sw1 = dealByte(getResponse1, len_per_1);
        byte[] reByte = new byte[4];
        // Status 6a82 on the city code read is shown as a blank card. It is tested before
        // isCmdSuccessFalse because that method shows no message.
        if (HexUtil.bytesToHexString(BytesUtil.subBytes(sw1, sw1.length - 2, 2)).equals("6a82")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvContent.setText(R.string.prompt);
                    mTvMsg.setVisibility(View.VISIBLE);
                    mTvMsg.setText(R.string.blank_card);
                }
            });
            return;
        }

        // The silent check lets a failed read fall through with four zero bytes, so the card is
        // then judged by the comparison below.
        flag1 = isCmdSuccessFalse(ret_value, sw1);
        if (!flag1) {
            for (int i = 0; i < 4; i++)
                reByte[i] = 0;
        } else {
            System.arraycopy(sw1, 0, reByte, 0, 4);
        }
        // The first four response bytes, in hex, must equal RunParamsManager.cardCode exactly.
        if(!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(reByte))){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvContent.setText(R.string.prompt);
                    mTvMsg.setVisibility(View.VISIBLE);

                    mTvMsg.setText(R.string.illegal_card_not_query);
                }
            });

            return;
        }



        //选中目录3F01
        byte[] reqmessage_3 = HexUtil.hexStringToBytes("00A40000023F01");
        ret_value = mRfCard.rfExchangeAPDU(reqmessage_3, getResponse1, len_per_1);
        sw = dealByte(getResponse1, len_per_1);
        flag1 = isCmdSuccess0f9000(ret_value, sw);
        if (!flag1) {
            return;
        }
        //get balance
        ret_value = mRfCard.rfExchangeAPDU(GET_BALANCE, getResponse1, len_per_1);
        sw = dealByte(getResponse1, len_per_1);
        flag1 = isCmdSuccess0f9000(ret_value, sw);
        if (!flag1) {
            return;
        }
        //parse the balance
        int balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(sw, 0, 4));

        //重新选中主目录3F00
        reqmessage1 = HexUtil.hexStringToBytes("00A40000023f00");
        ret_value = mRfCard.rfExchangeAPDU(reqmessage1, getResponse1, len_per_1);
        sw = dealByte(getResponse1, len_per_1);
        flag1 = isCmdSuccess0f9000(ret_value, sw);
        if (!flag1) {
            return;
        }
        //读取公共应用信息: 00B0850000
        reqmessage2 = HexUtil.hexStringToBytes("00B0850000");
        ret_value = mRfCard.rfExchangeAPDU(reqmessage2, getResponse1, len_per_1);
        sw = dealByte(getResponse1, len_per_1);
        flag1 = isCmdSuccess0f9000(ret_value, sw);
        if (!flag1) {
            return;
        }
        CARD_PUBLIC_APP_INFO cardPublicAppInfo = new CARD_PUBLIC_APP_INFO();
        // putData parses the reply into fields. orgVersion 2 leads to the date checks and the
        // balance display; 1 and 4 mean not in use; 3 and every other value mean disabled. This
        // mirrors the status byte check on M1 cards.
        cardPublicAppInfo.putData(sw);
        if (cardPublicAppInfo.orgVersion.get() == 2) {
            // The "20" prefix shapes both dates like yyyyMMdd, so they compare as strings with
            // today.
            String startDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardPublicAppInfo.startDate));
            String endDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardPublicAppInfo.endDate));
            String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            // A card before its start date shows the not-in-use toast; the balance already read is
            // not displayed.
            if (today.compareTo(startDate) < 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_not_use));
                    }
                });
                return;
            }else {
                // The start date is always checked. The end date is skipped only for the
                // com.alrato.spain package.
                if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain"))
                    if (today.compareTo(endDate) > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_expired));
                            }
                        });
                        return;
                    }
                runOnUiThread(() -> {
                    mTvContent.setText(getString(R.string.query_success));
                    mTvMsg.setVisibility(View.VISIBLE);
                    mTvMsg.setText(getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(balance)));

                });
            }

            return;
        }else if (cardPublicAppInfo.orgVersion.get() == 1 || cardPublicAppInfo.orgVersion.get() == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        }else if (cardPublicAppInfo.orgVersion.get() == 3) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        }
    }

    /**
     * Returns true only when the exchange result is 0 and the response ends in 9000. It shows
     * nothing to the user, and exceptions are logged and give false.
     */
    private boolean isCmdSuccessFalse(int xt, byte[] xv) {
        if (xt == 0) {
            try {
                if (xv != null && xv.length >= 2) {
                    byte[] tail = BytesUtil.subBytes(xv, xv.length - 2, 2);
                    String sSw = HexUtil.bytesToHexString(tail);
                    if (sSw.equals("9000"))
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    /**
     * Succeeds under the same condition as isCmdSuccessFalse, but shows a toast for every failure.
     * A short or null reply shows the empty-data message, a non-9000 status with result 0 goes to
     * dealError, and a non-zero result shows the lock message for 6a81 and the empty-data message
     * otherwise. Callers simply return on false.
     */
    private boolean isCmdSuccess0f9000(int xt, byte[] xv) {
        try {
            if (xt == 0) {
                if (xv == null || xv.length < 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    return false;
                }
                byte[] tail = BytesUtil.subBytes(xv, xv.length - 2, 2);
                String sSw = HexUtil.bytesToHexString(tail);
                if ((sSw.equals("9000"))) {
                    return true;
                } else {
                    dealError(sSw);
                }
            } else {
                if (xv != null && xv.length >= 2) {
                    byte[] tail = BytesUtil.subBytes(xv, xv.length - 2, 2);
                    String sSw = HexUtil.bytesToHexString(tail);
                    if (sSw.equals("6a81")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.failed_revocation_card_lock));
                            }
                        });
                        return false;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.query_error_card_return_empty_data));
                            }
                        });
                        return false;
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Status 6a81 shows the lock message; any other status shows the error-code text with the four
     * hex digits appended.
     */
    private void dealError(final String sSw) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sSw.equals("6a81")) {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.failed_revocation_card_lock));
                } else {
                    MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.query_error_code) + sSw);
                }
            }
        });
    }

    /**
     * Builds a 71-byte buffer with each argument copied to a fixed offset and bytes 63..70 zeroed
     * last. An argument longer than the gap to the next offset has its tail overwritten by the
     * next copy, and any copy running past byte 70 throws IndexOutOfBoundsException.
     */
    public final static byte[] GET_FOR_9F28_M1(byte[] bCountryCode,
                                               byte[] bRegionCode, byte[] bCityCode, byte[] bCardServiceCode,
                                               byte[] bCityTypeCode, byte[] bManageBureauCode, byte[] bCompanyCode,
                                               byte[] bTerminalCode, byte[] bSharingFlag, byte[] bMcc,
                                               byte[] bTerminalNumber, byte[] bNtpTime, byte[] bCompanyDigitalCode) {
        byte[] bCommand = new byte[71];

        System.arraycopy(bCountryCode, 0, bCommand, 0, bCountryCode.length);
        System.arraycopy(bRegionCode, 0, bCommand, 8, bRegionCode.length);
        System.arraycopy(bCityCode, 0, bCommand, 16, bCityCode.length);
        System.arraycopy(bCardServiceCode, 0, bCommand, 24,
                bCardServiceCode.length);
        System.arraycopy(bCityTypeCode, 0, bCommand, 26, bCityTypeCode.length);
        System.arraycopy(bManageBureauCode, 0, bCommand, 30,
                bManageBureauCode.length);
        System.arraycopy(bCompanyCode, 0, bCommand, 32, bCompanyCode.length);
        System.arraycopy(bTerminalCode, 0, bCommand, 36, bTerminalCode.length);
        System.arraycopy(bSharingFlag, 0, bCommand, 40, bSharingFlag.length);
        System.arraycopy(bMcc, 0, bCommand, 44, bMcc.length);
        System.arraycopy(bTerminalNumber, 0, bCommand, 48,
                bTerminalNumber.length);
        System.arraycopy(bNtpTime, 0, bCommand, 56, bNtpTime.length);
        System.arraycopy(
                new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00},
                0, bCommand, 63, 8);

        return bCommand;
    }


    /**
     * Shows the given message, or the generic recharge error title when it is null or empty.
     */
    private void cancelRecharge_M1(final String title) {
        runOnUiThread(() -> {
            if (title != null && title.length() > 0)
                MyToastUtil.showToast(QueryBalanceNewActivity.this, title);
            else
                MyToastUtil.showToast(QueryBalanceNewActivity.this, getString(R.string.recharge_error_title));
        });

    }


}
