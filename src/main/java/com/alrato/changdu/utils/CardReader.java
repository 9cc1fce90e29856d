/*
 * Keeps one shared RF card reader over the vendor SDK and reports card arrival and removal to a
 * single listener. The constructor calls init, which stores the SDK managers in static fields and
 * powers the device on if SDK init fails. searchCard starts an asynchronous search. A found card
 * is passed to the listener and starts a 500-tick polling loop on the main looper. When a probe in
 * that loop fails, a new search starts and onRemoveCard fires. isSearching stops a second search
 * from starting while one is pending.
 */
package com.alrato.changdu.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;

public class CardReader {
    private static final String TAG = "CardReader";
    /**
     * Passed to the SDK's searchCard as the timeout for each search.
     */
    private static final int READ_TIMEOUT = 60000;
    /**
     * Output buffers are reused by every rfSearchCard probe, in getCardState and in the removal
     * loop, and are overwritten each time.
     */
    private byte[] outCardType = new byte[1];
    private byte[] uid = new byte[300];
    //卡片读取管理
    private static CardReaderManager cardReadManager;
    private static DriverManager driverManager;
    //射频卡
    private static RfCard rfCard;
    private static Sys sys;
    private static CardReader instance;
    /**
     * Cleared by cancelSearchCard, reSearch and a search timeout; finding a card leaves it true.
     */
    private boolean isSearching = false;//防止重复调用搜索卡片
    private Handler handler;
    private Runnable checkCardRunnable;
    private CardReaderListener cardListener;

    private CardReader() {
        init();
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized CardReader getInstance() {
        if (instance == null) {
            instance = new CardReader();
        }
        return instance;
    }

    /**
     * 检查初始化状态
     */
    private static void checkInit() {
        if (sys == null) return;
        int status = sys.sdkInit();
        Log.d(TAG, "checkInit status: " + status);
        // A nonzero status triggers a power-on, a one-second wait and one retry. A second failure
        // is only logged and is not reported to callers.
        if (status != 0) {
            sys.sysPowerOn();
            try {
                // Blocks the calling thread, which includes searchCard and the constructor.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            status = sys.sdkInit();
            if (status != 0) {
                Log.d(TAG, "checkInit once init fail: " + status);
            }
        }
    }


    /**
     * Each call replaces all four static SDK fields.
     */
    public static void init() {
        driverManager = DriverManager.getInstance();
        cardReadManager = driverManager.getCardReadManager();
        rfCard = cardReadManager.getRFCard();
        sys = driverManager.getBaseSysDevice(); // 初始化sys
        checkInit();
    }

    /**
     * 获取射频卡
     *
     * @return RfCard
     */
    public RfCard getRfCard() {
        return rfCard;
    }

    /**
     * 获取驱动管理
     *
     * @return DriverManager
     */
    public DriverManager getDriverManager() {
        return driverManager;
    }


    /**
     * 销毁相关资源
     */
    public void release() {
        //关闭寻卡操作
        cancelSearchCard();
        //释放资源
        cardReadManager.closeCard();
    }

    /**
     * 取消寻卡操作
     */
    public void cancelSearchCard() {
        //关闭寻卡操作
        if (cardReadManager != null) {
            cardReadManager.cancelSearchCard();
        }
        // Lets the next searchCard call start a fresh search.
        isSearching = false;
        if (checkCardRunnable != null) {
            // Stops the removal polling loop, because the posted runnable is the same object kept
            // in the field.
            handler.removeCallbacks(checkCardRunnable);
        }
    }

    // 重新寻卡
    public void reSearch() {
        isSearching = false;
        searchCard();
    }

    /**
     * 寻卡
     *
     * @return true 有卡 false 无卡
     */
    public boolean getCardState() {
        return rfCard.rfSearchCard((byte) 0x01, outCardType, uid) == 0;
    }

    /**
     * 调用寻卡接口
     */
    public void searchCard() {
        Log.d(TAG, "isSearching: " + isSearching);
        // Repeated calls are ignored until a cancel, a reSearch or a no-card result clears the
        // flag.
        if (isSearching) return;
        isSearching = true;
        checkInit();
        cardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, READ_TIMEOUT, new OnSearchCardListener() {
            @Override
            public void onCardInfo(CardInfoEntity cardInfoEntity) {
                // 寻卡成功操作
                Log.d(TAG, "type: " + (int) cardInfoEntity.getRfCardType() + " csn: " + HexUtil.bytesToHexString(cardInfoEntity.getRFuid()));
                if (cardListener != null) {
                    cardListener.onCardInfo(cardInfoEntity);
                }
                // Polling starts only after the listener has handled the card.
                startCheckForCardRemoval();
            }

            // Clears isSearching so that a later searchCard call can start a new search.
            @Override
            public void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean b) {
                isSearching = false;
            }

            @Override
            public void onError(int i) {
                Log.d(TAG, "onError - " + i);
                // 寻卡失败，重连
                reSearch();
            }
        });
    }

    public void startCheckForCardRemoval() {
        // Drops any earlier loop so that two probes never poll at once.
        if (checkCardRunnable != null) {
            handler.removeCallbacks(checkCardRunnable);
        }

        checkCardRunnable = () -> {
            int status = rfCard.rfSearchCard((byte) 0x01, outCardType, uid);
            Log.d(TAG, "卡片放置状态: " + status);
            // Any nonzero probe status counts as the card being removed. The runnable is not
            // reposted, so the loop ends here.
            if (status != 0) {
                // 卡已取走，重新启动寻卡
                reSearch();
                if (cardListener != null) {
                    cardListener.onRemoveCard();
                }
            } else {
                // Reposts itself every 500 while the probe keeps returning 0.
                handler.postDelayed(checkCardRunnable, 500);
            }
        };

        handler.postDelayed(checkCardRunnable, 500);
    }


    /**
     * 设置卡片读取监听
     *
     * @param cardListener 卡片读取监听
     */
    public void setCardReaderListener(CardReaderListener cardListener) {
        this.cardListener = cardListener;
    }

    /**
     * 卡片读取监听
     */
    public interface CardReaderListener {
        void onCardInfo(CardInfoEntity cardInfoEntity);
        void onRemoveCard();
    }
}
