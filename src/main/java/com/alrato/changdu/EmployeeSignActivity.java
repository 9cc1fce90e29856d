/*
 * Runs the employee sign-in screen of a card terminal: it waits for a contactless card, reads an
 * employee card number and the card's serial (csn), and sends both to a back end to sign the
 * employee in. CardReader callbacks branch on card type into an M1 path (recharge_M1), which
 * authenticates sectors and reads blocks, or a CPU path (rechare_2), which exchanges APDUs; both
 * end in submitEmployeeInfo, which stores cardNo and csn and shows the confirm button. Pressing
 * confirm runs verCardSign on a background thread, which builds a JSON message with Gson, sends it
 * through ComIso8583 and passes the parsed VerResult to updateVerResultUI. On success the price
 * list is saved and MenuActivity opens three seconds later. Card search starts in onResume, is
 * cancelled in onPause, and the reader is released in onDestroy.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.core.model.edge.EdgeComputAdapter;
import com.alrato.changdu.core.model.edge.VerCardSign;
import com.alrato.changdu.core.model.edge.VerResult;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;

/**
 * Keeps the scanned card identity in cardNo and csn between the card callback and the confirm
 * click; every view change made from card or network work is posted through runOnUiThread, so it
 * runs on the main thread whichever thread calls it.
 */
public class EmployeeSignActivity extends ToolBarActivity {
    private static final String TAG = EmployeeSignActivity.class.getSimpleName();
    private LoadingDialog loadingDialog;
    private TextView tvNoData, tvResult, tvMessage;
    private Gson gson;
    private ComIso8583 comIso8583;
    /**
     * Written only by submitEmployeeInfo and read by the confirm click; they stay null until a
     * card read reaches submitEmployeeInfo.
     */
    private String cardNo, csn;
    private Button btnConfirm, btnSwiperAgain;
    /**
     * Fourteen-digit timestamp format, year to second, for the sign request; it is used from the
     * executor thread in verCardSign.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private CardReader cardReader;
    /**
     * Starts as four zero bytes and is replaced by the RF UID every time a card is detected.
     */
    protected byte[] cardCSN = new byte[4];
    private LinearLayout llEmployee, llResult;
    private ImageView ivResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_sign);
        initView();
        initData();
    }

    private void initView() {
        setTitle(getString(R.string.sign));
        isShowBackButton(false);
        loadingDialog = new LoadingDialog();
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvResult = (TextView) findViewById(R.id.tvResult);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        this.btnSwiperAgain = (Button) findViewById(R.id.btnSwiperAgain);
        this.llEmployee = (LinearLayout) findViewById(R.id.llEmployee);
        this.llResult = (LinearLayout) findViewById(R.id.llResult);
        this.ivResult = (ImageView) findViewById(R.id.ivResult);

        // The confirm click sends whatever cardNo and csn the last card read left in the fields;
        // updateVerResultUI or the error branch in verCardSign closes the loading dialog.
        btnConfirm.setOnClickListener(view -> {
            loadingDialog.showLoading(this, getString(R.string.loading));
            verCardSign(cardNo, csn);
        });

        // Shows the employee panel again after updateVerResultUI hid it, so another card can be
        // confirmed after a failed sign-in.
        this.btnSwiperAgain.setOnClickListener(view -> {
            this.llEmployee.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Binds the shared reader and its RF card handle. mRfCard must be set here before any card
     * callback arrives, because dealCard and both read paths use it.
     */
    private void initCardReader() {
        cardReader = CardReader.getInstance();
        mRfCard = cardReader.getRfCard();
        cardReader.setCardReaderListener(new CardReader.CardReaderListener() {
            @Override
            public void onCardInfo(CardInfoEntity cardInfoEntity) {
                // Cards found in any slot other than the RF one are ignored and the search
                // restarts, so they never reach the read paths.
                if (cardInfoEntity.getCardExistslot() != CardReaderTypeEnum.RF_CARD) {
                    Log.e(TAG, "未知卡 03");
                    cardReader.reSearch();
                    return;
                }
                cardCSN = cardInfoEntity.getRFuid();
                Log.d(TAG, "csn：" + HexUtil.bytesToHexString(cardCSN));
                byte cardType = cardInfoEntity.getRfCardType();
                // RF card type 4 goes to the M1 block reader; every other RF type is treated as a
                // CPU card and handled with APDUs.
                if (cardType == 4) {
                    Log.d(TAG, "card type :" + cardType + " M1 Card");
                    readM1Card(cardCSN);
                } else {
                    Log.d(TAG, "card type :" + cardType + " CPU Card");
                    dealCard(cardCSN);
                }
            }

            @Override
            public void onRemoveCard() {
                // When the card leaves, the prompt is reset and confirm is hidden, so a removed
                // card can't be confirmed from the screen; the cardNo and csn fields keep their
                // values.
                runOnUiThread(() -> {
                    tvNoData.setText(R.string.swipe_card_verify);
                    tvNoData.setVisibility(View.VISIBLE);
                    btnConfirm.setVisibility(View.GONE);
                });
            }
        });
    }

    private void initData() {
        initCardReader();
        // The EdgeComput adapter is registered once here and used both to serialise the request
        // and to parse the VerResult in verCardSign.
        gson = new GsonBuilder().registerTypeAdapter(EdgeComput.class, new EdgeComputAdapter()).create();
        comIso8583 = new ComIso8583(this);
        // Server events open the re-sign dialog; a re-login request exits the app through
        // MyApplication and then starts WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(EmployeeSignActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent reLoginIntent = new Intent(EmployeeSignActivity.this, WelcomeActivity.class);
                startActivity(reLoginIntent);
            }
        });
    }

    /**
     * Last step of both card paths. It stores the two values for the confirm click, then on the
     * main thread shows the csn as the employee id together with the terminal number and reveals
     * confirm.
     */
    private void submitEmployeeInfo(String strCardNo, String strCSN) {
        this.cardNo = strCardNo;
        this.csn = strCSN;
        runOnUiThread(() -> {
            tvNoData.setText(getString(R.string.employee_id) + strCSN + "\n" + getString(R.string.terminal_no) + RunParamsManager.terminal_number);
            btnConfirm.setVisibility(View.VISIBLE);
        });
    }

    /**
     * A code of "00" means success. Both branches close the loading dialog, hide the employee
     * panel and show the server message; only the failure branch offers the swipe-again button.
     */
    private void updateVerResultUI(VerResult verResult) {
        runOnUiThread(() -> {
            loadingDialog.cancel();
            this.llEmployee.setVisibility(View.GONE);
            if (verResult.getCode().equals("00")) {
                ivResult.setImageResource(R.drawable.check_employee_right);
                tvResult.setText(R.string.sign_in_complete);
                tvMessage.setText(verResult.getMessage());
                this.btnSwiperAgain.setVisibility(View.GONE);
                // The server sends prices separated by ';' in units that resolvePriceList divides
                // by 100 before SPHelper stores them.
                SPHelper.getInstance().saveCashTicketPrices(resolvePriceList(verResult.getPricelist()));
                // The 3000 ms delay keeps the result visible before MenuActivity opens. The
                // managerQianDaoParams extra this activity received is passed on unchanged, and
                // finish() keeps back navigation from returning here.
                tvResult.postDelayed(() -> {
                    ManagerQianDaoParams managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
                    Intent menuIntent = new Intent(this, MenuActivity.class);
                    menuIntent.putExtra("managerQianDaoParams", managerQianDaoParams);
                    startActivity(menuIntent);
                    finish();
                }, 3000);
            } else {
                this.ivResult.setImageResource(R.drawable.check_employee);
                tvResult.setText(R.string.sign_in_failure);
                tvMessage.setText(verResult.getMessage());
                this.btnSwiperAgain.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Divides each ';'-separated integer by 100 with integer division and joins the results with
     * ';'. Example: "150;200;250" gives "1;2;2". An empty input returns an empty string, and a
     * non-numeric entry makes Integer.parseInt throw NumberFormatException.
     */
    private String resolvePriceList(String price) {
        if (!price.isEmpty()) {
            String[] prices = price.split(";");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < prices.length; i++) {
                builder.append(Integer.parseInt(prices[i]) / 100);
                if (i < prices.length - 1) {
                    builder.append(";");
                }
            }
            return builder.toString();
        } else
            return "";
    }

    /**
     * Builds and sends the sign request off the main thread, then reports the result through
     * updateVerResultUI or, on a request failure, a toast.
     */
    private void verCardSign(String cardNo, String csn) {
        // Each click creates a new single-thread executor. Calling shutdown right after execute
        // still lets the queued task finish, and the thread then ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            EdgeComput edgeComput = new EdgeComput();
            edgeComput.setMessageType("1005");
            EdgeComput.object object = new EdgeComput.object();
            // user_name comes from shared preferences and is "" when not stored.
            String user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            // The center counter is zero-padded to six digits, so 42 becomes "000042". The
            // timestamp uses the fourteen-digit field format, and the last argument is the fixed
            // string "00".
            VerCardSign verCardSign = new VerCardSign(
                    user_name,
                    simpleDateFormat.format(new Date()),
                    cardNo, csn,
                    String.format("%06d",
                            (RunParamsManager.center_count)),
                    "00");
            object.setVerCardSign(verCardSign);
            edgeComput.setObject(object);
            String messageCardSign = gson.toJson(edgeComput);
            Log.e(TAG, "messageCardSign: " + messageCardSign);
            // The JSON text is turned into bytes by StringUtils. edgeComputRequest blocks this
            // worker thread until a response arrives or a ComIso8583Exception is thrown.
            byte[] send = StringUtils.stringToByteArray(messageCardSign);
            try {
                byte[] bytes = comIso8583.edgeComputRequest(send);
                String verResultString = new String(bytes, StandardCharsets.UTF_8);
                // Keeps only the text from the last '{' through the last '}', dropping any bytes
                // around the JSON. If there is no '{', substring gets -1 and throws
                // StringIndexOutOfBoundsException.
                verResultString = verResultString.substring(verResultString.lastIndexOf("{"), verResultString.lastIndexOf("}") + 1);
                VerResult verResult = gson.fromJson(verResultString, new TypeToken<VerResult>() {
                }.getType());
                Log.e(TAG, "verResult: " + verResult);
                updateVerResultUI(verResult);
            } catch (ComIso8583Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    loadingDialog.cancel();
                    MyToastUtil.showToast(this, e.getMessage());
                });
            }
        });
        executorService.shutdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reader obtained in initCardReader.
        cardReader.release();
    }

    @Override
    protected void onResume() {
        // Search restarts on every resume and pairs with cancelSearchCard in onPause, so the
        // reader searches only while this screen is in front.
        super.onResume();
        tvNoData.setText(R.string.swipe_card_verify);
        cardReader.searchCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cardReader.cancelSearchCard();
    }

    /**
     * An rfReset result of 0 lets the CPU APDU path start; any other value restarts the card
     * search without reading.
     */
    private void dealCard(byte[] csn) {
        int ret = mRfCard.rfReset();
        Log.d(TAG, "重置卡片状态");
        if (ret == 0) {
            rechargeMoney(csn, 0);
        } else {
            cardReader.reSearch();
        }
    }

    private void readM1Card(byte[] csn) {
        rechargeMoney(csn, 1);
    }

    /**
     * Reads an M1 card in stages. It checks status and expiry with a key built from the csn,
     * authenticates sector 0 with a fixed key to read identity blocks, derives per-sector keys
     * through ConsumeKey, reads sectors 0 to 6 into M1_CARD_PUBLIC_APP_INFO, and submits the card
     * number from block 4. Each failure shows a toast or just returns, so submitEmployeeInfo is
     * reached only at the end or through the first-read fallback.
     */
    private void recharge_M1(byte[] csn) {
        // 设置卡片密钥A
        byte[] cardKeyA = new byte[6];
        // The sector 1 key is the four csn bytes followed by the first two again. For example, csn
        // 11 22 33 44 gives the key 11 22 33 44 11 22.
        byte[] csn0_2 = new byte[2];
        System.arraycopy(csn, 0, cardKeyA, 0, 4);
        System.arraycopy(csn, 0, csn0_2, 0, 2);
        System.arraycopy(csn0_2, 0, cardKeyA, 4, 2);
        // 读取block 4
        byte[] block4 = null;
        try {
            // readM1Card takes a sector and a block index within that sector, so (1, 0) is
            // absolute block 4, as the log labels show; the absolute number is sector * 4 + index.
            block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(cardKeyA),
                    (byte) 0X00);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            String cardNo = HexUtil.bytesToHexString(csn);
            submitEmployeeInfo(cardNo, cardNo);
            return;
        }
        Log.d(TAG, "读取block: 4:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block4));
        // An all-zero block 4 is treated as a card that holds no employee data.
        if (BytesUtil.isZero(block4)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(EmployeeSignActivity.this,
                            getString(R.string.please_swipe_the_card_correct));
                }

            });
            return;
        }
        byte[] cardStatus = new byte[2];
        // Bytes 11 and 12 of block 4 hold the status, but only the first is tested. 0x02
        // continues, 0x03 means locked, 0x01 or 0x04 means not yet in use, and any other value
        // means disabled.
        System.arraycopy(block4, 11, cardStatus, 0, 2);
        // 判断卡片状态
        if (cardStatus[0] == (byte) 0x02) {  // 02：正常使用
            // 读取block 5
            byte[] block5 = null;
            try {
                block5 = M1CardUtils.readM1Card(1, 1, mRfCard,
                        HexUtil.bytesToHexString(cardKeyA), (byte) 0X00);
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.please_swipe_the_card_correct));
                    }
                });
                return;
            }
            Log.d(TAG, "读取block: 5:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block5));
            Date today = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String sDate = simpleDateFormat.format(today);
            byte[] sunset = new byte[4];
            // Bytes 4 to 7 of block 5 are turned into an eight-digit hex string and compared with
            // today's yyyyMMdd. For digit strings of equal length, String.compareTo orders them
            // like the numbers, so a positive result means today is past the stored date.
            System.arraycopy(block5, 4, sunset, 0, 4);
            String iMonth = HexUtil.bytesToHexString(sunset);
            // 非该包名且非通用版本时需判断有效期
            if (!(AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) && !AppUtil.isVersionGeneral()) {
                // A matching date still passes; only a strictly later date for today rejects the
                // card.
                if (sDate.compareTo(iMonth) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(EmployeeSignActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            }
            // 读取block 1
            byte[] keyA = com.fentavel.sdk.util.StringUtils.convertHexToBytes("A5A4A3A2A1A0");
            // Authenticates sector 0 with the fixed hex key through its trailer block 0x03. A
            // non-zero result stops the read with only a log entry and no toast.
            byte result = mRfCard.m1VerifyKey((byte) 0x03, (byte) 0x00, keyA);
            if (result != 0x00) {
                Log.d(TAG, "M1卡第0分区验证失败");
                return;
            }
            byte[] cityCode = new byte[8];
            byte[] block2 = null;
            try {
                block2 = M1CardUtils.readM1Card(0, 1, mRfCard, HexUtil.bytesToHexString(keyA),
                        (byte) 0X00);
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.please_swipe_the_card_correct));
                    }
                });
                return;
            }
            // readM1Card(0, 1) is absolute block 1. It splits into an 8-byte city code at bytes 0
            // to 7 and an 8-byte industry code at bytes 8 to 15.
            System.arraycopy(block2, 0, cityCode, 0, 8);
            Log.d(TAG, "读取城市代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(cityCode));
            byte[] industry_code_byte = new byte[8];
            System.arraycopy(block2, 8, industry_code_byte, 0, 8);
            Log.d(TAG, "读取行业代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(industry_code_byte));
            String industry_code = BytesUtil.bcd2Str(industry_code_byte);

            byte[] industryCode = industry_code.getBytes();
            // 在第1个扇区验证KeyA密码
            byte[] keyAs = cardKeyA;
            // An M1 card keeps one authenticated sector at a time, so sector 1 is authenticated
            // again through trailer block 0x07 with the csn-derived key after the sector 0 work
            // above.
            byte result2 = mRfCard.m1VerifyKey((byte) 0x07, (byte) 0x00, keyAs);
            if (result2 != 0x00) {
                Log.d(TAG, "M1卡第1分区验证失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.please_swipe_the_card_correct));
                    }
                });
                return;
            }
            //读取卡号
            byte[] cardNoByte = new byte[8];
            // The card number is the first 8 bytes of block 4, which was read at the start. The
            // hex form of these bytes, not the bcd2Str string, is what gets submitted at the end.
            System.arraycopy(block4, 0, cardNoByte, 0, 8);
            Log.d(TAG, "读取卡号:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(cardNoByte));
            String strCardNo = BytesUtil.bcd2Str(cardNoByte);
            byte[] bCardNo = strCardNo.getBytes();
            //读取卡类型
            byte[] kalei = new byte[2];
            System.arraycopy(block4, 12, kalei, 0, 2);// kaLei,卡类型
            Log.d(TAG, "读取卡类型:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(kalei));
            // 读取Key A认证码
            byte[] blockKyeA = new byte[4];
            byte[] keyBlock0 = null;
            try {
                // Reads sector 0 block 0 with the fixed key. The m1ReadBlock call below then
                // passes the same array as the buffer for absolute block 1, and its first 4 bytes
                // become the auth code used in key derivation.
                keyBlock0 = M1CardUtils.readM1Card(0, 0, mRfCard, HexUtil.bytesToHexString(keyA),
                        (byte) 0X00);
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.please_swipe_the_card_correct));
                    }
                });
                return;
            }

            // m1ReadBlock returns 0 on success; any other value falls through to the swipe-again
            // toast in the final else.
            boolean readState = mRfCard.m1ReadBlock((byte) 0x01, keyBlock0) == 0 ? true : false;
            if (readState) {
                System.arraycopy(keyBlock0, 0, blockKyeA, 0, 4);
                Log.d(TAG, "读取KeyA认证码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(blockKyeA));
                // 读取block 6
                byte[] keyAb = cardKeyA;
                // Sector 1 is authenticated again because the block 1 read above was done in
                // sector 0.
                byte result3 = mRfCard.m1VerifyKey((byte) 0x07, (byte) 0x00, keyAb);
                if (result3 != 0x00) {
                    Log.d(TAG, "M1卡第1分区验证失败");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(EmployeeSignActivity.this,
                                    getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    return;
                }
                byte[] block6 = new byte[16];
                byte[] account = new byte[3];
                byte[] cardIn = new byte[3];
                boolean readState12 = mRfCard.m1ReadBlock((byte) 0x06, block6) == 0 ? true : false;
                if (readState12 == false) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MyToastUtil.showToast(EmployeeSignActivity.this,
                                    getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    return;
                }
                // Bytes 12 to 14 of block 6 hold the balance. The logged value is BytesUtil's
                // three-byte little-endian conversion of those bytes as stored.
                System.arraycopy(block6, 12, account, 0, 3);
                System.arraycopy(account, 2, cardIn, 0, 1);//交换高低字节(小端格式)
                System.arraycopy(account, 1, cardIn, 1, 1);
                System.arraycopy(account, 0, cardIn, 2, 1);
                BytesUtil.concatArrays(new byte[]{0x00}, cardIn);
                int charge = BytesUtil.threeBytesOfLittleEndianToInt(account);
                Log.d(TAG, "读取余额:" + charge);
                byte[] money = new byte[4];// 充值金额
                money = BytesUtil.intToFourBytesOfBigEndian(100);
                System.arraycopy(money, 0, money, 0, 4);
                byte[] terminal = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
                // pasm_no is the terminal number with "0000" in front, converted from hex. For
                // example, "12345678" becomes 00 00 12 34 56 78.
                pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
                byte[] cardTime = new byte[7];// 充值时间
                String currentTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());//获取当前时间格式化后的字符串
                System.arraycopy(HexUtil.hexStringToBytes(currentTime), 0, cardTime, 0, 7);
                byte[] ver = new byte[1];
                System.arraycopy(new byte[]{0x01}, 0, ver, 0, 1);

                // 生成消费密钥
                byte[] keyPublic = RunParamsManager.consumeKey;
                // Without a consume key in the run parameters no sector keys can be derived, so
                // the read stops without a toast.
                if (keyPublic == null) {
                    return;
                }
                byte[] keyPrivate = RunParamsManager.workKey;
                // ConsumeKey combines the consume key with the work key. The result is kept in
                // mConsumeKey and feeds every getM1SensorKeyA call below; a null result stops the
                // read.
                byte[] bytesKey = ConsumeKey.getConsumeKey(keyPublic, keyPrivate);
                mConsumeKey = bytesKey;
                if (bytesKey == null) {
                    return;
                }
                // 得到扇区key A
                byte[] jiaoYan = new byte[2];
                // The derivation inputs are the csn, card-number bytes 6 and 7, the first byte of
                // the block 1 auth code, and a one-byte sector number. Only the sector byte
                // changes between the calls below.
                System.arraycopy(cardNoByte, 6, jiaoYan, 0, 2);
                byte[] privateKey = new byte[1];
                System.arraycopy(blockKyeA, 0, privateKey, 0, 1);
                byte[] areaBlock = new byte[1];
                byte[] keyA0 = new byte[6];
                //得到0扇区key A
                areaBlock = new byte[1];
                areaBlock = new byte[]{0x00};
                // Each derived key is cut to 6 bytes, the M1 key length. A null result from any of
                // the five derivations stops the read without a toast.
                byte[] bkey0 = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, jiaoYan, privateKey, areaBlock);
                if (bkey0 == null) {
                    return;
                }
                System.arraycopy(bkey0, 0, keyA0, 0, 6);
                Log.d(TAG, "读取分区0keyA");
                //得到1扇区key A
                byte[] keyA1 = new byte[6];
                areaBlock = new byte[1];
                areaBlock = new byte[]{0x01};
                byte[] bkey1 = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, jiaoYan, privateKey, areaBlock);
                if (bkey1 == null) {
                    return;
                }
                System.arraycopy(bkey1, 0, keyA1, 0, 6);
                Log.d(TAG, "读取分区1keyA");
                //得到2扇区key A
                byte[] keyA2 = new byte[6];
                areaBlock = new byte[1];
                areaBlock = new byte[]{0x02};
                byte[] bkey2 = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, jiaoYan, privateKey, areaBlock);
                if (bkey2 == null) {
                    return;
                }
                System.arraycopy(bkey2, 0, keyA2, 0, 6);
                Log.d(TAG, "读取分区2keyA");
                //得到3扇区key A
                byte[] keyA3 = new byte[6];
                areaBlock = new byte[1];
                areaBlock = new byte[]{0x03};
                byte[] bkey3 = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, jiaoYan, privateKey, areaBlock);
                if (bkey3 == null) {
                    return;
                }
                System.arraycopy(bkey3, 0, keyA3, 0, 6);
                Log.d(TAG, "读取分区3keyA");
                //得到6扇区key A
                byte[] keyA6 = new byte[6];
                areaBlock = new byte[1];
                areaBlock = new byte[]{0x06};
                byte[] bkey6 = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, jiaoYan, privateKey, areaBlock);
                if (bkey6 == null) {
                    return;
                }
                System.arraycopy(bkey6, 0, keyA6, 0, 6);
                Log.d(TAG, "读取分区6keyA");


                // 读取各扇区数据块
                byte[] keyA0_block2 = new byte[8];
                byte[] keyA1_block0 = new byte[8];
                byte[] keyA1_block1 = new byte[8];
                byte[] keyA1_block2 = new byte[8];
                byte[] keyA2_block0 = new byte[8];
                byte[] keyA2_block1 = new byte[8];
                byte[] keyA2_block2 = new byte[8];
                byte[] keyA3_block0 = new byte[8];
                byte[] keyA3_block1 = new byte[8];
                byte[] keyA3_block2 = new byte[8];
                byte[] keyA4_block0 = new byte[8];
                byte[] keyA4_block1 = new byte[8];
                byte[] keyA4_block2 = new byte[8];
                byte[] keyA5_block0 = new byte[8];
                byte[] keyA5_block1 = new byte[8];
                byte[] keyA5_block2 = new byte[8];
                byte[] keyA6_block0 = new byte[8];
                byte[] keyA6_block1 = new byte[8];
                byte[] systemCardNumberBytes;
                try {
                    // Reads sectors 0 to 6 in order. Sectors 4 and 5 are opened with the sector 3
                    // key, and only blocks 0 and 1 of sector 6 are read. A failed read jumps to
                    // the catch and skips the rest; arrays not yet read keep their zero-filled
                    // 8-byte start values, and the flow continues.
                    keyA0_block2 = M1CardUtils.readM1Card(0, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA0), (byte) 0X00);
                    Log.d("block 2", HexUtil.bytesToHexString(keyA0_block2));
                    //块4
                    keyA1_block0 = M1CardUtils.readM1Card(1, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA1), (byte) 0X00);
                    Log.d("block 4", HexUtil.bytesToHexString(keyA1_block0));
                    // 读取block 5
                    keyA1_block1 = M1CardUtils.readM1Card(1, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA1), (byte) 0X00);
                    Log.d("block 5", HexUtil.bytesToHexString(keyA1_block1));
                    keyA1_block2 = M1CardUtils.readM1Card(1, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA1), (byte) 0X00);
                    Log.d("block 6", HexUtil.bytesToHexString(keyA1_block2));
                    //块8
                    keyA2_block0 = M1CardUtils.readM1Card(2, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA2), (byte) 0X00);
                    Log.d("block 8", HexUtil.bytesToHexString(keyA2_block0));
                    keyA2_block1 = M1CardUtils.readM1Card(2, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA2), (byte) 0X00);
                    Log.d("block 9", HexUtil.bytesToHexString(keyA2_block1));
                    keyA2_block2 = M1CardUtils.readM1Card(2, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA2), (byte) 0X00);
                    Log.d("block 10", HexUtil.bytesToHexString(keyA2_block2));
                    keyA3_block0 = M1CardUtils.readM1Card(3, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 12", HexUtil.bytesToHexString(keyA3_block0));
                    keyA3_block1 = M1CardUtils.readM1Card(3, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 13", HexUtil.bytesToHexString(keyA3_block1));
                    keyA3_block2 = M1CardUtils.readM1Card(3, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 14", HexUtil.bytesToHexString(keyA3_block2));
                    keyA4_block0 = M1CardUtils.readM1Card(4, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 16", HexUtil.bytesToHexString(keyA4_block0));
                    //块17
                    keyA4_block1 = M1CardUtils.readM1Card(4, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 17", HexUtil.bytesToHexString(keyA4_block1));
                    //块18
                    keyA4_block2 = M1CardUtils.readM1Card(4, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 18", HexUtil.bytesToHexString(keyA4_block2));
                    //块20
                    keyA5_block0 = M1CardUtils.readM1Card(5, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 20", HexUtil.bytesToHexString(keyA5_block0));
                    //块21
                    keyA5_block1 = M1CardUtils.readM1Card(5, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 21", HexUtil.bytesToHexString(keyA5_block1));
                    //块22
                    keyA5_block2 = M1CardUtils.readM1Card(5, 2, mRfCard,
                            HexUtil.bytesToHexString(keyA3), (byte) 0X00);
                    Log.d("block 22", HexUtil.bytesToHexString(keyA5_block2));
                    //块24
                    keyA6_block0 = M1CardUtils.readM1Card(6, 0, mRfCard,
                            HexUtil.bytesToHexString(keyA6), (byte) 0X00);
                    Log.d("block 24", HexUtil.bytesToHexString(keyA6_block0));
                    //块25
                    keyA6_block1 = M1CardUtils.readM1Card(6, 1, mRfCard,
                            HexUtil.bytesToHexString(keyA6), (byte) 0X00);
                    Log.d("block 25", HexUtil.bytesToHexString(keyA6_block1));
                } catch (M1CardUtils.M1OperationException e) {
                    e.printStackTrace();
                }
                appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
                // putData receives the blocks in this order: sector 0 block 2, then sector 1, then
                // sector 2, then sector 6 blocks 0 and 1, then sectors 3 to 5.
                systemCardNumberBytes = BytesUtil.concatArrays(keyA0_block2,
                        keyA1_block0, keyA1_block1, keyA1_block2, keyA2_block0, keyA2_block1, keyA2_block2,
                        keyA6_block0, keyA6_block1,
                        keyA3_block0, keyA3_block1, keyA3_block2, keyA4_block0, keyA4_block1, keyA4_block2,
                        keyA5_block0, keyA5_block1, keyA5_block2);
                appInfoM1.putData(systemCardNumberBytes);
                byte[] bLogCount = StructUtil
                        .Unsigned8ToBytes(appInfoM1.logCount);
                String strsystemCardNumber = com.fentavel.sdk.util.StringUtils
                        .convertBytesToHex(cardNoByte);
                Log.e(TAG, "recharge_M1: 得到卡号"+ strsystemCardNumber+"|csn"+ HexUtil.bytesToHexString(csn));
                // The hex of block 4 bytes 0 to 7 goes out as the card number, and the csn hex as
                // the employee id shown on screen.
                submitEmployeeInfo(strsystemCardNumber, HexUtil.bytesToHexString(csn));
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.please_swipe_the_card_correct));
                    }
                });
            }

        } else if (cardStatus[0] == (byte) 0x03) {  // 03：卡片已锁
            // Status 0x03 shows the disabled message, and no data is submitted.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MyToastUtil.showToast(EmployeeSignActivity.this,
                            getString(R.string.card_disable));
                }
            });

        } else if (cardStatus[0] == (byte) 0x01 || (cardStatus[0] == 0x04)) {   // 01、04：卡片未使用
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MyToastUtil.showToast(EmployeeSignActivity.this,
                            getString(R.string.card_not_use));
                }
            });
        } else {
            // Any other status byte gets the same disabled message as a locked card.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MyToastUtil.showToast(EmployeeSignActivity.this,
                            getString(R.string.card_disable));
                }
            });
        }
    }

    /**
     * Reads a CPU card by APDU. It selects the master directory, reads the file addressed by P1
     * 0x86 (zero-filled if that fails), selects 3F01 and queries the balance, selects the master
     * directory again, reads the file addressed by P1 0x85 into CARD_PUBLIC_APP_INFO, and submits
     * its serial number. Every exchange reuses recvBuff and recvLen, so dealByte must copy each
     * response out before the next call.
     */
    private void rechare_2(byte[] csn) throws RequestException, Exception {
        byte[] recvBuff = new byte[300];
        int[] recvLen = new int[1];

        String cmd = " 00A40000023f00";
        byte[] apduCmd = HexUtil.hexStringToBytes(cmd.trim());// C-APDU指令
        // rfExchangeAPDU writes the response into recvBuff and its length into recvLen[0]. The
        // last two response bytes are the status word checked below.
        int breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        byte[] data = dealByte(recvBuff, recvLen);

        if (isCmdSuccess0f9000(breturn, data) == false) {
            return;
        }

        cmd = "00B0860000";
        apduCmd = HexUtil.hexStringToBytes(cmd.trim());// 读卡合同号
        breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        data = dealByte(recvBuff, recvLen);
        byte[] financial_code = new byte[4];
        // This read is optional: without status 9000, financial_code stays four zero bytes and the
        // flow goes on instead of stopping.
        if (isCmdSuccessFalse(breturn, data)) {
            System.arraycopy(data, 0, financial_code, 0, 4);
        } else {
            for (int i = 0; i < financial_code.length; i++) {
                financial_code[i] = 0x00;
            }
        }
        cmd = "00A40000023F01";//查询余额必须先命令这个文件命令
        apduCmd = HexUtil.hexStringToBytes(cmd.trim());
        breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        data = dealByte(recvBuff, recvLen);
        // The existing comment notes 3F01 must be selected before the balance query below; a
        // failed select stops the read here.
        if (isCmdSuccess0f9000(breturn, data) == false) {
            return;
        }
        cmd = "805C000204";
        apduCmd = HexUtil.hexStringToBytes(cmd.trim());
        breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        data = dealByte(recvBuff, recvLen);

        if (isCmdSuccess0f9000(breturn, data) == false) {
            return;
        }

        // 获取余额
        byte[] money_code1 = new byte[4];
        // The first four response bytes are read as a big-endian balance; for example, 00 00 27 10
        // gives 10000.
        money_code1 = BytesUtil.subBytes(data, 0, 4);
        int old_y = BytesUtil.fourBytesOfBigEndianToInt(money_code1);

        //选择主目录
        cmd = "00A40000023f00";
        apduCmd = HexUtil.hexStringToBytes(cmd.trim());
        breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        data = dealByte(recvBuff, recvLen);
        if (isCmdSuccess0f9000(breturn, data) == false) {
            return;
        }

        cmd = "00B0850000";//读（0X15文件客户专用应用）
        apduCmd = HexUtil.hexStringToBytes(cmd.trim());
        breturn = mRfCard.rfExchangeAPDU(apduCmd, recvBuff, recvLen);// C-APDU交换
        data = dealByte(recvBuff, recvLen);
        if (isCmdSuccess0f9000(breturn, data) == false) {
            return;
        }
        CARD_PUBLIC_APP_INFO appinfo = new CARD_PUBLIC_APP_INFO();
        appinfo.putData(data);

        // The serial number parsed by CARD_PUBLIC_APP_INFO becomes the card number in hex, and the
        // csn is submitted alongside it as the employee id.
        byte[] bSerialNum = StructUtil.Unsigned8ToBytes(appinfo.serialNum);
        String cardNoInner = HexUtil.bytesToHexString(bSerialNum);

        Log.e(TAG, "rechare_2: 得到卡号"+ cardNoInner+"|csn"+ HexUtil.bytesToHexString(csn));
        submitEmployeeInfo(cardNoInner, HexUtil.bytesToHexString(csn));
    }

    /**
     * Check without any toast. It returns true only when the exchange returned 0 and the response
     * ends in 9000; a null response or one shorter than two bytes gives false.
     */
    private boolean isCmdSuccessFalse(int breturn, byte[] data) {
        boolean flag = false;
        if (breturn != 0) {
            return flag;
        }
        try {
            byte[] end = null;
            if (data != null && data.length >= 2) {
                end = BytesUtil.subBytes(data, data.length - 2, 2);
                String result = HexUtil.bytesToHexString(end);
                if (result.equals("9000") == false) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return flag;
    }

    /**
     * Check that shows a toast. A non-zero exchange result always returns false: two bytes or
     * fewer give the empty-data toast, status 6a81 gives the lock toast, and other statuses give
     * the empty-data toast. With a zero result, a missing or too-short response gives the second
     * empty-data toast, and any status other than 9000 goes to dealError.
     */
    private boolean isCmdSuccess0f9000(int breturn, byte[] data) {
        boolean flag = false;
        byte[] end = null;
        try {
            if (breturn != 0) {
                if (data != null && data.length <= 2) {
                    runOnUiThread(new Runnable() {


                        @Override
                        public void run() {
                            MyToastUtil.showToast(EmployeeSignActivity.this,
                                    getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    return false;

                } else {
                    end = BytesUtil.subBytes(data, data.length - 2, 2);
                    String result = HexUtil.bytesToHexString(end);
                    if (result.equals("6a81")) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MyToastUtil.showToast(EmployeeSignActivity.this,
                                        getString(R.string.failed_revocation_card_lock));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MyToastUtil.showToast(EmployeeSignActivity.this,
                                        getString(R.string.query_error_card_return_empty_data));
                            }
                        });
                    }
                }
                return false;
            }

            if (data == null || data.length < 2) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MyToastUtil.showToast(EmployeeSignActivity.this,
                                getString(R.string.query_error_card_return_empty_data_two));
                    }
                });
                return false;
            }
            end = BytesUtil.subBytes(data, data.length - 2, 2);
            String result = HexUtil.bytesToHexString(end);
            if (result.equals("9000") == false) {
                dealError(result);
                flag = false;
            } else {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return flag;
    }

    /**
     * Only status 6a81 shows a toast; any other status that isn't 9000 fails without a message.
     */
    private void dealError(final String result) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (result.equals("6a81")) {
                    MyToastUtil.showToast(EmployeeSignActivity.this,
                            getString(R.string.failed_revocation_card_lock));
                }
            }
        });
    }

    /**
     * Copies the first recvLen[0] bytes out of the shared buffer, so recvLen[0] = 6 gives a 6-byte
     * array. A length above the 300-byte buffer makes arraycopy throw.
     */
    private byte[] dealByte(byte[] recvBuff, int[] recvLen) {
        byte[] data = new byte[recvLen[0]];
        System.arraycopy(recvBuff, 0, data, 0, recvLen[0]);
        return data;
    }


    //Key A 充值使用
    private byte[] mConsumeKey;// 订单消费密钥
    /**
     * pasm_no and appInfoM1 are overwritten by recharge_M1 on each M1 read that gets that far, and
     * they keep their values until the next one.
     */
    private byte[] pasm_no;
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    /**
     * Set in initCardReader and shared by dealCard and both read paths.
     */
    private RfCard mRfCard;
    /**
     * The same bytes as the balance query "805C000204" that rechare_2 sends inline.
     */
    public static final byte[] GET_BALANCE = new byte[]{(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};// 查询余额

    /**
     * 供层非接金融预付值充值卡充值.
     *
     * @param cardCSN: 卡csn
     * @param cardType  0:CPU卡 1:M1卡
     */
    private void rechargeMoney(byte[] cardCSN, int cardType) {
        // Both read paths run on the caller's thread. A RequestException from the card SDK shows
        // the query-failed toast, and any other exception shows the swipe-again toast, so no card
        // error reaches the reader callback.
        try {
            Log.d(TAG, "rechargeMoney 6");

            if (0 == cardType) // CPU卡
            {
                rechare_2(cardCSN);
            } else { // M1卡
                recharge_M1(cardCSN);
            }

            Log.d(TAG, "cardCode 1");

        } catch (RequestException e) {
            runOnUiThread(() -> MyToastUtil.showToast(this, getString(R.string.query_failed_08)));
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> MyToastUtil.showToast(this, getString(R.string.please_swipe_the_card_correct)));
        }

    }

}
