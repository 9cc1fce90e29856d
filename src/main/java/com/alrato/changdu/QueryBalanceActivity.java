/*
 * Runs the balance-query screen on a card-reader terminal. After a short delay on resume it starts
 * an RF card search; the search listener picks a driver name from the card type and activates the
 * card, and the activate listener sends CPU cards through a fixed chain of APDU exchanges that
 * checks the card code, reads the balance and the public app info, then shows the balance or a
 * reason for refusal. Whatever the result, a background waiter polls until the card leaves the
 * field and then restarts the search. Reader failures become messages on FindCardHandler, which
 * retries within limited budgets or closes the activity.
 */
package com.alrato.changdu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * All UI updates from card callbacks go through runOnUiThread or FindCardHandler, and
 * handleMessage reaches the activity only through a weak reference.
 */
public class QueryBalanceActivity extends MyBaseLanDiApiActivity {
    private TextView mTvContent;
    private TextView mTvMsg;

    /**
     * APDU sent after the second file select; the first four data bytes of its response are read
     * as the balance.
     */
    public final static byte[] GET_BALANCE = {(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};
    protected int cardType;
    protected String driverName;
    private RFDriver cardDriver;
    /**
     * Always exactly four bytes: filled from the serial number on activation, or zeroed when the
     * serial is shorter than four bytes.
     */
    protected byte[] cardCSN = new byte[4];
    private FindCardHandler mFindCardHandler;
    private RFCardReader mRFCardReader;
    /**
     * Only one removal waiter may run at a time; both wait methods return early while this thread
     * is alive.
     */
    private Thread waiteCardMoveThread;
    /**
     * Retry budget for search crashes and device-open errors, spent by FindCardHandler; at zero
     * the activity is closed.
     */
    private int restoreTimes = 3;
    /**
     * Retry budget for exceptions inside the removal waiter, shared by both wait methods and
     * counted down over the activity's life.
     */
    private int restoreWaiteCardMoveTimes = 3;
    /**
     * Holds the delayed start posted in onResume so onPause can cancel it.
     */
    private final Handler mResumeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_balance);

        mTvContent = (TextView) findViewById(R.id.tv_content);
        mTvMsg = (TextView) findViewById(R.id.tv_msg);

        BaseAppManager.getInstance().addActivity(this);
        setTitle(getString(R.string.query_balance));
        isShowBackButton(true);

        // Built on the main thread in onCreate, so its messages are handled on the main thread.
        mFindCardHandler = new FindCardHandler(QueryBalanceActivity.this);
        mRFCardReader = RFCardReader.getInstance();
        // The listener is registered on the application object, which holds it after this activity
        // is gone.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {

            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(QueryBalanceActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(QueryBalanceActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding and searching begin three seconds after resume; if the screen is paused first,
        // onPause removes this runnable and neither step runs.
        mResumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTvContent.setText(getString(R.string.please_swipe_the_card));
                bindDeviceService();
                searchCard(true);
            }
        }, 3000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling before unbinding stops a pending start from binding again after the pause.
        mResumeHandler.removeCallbacksAndMessages(null);
        unbindDeviceService();
    }


    /**
     * 寻卡
     */
    public void searchCard(boolean isHalt) {
        // With isHalt true, the previous card is halted before searching again; the handler's
        // retries pass false.
        try {
            if (cardDriver != null && isHalt) {
                cardDriver.halt();
            }
            mRFCardReader.searchCard(onSearchListener);
            Log.d("QueryBalanceActivity", "开始寻卡...");
        } catch (RequestException e) {
            Log.e("QueryBalanceActivity", "打开寻卡设备失败");
            // A failure to start the search counts against restoreTimes in FindCardHandler, just
            // like a search crash.
            mFindCardHandler.obtainMessage(FindCardHandler.OPEN_DEVICE_ERROR).sendToTarget();
        }
    }

    /**
     * 停止寻卡
     */
    public void stopSearch() {
        Log.d("QueryBalanceActivity", "停止寻卡");
        try {
            mRFCardReader.stopSearch();
        } catch (RequestException e) {
            Log.e("QueryBalanceActivity", "停止寻卡失败");
        }
    }

    /*查询余额*/
    private void rechargeMoney(RFCpuCardDriver cpuCard, byte[] cardCsn) {
        Log.d("QueryBalanceActivity", "rechargeMoney 1");
        Log.d("QueryBalanceActivity", "rechargeMoney 4");
        try {

            Log.d("QueryBalanceActivity", "rechargeMoney 6");

            // Every result of the exchange chain, including its silent early returns, ends in the
            // finally block, so the screen always waits for card removal.
            rechare_2(cpuCard, cardCsn);

            Log.d("QueryBalanceActivity", "cardCode 1");

        } catch (RequestException e) {
            // After the RequestException branch the finally call also runs, but it returns at once
            // while the first waiter is still alive.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.query_failed_08));
                }
            });
            waitCardRemoveThreeSecond();
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.query_failed_08));
                }
            });
        } finally {
            waitCardRemoveThreeSecond();
        }

    }

    private void rechare_2(RFCpuCardDriver cpuCard, byte[] cardCsn) throws RequestException, Exception {
        BytesBuffer dataBytesBuffer = new BytesBuffer();
        int statusCode;
        // Each exchange reuses one buffer, and each check reads dataBytesBuffer.getData() right
        // after its own exchange. A failing isCmdSuccess0f9000 has already shown a toast, so
        // returning here needs no further message.
        statusCode = cpuCard.exchangeApdu(HexUtil.hexStringToBytes("00A40000023f00"), dataBytesBuffer);
        if (!isCmdSuccess0f9000(statusCode, dataBytesBuffer.getData()))
            return;
        // Card-code read, checked with isCmdSuccessFalse, which shows no toast on failure.
        statusCode = cpuCard.exchangeApdu(HexUtil.hexStringToBytes("00B0860000"), dataBytesBuffer);
        byte[] cardCode = new byte[4];
        // On success the first four response bytes are the card code; otherwise four zero bytes
        // are compared instead, so a failed read still leads to the code check below.
        if (isCmdSuccessFalse(statusCode, dataBytesBuffer.getData())) {
            System.arraycopy(dataBytesBuffer.getData(), 0, cardCode, 0, 4);

        } else {
            for (int i = 0; i < 4; i++) {
                cardCode[i] = (byte) 0;
            }
        }
        // The card is refused unless the hex string of those four bytes equals
        // RunParamsManager.cardCode; the refusal is shown in the message view and starts the
        // removal wait.
        if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cardCode))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvContent.setText(R.string.prompt);
                    mTvMsg.setVisibility(View.VISIBLE);
                    mTvMsg.setText(R.string.illegal_card_not_query);
                    waitCardRemoveThreeSecond();
                }
            });
            return;
        }

        // Second file select; the balance command below depends on it being done first.
        statusCode = cpuCard.exchangeApdu(HexUtil.hexStringToBytes("00A40000023F01"), dataBytesBuffer);
        if(!isCmdSuccess0f9000(statusCode, dataBytesBuffer.getData()))
            return;

        statusCode = cpuCard.exchangeApdu(GET_BALANCE, dataBytesBuffer);
        if(!isCmdSuccess0f9000(statusCode, dataBytesBuffer.getData()))
            return;

        // Taken before reselecting, because the following exchanges refill the same buffer.
        int old_balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(dataBytesBuffer.getData(), 0, 4));

        // The first file is selected again so the public app info can be read from it.
        statusCode = cpuCard.exchangeApdu(HexUtil.hexStringToBytes("00A40000023f00"), dataBytesBuffer);
        if(!isCmdSuccess0f9000(statusCode, dataBytesBuffer.getData()))
            return;
        statusCode = cpuCard.exchangeApdu(HexUtil.hexStringToBytes("00B0850000"), dataBytesBuffer);
        if(!isCmdSuccess0f9000(statusCode, dataBytesBuffer.getData()))
            return;

        // putData fills the structure's fields from the raw response, status bytes included;
        // orgVersion, startDate and endDate are read from it below.
        CARD_PUBLIC_APP_INFO public_app_info = new CARD_PUBLIC_APP_INFO();
        public_app_info.putData(dataBytesBuffer.getData());
        // orgVersion picks the outcome: 2 runs the date checks and shows the balance, 1 or 4 gives
        // card_not_use, 3 and every other value give card_disable.
        if(public_app_info.orgVersion.get() == 2){//已启用
            // Each date is "20" plus the hex digits of the stored bytes, so it has the same
            // eight-character yyyyMMdd shape as nowDate and can be compared as text.
            String cardStartDate = "20"+HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(public_app_info.startDate));
            String cardEndDate = "20"+HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(public_app_info.endDate));
            // Uses the device clock and default locale; the plain string comparisons below are
            // right only because both sides are eight-digit strings.
            String nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

            // A current date earlier than the start date means the card is not yet usable, and the
            // balance is not shown.
            if(nowDate.compareTo(cardStartDate) < 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.card_not_use));
                    }
                });
                return;
            }

            // The expiry check is skipped when the app's package name equals the one compared
            // here; otherwise a current date after the end date refuses the card.
            if(!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") && nowDate.compareTo(cardEndDate) > 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvContent.setText(getString(R.string.query_success));
                    mTvMsg.setVisibility(View.VISIBLE);
                    // The currency symbol and the yuan text are joined and used as the format
                    // pattern, so the amount appears only where that text holds a format
                    // specifier.
                    mTvMsg.setText(getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + QueryBalanceActivity.this.getString(R.string.yuan), MoneyUtil.intToMoneyFormat(old_balance)));
                    waitCardRemoveThreeSecond();
                }
            });

        } else if(public_app_info.orgVersion.get() == 1 || public_app_info.orgVersion.get() == 4){//未到启用日，已换卡
            // Here, and in the two branches below, the balance is read but not shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.card_not_use));
                }
            });
        } else if(public_app_info.orgVersion.get() == 3){//已停用
            // Value 3 shows the same toast as any unlisted orgVersion value.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.card_disable));
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.card_disable));
                }
            });
        }

    }

    //返回true：状态码为0且末两个字节等于0x9000，不提示错误
    private boolean isCmdSuccessFalse(int statusCode, byte[] bytes) {
        // Unlike isCmdSuccess0f9000 this check never shows a toast. Example: a status of 0 with a
        // response ending in 90 00 gives true; a response ending in 6A 82 or shorter than two
        // bytes gives false.
        if (statusCode != 0)
            return false;
        try {
            // The last two bytes of the response are the status; they are compared as a hex string
            // against "9000".
            if (bytes == null || bytes.length < 2 || !HexUtil.bytesToHexString(BytesUtil.subBytes(bytes, bytes.length - 2, 2)).equals("9000")) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //true:末两个字节（错误码）是等于0x9000  false:末两个字节（错误码）是不等于0x9000，并提示错误
    private boolean isCmdSuccess0f9000(int statusCode, byte[] bytes) {
        try {
            // A nonzero reader status is always a failure; the response tail only chooses which
            // toast is shown.
            if (statusCode != 0) {
                // The tail "6a81" gives the failed_revocation_card_lock toast; an empty or
                // two-byte response, or any other tail, gives the empty-data toast.
                if ((bytes == null || bytes.length <= 2) || !HexUtil.bytesToHexString(BytesUtil.subBytes(bytes, bytes.length - 2, 2)).equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.query_error_card_return_empty_data));
                        }
                    });
                    return false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.failed_revocation_card_lock));
                    }
                });
                return false;
            } else if (bytes == null || bytes.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.query_error_card_return_empty_data));
                    }
                });
                return false;
            } else {
                // Example: a response ending in 90 00 returns true at once; one ending in 6A 82
                // shows query_error_code followed by the hex of those two bytes and returns false.
                byte[] __lockCardReturn = BytesUtil.subBytes(bytes, bytes.length - 2, 2);
                if (HexUtil.bytesToHexString(__lockCardReturn).equals("9000")) {
                    return true;
                }
                // Final so the UI runnable can capture it.
                final String errorCode = HexUtil.bytesToHexString(__lockCardReturn);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(QueryBalanceActivity.this, getString(R.string.query_error_code) + errorCode);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 寻卡监听器
     */
    private RFCardReader.OnSearchListener onSearchListener = new RFCardReader.OnSearchListener() {

        @Override
        public void onCrash() {
            Log.e("QueryBalanceActivity", "寻卡崩溃");
            // Crashes are not retried here; FindCardHandler decides, using restoreTimes.
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_CRASH).sendToTarget();
        }

        @Override
        public void onFail(int cause) {
            Log.e("QueryBalanceActivity", "SEARCH ERROR - " + getErrorDescription(cause));
            // Search failures are retried by the handler without any limit.
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_FAILED).sendToTarget();
        }

        @Override
        public void onCardPass(int cardType) {
            // Stored on the activity's field, which the parameter of the same name hides.
            QueryBalanceActivity.this.cardType = cardType;
            Log.d("QueryBalanceActivity", "找到卡片 -- 卡片类型：" + QueryBalanceActivity.this.cardType);

            // Card types 0 and 1 map to the S50 and S70 drivers, 2 to 5 to PRO; any other value is
            // reported as an unknown card and nothing is activated.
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
                // Activation reports back through onActiveListener, where the card is classified
                // by the driver object it returns.
                RFCardReader.getInstance().activate(driverName, onActiveListener);
                Log.d("QueryBalanceActivity", "激活卡片成功");
            } catch (RequestException e) {
                Log.e("QueryBalanceActivity", "激活卡片失败");
                mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_FAILED).sendToTarget();
            }
        }

        // Only used to make the failure log readable; the handler does not see the description.
        private String getErrorDescription(int cause) {

            switch (cause) {
                case 162:
                    return "Communication error";
                case 163:
                    return "The card return data does not meet the requirements of the protocal";
                case 167:
                    return "No response";
                case 179:
                    return "Pro card or TypeB card is not activated";
                default:
                    return "unknown error [" + cause + "]";
            }
        }
    };

    private RFCardReader.OnActiveListener onActiveListener = new RFCardReader.OnActiveListener() {

        @Override
        public void onCrash() {
            Log.e("QueryBalanceActivity", "激活卡片崩溃");
            mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_CRASH).sendToTarget();
        }

        @Override
        public void onActivateError(int cause) {
            Log.e("QueryBalanceActivity", "激活卡片失败 02 ACTIVATE ERROR - " + this.getErrorDescription(cause));
            mFindCardHandler.obtainMessage(FindCardHandler.ACTIVATE_CARD_FAILED).sendToTarget();
        }

        @Override
        public void onUnsupport(String cardDriveName) {
            Log.e("QueryBalanceActivity", "未知卡 02");
            mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
        }

        @Override
        public void onCardActivate(RFDriver cardDriver) {
            // Kept so that the next search and the removal waiter can halt this card.
            QueryBalanceActivity.this.cardDriver = cardDriver;
            byte[] csn = getLastCardSerialNo();
            Log.d("QueryBalanceActivity", "csn:" + HexUtil.bytesToHexString(csn));
            // Only the first four bytes of the serial are kept; a shorter serial leaves cardCSN
            // all zeros.
            if (csn.length >= 4) {
                System.arraycopy(csn, 0, cardCSN, 0, 4);
            } else {
                Arrays.fill(cardCSN, (byte) 0);
            }
            Log.d("QueryBalanceActivity", "cardCSN:" + HexUtil.bytesToHexString(cardCSN));
            // Only CPU cards are queried. Mifare cards are rejected with a toast and a removal
            // wait, and any other driver type is reported as an unknown card.
            if (cardDriver instanceof RFCpuCardDriver) {
                rechargeMoney((RFCpuCardDriver) cardDriver, cardCSN);
            } else if (cardDriver instanceof MifareDriver) {
                Log.d("QueryBalanceActivity", "找到M1卡无需处理 等待移卡");
                MyToastUtil.showToast(QueryBalanceActivity.this, "无效卡!!!");
                waitCardRemoveThreeSecond();
            } else {
                Log.e("QueryBalanceActivity", "未知卡 03");
                mFindCardHandler.obtainMessage(FindCardHandler.FIND_CARD_UNKNOWN_CARD).sendToTarget();
            }
        }

        // Same mapping as the search listener minus code 179; used only for logging.
        private String getErrorDescription(int cause) {

            switch (cause) {
                case 162:
                    return "Communication error";
                case 163:
                    return "The card return data does not meet the requirements of the protocal";
                case 167:
                    return "No response";
                default:
                    return "unknown error [" + cause + "]";
            }
        }
    };

    /**
     * 等待移卡
     */
    public void waitCardRemove() {
        // Returning while a waiter is alive keeps duplicate calls from starting a second poller.
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive())
            return;

        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                // Halting first makes the card inactive before presence is polled.
                super.run();
                try {
                    Log.d("QueryBalanceActivity", "等待移卡");
                    if (cardDriver != null)
                        cardDriver.halt();
                    // Polls once a second until the reader no longer sees a card or the activity
                    // is finishing; in both cases the search then restarts.
                    while (!isFinishing() && mRFCardReader.exists()) {
                        Thread.sleep(1000);
                    }
                    doSomeThingAfterByWaiteCard();
                } catch (Exception e) {
                    Log.e("QueryBalanceActivity", "等待移动卡片异常：" + e.getMessage());
                    // A failed wait is restarted while restoreWaiteCardMoveTimes lasts; once it
                    // reaches zero the handler shows card_removal_exception and finishes the
                    // activity.
                    if (restoreWaiteCardMoveTimes > 0) {
                        Log.e("QueryBalanceActivity", "等待移动卡片次数：" + restoreWaiteCardMoveTimes);
                        restoreWaiteCardMoveTimes--;
                        // Must be cleared first: this thread is still alive, so otherwise the
                        // guard in waitCardRemove would return and no retry would start.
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
     * 等待移卡
     */
    public void waitCardRemoveThreeSecond() {
        // Same guard and loop as waitCardRemove, and its retries go through waitCardRemove;
        // despite the name, it has no fixed three-second delay.
        if (waiteCardMoveThread != null && waiteCardMoveThread.isAlive())
            return;

        waiteCardMoveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d("QueryBalanceActivity", "等待移卡");
                    if (cardDriver != null)
                        cardDriver.halt();
                    while (!isFinishing() && mRFCardReader.exists()) {
                        Thread.sleep(1000);
                    }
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

    private void doSomeThingAfterByWaiteCard() {
        // Resets the prompt and hides the result message before searching again, so the last
        // card's result stays shown only while that card is present.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvContent.setText(R.string.please_swipe_the_card);
                mTvMsg.setVisibility(View.GONE);
            }
        });
        Log.e("QueryBalanceActivity", "等待移卡结束，继续寻卡");
        // Passes true so the card that was just removed is halted before the new search.
        searchCard(true);
    }

    /**
     * 寻卡消息handler
     *
     */
    public static class FindCardHandler extends Handler {
        //打开读卡终端失败
        static final int OPEN_DEVICE_ERROR = 1;
        //寻卡崩溃
        static final int FIND_CARD_CRASH = 2;
        //寻卡失败
        static final int FIND_CARD_FAILED = 3;
        //未知卡
        static final int FIND_CARD_UNKNOWN_CARD = 4;
        //激活卡片错误
        static final int ACTIVATE_CARD_FAILED = 5;
        //激活卡片崩溃
        static final int ACTIVATE_CARD_CRASH = 6;
        //恢复寻卡与打开指定设备功能失败
        static final int RESTORE_FIND_DEVICE_FAILED = 7;
        //等待移卡线程多次异常
        static final int RESTORE_WAITE_CARD_MOVE_FAILED = 8;

        /**
         * A weak reference lets the activity be collected even while messages are still queued;
         * every case checks for null first.
         */
        private WeakReference<Activity> mActivityReference;

        public FindCardHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("QueryBalanceActivity", "msg.what:" + msg.what);
            // The cast assumes the handler was built with a QueryBalanceActivity, as onCreate
            // does.
            QueryBalanceActivity activity = (QueryBalanceActivity) mActivityReference.get();
            switch (msg.what) {
                // Crashes and device-open errors rebind the device service and search again
                // without halting, up to restoreTimes retries; after that
                // RESTORE_FIND_DEVICE_FAILED is posted.
                case FIND_CARD_CRASH:
                case ACTIVATE_CARD_CRASH:
                case OPEN_DEVICE_ERROR:
                    if (activity != null) {
                        if (activity.restoreTimes > 0) {
                            Log.d("QueryBalanceActivity", "尝试恢复寻卡次数:" + activity.restoreTimes);
                            activity.restoreTimes--;
                            activity.bindDeviceService();
                            activity.searchCard(false);
                        } else {
                            activity.mFindCardHandler.obtainMessage(RESTORE_FIND_DEVICE_FAILED).sendToTarget();
                        }
                    }
                    break;
                // Plain search or activation failures retry the search at once, with no counter.
                case FIND_CARD_FAILED:
                case ACTIVATE_CARD_FAILED:
                    if (activity != null)
                        activity.searchCard(false);
                    break;
                // The unknown-card toast is followed by a removal wait, which then restarts the
                // search.
                case FIND_CARD_UNKNOWN_CARD:
                    if (activity != null) {
                        MyToastUtil.showToast(activity, activity.getString(R.string.unknown_card));
                        activity.waitCardRemove();
                    }
                    break;
                // Reached only when restoreTimes has run out; the user is asked to search again
                // and the screen closes.
                case RESTORE_FIND_DEVICE_FAILED:
                    if (activity != null) {
                        MyToastUtil.showToast(activity, activity.getString(R.string.try_search_card));
                        activity.finish();
                    }
                    break;
                // Reached when the removal waiter has used up its retries; the screen closes.
                case RESTORE_WAITE_CARD_MOVE_FAILED:
                    if (activity != null) {
                        MyToastUtil.showToast(activity, activity.getString(R.string.card_removal_exception));
                        activity.finish();
                    }
            }
        }
    }

}
