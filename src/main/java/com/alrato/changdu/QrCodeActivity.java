/*
 * Keeps a shared CardReader searching for cards while this screen is visible: the search starts in
 * onResume, is cancelled in onPause, and the reader is released in onDestroy. Its listener here
 * only logs card removal. A second path uses the SDK's card manager and RF card objects:
 * searchCard passes mListener for results, and startCheckForCardRemoval polls for the card's
 * presence once a second on the main thread. As soon as the card is missing, it starts a new
 * search.
 */
package com.alrato.changdu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.HexUtil;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;

public class QrCodeActivity extends AppCompatActivity {
    private DriverManager mDriverManager;
    private Sys mSys;//系统接口
    private CardReaderManager mCardReadManager;//读卡器控制管理者
    private RfCard mRfCard;
    /**
     * Set in searchCard; while it is true, further searchCard calls return without sending another
     * request.
     */
    private boolean isSearching = false;// 是否正在寻卡
    private CardReader cardReader;
    private static final int READ_TIMEOUT = 0;
    /**
     * Bound to the main looper, so the removal-check runnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable checkCardRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        initView();
        init();
    }

    private void init() {
        // The instance comes from getInstance, so the listener set below replaces any listener set
        // earlier on that instance.
        cardReader = CardReader.getInstance();
        // Set the callback for card detection events
        cardReader.setCardReaderListener(new CardReader.CardReaderListener() {
            @Override
            public void onRemoveCard() {
                Log.e("CardReader", "onRemoveCard");
            }

            @Override
            public void onCardInfo(CardInfoEntity cardInfoEntity) {

            }
        });
    }

    private void searchCard() {
        if (isSearching) {
            return;
        }
        isSearching = true;
        mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, READ_TIMEOUT, mListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searching starts each time the screen comes to the foreground and stops in onPause, so
        // the reader is active only while the screen is visible.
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
    OnSearchCardListener mListener = new OnSearchCardListener() {

        @Override
        public void onCardInfo(CardInfoEntity cardInfoEntity) {
            byte[] cSN = cardInfoEntity.getRFuid();
            byte cardType = cardInfoEntity.getRfCardType();

            // A return value of 0 counts as a card being present; the call writes into the shared
            // outCardType and uid buffers.
            boolean isCardPresent = mRfCard.rfSearchCard((byte) 1, outCardType, uid) == 0;

            Log.d("onCardInfo", "csn：" + HexUtil.bytesToHexString(cSN) + "have card:" + isCardPresent + "card type" + cardType);
        }


        @Override
        public void onError(int errorCode) {
            Log.d("onError", "SEARCH ERROR - " + errorCode);
        }

        @Override
        public void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean result) {
            // Also probes the RF card directly, logging the raw return code instead of a boolean.
            Log.d("onNoCard", (int) cardReaderTypeEnum.getType() + "result" + result + "have card" + (mRfCard.rfSearchCard((byte) 1, outCardType, uid)));
        }
    };

    /**
     * Shared output buffers reused by every rfSearchCard call in this class, so each call
     * overwrites the previous contents.
     */
    byte[] outCardType = new byte[1];
    byte[] uid = new byte[300];

    private void startCheckForCardRemoval() {
        // Remove any previous callbacks to avoid duplicate runnables
        if (checkCardRunnable != null) {
            // Only one runnable may be queued at a time; otherwise repeated calls would stack
            // parallel polling loops.
            handler.removeCallbacks(checkCardRunnable);
        }

        // Create a new Runnable for checking if the card has been removed
        checkCardRunnable = () -> {
            Log.d("CheckCard", "Checking if card is removed..." + (mRfCard.rfSearchCard((byte) 1, outCardType, uid)));
            // The card is probed twice on each tick, once for the log and once for this decision;
            // any non-zero result starts a new search instead of rescheduling the check.
            if (mRfCard.rfSearchCard((byte) 1, outCardType, uid) != 0) {
                // If the card is removed, start searching for a new card
                searchCard();
            }
            else {
                // If the card is still present, schedule the check again after 1 second
                handler.postDelayed(checkCardRunnable, 1000); // Continue checking every 1 second
            }
        };
        // Schedule the first check after 1 second
        handler.postDelayed(checkCardRunnable, 1000);
    }


    private void initView() {
    }
}
