/*
 * Lets an operator tap a contactless card, checks whether the card has a trade record for the
 * bound vehicle in the last 30 minutes, and shows and reports the outcome. onResume starts a
 * reader search. The listener sends M1 cards (reader type 0x04) and other RF cards to separate
 * worker-thread readers, and each reader derives a card number and passes it to sendRequest.
 * sendRequest queries the server, updateResultUI renders the last record, and reportVerResult
 * posts the pass or fail verdict. After each card a poller thread waits for removal and restarts
 * the search, while FindCardHandler turns reader errors into retries or closing the screen.
 */
package com.alrato.changdu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.TradeRecord;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.changdu.utils.StructUtil;
import com.alrato.changdu.view.CustomTextView;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrato.com.toolbar.ToolBarActivity;

/**
 * Holds the reader handles, the check mode and the retry counters used by the UI thread, the card
 * worker threads and the removal poller. isCanSearCard and waiteCardMoveThread are the two pieces
 * of state that decide when a new search or poller may start.
 */
public class CheckCardActivity extends ToolBarActivity {

    private static final String TAG = CheckCardActivity.class.getSimpleName();

    /**
     * llCheckStatus is the pass/fail panel used in mode 0, and llResult is the field table used in
     * every other mode. Only one of them is shown per result, and doSomeThingAfterByWaiteCard
     * hides it again once the card is removed.
     */
    private LinearLayout llResult, llCheckStatus;
    private ImageView ivCheckStatus;
    private TextView tvVehicleId, tvNoData, tvCheckStatus;
    private CustomTextView customTextViewAmount, cusTextViewCardType, customTextViewDate, customTextViewTerNo, customTextViewCardNo;
    /**
     * Client for both server calls; every call to it runs inside an executor task, off the UI
     * thread.
     */
    private ComIso8583 comIso8583;

    /**
     * Main-thread Handler, used only for the one-second delayed search in onResume.
     */
    private Handler handler;
    private Gson gson;
    /**
     * Check mode from the launching Intent's "type" extra, defaulting to 0. Type 1 picks the
     * full-inspection title. updateResultUI shows the pass/fail panel only for 0 and the detailed
     * field table for any other value.
     */
    private int type;
    /**
     * Vehicle number read from preferences. It is shown on screen, sent with each record query and
     * echoed as the checked bus in the report. initView closes the screen if it is empty.
     */
    private String busNo;

    private CardReaderManager mCardReadManager;
    private DriverManager mDriverManager;
    /**
     * Main-thread handler that receives the error codes below from the search listener and the
     * removal poller.
     */
    private FindCardHandler mFindCardHandler;
    /**
     * Dialog shown when a CPU card's card code does not match the configured one. onPause and the
     * post-removal reset dismiss it.
     */
    private AlertDialog rechargeDialog;
    /**
     * Gate for starting a reader search: onResume sets it, onPause clears it, and searchCard only
     * cancels while it is false. This way a removal poller that finishes in the background cannot
     * restart the reader on a paused screen.
     */
    private boolean isCanSearCard = true;
    /**
     * Retry budget for OPEN_DEVICE_ERROR, FIND_CARD_CRASH and ACTIVATE_CARD_CRASH in
     * FindCardHandler; once it is 0, the next such message closes the screen.
     */
    private int restoreTimes = 3;
    /**
     * Parsed copy of the M1 card's sector data, filled near the end of recharge_M1.
     */
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    /**
     * Retry budget for exceptions in the removal poller, shared by both wait methods. At 0, the
     * next exception posts RESTORE_WAITE_CARD_MOVE_FAILED, which closes the screen.
     */
    private int restoreWaiteCardMoveTimes = 3;
    /**
     * Key material that recharge_M1 derives from the configured consume and work keys; it is
     * stored here on each M1 read.
     */
    private byte[] mConsumeKey;
    private byte[] pasm_no;
    /**
     * The single removal poller. Both wait methods return early while it is alive, so overlapping
     * calls do not start a second polling loop.
     */
    private Thread waiteCardMoveThread;
    /**
     * UID of the last card found; onCardInfo replaces it with the array the reader returns.
     */
    protected byte[] cardCSN = new byte[4];
    protected String driverName;
    protected int cardType;
    /**
     * RF card handle from the driver. The reset, APDU exchanges, M1 key and block calls, and the
     * removal polling all go through it.
     */
    private RfCard mRfCard;
    private String[] mRecordList = {"00b201c400", "00b202c400", "00b203c400", "00b204c400", "00b205c400", "00b206c400", "00b207c400", "00b208c400", "00b209c400", "00b20ac400"};
    /**
     * Message codes for FindCardHandler. The device and crash codes spend restoreTimes before
     * retrying, and the plain failure codes retry without limit. The unknown-card code waits for
     * removal, and the two RESTORE codes close the screen.
     */
    private final static int OPEN_DEVICE_ERROR = 0x001;
    private final static int FIND_CARD_CRASH = 0x002;
    private final static int FIND_CARD_FAILED = 0x003;
    private final static int FIND_CARD_UNKNOWN_CARD = 0x004;
    private final static int ACTIVATE_CARD_FAILED = 0x005;
    private final static int ACTIVATE_CARD_CRASH = 0x006;
    private final static int RESTORE_FIND_DEVICE_FAILED = 0x007;
    private final static int RESTORE_WAITE_CARD_MOVE_FAILED = 0x008;
    OnSearchCardListener mListener = new OnSearchCardListener() {
        @Override
        public void onCardInfo(final CardInfoEntity cardInfoEntity) {
            // The slot check and dispatch run on the main thread through runOnUiThread.
            // rechargeMoney then moves the card I/O to a worker thread, although dealCard's reset
            // still runs here first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only an RF slot result is read. A SAM slot or any other slot is reported as
                    // an unknown card, which shows a message and waits for removal before
                    // searching again.
                    if (cardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {

                        cardCSN = cardInfoEntity.getRFuid();
                        Log.d(TAG, "csn：" + HexUtil.bytesToHexString(cardCSN));

                        byte rfCardType = cardInfoEntity.getRfCardType();
                        // Reader type 0x04 goes to readM1Card as an M1 card; every other RF type
                        // takes the CPU-card APDU path through dealCard.
                        if (rfCardType == 0x04) {
                            Log.d(TAG, "card type :" + rfCardType + " M1 Card");
                            readM1Card(cardCSN);
                        } else {
                            Log.d(TAG, "card type :" + rfCardType + " CPU Card");
                            dealCard(cardCSN);
                        }
                    } else if (cardInfoEntity.getCardExistslot() == CardReaderTypeEnum.SAM_CARD) {
                        Log.e(TAG, "未知卡 03");
                        mFindCardHandler.obtainMessage(FIND_CARD_UNKNOWN_CARD).sendToTarget();
                    } else {
                        Log.e(TAG, "未知卡 03");
                        mFindCardHandler.obtainMessage(FIND_CARD_UNKNOWN_CARD).sendToTarget();
                    }
                }
            });
        }

        @Override
        public void onError(int errorCode) {
            Log.e(TAG, "SEARCH ERROR - " + errorCode);
            // A search error posts FIND_CARD_FAILED, whose handler searches again with no retry
            // limit.
            mFindCardHandler.obtainMessage(FIND_CARD_FAILED).sendToTarget();
        }

        @Override
        public void onNoCard(CardReaderTypeEnum searchSlot, boolean isMustCard) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_card);
        // initView must run first because it creates mFindCardHandler, which the search listener
        // posts to, and reads the mode and vehicle number.
        initView();
        initData();
    }

    private void initView() {
        type = getIntent().getIntExtra("type", 0);
        busNo = (String) SharedPreferencesUtil.obtainData(this, "busNo", "");
        String fastTitle = getString(R.string.card_fast_inspection);
        // Only type 1 gets the full-inspection title; any other value, including the default 0,
        // shows the fast title.
        String title = (type == 1 ? getString(R.string.card_full_inspection) : fastTitle);
        setTitle(title);
        isShowBackButton(true);
        tvNoData = findViewById(R.id.tvNoData);
        tvCheckStatus = findViewById(R.id.tvCheckStatus);
        tvVehicleId = findViewById(R.id.tvVehicleId);
        llCheckStatus = findViewById(R.id.llCheckStatus);
        ivCheckStatus = findViewById(R.id.ivCheckStatus);
        llResult = findViewById(R.id.llResult);
        customTextViewAmount = findViewById(R.id.cusTextViewAmount);
        cusTextViewCardType = findViewById(R.id.cusTextViewCardType);
        customTextViewDate = findViewById(R.id.cusTextViewDate);
        customTextViewTerNo = findViewById(R.id.cusTextViewTerNo);
        customTextViewCardNo = findViewById(R.id.cusTextViewCardNo);
        // Built here on the main thread, so its messages are handled on the main looper even when
        // they are posted from worker threads.
        mFindCardHandler = new FindCardHandler(CheckCardActivity.this);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        tvVehicleId.setText(busNo);
        // finish does not return from onCreate, so initData still runs. When finish is called
        // during onCreate, Android skips onResume, so no search starts.
        if (TextUtils.isEmpty(busNo)) {
            MyToastUtil.showToast(this, getString(R.string.pls_bind_vehicle_first));
            finish();
        }
    }

    private void initData() {
        handler = new Handler();
        gson = new Gson();
        comIso8583 = new ComIso8583(this);
        mDriverManager = DriverManager.getInstance();
        mCardReadManager = mDriverManager.getCardReadManager();
        mRfCard = mCardReadManager.getRFCard();
        // Replaces the app-wide event listener with one bound to this screen. An event shows the
        // re-sign dialog here, and a re-login request exits the app and opens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {

            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(CheckCardActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CheckCardActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts the verdict for one card as a message of type "1004" on a throw-away single-thread
     * executor. Calling shutdown right after execute lets the queued task finish, after which the
     * thread ends. The server reply is only logged and a ComIso8583Exception is only printed, so a
     * failed report shows nothing on screen.
     */
    private void reportVerResult(String cardNo, String checkStatus, String termNo, String transDateTime) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            EdgeComput messageReport = new EdgeComput();
            messageReport.setMessageType("1004");
            EdgeComput.object object = new EdgeComput.object();
            object.setCheckBusNo(busNo);
            object.setTermNo(termNo);
            object.setCheckTransType("00");
            //00 符合；01 不符合
            object.setCheckStatus(checkStatus);
            // The check time is the device's local time at send, formatted as 14 digits.
            // transDateTime is the matched record's own time, or empty when nothing matched.
            object.setCheckDateTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
            object.setTransDateTime(transDateTime);
            // The operator number comes from the stored user_name preference, or is empty if none
            // is stored.
            object.setCheckOperNo((String) SharedPreferencesUtil.obtainData(this, "user_name", ""));
            object.setCheckCardNo(cardNo);
            messageReport.setObject(object);
            String messageReportStr = gson.toJson(messageReport);
            Log.e("CheckTrace", "reportVerResult: " + "messageReport" + messageReportStr);
            byte[] sentData = StringUtils.stringToByteArray(messageReportStr);
            try {
                byte[] receData = comIso8583.edgeComputRequest(sentData);
                String responseStr = new String(receData, StandardCharsets.UTF_8);
                Log.e("CheckTrace", "reportVerResult: " + responseStr);
            } catch (ComIso8583Exception e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    /**
     * Queries the server for the card's records on this vehicle over the last 30 minutes, as a
     * message of type "0002", then shows the latest record on the UI thread and starts the report.
     * It is called from the card worker thread but hands the network call to its own executor. The
     * worker therefore returns at once, and its finally block starts the removal wait while the
     * query is still running.
     */
    private void sendRequest(String busNo, String cardNo) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            EdgeComput messageSend = new EdgeComput();
            messageSend.setMessageType("0002");
            EdgeComput.object object = new EdgeComput.object();
            object.setBusNo(busNo);
            object.setCardNo(cardNo);
            // getTimeDateRecord returns {now, 30 minutes earlier}, so index 1 is the start and
            // index 0 the end: a query at 12:00:00 asks for 11:30:00 through 12:00:00.
            String[] timeDateRecord = getTimeDateRecord();
            object.setBeginDateTime(timeDateRecord[1]);
            object.setEndDateTime(timeDateRecord[0]);
            messageSend.setObject(object);
            String messageSendStr = gson.toJson(messageSend);
            byte[] sentData = StringUtils.stringToByteArray(messageSendStr);
            try {
                byte[] receData = comIso8583.edgeComputRequest(sentData);
                String responseStr = new String(receData, StandardCharsets.UTF_8);
                // The record list is taken from the last '[' to the last ']' inclusive, so
                // {"data":[{...}]} yields [{...}]. A response without brackets makes substring
                // throw, which is handled below as a failed query.
                int startIndex = responseStr.lastIndexOf("[");
                int endIndex = responseStr.lastIndexOf("]");
                String containedString = responseStr.substring(startIndex, endIndex + 1);
                // Any failure from here on, including JSON that does not parse as a list of
                // TradeRecord, lands in the catch below, which shows the query-failed toast and
                // sends no report.
                List<TradeRecord> tradeRecords = gson.fromJson(containedString, new TypeToken<List<TradeRecord>>() {
                }.getType());
                runOnUiThread(() -> {
                    tvNoData.setVisibility(View.GONE);
                    // The last element is taken as the match, so the server's ordering decides
                    // which record is shown. The verdict is "00" whenever at least one record came
                    // back.
                    if (tradeRecords.size() > 0) {
                        TradeRecord lastRecord = tradeRecords.get(tradeRecords.size() - 1);
                        Log.e("CheckTrace", "last: " + lastRecord);
                        updateResultUI(lastRecord);
                        reportVerResult(cardNo, "00", lastRecord.getTermNo(), lastRecord.getTransDateTime());
                    } else {
                        // An empty list shows the failed state and reports "01" with an empty
                        // terminal number and time.
                        updateResultUI(null);
                        reportVerResult(cardNo, "01", "", "");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.query_failed_08)));
            }
        });
        executor.shutdown();
    }

    /**
     * Returns the current time and the time 30 minutes earlier, both as 14-digit yyyyMMddHHmmss
     * strings in the default locale. Calendar.add carries across hour and day boundaries, so at
     * 00:10:00 the start falls at 23:40:00 on the previous day.
     */
    private String[] getTimeDateRecord() {
        Date currentTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        cal.add(Calendar.MINUTE, -30);
        Date thirtyMinutesAgo = cal.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String currentTimeStr = dateFormat.format(currentTime);
        String thirtyMinutesAgoStr = dateFormat.format(thirtyMinutesAgo);
        System.out.println("Current Time: " + currentTimeStr);
        System.out.println("30 Minutes Ago: " + thirtyMinutesAgoStr);
        String[] timeResult = {currentTimeStr, thirtyMinutesAgoStr};
        return timeResult;
    }

    /**
     * Splits a yyyyMMddHHmmss string into a yyyy/MM/dd date part and an HH:mm:ss time part; a time
     * of 123045 gives 12:30:45. Unparseable or null input throws, and updateResultUI catches that
     * and leaves the date cell empty. SimpleDateFormat is lenient by default, so an out-of-range
     * field such as month 13 rolls over instead of failing.
     */
    private String[] transformTime(String timeStr) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = inputFormat.parse(timeStr);
        SimpleDateFormat outputFormat1 = new SimpleDateFormat("yyyy/MM/dd");
        String dateStr = outputFormat1.format(date);
        SimpleDateFormat outputFormat2 = new SimpleDateFormat("HH:mm:ss");
        String timeStr1 = outputFormat2.format(date);
        System.out.println(dateStr);
        System.out.println(timeStr1);
        String[] dateTime = {dateStr, timeStr1};
        return dateTime;
    }

    /**
     * Renders one query result, where null means no record matched, and must run on the UI thread.
     * Mode 0 only changes the pass/fail panel and leaves tvNoData to the caller. Every other mode
     * fills five label/value rows, with each value defaulting to "——" when nothing matched, and
     * then shows the table.
     */
    private void updateResultUI(TradeRecord record) {
        if (type == 0) {
            llCheckStatus.setVisibility(View.VISIBLE);
            String status = getString(R.string.card_validate_successfully);
            ivCheckStatus.setImageResource(R.drawable.check_right);
            if (record == null) {
                status = getString(R.string.card_validate_failed);
                ivCheckStatus.setImageResource(R.drawable.check_wrong);
            }
            tvCheckStatus.setText(status);
        } else {
            String leftTextTransTime = getString(R.string.trans_time);
            String leftTextBusVID = getString(R.string.bus_validator_id);
            String transAmount = getString(R.string.trans_amount);
            String cardID = getString(R.string.passenger_card_id);
            String cardType = getString(R.string.card_type_name);
            String[] string = {leftTextTransTime, leftTextBusVID, transAmount, cardID, cardType};
            String val0 = "——";
            String val1 = "——";
            String val2 = "——";
            String val3 = "——";
            String val4 = "——";
            if (record != null){
                val1 = record.getTermNo();
                if (!TextUtils.isEmpty(record.getCardTypeName())) {
                    val4 = record.getCardTypeName();
                }
                int amount = record.getTransAmount();
                // The amount is in hundredths, so 250 becomes 2.5 followed by the currency symbol.
                // Float-to-string output drops no decimal point but keeps one digit, so 200 shows
                // as 2.0.
                val3 = String.valueOf(amount / 100.0f) + Constant.CurrencySymbol;
                // Trade types "2a" and "2b", compared case-insensitively, show an amount of "0"
                // whatever the stored amount.
                if (record.getTransType().equalsIgnoreCase("2a") || record.getTransType().equalsIgnoreCase("2b")){
                    val3 = "0";
                }
                val2 = record.getCardNo();
                // 时间解析失败时显示为空
                val0 = "";
                try {
                    String[] dateTime = transformTime(record.getTransDateTime());
                    // Date and time go on two lines of the same cell.
                    val0 = dateTime[0] + "\n" + dateTime[1];
                } catch (Exception e) {
                }
            }
            // Labels and values are paired by position: the amount row uses label 2 with val3, and
            // the card-number row uses label 3 with val2.
            customTextViewAmount.setLeftText(string[2]);
            customTextViewAmount.setRightText(val3);

            customTextViewDate.setLeftText(string[0]);
            customTextViewDate.setRightText(val0);

            customTextViewTerNo.setLeftText(string[1]);
            customTextViewTerNo.setRightText(val1);

            customTextViewCardNo.setLeftText(string[3]);
            customTextViewCardNo.setRightText(val2);

            cusTextViewCardType.setLeftText(string[4]);
            cusTextViewCardType.setRightText(val4);
            tvNoData.setVisibility(View.GONE);
            llResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the search gate, then waits one second before prompting and searching. The
        // delayed task is not cancelled in onPause, but if it fires after onPause, searchCard only
        // cancels because the gate is closed.
        isCanSearCard = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvNoData.setText(R.string.pls_tap_card);
                searchCard(true);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the gate first stops a removal poller that finishes after this point from
        // restarting the search. Errors from cancelSearchCard are printed and ignored, so the
        // dialog is still dismissed.
        isCanSearCard = false;
        try {
            mCardReadManager.cancelSearchCard();
            Log.d(TAG, "取消寻卡跟踪1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rechargeDialog != null) {
            rechargeDialog.dismiss();
        }
    }

    /**
     * Cancels any pending search before starting a new RF-only search, so each call replaces a
     * pending search instead of adding another. While the gate is closed it only cancels. Results
     * arrive through mListener.
     */
    public void searchCard(boolean reOpen) {
        mCardReadManager.cancelSearchCard();
        if (isCanSearCard) {
            mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG, "开始寻卡...");
        }
    }


    /**
     * Resets the RF card before the APDU session. A nonzero result posts FIND_CARD_FAILED so the
     * handler searches again instead of reading. This runs on the UI thread, before rechargeMoney
     * moves the rest to a worker.
     */
    private void dealCard(byte[] cardCSN) {
        int resetRet = mRfCard.rfReset();
        Log.d(TAG, "重置卡片状态");
        if (resetRet == 0) {
            rechargeMoney(cardCSN, 0);
        } else {
            mFindCardHandler.obtainMessage(FIND_CARD_FAILED).sendToTarget();
        }
    }

    /**
     * M1 cards skip the reset and go straight to the worker-thread reader with flag 1.
     */
    private void readM1Card(byte[] cardCSN) {
        rechargeMoney(cardCSN, 1);
    }

    /**
     * Reads an M1 card sector by sector and ends by querying the server with its card number. Runs
     * on the rechargeMoney worker thread. Each failed check returns early, most with a toast
     * posted to the UI thread and some silently. Every return still leads to the removal wait in
     * rechargeMoney's finally block.
     */
    private void recharge_M1(byte[] cardCSN1) {
        // 由CSN拼成6字节密钥
        byte[] cardCSN = new byte[6];
        // The 4-byte CSN followed by its first 2 bytes again: CSN 11 22 33 44 gives 11 22 33 44 11
        // 22. cardCSN1 must hold at least 4 bytes or arraycopy throws.
        System.arraycopy(cardCSN1, 0, cardCSN, 0, 4);
        System.arraycopy(cardCSN1, 0, cardCSN, 4, 2);
        byte[] cardInfoBlock1 = new byte[16];
        try {
            // The log labels match absolute block = 4 × first argument + second argument, so (1,
            // 0) is block 4 and (2, 1) is block 9. Here block 4 is opened with the CSN-based key.
            cardInfoBlock1 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(cardCSN), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.invalid_card));
                }
            });
            return;
        }
        Log.d(TAG, "读取block: 4:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(cardInfoBlock1));
        // An all-zero block 4 is treated as a wrong or blank card, and the method stops before any
        // further read.
        if (BytesUtil.isZero(cardInfoBlock1)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        // 获取卡片状态
        byte[] cardState = new byte[2];
        System.arraycopy(cardInfoBlock1, 11, cardState, 0, 2);
        // Byte 11 of block 4 is the card state. Only 2 continues; 1 or 4 shows the not-in-use
        // message, and 3 or any other value shows the disabled message.
        if (cardState[0] != 2) {
            if (cardState[0] == 1 || cardState[0] == 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.card_not_use));
                    }
                });
            } else if (cardState[0] == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.card_disable));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.card_disable));
                    }
                });
            }
            return;
        }

        // 读取block5 验证是否过期
        byte[] cardInfoBlock2 = null;
        try {
            cardInfoBlock2 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(cardCSN), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        Log.d(TAG, "读取block: 5:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(cardInfoBlock2));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDate = format.format(new Date());
        byte[] time1 = new byte[4];
        // Bytes 4 to 7 of block 5 become 8 hex characters and are compared as text with today's
        // yyyyMMdd; the card counts as expired when today sorts after them. Both strings are 8
        // characters long, so the comparison runs character by character from the left.
        System.arraycopy(cardInfoBlock2, 4, time1, 0, 4);
        String time = HexUtil.bytesToHexString(time1);
        // The expiry check is skipped for one package name and whenever AppUtil.isVersionGeneral()
        // returns true; it applies only when neither holds.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") && !AppUtil.isVersionGeneral() && (currentDate.compareTo(time) > 0)) {
            // 卡片已经过期
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.card_expired));
                }
            });
            return;
        }

        // 验证密钥A
        byte[] mKeyA = com.fentavel.sdk.util.StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        // Sector 0 must accept this constant key before its blocks are read; a refusal returns
        // without any message.
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, mKeyA) != 0) {
            Log.d(TAG, "M1卡第0分区验证失败");
            return;
        }

        /* 第0扇区 */
        // 读取城市代码、行业代码
        byte[] block0 = new byte[8];

        byte[] block0Info = null;
        try {
            block0Info = M1CardUtils.readM1Card(0, 1, mRfCard, HexUtil.bytesToHexString(mKeyA), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }

        // Neither code changes the result; both are only logged.
        System.arraycopy(block0Info, 0, block0, 0, 8);
        Log.d(TAG, "读取城市代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block0));

        byte[] block1 = new byte[8];

        System.arraycopy(block0Info, 8, block1, 0, 8);
        Log.d(TAG, "读取行业代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block1));

        BytesUtil.bcd2Str(block1).getBytes();
        // Verifies the 6-byte CSN key; a failure shows the swipe-correctly message.
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, cardCSN) != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }

        // 读取卡号
        byte[] cardNo = new byte[8];
        // Bytes 0 to 7 of block 4, read earlier with the CSN key. Their hex form becomes the
        // cardNo sent to the server, and bytes 6 and 7 feed the sector key derivation below.
        System.arraycopy(cardInfoBlock1, 0, cardNo, 0, 8);
        Log.d(TAG, "读取卡号:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(cardNo));

        BytesUtil.bcd2Str(cardNo).getBytes();

        byte[] block3 = new byte[2];
        System.arraycopy(cardInfoBlock1, 12, block3, 0, 2);
        Log.d(TAG, "读取卡类型:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block3));

        byte[] cardCode = null;
        byte[] block4Info = new byte[4];
        try {
            // The returned array replaces cardCode, which then serves as the buffer for the raw
            // block read below; its first 4 bytes become block4Info.
            cardCode = M1CardUtils.readM1Card(0, 0, mRfCard, HexUtil.bytesToHexString(mKeyA), (byte) 0);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }

        // 读取KeyA认证码
        if (mRfCard.m1ReadBlock((byte) 1, cardCode) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        // Only the first byte of this 4-byte code is used, as an input to every sector key derived
        // below.
        System.arraycopy(cardCode, 0, block4Info, 0, 4);
        Log.d(TAG, "读取KeyA认证码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(block4Info));

        /* 第1扇区 */
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, cardCSN) != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        byte[] data = new byte[16];
        byte[] balanceInfo1 = new byte[3];
        byte[] balanceInfo = new byte[3];
        // 读取余额
        byte[] value5 = BytesUtil.intToFourBytesOfBigEndian(100);

        // Block 6 is read raw. Bytes 12 to 14 hold the balance, logged as a 3-byte little-endian
        // number: bytes 10 27 00 give 0x002710, which is 10000.
        if (mRfCard.m1ReadBlock((byte) 6, data) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            return;
        }
        System.arraycopy(data, 12, balanceInfo1, 0, 3);
        // balanceInfo receives the same three bytes in reverse order, so 10 27 00 becomes 00 27
        // 10.
        System.arraycopy(balanceInfo1, 2, balanceInfo, 0, 1);
        System.arraycopy(balanceInfo1, 1, balanceInfo, 1, 1);
        System.arraycopy(balanceInfo1, 0, balanceInfo, 2, 1);
        BytesUtil.concatArrays(new byte[]{0}, balanceInfo);
        Log.d(TAG, "读取余额:" + BytesUtil.threeBytesOfLittleEndianToInt(balanceInfo1));

        byte[] value3 = new byte[4];
        System.arraycopy(value5, 0, value3, 0, 4);
        byte[] PSAM_NO = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        byte[] date_time = new byte[7];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String tradeTime = simpleDateFormat.format(new Date());
        System.arraycopy(HexUtil.hexStringToBytes(tradeTime), 0, date_time, 0, 7);
        byte[] trade_type = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, trade_type, 0, 1);
        // If no consume key is configured, or ConsumeKey.getConsumeKey returns null, the read
        // stops here silently and no query is sent.
        if (RunParamsManager.consumeKey == null) {
            return;
        }
        byte[] mConsumekey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        mConsumeKey = mConsumekey;
        if (mConsumeKey == null) {
            return;
        }
        // 卡号末2字节参与扇区密钥计算
        byte[] card_no_tail = new byte[2];
        System.arraycopy(cardNo, 6, card_no_tail, 0, 2);

        byte[] keyA1 = new byte[6];
        byte[] keyA_bytes1 = new byte[1];
        System.arraycopy(block4Info, 0, keyA_bytes1, 0, 1);
        // Each sector key is derived from the consume key, the 4-byte CSN, the card-number tail,
        // the first code byte and a sector index; the first 6 bytes of each result form the key.
        // Indices 0, 1, 2, 3 and 6 are derived, and sectors 4 and 5 are read below with the
        // index-3 key.
        byte[] keyAInfo = ConsumeKey.getM1SensorKeyA(mConsumekey, cardCSN1, card_no_tail, keyA_bytes1, new byte[]{0});
        if (keyAInfo == null) {
            return;
        }
        System.arraycopy(keyAInfo, 0, keyA1, 0, 6);
        Log.d(TAG, "读取分区0keyA");

        byte[] keyA2 = new byte[6];
        byte[] keyAInfo1 = ConsumeKey.getM1SensorKeyA(mConsumekey, cardCSN1, card_no_tail, keyA_bytes1, new byte[]{1});
        if (keyAInfo1 == null) {
            return;
        }
        System.arraycopy(keyAInfo1, 0, keyA2, 0, 6);
        Log.d(TAG, "读取分区1keyA");

        byte[] keyA3 = new byte[6];
        byte[] keyAInfo2 = ConsumeKey.getM1SensorKeyA(mConsumekey, cardCSN1, card_no_tail, keyA_bytes1, new byte[]{2});
        if (keyAInfo2 == null) {
            return;
        }
        System.arraycopy(keyAInfo2, 0, keyA3, 0, 6);
        Log.d(TAG, "读取分区2keyA");

        byte[] keyA4 = new byte[6];
        byte[] keyAInfo3 = ConsumeKey.getM1SensorKeyA(mConsumekey, cardCSN1, card_no_tail, keyA_bytes1, new byte[]{3});
        if (keyAInfo3 == null) {
            return;
        }
        System.arraycopy(keyAInfo3, 0, keyA4, 0, 6);
        Log.d(TAG, "读取分区3keyA");

        byte[] keyA5 = new byte[6];
        byte[] keyAInfo4 = ConsumeKey.getM1SensorKeyA(mConsumekey, cardCSN1, card_no_tail, keyA_bytes1, new byte[]{6});
        if (keyAInfo4 == null) {
            return;
        }
        System.arraycopy(keyAInfo4, 0, keyA5, 0, 6);
        Log.d(TAG, "读取分区6keyA");
        // 读取失败时，未读到的块保持为8字节0
        byte[] block2 = new byte[8];
        byte[] block4 = new byte[8];
        byte[] block5 = new byte[8];
        byte[] block6 = new byte[8];
        byte[] block8 = new byte[8];
        byte[] block9 = new byte[8];
        byte[] block10 = new byte[8];
        byte[] block12 = new byte[8];
        byte[] block13 = new byte[8];
        byte[] block14 = new byte[8];
        byte[] block16 = new byte[8];
        byte[] block17 = new byte[8];
        byte[] block18 = new byte[8];
        byte[] block20 = new byte[8];
        byte[] block21 = new byte[8];
        byte[] block22 = new byte[8];
        byte[] block24 = new byte[8];
        byte[] block25 = new byte[8];

        // All reads share one try block, so the first failing read skips every later one. The
        // query is still sent with whatever was read.
        try {
            // Block 2 of sector 0 uses keyA1, sector 1 uses keyA2, sector 2 uses keyA3, sectors 3
            // to 5 use keyA4 and sector 6 uses keyA5.
            block2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyA1), (byte) 0);
            Log.d("block 2", HexUtil.bytesToHexString(block2));
            block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            Log.d("block 4", HexUtil.bytesToHexString(block4));
            block5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            Log.d("block 5", HexUtil.bytesToHexString(block5));
            block6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            Log.d("block 6", HexUtil.bytesToHexString(block6));
            block8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyA3), (byte) 0);
            Log.d("block 8", HexUtil.bytesToHexString(block8));
            block9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyA3), (byte) 0);
            Log.d("block 9", HexUtil.bytesToHexString(block9));
            block10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyA3), (byte) 0);
            Log.d("block 10", HexUtil.bytesToHexString(block10));
            block12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 12", HexUtil.bytesToHexString(block12));
            block13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 13", HexUtil.bytesToHexString(block13));
            block14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 14", HexUtil.bytesToHexString(block14));
            block16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 16", HexUtil.bytesToHexString(block16));
            block17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 17", HexUtil.bytesToHexString(block17));
            block18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 18", HexUtil.bytesToHexString(block18));
            block20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 20", HexUtil.bytesToHexString(block20));
            block21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 21", HexUtil.bytesToHexString(block21));
            block22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyA4), (byte) 0);
            Log.d("block 22", HexUtil.bytesToHexString(block22));
            block24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyA5), (byte) 0);
            Log.d("block 24", HexUtil.bytesToHexString(block24));
            block25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyA5), (byte) 0);
            Log.d("block 25", HexUtil.bytesToHexString(block25));

        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
        }

        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        // The fixed order places sector 6 (blocks 24 and 25) right after sector 2 and before
        // sectors 3 to 5. Any change here shifts the byte offsets that putData receives.
        byte[] data_info = BytesUtil.concatArrays(block2, block4, block5, block6, block8, block9, block10, block24, block25, block12, block13, block14, block16, block17, block18, block20, block21, block22);

        appInfoM1.putData(data_info);

        byte logCount = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        // The query uses the hex form of the 8-byte card number read from block 4, which is 16 hex
        // characters, not a field of the parsed app info.
        String cardno = com.fentavel.sdk.util.StringUtils.convertBytesToHex(cardNo);
        Log.e(TAG, "rechare_2: 得到卡号" + cardno);
        sendRequest(busNo, cardno);

    }

    /**
     * Reads a CPU card through a fixed sequence of APDU exchanges and queries the server with its
     * serial number. Any failed check ends the method. bt_DF01 and i_apduActLen2 are reused for
     * every reply, so dealByte copies each reply out before the next exchange overwrites the
     * buffer.
     */
    private void rechare_2(byte[] cardCSN1) throws RequestException, Exception {
        boolean success;
        boolean fail;
        byte[] bt_DF01 = new byte[300];
        int[] i_apduActLen2 = new int[1];
        int status1 = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), bt_DF01, i_apduActLen2);
        // Checked with isCmdSuccess0f9000, so a failure here shows a toast where one applies and
        // stops.
        success = isCmdSuccess0f9000(status1, dealByte(bt_DF01, i_apduActLen2));
        if (!success) {
            return;
        }
        int status12 = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0860000"), bt_DF01, i_apduActLen2);//终端-》卡片
        byte[] dateCardCode = dealByte(bt_DF01, i_apduActLen2);
        byte[] deal_cardcode = new byte[4];
        // This reply uses the silent check: a failed read is not reported, and the card code
        // becomes four zero bytes for the comparison below.
        fail = isCmdSuccessFalse(status12, dateCardCode);
        if (!fail) {
            for (int i = 0; i < 4; i++) {
                deal_cardcode[i] = 0;
            }
        } else {
            System.arraycopy(dateCardCode,0,deal_cardcode,0,4);
        }
        // The first 4 reply bytes, as hex, must equal RunParamsManager.cardCode exactly, since
        // String.equals is case-sensitive. Otherwise a dialog refuses the query, the method
        // returns, and the removal wait starts from rechargeMoney's finally block.
        if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(deal_cardcode))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is skipped if the activity is already closing, so a read that
                    // finishes after close shows no dialog.
                    if (!isFinishing()) {
                        rechargeDialog = new AlertDialog.Builder(CheckCardActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.illegal_card_not_query)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing the button also asks for the removal wait; the
                                        // alive check makes that call do nothing while the wait
                                        // started by rechargeMoney is still polling.
                                        waitCardRemoveThreeSecond();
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
                }
            });
            return;
        }


        int status14 = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), bt_DF01, i_apduActLen2);
        dateCardCode = dealByte(bt_DF01, i_apduActLen2);
        success = isCmdSuccess0f9000(status14, dateCardCode);
        if (!success) {
            return;
        }
        // GET_BALANCE reply: the first 4 bytes are read as a big-endian balance, so 00 00 27 10
        // gives 10000.
        int status13 = mRfCard.rfExchangeAPDU(GET_BALANCE, bt_DF01, i_apduActLen2);
        dateCardCode = dealByte(bt_DF01, i_apduActLen2);
        success = isCmdSuccess0f9000(status13, dateCardCode);
        if (!success) {
            return;
        }
        int balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(dateCardCode, 0, 4));

        //获取卡序列号
        int status15 = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), bt_DF01, i_apduActLen2);
        dateCardCode = dealByte(bt_DF01, i_apduActLen2);
        success = isCmdSuccess0f9000(status15, dateCardCode);
        if (!success) {
            return;
        }
        int status16 = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), bt_DF01, i_apduActLen2);//终端-》卡片
        dateCardCode = dealByte(bt_DF01, i_apduActLen2);
        success = isCmdSuccess0f9000(status16, dateCardCode);
        if (!success) {
            return;
        }

        byte[] bt_de = dateCardCode;
        // The whole reply, trailing status bytes included, goes to CARD_PUBLIC_APP_INFO. Its
        // serialNum field, turned into bytes and then hex, is the card number sent to the server.
        CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
        appInfo.putData(bt_de);
        byte[] serialNum =  StructUtil.Unsigned8ToBytes(appInfo.serialNum);
        String cardno = HexUtil.bytesToHexString(serialNum);
        Log.e(TAG, "rechare_2: 得到卡号" + cardno);
        sendRequest(busNo, cardno);

    }


    /**
     * Returns true only when the exchange status is 0 and the reply ends in the two bytes shown as
     * "9000". Unlike isCmdSuccess0f9000 it shows nothing on failure, and a null or one-byte reply
     * is simply false. It is used where a failed read has a fallback instead of aborting.
     */
    private boolean isCmdSuccessFalse(int status, byte[] dateCardCode) {
        boolean success = false;
        if (status == 0) {
            try {
                if (dateCardCode != null && dateCardCode.length >= 2) {
                    byte[] file_end = BytesUtil.subBytes(dateCardCode, dateCardCode.length - 2, 2);
                    String end_filed = HexUtil.bytesToHexString(file_end);
                    if (end_filed.equals("9000")) {
                        success = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Applies the same success test, but most failures also post a toast. With status 0, a reply
     * shorter than 2 bytes gets the empty-data message, and any other ending goes to dealError.
     * With a nonzero status, a reply ending in 6a81 gets the card-lock message and any other reply
     * gets the generic empty-data message. Any exception yields false.
     */
    private boolean isCmdSuccess0f9000(int status13, byte[] dateCardCode) {
        boolean success = false;
        try {
            if (status13 == 0) {
                if (dateCardCode != null && dateCardCode.length >= 2) {
                    byte[] file_end = BytesUtil.subBytes(dateCardCode, dateCardCode.length - 2, 2);
                    String end_filed = HexUtil.bytesToHexString(file_end);
                    if (end_filed.equals("9000")) {
                        success = true;
                    } else {
                        dealError(end_filed);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.query_error_card_return_empty_data_two));
                        }
                    });
                }
            } else {
                // With a nonzero status, a reply of at most 2 bytes skips the ending test and
                // falls through to the generic message.
                if (dateCardCode != null && dateCardCode.length <= 2) {
                } else {
                    byte[] file_end = BytesUtil.subBytes(dateCardCode, dateCardCode.length - 2, 2);
                    String end_filed = HexUtil.bytesToHexString(file_end);
                    if (end_filed.equals("6a81")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.failed_revocation_card_lock));
                            }
                        });
                        return false;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.query_error_card_return_empty_data));
                    }
                });
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Maps a failing reply ending to a message. Only 6a81 has one; every other ending is dropped
     * without feedback.
     */
    private void dealError(final String end_filed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (end_filed.equals("6a81")) {
                    MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.failed_revocation_card_lock));
                }
            }
        });
    }

    /**
     * Copies the first i_apduActLen3[0] bytes of the exchange buffer into a new array of exactly
     * that length, so a 300-byte buffer holding a 20-byte reply yields 20 bytes. A length above
     * the buffer size or below 0 throws, which ends the card read through rechargeMoney's catch.
     */
    private byte[] dealByte(byte[] bt_df02, int[] i_apduActLen3) {
        byte[] respone = new byte[i_apduActLen3[0]];
        System.arraycopy(bt_df02, 0, respone, 0, i_apduActLen3[0]);
        return respone;
    }


    /**
     * Runs one card read on a new thread: flag 0 takes the CPU path and any other value the M1
     * path. A RequestException shows the query-failed toast, and any other exception is only
     * printed. The finally block starts the removal wait on every outcome, including early returns
     * inside the readers, and that is what keeps the search loop going.
     */
    private void rechargeMoney(final byte[] csn, final int M1Card) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "rechargeMoney 6");
                    if (M1Card == 0) {
                        rechare_2(csn);
                    } else {
                        recharge_M1(csn);
                    }
                    Log.d(TAG, "cardCode 1");
                } catch (RequestException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CheckCardActivity.this, getString(R.string.query_failed_08));
                        }
                    });
                    waitCardRemoveThreeSecond();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    waitCardRemoveThreeSecond();
                }
            }
        }).start();
    }

    /**
     * Starts the removal poller unless one is alive. The poller calls rfSearchCard once a second
     * and leaves the loop when the call returns nonzero, treated as the card being gone, or when
     * the activity is finishing. doSomeThingAfterByWaiteCard then resets the screen and searches
     * again.
     */
    public void waitCardRemove() {
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive())
            return;
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d(TAG, "等待移卡");
                    byte[] bt_atr = new byte[1];
                    byte[] bt_Uid = new byte[300];
                    while (!isFinishing() && mRfCard.rfSearchCard((byte) 0x01, bt_atr, bt_Uid) == 0) {
                        Thread.sleep(1000);
                    }
                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e(TAG, "等待移动卡片异常：" + e.getMessage());
                    // On an exception the poller restarts itself while budget remains. The field
                    // is cleared first because this thread is still alive at that moment, and the
                    // alive check would otherwise refuse the restart.
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e(TAG, "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
                        restoreWaiteCardMoveTimes--;
                        waiteCardMoveThread = null;
                        waitCardRemove();
                    } else {
                        mFindCardHandler.obtainMessage(RESTORE_WAITE_CARD_MOVE_FAILED).sendToTarget();
                    }
                }
            }
        };
        waiteCardMoveThread.start();
    }

    /**
     * Runs the same one-second polling loop as waitCardRemove and uses the same shared retry
     * budget; its retry path restarts through waitCardRemove. This is the variant started after
     * each card read and from the illegal-card dialog.
     */
    public void waitCardRemoveThreeSecond() {
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive())
            return;
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d(TAG, "等待移卡");
                    byte[] bt_atr = new byte[1];
                    byte[] bt_Uid = new byte[300];
                    while (!isFinishing() && mRfCard.rfSearchCard((byte) 0x01, bt_atr, bt_Uid) == 0) {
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
                        mFindCardHandler.obtainMessage(RESTORE_WAITE_CARD_MOVE_FAILED).sendToTarget();
                    }
                }
            }
        };
        waiteCardMoveThread.start();
    }

    /**
     * Runs on the poller thread after the card leaves. The UI reset is posted to the main thread,
     * but searchCard is called directly from the poller, so the search can start before the tap
     * prompt reappears.
     */
    private void doSomeThingAfterByWaiteCard() {
        Log.e(TAG, "等待移卡结束，继续寻卡");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvNoData.setText(R.string.pls_tap_card);
                    tvNoData.setVisibility(View.VISIBLE);
                    // Mode 0 hides the pass/fail panel and every other mode hides the field table,
                    // matching what updateResultUI showed.
                    if(type == 0)
                    llCheckStatus.setVisibility(View.GONE);
                    else{
                        llResult.setVisibility(View.GONE);
                    }
                    if (rechargeDialog != null && rechargeDialog.isShowing())
                        rechargeDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchCard(true);
    }


    /**
     * Static, holding a weak reference, so pending messages do not keep a closed activity alive.
     * Each case checks for null because the activity may already be collected when a message
     * arrives. The reference is cast to CheckCardActivity, so the handler must only be built with
     * this activity.
     */
    public static class FindCardHandler extends Handler {

        private WeakReference<Activity> mActivityReference;

        public FindCardHandler(Activity activity) {

            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "msg.what:" + msg.what);
            CheckCardActivity findCardActivity = (CheckCardActivity) mActivityReference.get();

            switch (msg.what) {
                case OPEN_DEVICE_ERROR:
                case FIND_CARD_CRASH:
                case ACTIVATE_CARD_CRASH:
                    if (findCardActivity != null) {
                        // Each crash-type message spends one retry. Starting from 3, the fourth
                        // such message closes the screen through RESTORE_FIND_DEVICE_FAILED.
                        if (findCardActivity.restoreTimes > 0) {
                            Log.d(TAG, "尝试恢复寻卡次数:" + findCardActivity.restoreTimes);
                            findCardActivity.restoreTimes--;
                            findCardActivity.searchCard(false);
                        } else {
                            findCardActivity.mFindCardHandler.obtainMessage(RESTORE_FIND_DEVICE_FAILED).sendToTarget();
                        }
                    }
                    break;
                case FIND_CARD_FAILED:
                case ACTIVATE_CARD_FAILED:
                    // Plain failures search again with no limit.
                    if (findCardActivity != null) {
                        findCardActivity.searchCard(false);
                    }
                    break;
                case FIND_CARD_UNKNOWN_CARD:
                    if (findCardActivity != null) {
                        // An unknown card waits for removal instead of searching again at once, so
                        // the same card is not picked up again while it stays in place.
                        MyToastUtil.showToast(findCardActivity, "未知卡");
                        findCardActivity.waitCardRemove();
                    }
                    break;
                case RESTORE_FIND_DEVICE_FAILED:
                    if (findCardActivity != null) {
                        MyToastUtil.showToast(findCardActivity, findCardActivity.getString(R.string.try_search_card));
                        findCardActivity.finish();
                    }
                    break;
                case RESTORE_WAITE_CARD_MOVE_FAILED:
                    if (findCardActivity != null) {
                        MyToastUtil.showToast(findCardActivity, findCardActivity.getString(R.string.card_removal_exception));
                        findCardActivity.finish();
                    }
                    break;
            }
        }
    }

    /**
     * APDU that rechare_2 sends to read the balance; the first 4 bytes of the reply are read as a
     * big-endian integer.
     */
    public static final byte[] GET_BALANCE = new byte[]{(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};

}
