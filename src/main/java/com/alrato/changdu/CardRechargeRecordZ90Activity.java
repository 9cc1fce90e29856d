/*
 * Reads the transaction records from a contactless card on the terminal's reader and lists them on
 * screen, for both M1 cards (reader type 4) and CPU cards. When the screen resumes it starts a
 * card search. The search listener picks the M1 or CPU path, which runs on a worker thread: it
 * checks the card's status, dates and unit code, reads and parses the records, and hands them to
 * the UI thread for the records list that the adapter shares. Each worker run ends by asking for a
 * polling thread that waits until the card leaves the field, then empties the list and searches
 * again. Retry counters and FindCardHandler turn repeated reader faults into a toast and closing
 * the screen.
 */
package com.alrato.changdu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.core.model.CardRecord;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.encrypt.ConsumeKey;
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
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import alrato.com.toolbar.ToolBarActivity;

/**
 * Holds the reader handles, the records list the adapter draws and the retry counters. The card
 * paths run off the UI thread and post every view change back through runOnUiThread.
 */
public class CardRechargeRecordZ90Activity extends ToolBarActivity {
    private static final String TAG = CardRechargeRecordZ90Activity.class.getSimpleName();

    private TextView no_data;
    private RrcharegeRecordAdapter adapter;
    private RecyclerView mLinesRV;

    /**
     * The adapter holds this same list object. It is filled on the UI thread after a read and
     * emptied once the card has left the field, so one card's rows stay visible until then.
     */
    private List<CardRecord> records = new ArrayList<>();
    private MAC2 mac2;
    private DriverManager mDriverManager;
    private CardReaderManager mCardReadManager;
    private RfCard mRfCard;
    /**
     * Routes reader outcome codes to a retry, a toast or closing the screen; see FindCardHandler.
     */
    private FindCardHandler mFindCardHandler;
    /**
     * Gate that searchCard checks. onPause sets it false, so a search requested from a worker
     * thread after pausing does not restart the reader. onResume sets it back to true.
     */
    private boolean isCanSearCard = true;


    private String user_name;//操作员代号
    /**
     * Operator code as bytes of the stored text; init sets it.
     */
    private byte[] managerID;
    /**
     * Terminal number prefixed with two zero bytes. init sets it, and recharge_M1 sets it again
     * from the current run parameters.
     */
    private byte[] pasm_no;
    /**
     * Prompt the CPU path shows for a blank or foreign card. onPause and the reset after card
     * removal dismiss it.
     */
    private AlertDialog rechargeDialog;
    private Thread recharegeParasThread;
    /**
     * Only one removal wait runs at a time: both wait methods return early while this thread is
     * alive.
     */
    private Thread waiteCardMoveThread;

    /**
     * Fixed command sent after the CPU card's 3F01 file is selected. The first four bytes of the
     * reply are read as the balance.
     */
    public final static  byte GET_BALANCE[] = { (byte) 0x80, (byte)0x5c, (byte) 0x00, (byte) 0x02, (byte) 0x04};



    /**
     * The search listener sets this when the presented card's UID differs from the previous one,
     * so the list jumps to its top only for a new card.
     */
    boolean scrollToTop = false;

    /**
     * Main-thread handler used only to delay the first search in onResume.
     */
    Handler handler = new Handler();

    /**
     * Remaining automatic re-searches after an open, search or activate crash message. It only
     * counts down in this class, so once three retries are spent the next such message closes the
     * screen.
     */
    private int restoreTimes = 3;
    /**
     * Remaining restarts of the removal wait after it throws. Once it reaches zero, the next
     * failure closes the screen.
     */
    private int restoreWaiteCardMoveTimes = 3;
    protected int cardType;

    /**
     * UID of the last presented card. It starts as four zero bytes, so the first real card counts
     * as new.
     */
    protected byte[] cardCSN = new byte[4];

    protected String driverName;


    /**
     * Wires the layout and the list view to the shared records list and creates the outcome
     * handler. It then runs init and registers application event callbacks: one shows a re-sign
     * dialog, the other exits and opens the welcome screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_card_record);
        setTitle(getString(R.string.card_query));
        BaseAppManager.getInstance().addActivity(this);
        isShowBackButton(true);



        no_data = findViewById(R.id.no_data);
        mLinesRV = findViewById(R.id.activity_recharge_record_rl);

        LinearLayoutManager layoutManager = new LinearLayoutManager(CardRechargeRecordZ90Activity.this);
        mLinesRV.setLayoutManager(layoutManager);
        // The adapter keeps this list object, so later changes to records only need
        // notifyDataSetChanged to show up.
        adapter = new RrcharegeRecordAdapter(this,records);
        mLinesRV.setAdapter(adapter);
        mFindCardHandler = new FindCardHandler(CardRechargeRecordZ90Activity.this);
        // init can finish the activity when no operator code is stored. onCreate still goes on to
        // register the event listener.
        init();
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(CardRechargeRecordZ90Activity.this);
            }
            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent mIntent = new Intent(CardRechargeRecordZ90Activity.this, WelcomeActivity.class);
                startActivity(mIntent);
            }
        });

    }



    /**
     * Takes the RF card handle from the shared reader, then loads the operator code. An empty code
     * shows a toast and finishes the screen before managerID and pasm_no are set.
     */
    private void init(){
        mDriverManager = CardReader.getInstance().getDriverManager();
        mCardReadManager = mDriverManager.getCardReadManager();
        mRfCard = mCardReadManager.getRFCard();
        user_name = (String) SharedPreferencesUtil.obtainData(CardRechargeRecordZ90Activity.this, "user_name", "");
        if (user_name.isEmpty()) {
            MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.get_operator_id_error));
            finish();
            return;
        }
        managerID = user_name.getBytes();
        // Example: a terminal number of 123456 gives the text 0000123456 and the bytes 00 00 12 34
        // 56.
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
    }

    /**
     * Re-enables searching, then after one second shows the swipe prompt and starts the first
     * search.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isCanSearCard = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                no_data.setText(getString(R.string.please_swipe_the_card));
                searchCard(true);
            }
        },1000);
    }

    /**
     * Stops any running search and closes the card before the screen leaves the foreground. Reader
     * exceptions are only logged so the pause always completes, and an open prompt dialog is
     * dismissed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isCanSearCard = false;
        try {
            mCardReadManager.cancelSearchCard();
            Log.d(TAG,"取消寻卡跟踪1");
            mCardReadManager.closeCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(rechargeDialog != null){
            rechargeDialog.dismiss();
        }
    }


    /**
     * 寻卡
     */
    public void searchCard(boolean isWaiteRefresh) {
        // Cancelling first means repeated calls from the handler or the removal wait replace a
        // pending search instead of adding a second one. The flag check keeps a paused screen from
        // searching.
        mCardReadManager.cancelSearchCard();
        if (isCanSearCard) {
            // Results arrive in mListener; the reader is asked for RF cards only.
            mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG,"开始寻卡...");
        }

    }


    /**
     * Consume key derived from the run parameters on each M1 read. Every per-sector key is derived
     * from it.
     */
    private byte[] mConsumeKey;

    /**
     * CPU path: resets the card's RF interface first. A non-zero result is sent as
     * FIND_CARD_FAILED, which makes the handler search again; zero hands off to rechargeMoney with
     * chip type 0.
     */
    private void dealCard(byte[] csn) {
        int resetResult = mRfCard.rfReset();
        Log.d(TAG,"重置卡片状态");
        if (resetResult == 0) {
            rechargeMoney(csn,0);
        } else {
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_FAILED).sendToTarget();
        }
    }
    /**
     * M1 path: no reset, straight to rechargeMoney with chip type 1.
     */
    private void readM1Card(byte[] csn) {
        rechargeMoney(csn,1);
    }

    /**
     * Runs the record read for the chosen chip type on a new worker thread, since the card
     * exchanges block. A dialog still showing from the last card is closed first.
     */
    private void rechargeMoney(final byte[] csn,final int chipType){
        Log.d(TAG, "rechargeMoney 1");
        if(rechargeDialog!=null && rechargeDialog.isShowing()){
            //已有dialog显示中
            rechargeDialog.dismiss();
        }
        Log.d(TAG, "rechargeMoney 4");
        recharegeParasThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "rechargeMoney 6");
                    // 0 selects the CPU command path; any other value selects the M1 block path.
                    if(chipType == 0){
                        rechare_2(csn);

                    }else{
                        //M1卡
                        recharge_M1(csn);
                    }
                    Log.d(TAG, "cardCode 1");


                } catch (RequestException e) {
                    //通讯异常,继续下一笔交易
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.query_failed_08));
                        }
                    });
                    // A communication failure shows a toast and waits for removal. The finally
                    // block asks again, but that second call returns at once while the first wait
                    // thread is still alive.
                    waitCardRemoveThreeSecond();

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Every attempt ends here, whether it returned early, finished or threw, so
                    // the same card is not read over and over while it stays on the reader.
                    waitCardRemoveThreeSecond();
                }
            }
        });
        recharegeParasThread.start();
    }

    /**
     * Runs on the main looper and turns reader outcome codes into retries, toasts or closing the
     * screen. It holds the activity through a weak reference so pending messages do not keep a
     * destroyed screen alive. Each case does nothing once the activity is gone.
     */
    public static class FindCardHandler extends Handler {

        /**
         * Codes 1, 2 and 6 share the limited retry below. Codes 3 and 5 retry without any limit.
         * Codes 7 and 8 close the screen.
         */
        static final int OPEN_DEVICE_ERROR = 1;//打开设备出错
        static final int FIND_CARD_CRASH = 2;
        static final int FIND_CARD_FAILED = 3;//寻卡失败
        static final int FIND_CARD_UNKNOWN_CARD = 4;  //未知卡
        static final int ACTIVATE_CARD_FAILED = 5;
        static final int ACTIVATE_CARD_CRASH = 6;

        static final int RESTORE_FIND_DEVICE_FAILED = 7;
        static final int RESTORE_WAITE_CARD_MOVE_FAILED = 8;

        private WeakReference<Activity> mActivityReference;

        public FindCardHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG,"msg.what:" + msg.what);
            // The cast relies on the handler being built with this activity, as onCreate does.
            CardRechargeRecordZ90Activity activity = (CardRechargeRecordZ90Activity) mActivityReference.get();
            switch (msg.what) {
                case OPEN_DEVICE_ERROR:
                case FIND_CARD_CRASH:
                case ACTIVATE_CARD_CRASH:
                    if (activity != null) {
                        // Example: with restoreTimes at 3, three crash messages each trigger a new
                        // search and bring the counter to 0. The fourth posts
                        // RESTORE_FIND_DEVICE_FAILED.
                        if(activity.restoreTimes>0){
                            Log.d(TAG,"尝试恢复寻卡次数:" + activity.restoreTimes);
                            activity.restoreTimes = activity.restoreTimes - 1;

                            activity.searchCard(false);
                        }else{
                            activity.mFindCardHandler.obtainMessage(RESTORE_FIND_DEVICE_FAILED).sendToTarget();
                        }
                    }
                    break;

                case FIND_CARD_UNKNOWN_CARD:
                    if (activity != null) {
                        MyToastUtil.showToast(activity, "未知卡");
                        // Waits until the unknown card is taken away before searching again.
                        activity.waitCardRemove();
                    }
                    break;
                case FIND_CARD_FAILED:
                case ACTIVATE_CARD_FAILED:
                    if (activity != null) {
                        // Plain search failures and failed resets restart the search without
                        // touching any counter.
                        activity.searchCard(false);

                    }
                    break;

                case RESTORE_FIND_DEVICE_FAILED:
                    if (activity != null) {
                        // Both failure codes end the screen after a toast.
                        MyToastUtil.showToast(activity,activity.getString(R.string.try_search_card));
                        activity.finish();
                    }
                    break;

                case RESTORE_WAITE_CARD_MOVE_FAILED:
                    if (activity != null) {
                        MyToastUtil.showToast(activity,activity.getString(R.string.card_removal_exception));
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Search callback. The body is posted to the UI thread before it touches the fields shared
     * with the views.
     */
    OnSearchCardListener mListener = new OnSearchCardListener() {
        @Override
        public void onCardInfo(final CardInfoEntity cardInfoEntity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
                        scrollToTop = true;
                        // The same UID as the previous card means the same card came back, so the
                        // list is not scrolled to the top.
                        if (Arrays.equals(cardCSN, cardInfoEntity.getRFuid())) {
                            scrollToTop = false;
                        }
                        cardCSN = cardInfoEntity.getRFuid();
                        Log.d(TAG, "csn：" + HexUtil.bytesToHexString(cardCSN));
                        byte rfCardType = cardInfoEntity.getRfCardType();
                        String info;
                        // Reader type 4 is taken as an M1 card; every other RF type goes down the
                        // CPU path.
                        if (rfCardType == 4) {
                            //M1卡
                            info = "card type :" + rfCardType + " M1 Card";
                            Log.d(TAG, info);
                            readM1Card(cardCSN);


                        } else {
                            //cpu卡
                            info = "card type :" + rfCardType + " CPU Card";
                            Log.d(TAG, info);
                            dealCard(cardCSN);
                        }


                    }else{
                        Log.e(TAG,"未知卡 03");
                        // A card found in a slot other than the RF reader is reported as unknown,
                        // which shows a toast and waits for removal.
                        mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
                    }

                }
            });
        }

        // Nothing is done when no card is found.
        @Override
        public void onNoCard(CardReaderTypeEnum cardType, boolean isMcuHasCard) {

        }
        // Every search error becomes FIND_CARD_FAILED, which starts a new search.
        @Override
        public void onError(int errorCode) {
            Log.e(TAG, "SEARCH ERROR - " + errorCode);
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_FAILED).sendToTarget();

        }
    };

    /**
     * The exchange fills a reused 300-byte buffer and reports the valid length in len[0]. Copying
     * just that prefix drops bytes left over from an earlier, longer reply. Example: len[0] of 6
     * returns bytes 0 to 5.
     */
    private byte[] dealByte(byte[] data,int[] len){
        byte[] value = new byte[len[0]];
        System.arraycopy(data, 0, value, 0, len[0]);
        return value;
    }

    /**
     * M1 path, run on the worker thread. It opens the card with a key built from the UID and
     * checks status, expiry and unit code. It then derives the per-sector keys from the consume
     * key, reads sectors 0 to 6, parses them with M1_CARD_PUBLIC_APP_INFO and posts up to nine
     * records to the list. Each failure returns, with or without a toast, and the caller then
     * waits for removal.
     */
    private void recharge_M1(byte[] csn) {
        // The first key is the four UID bytes followed by the first two again: UID 11 22 33 44
        // gives 11 22 33 44 11 22.
        byte[] key = new byte[6];
        System.arraycopy(csn, 0, key, 0, 4);
        System.arraycopy(csn, 0, key, 4, 2);

        // The block reads below replace these buffers. Each name carries the absolute block
        // number, sector times four plus the index inside the sector.
        byte[] blk2  = new byte[8];
        byte[] blk4  = new byte[8];
        byte[] blk5  = new byte[8];
        byte[] blk6  = new byte[8];

        byte[] blk8  = new byte[8];
        byte[] blk9  = new byte[8];
        byte[] blk10 = new byte[8];
        byte[] blk24 = new byte[8];
        byte[] blk25 = new byte[8];

        byte[] blk12 = new byte[8];
        byte[] blk13 = new byte[8];
        byte[] blk14 = new byte[8];
        byte[] blk16 = new byte[8];
        byte[] blk17 = new byte[8];
        byte[] blk18 = new byte[8];
        byte[] blk20 = new byte[8];
        byte[] blk21 = new byte[8];
        byte[] blk22 = new byte[8];

        byte[] firstBlk4;
        byte[] firstBlk5;

        try {
            // Sector 1, first block. A read failure here is reported as a blank card.
            firstBlk4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(key), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.blank_card));
                }
            });
            return;
        }
        Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(firstBlk4));

        // A first block of all zeros stops the read with the swipe-the-correct-card prompt.
        if(BytesUtil.isZero(firstBlk4)){
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }


        byte[] statusByte = new byte[2];
        // Two status bytes sit at offsets 11 and 12. The first must be 0x02 to continue; 0x01 or
        // 0x04 shows not in use, and 0x03 or any other value shows disabled.
        System.arraycopy(firstBlk4, 11, statusByte, 0, 2);
        Log.d(TAG, "statusByte:" + StringUtils.convertBytesToHex(statusByte));
        if(statusByte[0] == 0x02){
        }else if(statusByte[0] == 0x01 ||statusByte[0] == 0x04){
            cancelRecharge_M1(getString(R.string.card_not_use));
            return;
        }else if(statusByte[0] == 0x03){
            cancelRecharge_M1(getString(R.string.card_disable));
            return;
        }else{
            cancelRecharge_M1(getString(R.string.card_disable));
            return;
        }


        // A second status byte of 0x02 stops the read with the card-lock message.
        if(statusByte[1] == 0x02){
            cancelRecharge_M1(getString(R.string.failed_revocation_card_lock));
            return;
        }

        try {
            // Sector 1, second block; its bytes 4 to 7 hold the expiry date checked below.
            firstBlk5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(key), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(firstBlk5));

        String nowDate = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault()).format(new Date());
        byte[] date = new byte[4];
        // Expiry is compared as text: the four bytes become eight hex digits, set against today's
        // yyyyMMdd string. That ordering holds while both are eight decimal digits, so a later
        // today means the card has expired.
        System.arraycopy(firstBlk5, 4, date, 0, 4);
        if(nowDate.compareTo(HexUtil.bytesToHexString(date)) > 0){
            //当前日期晚于有效日期
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_expired));
                }
            });
            return;

        }


        // Sector 0 uses a fixed key. A failed verification returns after a log line only, with no
        // toast.
        byte[] sectorKey = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        int state = mRfCard.m1VerifyKey((byte) 3, (byte) 0, sectorKey);
        if (state != 0) {
            Log.d(TAG, "M1卡第0分区验证失败");
            return;
        }
        byte[] cityCode = new byte[8];
        byte[] data2    = new byte[16];
        // Block 2 holds the unit code in its first eight bytes.
        int cc = mRfCard.m1ReadBlock((byte) 2, data2);
        if (cc != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }
        System.arraycopy(data2, 0, cityCode, 0, 8);
        Log.d(TAG, "读取城市代码:" + StringUtils.convertBytesToHex(cityCode));
        // The card passes when the hex text of those eight bytes contains the configured card code
        // anywhere, not only at its start.
        if (!StringUtils.convertBytesToHex(cityCode).contains(RunParamsManager.cardCode)) {
            cancelRecharge_M1(getString(R.string.illegal_card));
            return;
        }
        System.arraycopy(data2, 0, cityCode, 0, 8);
        Log.d(TAG, "读取城市代码:" + StringUtils.convertBytesToHex(cityCode));
        if (!StringUtils.convertBytesToHex(cityCode).contains(RunParamsManager.cardCode)) {
            cancelRecharge_M1(getString(R.string.illegal_card_not_query));
            return;
        }


        // Verifies the UID key against block 7; a failure stops the read with the swipe prompt.
        state = mRfCard.m1VerifyKey((byte) 7, (byte) 0, key);
        if (state != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }

        byte[] cardCode = new byte[8];
        // The card number is the first eight bytes of block 4. Its last two bytes feed the key
        // derivation below.
        System.arraycopy(firstBlk4, 0, cardCode, 0, 8);
        Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(cardCode));
        BytesUtil.bcd2Str(cardCode).getBytes();


        byte[]ucType = new byte[2];
        // Bytes 12 and 13 of block 4 are only logged.
        System.arraycopy(firstBlk4, 12, ucType, 0, 2);
        Log.d(TAG, "读取卡类型:" + StringUtils.convertBytesToHex(ucType));

        byte[]   data   = new byte[16];
        byte[] keyA = new byte[4];
        try {
            // Sector 0 is read with the fixed key before the raw read of block 1, which replaces
            // this result. The first four bytes of block 1 are the KeyA code used in key
            // derivation.
            data = M1CardUtils.readM1Card(0, 0, mRfCard, HexUtil.bytesToHexString(sectorKey), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }
        cc =  mRfCard.m1ReadBlock((byte) 1, data);
        if (cc != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }
        System.arraycopy(data, 0, keyA, 0, 4);
        Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(keyA));
        // Verifies the UID key again after the sector 0 reads, because the next raw read, block 6,
        // lies in sector 1.
        state = mRfCard.m1VerifyKey((byte) 7, (byte) 0, key);
        if (state != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }

        data = new byte[16];
        byte[] remainMoney   = new byte[3];
        byte[] remainMoneyRever= new byte[3];
        cc = mRfCard.m1ReadBlock((byte) 6, data);
        if (cc != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }
        // The balance sits in three bytes at offset 12 of block 6. The reversed copy turns 10 27
        // 00 into 00 27 10, and the leading zero makes it 00 00 27 10. The helper's value is only
        // logged.
        System.arraycopy(data, 12, remainMoney, 0, 3);
        System.arraycopy(remainMoney, 2, remainMoneyRever, 0, 1);
        System.arraycopy(remainMoney, 1, remainMoneyRever, 1, 1);
        System.arraycopy(remainMoney, 0, remainMoneyRever, 2, 1);
        remainMoneyRever = BytesUtil.concatArrays(new byte[]{0}, remainMoneyRever);

        int remainMoneyInt = BytesUtil.threeBytesOfLittleEndianToInt(remainMoney);
        Log.d(TAG, "读取余额:" + remainMoneyInt);


        //校验码
        byte[] FCode = new byte[4];
        System.arraycopy(BytesUtil.intToFourBytesOfBigEndian(100), 0, FCode, 0, 4);
        byte[] operatorId = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        //终端编号
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        //交易时间
        byte[] time = new byte[7];
        // The 14-digit yyyyMMddHHmmss text packs into seven bytes of two digits each.
        byte[] dateTimes = HexUtil.hexStringToBytes(new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.getDefault()).format(new Date()));
        System.arraycopy(dateTimes, 0, time, 0, 7);

        byte[] textFlag = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, textFlag, 0, 1);

        // With no configured consume key, or when derivation returns null, the method stops
        // without a message.
        if (RunParamsManager.consumeKey == null) {
            return;
        }

        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey,RunParamsManager.workKey);

        if (mConsumeKey == null) {
            return;
        }


        byte[] serialNumber = new byte[2];          //卡号的最后2个字节

        // Derivation inputs: the last two card-number bytes and the first byte of the KeyA code.
        System.arraycopy(cardCode, 6, serialNumber, 0, 2);

        byte[] keyKey = new byte[1];              //KeyA认证码的第一个字节
        System.arraycopy(keyA, 0, keyKey, 0, 1);

        keyA = new byte[6];
        // Each getM1SensorKeyA call uses the same inputs plus one selector byte, and the first six
        // result bytes become a key. The selectors give sector 0 here, then sector 1 (selector 1),
        // sector 2 (2), sectors 3 to 5 (3) and sector 6 (6), matching the reads below. Any null
        // result stops the method with no message.
        byte[] mm = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, serialNumber, keyKey, new byte[]{0x00});
        if (mm == null) {
            return;
        }

        System.arraycopy(mm, 0, keyA, 0, 6);
        Log.d(TAG, "读取分区0keyA:" + HexUtil.bytesToHexString(keyA));

        // key is replaced by the derived sector 1 key, which the reads of blocks 4 to 6 use.
        key = new byte[6];

        mm = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, serialNumber, keyKey, new byte[]{0x01});
        if (mm == null) {
            return;
        }

        System.arraycopy(mm, 0, key, 0, 6);
        Log.d(TAG, "读取分区1keyA:" + HexUtil.bytesToHexString(key));

        byte[] keyB = new byte[6];

        mm = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, serialNumber, keyKey, new byte[]{0x02});
        if (mm == null) {
            return;
        }

        System.arraycopy(mm, 0, keyB, 0, 6);
        Log.d(TAG, "读取分区2keyA:" + HexUtil.bytesToHexString(keyB));

        byte[] keyC = new byte[6];
        mm = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, serialNumber, keyKey, new byte[]{0x03});
        if (mm == null) {
            return;
        }

        System.arraycopy(mm, 0, keyC, 0, 6);
        Log.d(TAG, "读取分区3keyA:" + HexUtil.bytesToHexString(keyC));

        byte[] keyD = new byte[6];
        mm = ConsumeKey.getM1SensorKeyA(mConsumeKey, csn, serialNumber, keyKey, new byte[]{0x06});
        if (mm == null) {
            return;
        }

        System.arraycopy(mm, 0, keyD, 0, 6);
        Log.d(TAG, "读取分区6keyA:" + HexUtil.bytesToHexString(keyD));


        try {
            // readM1Card takes the sector and the block inside it, so (2, 1) is block 9. Sectors
            // 3, 4 and 5 all read with keyC.
            blk2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyA),(byte) 0);
            Log.d("block 2",HexUtil.bytesToHexString(blk2));

            blk4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(key),(byte) 0);
            Log.d("block 4",HexUtil.bytesToHexString(blk4));

            blk5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(key),(byte) 0);
            Log.d("block 5",HexUtil.bytesToHexString(blk5));

            blk6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(key),(byte) 0);
            Log.d("block 6",HexUtil.bytesToHexString(blk6));


            blk8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyB),(byte) 0);
            Log.d("block 8",HexUtil.bytesToHexString(blk8));

            blk9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB),(byte) 0);
            Log.d("block 9",HexUtil.bytesToHexString(blk9));

            blk10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyB),(byte) 0);
            Log.d("block 10",HexUtil.bytesToHexString(blk10));

            blk12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 12",HexUtil.bytesToHexString(blk12));

            blk13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 13",HexUtil.bytesToHexString(blk13));

            blk14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 14",HexUtil.bytesToHexString(blk14));

            blk16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 16",HexUtil.bytesToHexString(blk16));

            blk17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 17",HexUtil.bytesToHexString(blk17));

            blk18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 18",HexUtil.bytesToHexString(blk18));

            blk20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 20",HexUtil.bytesToHexString(blk20));

            blk21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 21",HexUtil.bytesToHexString(blk21));

            blk22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyC),(byte) 0);
            Log.d("block 22",HexUtil.bytesToHexString(blk22));

            blk24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyD),(byte) 0);
            Log.d("block 24",HexUtil.bytesToHexString(blk24));

            blk25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyD),(byte) 0);
            Log.d("block 25",HexUtil.bytesToHexString(blk25));
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            // A single failed read abandons all of them with the swipe prompt, before any parsing.
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            return;
        }

        // Kept in a field and rebuilt on every M1 read.
        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        // This order (2, 4, 5, 6, 8, 9, 10, 24, 25, 12 … 22) is the order putData parses, so
        // moving a block shifts every field after it. A failed read above ends the method before
        // this point.
        byte[] alldata = BytesUtil.concatArrays(blk2,
                blk4,
                blk5,
                blk6,
                blk8,
                blk9,
                blk10,
                blk24,
                blk25,
                blk12,
                blk13,
                blk14,
                blk16,
                blk17,
                blk18,
                blk20,
                blk21,
                blk22);

        appInfoM1.putData(alldata);
        List<CardRecord> cardRecords = new ArrayList<>();
        List<CardRecord> appendRecords = new ArrayList<>();
        // The first byte of logCount is compared with each slot number below. The rechargeCount
        // bytes give the count assigned to slot 9, and each lower slot gets one less, down to slot
        // 1 with that count minus 8.
        byte count = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        String cardNoStr = StringUtils.convertBytesToHex(cardCode);
        int rechareCount = BytesUtil.twoBytesOfBigEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.rechargeCount));
        //每次都保留最新9条交易记录，不一定是9条，也有可能是你记录只有1-8条
        for (int i = 8; i >= 0; i--) {
            byte[] rechargeMoney = new byte[3];
            byte[] rechargeType = new byte[1];
            byte[] rechargeTerminal = new byte[1];
            byte[] rechargeDate = new byte[4];
            // i selects slot i + 1 of the nine fixed slots in the parsed struct.
            if (i == 0) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney1);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeType1);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal1);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate1);
            } else if (i == 1) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney2);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp2);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal2);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate2);
            } else if (i == 2) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney3);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp3);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal3);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate3);
            } else if (i == 3) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney4);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp4);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal4);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate4);
            } else if (i == 4) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney5);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp5);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal5);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate5);
            } else if (i == 5) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney6);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp6);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal6);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate6);
            } else if (i == 6) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney7);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp7);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal7);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate7);
            } else if (i == 7) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney8);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp8);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal8);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate8);
            } else if (i == 8) {
                rechargeMoney = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeMoney9);
                rechargeType = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTyp9);
                rechargeTerminal = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeTerminal9);
                rechargeDate = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeDate9);
            }

            // A stored type of 0x00 is written as 0x01, which getM1DealType shows as recharge.
            if (rechargeType[0] == (byte) 0x00) {
                System.arraycopy(new byte[]{0x01}, 0, rechargeType, 0, 1);
            }


            // Builds the layout onResolverRecord reads for type 1: two count bytes, overdraft,
            // amount, type, the terminal after two zero bytes, then the date.
            CardRecord cardRecord = onResolverRecord(BytesUtil.concatArrays(BytesUtil.intTo2Bytes(rechareCount),
                    StructUtil.Unsigned8ToBytes(appInfoM1.overDraftMoney),
                    rechargeMoney,
                    rechargeType,
                    HexUtil.hexStringToBytes("0000" + HexUtil.bytesToHexString(rechargeTerminal)),
                    rechargeDate), cardNoStr, 1);
            // Example: with count 3, slots 4 to 9 (i from 8 down to 3) go to appendRecords and
            // slots 1 to 3 go to cardRecords. The sort that follows reorders the whole list by
            // count anyway.
            if (count < i + 1) {
                appendRecords.add(cardRecord);
            } else {
                cardRecords.add(cardRecord);
            }
            rechareCount--;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appended rows go to the end and the rest to the front. The sort then puts the
                // highest count first, parsing each count back from its decimal text.
                records.addAll(appendRecords);
                if (cardRecords.size() > 0) {
                    records.addAll(0, cardRecords);
                }
                //对列表进行排序
                Collections.sort(records, (o1, o2) -> Integer.compare(Integer.valueOf(o2.getCount()), Integer.valueOf(o1.getCount())));
                if (records.size() > 0) {
                    no_data.setVisibility(View.GONE);
                    mLinesRV.setVisibility(View.VISIBLE);
                    // The whole list is drawn with the M1 labels. Rows from two card types cannot
                    // mix, because the list is emptied after each card leaves.
                    adapter.setChipType(1);
                    adapter.notifyDataSetChanged();
                    // Scrolls up only for a card whose UID differs from the last one.
                    if (scrollToTop) {
                        //有滚动一次到顶部
                        mLinesRV.scrollToPosition(0);
                        ((LinearLayoutManager) mLinesRV.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    }

                } else {
                    no_data.setText(R.string.transaction_no_record);
                    no_data.setVisibility(View.VISIBLE);
                    mLinesRV.setVisibility(View.GONE);
                }

            }
        });
    }


    /**
     * CPU path, run on the worker thread. It checks the unit code, reads the balance and
     * application info, checks the status and validity dates, verifies the PIN and reads up to ten
     * records. isCmdSuccess0f9000 shows its own toast on failure, so a false result just returns.
     * A RequestException from the reader is left to rechargeMoney.
     */
    private void rechare_2(final byte[] cardCSN) throws RequestException, Exception {
        // Selects the root directory, the same command that is sent again before the application
        // info is read.
        byte[] request = HexUtil.hexStringToBytes("00A40000023f00");
        byte[] response = new byte[300];
        int[] responseLen = new int[1];
        int state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        boolean isSuccess = isCmdSuccess0f9000(state, dealByte(response, responseLen));
        if (!isSuccess) {
            return;
        }

        // The last two bytes of the reply are its status word; 6a82 is shown as a blank card in a
        // dialog.
        request = HexUtil.hexStringToBytes("00B0860000");
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        byte[] response2 = dealByte(response,responseLen);
        byte[] cardCode = new byte[4];
        String error = HexUtil.bytesToHexString(BytesUtil.subBytes(response2, response2.length-2, 2));

        if(error.equals("6a82")){
            runOnUiThread(()->
                rechargeDialog = new AlertDialog.Builder(CardRechargeRecordZ90Activity.this)
                        .setTitle(R.string.prompt)
                        .setMessage(R.string.blank_card)
                        .setPositiveButton(R.string.determine, (di,i)->{
                            waitCardRemoveThreeSecond();
                            di.dismiss();
                        })
                        .setOnCancelListener(di-> di.dismiss())
                        .show()
            );
            return;
        }

        // Without a 9000 status the unit code is four zero bytes, and the unit check below then
        // rejects the card with its dialog.
        if (!isCmdSuccessFalse(state, response2)) {
            //数据返回为空时不用提示错误
            for (int i = 0; i < 4; i++) {
                cardCode[i] = (byte) 0x00;
            }
        }else{
            System.arraycopy(response2, 0, cardCode, 0, 4);
        }

        // Unlike the M1 check, the hex text of the four bytes must equal the configured card code
        // exactly.
        if(!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cardCode))){
            //非当前点单位卡
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        rechargeDialog = new AlertDialog.Builder(CardRechargeRecordZ90Activity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.illegal_card_not_query)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        waitCardRemoveThreeSecond();
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            });

            return;
        }


        // Selects file 3F01 before the balance command.
        request = HexUtil.hexStringToBytes("00A40000023F01");
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        isSuccess = isCmdSuccess0f9000(state, dealByte(response, responseLen));
        if (!isSuccess) {
            return;
        }

        request = GET_BALANCE;
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        byte[] resultOfBalance = dealByte(response, responseLen);
        isSuccess = isCmdSuccess0f9000(state, resultOfBalance);
        if (!isSuccess) {
            return;
        }

        // The balance is the first four bytes, before the status word.
        byte[] resultOfBalancebyte = BytesUtil.subBytes(resultOfBalance,0, 4);
        int userBalance = BytesUtil.fourBytesOfBigEndianToInt(resultOfBalancebyte);



        request = HexUtil.hexStringToBytes("00A40000023f00");//选择根目录
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        isSuccess = isCmdSuccess0f9000(state, dealByte(response, responseLen));
        if (!isSuccess) {
            return;
        }


        request = HexUtil.hexStringToBytes("00B0850000");//应用信息
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        byte[] appinfoBytes = dealByte(response, responseLen);
        isSuccess = isCmdSuccess0f9000(state, appinfoBytes);
        if (!isSuccess) {
            return;
        }


        // Parses the reply, status word included, into fixed fields. serialNum becomes the card
        // number text.
        CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
        appInfo.putData(appinfoBytes);


        String cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
        // orgVersion plays the part the status byte plays on M1 cards. 2 continues to the date
        // checks, 1 or 4 shows not in use, and 3 or any other value shows disabled.
        if (appInfo.orgVersion.get() == 2) {
            // Dates are stored without the century. Prefixing 20 to the hex text of three date
            // bytes gives an eight-digit yyyyMMdd string, comparable with today's.
            String dataOfStart = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.startDate));
            String dateOfEnd = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));
            String nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            if (nowDate.compareTo(dataOfStart) < 0) {
                //当前日期在签发日期之前
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_not_use));
                    }
                });
                return;
            }else if(nowDate.compareTo(dateOfEnd) > 0){
                //当前日期在有效日期大
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        } else if (appInfo.orgVersion.get() == 1 || appInfo.orgVersion.get() == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_not_use));
                }
            });
            return;

        } else if (appInfo.orgVersion.get() == 3) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_disable));
                }
            });
            return;
        }else{
             runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.card_disable));
                }
            });
            return;
        }

        // Goes back to 3F01 after the root-level read, before the PIN and record commands.
        request = HexUtil.hexStringToBytes("00A40000023F01");
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        isSuccess = isCmdSuccess0f9000(state, dealByte(response, responseLen));
        if (!isSuccess) {
            return;
        }




        request = HexUtil.hexStringToBytes("0020000006123456ffffff");//校验PIN
        state = mRfCard.rfExchangeAPDU(request, response, responseLen);
        // A PIN failure shows its status through isCmdSuccess0f9000 and ends the read.
        isSuccess = isCmdSuccess0f9000(state, dealByte(response, responseLen));
        if (!isSuccess) {
            return;
        }


        List<CardRecord> readRecords = new ArrayList<>();
        // Sends up to ten record commands in order. A reply under 22 bytes ends the loop and keeps
        // what was read; a bad status word returns and discards all of it.
        for (int i = 0; i < 10; i++) {
            request = HexUtil.hexStringToBytes(mRecordList[i]);
            state = mRfCard.rfExchangeAPDU(request, response, responseLen);
            byte[] record = dealByte(response, responseLen);
            if(record.length < 22){
                break;
            }
            isSuccess = isCmdSuccess0f9000(state, record);
            if (!isSuccess) {
                return;
            }

            CardRecord cardRecord = onResolverRecord(record, cardNo, 0);
            readRecords.add(cardRecord);
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // CPU rows are appended in read order, unsorted, and drawn with the CPU labels.
                records.addAll(readRecords);
                if (records.size() > 0) {
                    no_data.setVisibility(View.GONE);
                    mLinesRV.setVisibility(View.VISIBLE);
                    adapter.setChipType(0);
                    adapter.notifyDataSetChanged();
                    if (scrollToTop) {
                        //有滚动一次到顶部
                        mLinesRV.scrollToPosition(0);
                        ((LinearLayoutManager) mLinesRV.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    }

                } else {
                    no_data.setText(R.string.transaction_no_record);
                    no_data.setVisibility(View.VISIBLE);
                    mLinesRV.setVisibility(View.GONE);
                }

            }
        });

    }


    /**
     * Turns one raw record into a CardRecord. type 1 reads the layout the M1 path builds, and any
     * other value reads a CPU record reply; both keep cardNo as given.
     */
    private CardRecord onResolverRecord(byte[] record, String cardNo, int type) {
        CardRecord cardRecord = new CardRecord();
        if (type == 1) {
            cardRecord.setCardNo(cardNo);
            byte[] b_record_count = new byte[2];
            System.arraycopy(record, 0, b_record_count, 0, 2);
            // Two-byte count, used as stored for M1 records.
            cardRecord.setCount(String.format("%d", BytesUtil.twoBytesOfBigEndianToInt(b_record_count)));

            byte[] b_over_money = new byte[2];
            System.arraycopy(record, 2, b_over_money, 0, 2);
            // Overdraft is two bytes at offset 2 and the amount three bytes at offset 4, each
            // turned into money text by MoneyUtil.
            cardRecord.setLimitMoney(MoneyUtil.intToMoneyFormat(BytesUtil.twoBytesOfLittleEndianToInt(b_over_money)));

            byte[] b_deal_money = new byte[3];
            System.arraycopy(record, 4, b_deal_money, 0, 3);
            cardRecord.setDealMoney(MoneyUtil.intToMoneyFormat(BytesUtil.threeBytesOfLittleEndianToInt(b_deal_money)));

            byte[] b_deal_type = new byte[1];
            System.arraycopy(record, 7, b_deal_type, 0, 1);
            cardRecord.setDealType(b_deal_type[0]);

            byte[] b_terminal_id = new byte[6];
            System.arraycopy(record, 8, b_terminal_id, 0, 6);
            // A first terminal byte of 0x30, the ASCII digit 0, means the id is text: bytes 30 31
            // 32 33 34 35 give 10012345. Otherwise the six bytes are shown as hex.
            if(b_terminal_id[0] == 0x30){
                cardRecord.setTerminalNo("10" + HexUtil.bytesToAscii(b_terminal_id));
            }else{
                cardRecord.setTerminalNo(HexUtil.bytesToHexString(b_terminal_id));
            }


            byte[] b_deal_time = new byte[4];
            System.arraycopy(record, 14, b_deal_time, 0, 4);

            // Only the last three of the four bytes are formatted, two hex digits each: bytes 00
            // 13 45 07 give 13:45:07. M1 records get no date.
            String dealTime = String.format("%02x:%02x:%02x",
                    b_deal_time[1],
                    b_deal_time[2],
                    b_deal_time[3]
            );

            cardRecord.setTime(dealTime);

        } else {
            //setCardNo
            cardRecord.setCardNo(cardNo);

            //设置交易序号
            byte[] b_record_count = new byte[2];
            System.arraycopy(record, 0, b_record_count, 0, 2);
            int recCount = BytesUtil.twoBytesOfBigEndianToInt(b_record_count);
            // The stored count is shown one lower unless it is zero: bytes 00 05 show 4, and 00 00
            // shows 0.
            cardRecord.setCount(String.format("%d", recCount != 0 ? recCount - 1 : recCount));

            //  透支限额
            byte[] b_over_money = new byte[3];
            // CPU layout: overdraft three bytes at 2, amount four at 5, type at 9, terminal six at
            // 10, date four at 16, time three at 20.
            System.arraycopy(record, 2, b_over_money, 0, 3);
            String overMoney = MoneyUtil.intToMoneyFormat(BytesUtil.threeBytesOfBigEndianToInt(b_over_money));
            cardRecord.setLimitMoney(overMoney);

            //交易金额
            byte[] b_deal_money = new byte[4];
            System.arraycopy(record, 5, b_deal_money, 0, 4);
            String dealMoney = MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfBigEndianToInt(b_deal_money));
            cardRecord.setDealMoney(dealMoney);

            //交易类型
            byte[] b_deal_type = new byte[1];
            System.arraycopy(record, 9, b_deal_type, 0, 1);

            // Masking with 0xFF keeps type bytes above 0x7F positive, so 0x86 becomes 134 instead
            // of -122.
            cardRecord.setDealType(0x00FF & b_deal_type[0]);

            //终端号
            byte[] b_terminal_id = new byte[6];
            System.arraycopy(record, 10, b_terminal_id, 0, 6);
            if(b_terminal_id[0] == 0x30){
                cardRecord.setTerminalNo("10" + HexUtil.bytesToAscii(b_terminal_id));
            }else{
                cardRecord.setTerminalNo(HexUtil.bytesToHexString(b_terminal_id));
            }

            //交易日期
            byte[] b_deal_date = new byte[4];
            System.arraycopy(record, 16, b_deal_date, 0, 4);

            // Each byte is printed as two hex digits, so four packed-digit bytes read as
            // yyyy-MM-dd. With %x, a negative byte prints as its unsigned two digits.
            String dealDate = String.format("%02x%02x-%02x-%02x",
                    b_deal_date[0],
                    b_deal_date[1],
                    b_deal_date[2],
                    b_deal_date[3]
            );

            cardRecord.setDate(dealDate);

            //交易时间
            byte[] b_deal_time = new byte[3];
            System.arraycopy(record, 20, b_deal_time, 0, 3);
            String dealTime = String.format("%02x:%02x:%02x",
                    b_deal_time[0],
                    b_deal_time[1],
                    b_deal_time[2]
            );
            cardRecord.setTime(dealTime);
        }

        return cardRecord;
    }

    /**
     * Silent status check: true only for a zero state and a reply ending in 9000. Anything else,
     * including a short or null reply or an exception, gives false without a toast.
     */
    private boolean isCmdSuccessFalse(int state, byte[] response) {
        if (state == 0) {
            try {
                if (response != null && response.length >= 2) {

                    //获取最后输出
                    byte[] r_dataLen_2 = BytesUtil.subBytes(response, response.length-2, 2);
                    if(HexUtil.bytesToHexString(r_dataLen_2).equals("9000")){
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Status check that also tells the user why it failed; it returns true only for a zero state
     * with a reply ending in 9000.
     */
    private boolean isCmdSuccess0f9000(int state, byte[] response) {
        try {
            // A non-zero state shows the card-lock message only when the reply is longer than two
            // bytes and ends in 6a81; any other reply gets the empty-data toast. Exceptions are
            // only logged and give false.
            if (state != 0) {
                //读卡异常
                if (response != null && response.length <= 2
                        || !HexUtil.bytesToHexString(BytesUtil.subBytes(response, response.length-2, 2)).equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    return false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.failed_revocation_card_lock));
                    }
                });
                return false;
            }
            // With state zero, a reply shorter than two bytes has no room for a status word.
            if (response == null || response.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.query_error_card_return_empty_data_two));
                    }
                });
                return false;
            }

            // Any status word other than 9000 goes to dealError for its toast.
            byte[] r_dataLen_2 = BytesUtil.subBytes(response, response.length-2, 2);
            if(HexUtil.bytesToHexString(r_dataLen_2).equals("9000")) {
                return true;
            }
            // 返回异常
            dealError(HexUtil.bytesToHexString(r_dataLen_2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows 6a81 as the card-lock message, and any other status word appended to the error-code
     * text.
     */
    private void dealError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(error.equals("6a81")){
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this,getString(R.string.failed_revocation_card_lock));
                }else {
                    MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.recharge_error_code) + error);
                }
            }
        });
    }


    /**
     * Starts one background wait that polls the RF reader once a second until no card answers or
     * the screen is finishing, then resets the view and searches again. A second call while the
     * wait is alive does nothing.
     */
    public void waitCardRemove() {
        if(waiteCardMoveThread!= null && waiteCardMoveThread.isAlive()){
            return;
        }
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d(TAG, "等待移卡");
                    byte[] csnData = new byte[1];
                    byte[] atrBuf = new byte[300];

                    // rfSearchCard returning 0 means a card is still in the field.
                    while (!isFinishing() && mRfCard.rfSearchCard((byte) 1, csnData, atrBuf) == 0) {
                        Thread.sleep(1000);
                    }


                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e(TAG, "等待移动卡片异常：" + e.getMessage());
                    // After an exception the wait restarts, up to restoreWaiteCardMoveTimes times.
                    // The field is cleared first because this thread is still alive and would make
                    // the new call return at once. After the last retry the handler closes the
                    // screen.
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e(TAG, "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
                        restoreWaiteCardMoveTimes--;
                        waiteCardMoveThread = null;
                        waitCardRemove();
                    } else {
                        mFindCardHandler.obtainMessage(FindCardHandler.RESTORE_WAITE_CARD_MOVE_FAILED).sendToTarget();
                    }

                }
            }
        };
        waiteCardMoveThread.start();

    }

    /**
     * Same polling wait and retry as waitCardRemove, with no fixed time limit: it lasts as long as
     * the card stays on the reader. Its retries go through waitCardRemove and share the same
     * counter.
     */
    public void waitCardRemoveThreeSecond() {
        if(waiteCardMoveThread!= null && waiteCardMoveThread.isAlive()){
            return;
        }
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d(TAG, "等待移卡");
                    byte[] csnData = new byte[1];
                    byte[] atrBuf = new byte[300];

                    while (!isFinishing() && mRfCard.rfSearchCard((byte) 1, csnData, atrBuf) == 0) {
                        Thread.sleep(1000);
                    }


                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e(TAG, "等待移动卡片异常：" + e.getMessage());
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e(TAG, "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
                        restoreWaiteCardMoveTimes--;
                        waiteCardMoveThread = null;
                        waitCardRemove();
                    } else {
                        mFindCardHandler.obtainMessage(FindCardHandler.RESTORE_WAITE_CARD_MOVE_FAILED).sendToTarget();
                    }

                }
            }
        };
        waiteCardMoveThread.start();

    }

    /**
     * Runs on the wait thread. It posts the reset of the prompt, list and dialog to the UI thread,
     * then calls searchCard directly. The list is cleared only here, so rows stay on screen until
     * the card is taken away.
     */
    private void doSomeThingAfterByWaiteCard() {
        Log.e(TAG, "等待移卡结束，继续寻卡");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    no_data.setText(R.string.please_swipe_the_card);
                    no_data.setVisibility(View.VISIBLE);
                    mLinesRV.setVisibility(View.GONE);
                    if (records != null && adapter != null) {
                        records.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if(rechargeDialog!= null && rechargeDialog.isShowing()){
                        rechargeDialog.dismiss();
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();

        }
        searchCard(true);

    }

    /**
     * CPU type codes: 0x02 is recharge, 0x06 and 0x09 are consumption, and anything else gets an
     * empty label.
     */
    private String getDealType(int type) {
        String typeStr = "";
        switch (type) {

            case 0x02:
                typeStr = getString(R.string.recharge);
                break;

            case 0x06:
            case 0x09:
                typeStr = getString(R.string.consumption);
                break;

            default:
                break;
        }

        return typeStr;
    }

    /**
     * M1 type codes: 0x01 is recharge, 0x02 and 0x03 are consumption, and others are empty. A
     * stored 0x00 has already become 0x01 on the M1 path.
     */
    private String getM1DealType(int type) {
        String typeStr = "";
        switch (type) {

            case 0x01:
                typeStr = getString(R.string.recharge);
                break;

            case 0x02:
            case 0x03:
                typeStr = getString(R.string.consumption);
                break;

            default:
                break;
        }

        return typeStr;
    }


    /**
     * Posts the failure text as a toast from any thread. It falls back to the general recharge
     * error text when msg is null or empty.
     */
    private void cancelRecharge_M1(final String msg) {
        runOnUiThread(() -> {
            if (msg != null && msg.length() > 0) {
                MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, msg);
            } else {
                MyToastUtil.showToast(CardRechargeRecordZ90Activity.this, getString(R.string.recharge_error_title));
            }
        });
    }

    /**
     * Record-read commands for the CPU loop, one per index. They differ only in their third byte,
     * which runs from 01 to 0a.
     */
    private String[] mRecordList = {"00b201c400","00b202c400","00b203c400","00b204c400","00b205c400",
            "00b206c400","00b207c400","00b208c400","00b209c400","00b20ac400"};

    /**
     * Last parsed M1 data, written by recharge_M1 on the worker thread.
     */
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    /**
     * Draws the shared records list. chipType, set before each refresh, decides which labels and
     * which type decoder every row uses.
     */
    class RrcharegeRecordAdapter extends RecyclerView.Adapter<RrcharegeRecordAdapter.RechargeRecordViewHolder> {
        List<CardRecord> records;
        Context context;
        int chipType;

        public RrcharegeRecordAdapter(Context context,List<CardRecord> records) {
            this.records = records;
            this.context = context;

        }

        /**
         * Set on the UI thread just before notifyDataSetChanged, so the rows rebind with matching
         * labels.
         */
        public void setChipType(int type){
            this.chipType = type;
        }

        @Override
        public RechargeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_recharge_record, parent, false);
            return new RechargeRecordViewHolder(view);
        }

        /**
         * Row mapping: beforeBalance shows the type, recharge_money the count, managerId the
         * amount, pingzhengHao the terminal, keyCenterId the time and keyCenterCount the date.
         */
        @Override
        public void onBindViewHolder(RechargeRecordViewHolder holder, int position) {
            CardRecord record = records.get(position);
            if(chipType == 1){
                //M1
                holder.cardNo.setText(getString(R.string.card_number) + record.getCardNo());
                holder.beforeBalance.setText(getString(R.string.trans_type) + getM1DealType(record.getDealType()));
                holder.recharge_money.setText(getString(R.string.trans_count) + record.getCount());
                // The amount fills the format built from the currency symbol and the yuan string.
                holder.managerId.setText(getString(R.string.trans_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), record.getDealMoney()));
                holder.pingzhengHao.setText(getString(R.string.terminal_number) + record.getTerminalNo());
                holder.keyCenterId.setText(getString(R.string.trans_time) + record.getTime());
                // M1 rows have no date, so the date view is hidden. The CPU branch makes it
                // visible again because row views are recycled.
                holder.keyCenterCount.setVisibility(View.GONE);
            }else{
                //cpu
                holder.cardNo.setText(getString(R.string.card_number) + record.getCardNo());
                holder.beforeBalance.setText(getString(R.string.trans_type) + getDealType(record.getDealType()));
                holder.recharge_money.setText(getString(R.string.trans_count) + record.getCount());
                holder.managerId.setText(getString(R.string.trans_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), record.getDealMoney()));
                holder.pingzhengHao.setText(getString(R.string.terminal_number) + record.getTerminalNo());
                holder.keyCenterId.setText(getString(R.string.trans_time) + record.getTime());
                holder.keyCenterCount.setText(getString(R.string.trans_date) + record.getDate());
                holder.keyCenterCount.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Looks up the row views once per inflated item, so binding does not search the layout
         * again.
         */
        class RechargeRecordViewHolder extends RecyclerView.ViewHolder {
            CardView item_line_card_view;
            TextView cardNo;
            TextView beforeBalance;
            TextView recharge_money;
            TextView managerId;
            TextView pingzhengHao;
            TextView keyCenterId;
            TextView keyCenterCount;

            public RechargeRecordViewHolder(View itemView) {
                super(itemView);
                item_line_card_view = itemView.findViewById(R.id.item_line_card_view);
                cardNo = itemView.findViewById(R.id.cardNo);
                beforeBalance = itemView.findViewById(R.id.beforeBalance);
                recharge_money = itemView.findViewById(R.id.recharge_money);
                managerId = itemView.findViewById(R.id.managerId);
                pingzhengHao = itemView.findViewById(R.id.pingzhengHao);
                keyCenterId = itemView.findViewById(R.id.keyCenterId);
                keyCenterCount = itemView.findViewById(R.id.keyCenterCount);
            }

        }
    }
}
