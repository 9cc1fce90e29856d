/*
 * Reads the transaction records stored on a contactless CPU card and lists them in a RecyclerView,
 * cycling between searching for a card, reading it and waiting for it to be removed. onResume
 * starts the cycle after a three-second delay. The reader's search and activate listeners turn
 * failures into message codes for FindCardHandler, which retries, finishes the activity or waits
 * for removal. Once a CPU card is activated, rechargeMoney runs rechare_2, which sends a fixed
 * sequence of APDUs, checks the card code, status and validity dates, and appends up to ten parsed
 * CardRecord entries to the list the adapter shares. Each read ends by starting a background
 * thread that polls until the card is gone, then halts the old driver and searches again.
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

import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.CardRecord;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.StructUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CardRechargeRecordActivity extends MyBaseLanDiApiActivity {
    /**
     * Created in onCreate on the main thread with the no-argument Handler constructor, so its
     * messages are handled on the main looper no matter which thread posts them.
     */
    private FindCardHandler mFindCardHandler;
    private RFCardReader mRFCardReader;
    /**
     * The same list instance is handed to the adapter, which reads it directly. It is cleared when
     * a new card passes and filled at the end of rechare_2, so it must be changed in place, never
     * reassigned.
     */
    private List<CardRecord> records = new ArrayList<CardRecord>();
    /**
     * The prompt shown for a card whose code does not match. It is dismissed on pause, when a new
     * read starts and after the card is removed.
     */
    private AlertDialog rechargeDialog;
    private  RecyclerView mLinesRV;
    private  RrcharegeRecordAdapter adapter;
    private TextView no_data;
    /**
     * Budget for recovering from reader crashes or open errors, counted down in FindCardHandler.
     * Nothing here resets it, so the fourth such failure in the activity's lifetime finishes the
     * activity.
     */
    private int restoreTimes = 3;
    protected String driverName;
    protected int cardType;
    /**
     * Holds the first four bytes of the last card serial number, or four zero bytes when the
     * serial is shorter, and is passed to rechargeMoney.
     */
    protected byte[] cardCSN = new byte[4];
    /**
     * Driver of the most recently activated card. It is halted before a search started with isStop
     * true and before waiting for removal.
     */
    private RFDriver cardDriver;
    /**
     * Holds the delayed start posted by onResume so that onPause can cancel it.
     */
    private final Handler mResumeHandler = new Handler();
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_query_card_record);
        setTitle(getString(R.string.card_query));
        BaseAppManager.getInstance().addActivity(this);
        isShowBackButton(true);

        no_data = (TextView) findViewById(R.id.no_data);
        mLinesRV = (RecyclerView) findViewById(R.id.activity_recharge_record_rl);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mLinesRV.setLayoutManager(manager);
        adapter = new RrcharegeRecordAdapter(this,records);
        mLinesRV.setAdapter(adapter);

        mFindCardHandler = new FindCardHandler(this);
        mRFCardReader = RFCardReader.getInstance();
        // The application-level listener shows the re-sign dialog on an event, and on re-login
        // exits the app and reopens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(CardRechargeRecordActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CardRechargeRecordActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search starts 3000 ms after resuming. It binds the device service first, because
        // searchCard needs the reader, and passes isStop true so a driver left from an earlier
        // card is halted.
        mResumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                no_data.setText(getString(R.string.please_swipe_the_card));
                bindDeviceService();
                searchCard(true);
            }
        },3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rechargeDialog!=null){
            rechargeDialog.dismiss();
        }
        // Removing the pending start means a pause within the three-second delay does not bind and
        // search while the activity is paused. The service is unbound after that.
        mResumeHandler.removeCallbacksAndMessages(null);
        unbindDeviceService();
    }

    /**
     * Turns reader failures into actions on the main thread. Crashes and open errors retry within
     * restoreTimes, plain failures retry without limit, an unknown card waits for removal, and
     * exhausted budgets end the activity.
     */
    public static class FindCardHandler extends Handler {
        static final int OPEN_DEVICE_ERROR = 1;
        static final int FIND_CARD_CRASH = 2;
        static final int FIND_CARD_FAILED = 3;
        static final int FIND_CARD_UNKNOWN_CARD = 4;
        static final int ACTIVATE_CARD_FAILED = 5;
        static final int ACTIVATE_CARD_CRASH = 6;
        static final int RESTORE_FIND_DEVICE_FAILED = 7;
        static final int RESTORE_WAITE_CARD_MOVE_FAILED = 8;

        /**
         * The weak reference keeps queued messages from holding the activity alive. Once it has
         * been collected, every case below does nothing.
         */
        private WeakReference<Activity> mActivityReference;

        public FindCardHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("QueryBalanceActivity", "msg.what:" + msg.what);
            CardRechargeRecordActivity activity = (CardRechargeRecordActivity) mActivityReference.get();
            switch (msg.what) {
                case OPEN_DEVICE_ERROR:
                case FIND_CARD_CRASH:
                case ACTIVATE_CARD_CRASH:
                    if (activity != null) {
                        // With restoreTimes at 3, the first three crashes rebind and search again
                        // (3→2→1→0). The fourth posts RESTORE_FIND_DEVICE_FAILED.
                        if (activity.restoreTimes > 0) {
                            Log.d("QueryBalanceActivity", "尝试恢复寻卡次数:" + activity.restoreTimes);
                            activity.restoreTimes--;
                            activity.bindDeviceService();
                            activity.searchCard(false);
                        } else {
                           // Posting the message instead of finishing here sends it back through
                           // handleMessage, so the toast and finish happen in the
                           // RESTORE_FIND_DEVICE_FAILED case.
                           activity.mFindCardHandler.obtainMessage(RESTORE_FIND_DEVICE_FAILED).sendToTarget();
                        }
                    }
                    break;
                case FIND_CARD_FAILED:
                // Ordinary search or activation failures search again with isStop false, so the
                // current driver is not halted and no retry budget is spent.
                case ACTIVATE_CARD_FAILED:
                    if (activity != null) {
                        activity.searchCard(false);
                    }
                    break;
                case FIND_CARD_UNKNOWN_CARD:
                    // The card is not readable, so the next search is deferred until
                    // waitCardRemove sees it taken off the reader.
                    if (activity != null) {
                        MyToastUtil.showToast(activity, "未知卡");
                        activity.waitCardRemove();
                    }
                    break;
                case RESTORE_FIND_DEVICE_FAILED:
                    if (activity != null) {
                        MyToastUtil.showToast(activity, activity.getString(R.string.try_search_card));
                        activity.finish();
                    }
                    break;
                case RESTORE_WAITE_CARD_MOVE_FAILED: {
                    if (activity != null) {
                        MyToastUtil.showToast(activity, activity.getString(R.string.card_removal_exception));
                        activity.finish();
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * Search callbacks from the reader. A found card is mapped to a driver name and activated, and
     * every failure is forwarded to FindCardHandler as a message.
     */
    private RFCardReader.OnSearchListener onSearchListener = new RFCardReader.OnSearchListener() {

        @Override
        public void onCrash() {
            Log.e("QueryBalanceActivity", "寻卡崩溃");
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_CRASH).sendToTarget();
        }

        @Override
        public void onFail(int i) {
            Log.e("QueryBalanceActivity", "SEARCH ERROR - " + getErrorDescription(i));
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_FAILED).sendToTarget();
        }

        @Override
        public void onCardPass(int i) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is cleared on the UI thread because the adapter reads it there.
                    // no_data is shown while the new card is read.
                    records.clear();
                    no_data.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            });
            cardType = i;
            Log.d("QueryBalanceActivity", "找到卡片 -- 卡片类型：" + cardType);
            // Types 0 and 1 map to the S50 and S70 drivers, 2 to 5 to the PRO driver. Any other
            // value is reported as an unknown card and nothing is activated.
            switch (cardType) {
                case 0:
                    driverName = "S50";
                    break;
                case 1:
                    driverName = "S70";
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    driverName = "PRO";
                    break;
                default:
                    Log.e("QueryBalanceActivity", "Search card fail, unknown card type!");
                    mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
                    return;
            }
            try {
                RFCardReader.getInstance().activate(driverName, onActiveListener);
                Log.d("QueryBalanceActivity", "激活卡片成功");
            } catch (RequestException e) {
                Log.e("QueryBalanceActivity", "激活卡片失败");
                mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_FAILED).sendToTarget();
            }
        }

        // Maps the reader's numeric failure codes to text used only in the log line above.
        // Unlisted codes show the raw number.
        private String getErrorDescription(int i) {
            switch (i) {
                case 162:
                    return "Communication error";
                case 163:
                    return "The card return data does not meet the requirements of the protocal";
                case 167:
                    return "No response";
                case 179:
                    return "Pro card or TypeB card is not activated";
                default:
                    return "unknown error [" + i + "]";
            }
        }
    };

    /**
     * Activation callbacks. A CPU card driver leads to reading records, a Mifare driver is
     * rejected, and errors go to FindCardHandler.
     */
    private RFCardReader.OnActiveListener onActiveListener = new RFCardReader.OnActiveListener() {

        @Override
        public void onCrash() {
            Log.e("QueryBalanceActivity", "激活卡片崩溃");
            mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_CRASH).sendToTarget();
        }

        @Override
        public void onActivateError(int i) {
            Log.e("QueryBalanceActivity", "激活卡片失败 02 ACTIVATE ERROR - " + getErrorDescription(i));
            mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_FAILED).sendToTarget();
        }

        @Override
        public void onUnsupport(String s) {
            Log.e("QueryBalanceActivity", "未知卡 02");
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
        }

        @Override
        public void onCardActivate(RFDriver rfDriver) {
            cardDriver = rfDriver;
            byte[] lastCardSerialNo = getLastCardSerialNo();
            // Only the first four serial bytes are kept. A shorter serial leaves cardCSN as zeros,
            // not partly filled.
            if (lastCardSerialNo.length >= 4) {
                System.arraycopy(lastCardSerialNo, 0, cardCSN, 0, 4);
            } else {
                Arrays.fill(cardCSN, (byte) 0x00);
            }
            // Only RFCpuCardDriver cards are read. Mifare cards get an invalid-card toast and a
            // wait for removal, and any other driver type is reported as unknown.
            if (rfDriver instanceof RFCpuCardDriver) {
                rechargeMoney((RFCpuCardDriver) rfDriver,cardCSN);
            } else if(rfDriver instanceof MifareDriver){
                Log.d("QueryBalanceActivity", "找到M1卡无需处理 等待移卡");
                MyToastUtil.showToast(CardRechargeRecordActivity.this,"无效卡!!!");
                waitCardRemoveThreeSecond();
            } else {
                Log.e("QueryBalanceActivity", "未知卡 03");
                mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
            }
        }

        // Same mapping as the search listener's helper, without the not-activated code. It is used
        // only for logging.
        private String getErrorDescription(int i) {
            switch (i) {
                case 162:
                    return "Communication error";
                case 163:
                    return "The card return data does not meet the requirements of the protocal";
                case 167:
                    return "No response";
                default:
                    return "unknown error [" + i + "]";
            }
        }
    };

    public void searchCard(boolean isStop) {
        try {
            // isStop true is used for fresh starts, so the previous card is halted first. Retries
            // from FindCardHandler pass false and search without halting.
            if (cardDriver!=null&&isStop) {
                cardDriver.halt();
            }
            mRFCardReader.searchCard(onSearchListener);
            Log.d("QueryBalanceActivity", "开始寻卡...");
        } catch (RequestException e) {
            Log.e("QueryBalanceActivity", "打开寻卡设备失败");
            mFindCardHandler.obtainMessage(FindCardHandler.OPEN_DEVICE_ERROR).sendToTarget();
        }
    }

    public void stopSearch() {
        Log.d("QueryBalanceActivity", "停止寻卡");
        try {
            // A failure to stop is only logged, and no message is sent.
            mRFCardReader.stopSearch();
        } catch (RequestException e) {
            Log.e("QueryBalanceActivity", "停止寻卡失败");
        }
    }
    /****读取并展示卡内交易记录****/
    private void rechargeMoney(RFCpuCardDriver rfCpuCardDriver_102,byte[] cardSerial) {
        Log.d("QueryBalanceActivity", "rechargeMoney 1");
        // Dismisses a mismatch prompt left from the previous card before the new card is read.
        if (rechargeDialog != null && rechargeDialog.isShowing()) {
            rechargeDialog.dismiss();
        }
        Log.d("QueryBalanceActivity", "rechargeMoney 4");
        try {
            Log.d("QueryBalanceActivity", "rechargeMoney 6");
            rechare_2(rfCpuCardDriver_102,cardSerial);
            Log.d("QueryBalanceActivity", "cardCode 1");
        }catch ( RequestException e){
            runOnUiThread(new Runnable() {
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordActivity.this,getString(R.string.query_failed_08));
                }
            });
            waitCardRemoveThreeSecond();
        }
         catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Removal waiting always starts here. In the error path it is called twice, but the
            // second call returns at once while the thread from the first is still alive.
            waitCardRemoveThreeSecond();
        }
   }

    /**
     * Runs the card dialogue step by step, and any failed check returns early with the list left
     * empty. Failures found by isCmdSuccess0f9000 have already shown their toast. Each exit,
     * normal or thrown, falls back to rechargeMoney's finally, which waits for removal.
     */
    private void rechare_2(RFCpuCardDriver rfCpuCardDriver_102,byte[] cardSerial) throws RequestException, Exception {
        String cardNo;
        // One buffer is reused for every exchange, so each status check must read getData right
        // after its own exchange.
        BytesBuffer bytesBuffer = new BytesBuffer();
        //=============选择3F00文件==========================
        int i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00A40000023f00"), bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }
       //==============读取卡编码=========================
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00B0860000"), bytesBuffer);
        byte[] cardCode = new byte[4];
        // The card-code read uses the silent check. On failure the code becomes four zero bytes,
        // which are then compared against RunParamsManager.cardCode like a real code.
        if(!isCmdSuccessFalse(i,bytesBuffer.getData())) {
            for (int k = 0; k < 4; k++) {
                cardCode[k] = 0x00;
            }
        }else {
            System.arraycopy(bytesBuffer.getData(), 0, cardCode, 0, 4);
        }

        //卡编码须与运行参数中的卡编码一致
        if(!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cardCode))){
           // The mismatch prompt is built on the UI thread, and only while the activity is not
           // finishing. Its confirm button starts removal waiting, which returns at once if
           // rechargeMoney's waiter is still running. Cancelling only dismisses it.
           runOnUiThread(new Runnable() {
               public void run() {
                   if(!isFinishing()){
                       rechargeDialog = new AlertDialog.Builder(CardRechargeRecordActivity.this)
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
            // Returning here still reaches rechargeMoney's finally, so the reader keeps polling
            // for removal while the prompt is open.
            return;
        }


        //=============选择3F01文件==========================
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00A40000023F01"), bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }
        //=============读取余额=============================
        i = rfCpuCardDriver_102.exchangeApdu(GET_BALANCE, bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }
        BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes
                (bytesBuffer.getData(), 0, 4));


        //=============选择3F00文件=============
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00A40000023f00"), bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }

        //=============读公共信息文件==========================
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00B0850000"), bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }
        CARD_PUBLIC_APP_INFO cardPublicAppInfo = new CARD_PUBLIC_APP_INFO();
        // The raw public-info response is parsed into the struct's fields. The card number shown
        // in each record is the hex form of its serialNum.
        cardPublicAppInfo.putData(bytesBuffer.getData());
        cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardPublicAppInfo.serialNum));
        // Only orgVersion 0x02 lets reading continue. 0x01 and 0x04 show a not-usable toast, and
        // 0x03 or any other value shows a disabled toast.
        if (cardPublicAppInfo.orgVersion.get() == 0x02) {
            //可用状态，继续处理
        } else if (cardPublicAppInfo.orgVersion.get() == 0x01 || cardPublicAppInfo.orgVersion.get() == 0x04) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        } else if (cardPublicAppInfo.orgVersion.get() == 0x03) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        }
        // The stored date bytes are written as hex digits after the prefix "20", producing a
        // yyyyMMdd string like today's. Because both strings have the same length and digit order,
        // plain string comparison orders them by date.
        String startDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardPublicAppInfo.startDate));
        String endDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardPublicAppInfo.endDate));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = sdf.format(new Date());
        // A card whose start date is later than today is rejected as not yet usable.
        if (date.compareTo(startDate) < 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        }

        // For the com.alrato.spain package the end date is not enforced; only the start date
        // is.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {
            // Only dates strictly after the end date count as expired, so the end date itself is
            // still accepted.
            if (date.compareTo(endDate) > 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        }

        //=============选择3F01文件==========================
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("00A40000023F01"), bytesBuffer);
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }

        //=============校验PIN==========================
        i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes("0020000006123456ffffff"), bytesBuffer);
        // The record reads below run only after this verification returns 9000.
        if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
            return;
        }

        // Records are collected in a local list and handed to the UI thread in one step, so the
        // adapter never sees a half-filled list.
        final List<CardRecord> readRecords = new ArrayList<CardRecord>();
        for (int j = 0; j < 10; j++) {
            // Each pass sends the j-th command from mRecordList. The loop bound of 10 matches that
            // array's length.
            i = rfCpuCardDriver_102.exchangeApdu(HexUtil.hexStringToBytes(mRecordList[j]), bytesBuffer);
            // A response shorter than 22 bytes ends the loop and keeps the records read so far.
            // The length is checked before the status, so a short error reply stops reading
            // without discarding earlier records.
            if(bytesBuffer.getData().length < 22){
                break;
            }
            // A response of full length with a status other than 9000 abandons the whole read, so
            // nothing is shown.
            if (!isCmdSuccess0f9000(i, bytesBuffer.getData())) {
                return;
            }
            CardRecord r = onResolverRecord(bytesBuffer.getData(), cardNo);
            readRecords.add(r);
        }

        // The adapter shares this records list, so adding to it and notifying it shows the
        // records read above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                records.addAll(readRecords);
                // no_data is hidden even when readRecords is empty, which leaves a blank list.
                no_data.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Command bytes sent in the balance step of rechare_2.
     */
    public static final byte[] GET_BALANCE = {(byte) 0x80, (byte) 0x5C, (byte) 0x00, (byte) 0x02, (byte) 0x04};

    /**
     * Ten record-read commands, used in order by the loop in rechare_2.
     */
    private String[] mRecordList = {
            "00b201c400","00b202c400","00b203c400","00b204c400","00b205c400","00b206c400",
            "00b207c400","00b208c400","00b209c400","00b20ac400"
    };

    /**
     * Decodes one record from fixed offsets: count in bytes 0–1, limit in 2–4, amount in 5–8, type
     * in 9, terminal number in 10–15, date in 16–19 and time in 20–22. Multi-byte numbers are
     * big-endian.
     */
    private CardRecord onResolverRecord(byte[] rawDara, String cardNo){
        CardRecord r = new CardRecord();
        r.setCardNo(cardNo);
        byte[] c = new byte[2];
        System.arraycopy(rawDara,0,c,0,2);
        // For example, count bytes 0x00 0x0C become the text "12".
        r.setCount(String.format("%d",BytesUtil.twoBytesOfBigEndianToInt(c)));

        c = new byte[3];
        System.arraycopy(rawDara,2,c,0,3);
        r.setLimitMoney(MoneyUtil.intToMoneyFormat(BytesUtil.threeBytesOfBigEndianToInt(c)));

        c = new byte[4];
        System.arraycopy(rawDara,5,c,0,4);
        r.setDealMoney(MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfBigEndianToInt(c)));

        c = new byte[1];
        System.arraycopy(rawDara,9,c,0,1);
        // Masking gives the type as 0–255, so a byte such as 0x86 reads as 134 rather than a
        // negative number.
        r.setDealType(c[0]&0xff);

        c = new byte[6];
        System.arraycopy(rawDara,10,c,0,6);
        r.setTerminalNo(HexUtil.bytesToHexString(c));

        c = new byte[4];
        System.arraycopy(rawDara,16,c,0,4);
        // Each byte is printed as two hex digits, so digit-coded bytes come out in a yyyy-MM-dd
        // shape.
        r.setDate(String.format("%02x%02x-%02x-%02x",c[0],c[1],c[2],c[3]));

        c = new byte[3];
        System.arraycopy(rawDara,20,c,0,3);
        // For example, bytes 0x13 0x05 0x09 become "13:05:09".
        r.setTime(String.format("%02x:%02x:%02x",c[0],c[1],c[2]));
        return r;
    }

    /**
     * Shows the activity's shared records list. It holds the same reference, so the activity
     * changes its contents and then calls notifyDataSetChanged.
     */
    class RrcharegeRecordAdapter extends RecyclerView.Adapter<RrcharegeRecordAdapter.RechargeRecordViewHolder> {

        List<CardRecord> records;
        Context context;
        public RrcharegeRecordAdapter(Context context, List<CardRecord> records) {
            this.records = records;
            this.context = context;
        }

        @Override
        public RechargeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_recharge_record, parent, false);
            RechargeRecordViewHolder viewHolder = new RechargeRecordViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RechargeRecordViewHolder holder, int position) {
            CardRecord thisRecord = records.get(position);
            holder.cardNo.setText(getString(R.string.card_number)+thisRecord.getCardNo());
            // The view fields carry the layout's ids, not their content. For example,
            // beforeBalance shows the transaction type and recharge_money shows the count.
            holder.beforeBalance.setText(getString(R.string.trans_type)+getDealType(thisRecord.getDealType()));
            holder.recharge_money.setText(getString(R.string.trans_count)+thisRecord.getCount());
            // The currency symbol is prepended to the yuan string resource, and the result is used
            // as the format pattern with the formatted amount as its argument.
            holder.managerId.setText(getString(R.string.trans_amount)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),thisRecord.getDealMoney()));
            holder.pingzhengHao.setText(getString(R.string.terminal_number)+thisRecord.getTerminalNo());
            holder.keyCenterId.setText(getString(R.string.trans_time)+thisRecord.getTime());
            holder.keyCenterCount.setText(getString(R.string.trans_date)+thisRecord.getDate());
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Looks up the item's views once per inflated row, so binding only sets text.
         */
        class RechargeRecordViewHolder extends RecyclerView.ViewHolder{

            TextView   cardNo;
            TextView   beforeBalance;
            TextView   recharge_money;
            TextView   managerId;
            TextView   pingzhengHao;
            TextView   keyCenterId;
            TextView   keyCenterCount;
            CardView item_line_card_view;
            public RechargeRecordViewHolder(View itemView) {
                super(itemView);
                item_line_card_view = (CardView) itemView.findViewById(R.id.item_line_card_view);
                cardNo =  (TextView) itemView.findViewById(R.id.cardNo);
                beforeBalance =  (TextView) itemView.findViewById(R.id.beforeBalance);
                recharge_money =  (TextView) itemView.findViewById(R.id.recharge_money);
                managerId =  (TextView) itemView.findViewById(R.id.managerId);
                pingzhengHao =  (TextView) itemView.findViewById(R.id.pingzhengHao);
                keyCenterId =  (TextView) itemView.findViewById(R.id.keyCenterId);
                keyCenterCount =  (TextView) itemView.findViewById(R.id.keyCenterCount);
            }
        }
    }

    /**
     * Any type other than 2, 6 or 9 is shown as an empty string after the label.
     */
    private String getDealType(int type){
        //交易类型: 2 为充值, 6 和 9 为消费
        switch (type){
            case 9:
            case 6:
                return getString(R.string.consumption);
            case 2:
                return getString(R.string.recharge);
            default:
                return "";
        }
    }

    /**
     * Silent status check: succeeds only when the reader result is 0 and the response ends in
     * 9000. Short or null data, or any exception, gives false with no toast.
     */
    private boolean isCmdSuccessFalse(int result, byte[] data) {
        if (result != 0)
            return false;
        boolean isSuccess = false;
        try {
            if (data == null || data.length < 2) {
                isSuccess = false;
            } else {
                byte[] statusBytes = BytesUtil.subBytes(data, data.length - 2, 2);
                if (HexUtil.bytesToHexString(statusBytes).equals("9000")) {
                    isSuccess = true;
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Status check that also tells the user why it failed. Only reader result 0 with a trailing
     * 9000 returns true, and every other path shows exactly one toast, except exceptions, which
     * return false without one.
     */
    private boolean isCmdSuccess0f9000(int result, byte[] data) {
        boolean isSuccess = false;
        try {
            // A nonzero reader result whose response ends in 6a81 gets the card-locked toast. A
            // nonzero result with any other or missing status gets the empty-data toast.
            if (result != 0) {
                //状态字为6a81时提示卡片已锁
                if ((data == null || data.length < 2) || !HexUtil.bytesToHexString(BytesUtil.subBytes(data, data
                        .length - 2, 2))
                        .equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    isSuccess = false;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.failed_revocation_card_lock));
                        }
                    });
                    isSuccess = false;
                }
            } else if (data == null || data.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.query_error_card_return_empty_data_two));
                    }
                });
                isSuccess = false;
            } else {
                byte[] statusBytes = BytesUtil.subBytes(data, data.length - 2, 2);
                if (HexUtil.bytesToHexString(statusBytes).equals("9000")) {
                    isSuccess = true;
                } else {
                    // The hex status is captured so the toast can show the card's own error code.
                    String errorCode = HexUtil.bytesToHexString(statusBytes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(CardRechargeRecordActivity.this, getString(R.string.query_error_code) + errorCode);
                        }
                    });
                    isSuccess = false;
                }
            }
        } catch (Exception e) {
            //异常退出
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 等待移卡失败后的重试次数
     */
    private int restoreWaiteCardMoveTimes = 3;

    /**
     * At most one waiter runs at a time. Both waiting methods return without effect while this
     * thread is alive.
     */
    private Thread waiteCardMoveThread;

    /**
     * Halts the card, then polls once a second on a background thread until the reader no longer
     * reports a card or the activity is finishing. After that it clears the prompt and searches
     * again.
     */
    public void waitCardRemove() {
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive()) {
            return;
        }
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d("QueryBalanceActivity", "等待移卡");
                    if (cardDriver != null) {
                        // The card is halted before polling so it is not left active while the
                        // code waits for it to leave the field.
                        cardDriver.halt();
                    }
                    // The loop also ends when the activity is finishing, and
                    // doSomeThingAfterByWaiteCard then runs in that case too.
                    while (!isFinishing() && mRFCardReader.exists()) {
                        sleep(1000);
                    }
                    //成功移开卡片
                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e("QueryBalanceActivity", "等待移动卡片异常：" + e.getMessage());
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e("QueryBalanceActivity", "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
                        restoreWaiteCardMoveTimes--;
                        // The field is cleared because this thread is still alive when it retries.
                        // Otherwise the isAlive guard in waitCardRemove would return and no new
                        // waiter would start.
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
     * Runs the same steps as waitCardRemove, sharing its thread field and retry budget. Its
     * retries go through waitCardRemove.
     */
    public void waitCardRemoveThreeSecond() {
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive()) {
            return;
        }
        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d("QueryBalanceActivity", "等待移卡");
                    if (cardDriver != null) {
                        cardDriver.halt();
                    }
                    while (!isFinishing() && mRFCardReader.exists()) {
                        sleep(1000);
                    }
                    //成功移开卡片
                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e("QueryBalanceActivity", "等待移动卡片异常：" + e.getMessage());
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e("QueryBalanceActivity", "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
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
     * Runs on the waiter thread once the card is gone. It dismisses any mismatch prompt, then
     * searches with isStop true so the old driver is halted before the next card.
     */
    private void doSomeThingAfterByWaiteCard() {
        Log.e("QueryBalanceActivity", "等待移卡结束，继续寻卡");
        try {
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchCard(true);
    }
}
