/*
 * Loads a top-up ordered for a CPU card onto a card found by the shared card reader. onCreate
 * starts ServerParamsQuery on a worker thread and then attaches CardListener; each accepted card
 * goes to register, which waits for that thread and then runs registerCpu. registerCpu talks to
 * the card through exchange, apdu and check and to the host through ComIso8583, and ends any step
 * by throwing Refused; on success it calls save and hands a Receipt back for print and showResult.
 * The counters in RunParamsManager are shared with other screens and are raised, rolled back and
 * persisted along the way.
 */
package com.alrato.changdu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.CPU_REGISTRATION_ORDER_INFO;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import alrato.com.customui.dialog.loading.LoadingDialog;
import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * Card registration ("registration" menu tile): loads onto a CPU card the top-up that was ordered for it
 * elsewhere and waits on the server. The card is read as the cash recharge reads it, the server is asked for
 * the card's pending order, and the order's amount is loaded with the recharge's INITIALIZE FOR LOAD / MAC2 /
 * CREDIT FOR LOAD dialogue; the load is confirmed, recorded, counted and printed like a recharge.
 */
public class CardRegistrationActivity extends MyBaseLanDiApiActivity {

    static final String TAG = CardRegistrationActivity.class.getSimpleName();

    /** Written by ServerParamsQuery; null until it has arrived. */
    ServerParams serverParams;
    /**
     * Operator name from preferences. Its bytes become managerID for every host message, and it
     * keys the per-operator totals that save and ServerParamsQuery write.
     */
    String user_name;

    /**
     * Sign-in parameters passed by the caller; onCreate only checks that they are present.
     */
    private ManagerQianDaoParams managerQianDaoParams;
    private CardReader cardReader;
    private RfCard mRfCard;
    private Printer mPrinter;
    /**
     * Bytes of user_name in the platform default charset, sent as the manager ID in field 48.
     */
    private byte[] managerID;
    /**
     * Terminal identifier: "0000" in front of RunParamsManager.terminal_number, hex-decoded. It
     * goes into load initialisation, the MAC2 input, the confirmation and the record.
     */
    private byte[] pasm_no;
    /**
     * The parameter query thread. register joins it, so it must be assigned before CardListener is
     * installed.
     */
    private Thread serverParasThread;
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    /**
     * Timestamp format for the receipt's date line in print.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    private TextView mTvContent;
    private TextView mTvMsg;

    /** A step of the job that ends it; the message goes into the result prompt. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** What the receipt shows. */
    private static class Receipt {
        /**
         * Amounts and balances are in cents, as money formats them. count is this load's
         * RunParamsManager.count, printed as the serial number.
         */
        String cardNo, cardType, orderNo, tac;
        int oldBalance, amount, newBalance, count;
        Date date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_registration);
        mTvContent = findViewById(R.id.tv_content);
        mTvMsg = findViewById(R.id.tv_msg);
        setTitle(getString(R.string.menu_registration));
        isShowBackButton(true);
        BaseAppManager.getInstance().addActivity(this);

        // Without the sign-in extra, or below without a stored operator name, the screen closes
        // before the card reader is touched. That is why onResume, onPause and onDestroy check
        // cardReader for null.
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        if (managerQianDaoParams == null) {
            MyToastUtil.showToast(this, getString(R.string.get_operaton_sign_error));
            finish();
            return;
        }
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }
        managerID = user_name.getBytes();
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        // Keeps the batch counter at least 1. It is sent as three-byte BCD in the MAC2 request and
        // the confirmation, stored in the record and printed as the batch number.
        if (RunParamsManager.center_count <= 0) {
            RunParamsManager.center_count++;
        }
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);

        LoadingDialog dialog = new LoadingDialog();
        dialog.showLoading(this, getString(R.string.get_parameters));
        // Called after showLoading: LoadingDialog applies it to the dialog already showing, so
        // back cannot dismiss the spinner while parameters load.
        dialog.setCancelable(false);
        // The query hides the spinner itself on success, or shows the closing prompt on failure.
        serverParasThread = new Thread(new ServerParamsQuery(this, dialog));
        serverParasThread.start();

        cardReader = CardReader.getInstance();
        mRfCard = cardReader.getRfCard();
        mPrinter = cardReader.getDriverManager().getPrinter();
        // Attached last, after serverParasThread exists, since the first card seen already calls
        // join on it.
        cardReader.setCardReaderListener(new CardListener());
    }

    /** Routes each card found: a CPU card (any RF type but 0x04) is reset and registered on the search thread. */
    private class CardListener implements CardReader.CardReaderListener {
        @Override
        public void onCardInfo(CardInfoEntity cardInfoEntity) {
            // Anything other than an RF card is skipped by restarting the search.
            if (cardInfoEntity.getCardExistslot() != CardReaderTypeEnum.RF_CARD) {
                cardReader.reSearch();
                return;
            }
            // RF type 0x04 gets the refusal prompt without a new search; searching resumes from
            // that prompt's button.
            if (cardInfoEntity.getRfCardType() == 0x04) {
                showResult(getString(R.string.registration_cpu_only));
                return;
            }
            // A card that fails the RF reset is skipped the same way as a non-RF card.
            if (mRfCard.rfReset() != 0) {
                cardReader.reSearch();
                return;
            }
            // The RF UID becomes the CSN sent in the order query, the MAC2 request and the
            // confirmation, and stored in the record.
            register(cardInfoEntity.getRFuid());
        }

        @Override
        public void onRemoveCard() {
            // Taking the card away resets the prompt text and hides the last result; an open
            // result dialog stays.
            runOnUiThread(() -> {
                mTvContent.setText(getString(R.string.please_swipe_the_card));
                mTvMsg.setVisibility(View.GONE);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cards are looked for only while the screen is in front: started here, cancelled in
        // onPause.
        if (cardReader != null) {
            cardReader.searchCard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardReader != null) {
            cardReader.cancelSearchCard();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cardReader != null) {
            cardReader.release();
        }
    }

    private void register(byte[] csn) {
        // The text change is posted to the UI thread before the blocking steps below.
        runOnUiThread(() -> mTvContent.setText(getString(R.string.transcationing)));
        try {
            // Waits until the parameter query has finished. Only after the join is serverParams,
            // written on that thread, sure to be visible here. A card tapped while the spinner
            // shows waits here.
            serverParasThread.join();
        } catch (InterruptedException e) {
            // On interrupt the card is dropped with the transacting text still showing and no
            // prompt.
            return;
        }
        if (serverParams == null) {
            return; // ServerParamsQuery shows the failure and closes the screen
        }
        try {
            // A Refused from any step ends as the result prompt. Printing and the success prompt
            // happen only after a load the card accepted.
            Receipt r = registerCpu(csn);
            print(r);
            showResult(getString(R.string.recharge_success_n) + "\n"
                    + getString(R.string.registration_order_no) + r.orderNo + "\n"
                    + getString(R.string.recharge_amount) + money(r.amount) + "\n"
                    + getString(R.string.current_amount) + money(r.newBalance));
        } catch (Refused e) {
            showResult(e.getMessage());
        }
    }

    /** The card dialogue of the cash recharge (MainNewActivity rechare_2) with the order's amount. */
    private Receipt registerCpu(byte[] csn) throws Refused {
        // issuer code (MF SFI 06) must be this operator's
        apdu("00A40000023F00");
        // The last two reply bytes are the status word. 6A82 on this read is reported as a blank
        // card before check could turn it into a generic failure.
        byte[] code = exchange(HexUtil.hexStringToBytes("00B0860000"));
        if (code.length >= 2 && "6a82".equals(HexUtil.bytesToHexString(BytesUtil.subBytes(code, code.length - 2, 2)))) {
            throw new Refused(getString(R.string.blank_card));
        }
        check(code);
        // The reply needs at least four data bytes plus the status word. Those four bytes, in the
        // hex case bytesToHexString gives (the status checks compare lowercase), must equal
        // RunParamsManager.cardCode.
        if (code.length < 6 || !RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(BytesUtil.subBytes(code, 0, 4)))) {
            throw new Refused(getString(R.string.illegal_card));
        }
        apdu("00A40000023F01");
        // Balance before the load: the first four reply bytes as a big-endian int, in cents.
        int balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(exchange(CardUtils.GET_BALANCE, true), 0, 4));
        // Today as yyyyMMdd. Each card date is its hex digits with "20" in front, so two
        // eight-digit strings compare in date order with compareTo.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        byte[] sfi15 = apdu("00b095000000");
        // Reply bytes 22 to 24 hold this file's end date. A reply shorter than 27 bytes (25 data
        // plus status word) skips the check rather than refusing.
        if (sfi15.length >= 27 && today.compareTo("20" + HexUtil.bytesToHexString(BytesUtil.subBytes(sfi15, 22, 3))) > 0) {
            throw new Refused(getString(R.string.card_expired));
        }
        // Back in the master file to read the public application info: status, validity dates,
        // card number, ID and type.
        apdu("00A40000023F00");
        CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
        appInfo.putData(apdu("00B0850000"));
        int status = appInfo.orgVersion.get();
        // Only status 2 goes on. 1 and 4 give the not-in-use message, every other value the
        // disabled one.
        if (status != 2) {
            throw new Refused(getString(status == 1 || status == 4 ? R.string.card_not_use : R.string.card_disable));
        }
        // A start date after today refuses the card, an end date before today expires it; today
        // itself passes both.
        if (today.compareTo("20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.startDate))) < 0) {
            throw new Refused(getString(R.string.card_not_use));
        }
        if (today.compareTo("20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate))) > 0) {
            throw new Refused(getString(R.string.card_expired));
        }
        // The serial bytes are the card number. Its hex form is printed, stored and sent as ASCII
        // bytes, while the raw bytes go into the MAC2 input.
        byte[] serial = StructUtil.Unsigned8ToBytes(appInfo.serialNum);
        String cardNo = HexUtil.bytesToHexString(serial);
        // cardId is the ASCII of the card ID's hex text, not the raw bytes.
        byte[] cardId = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes();
        byte[] cardType = BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType));

        // the order waiting for this card
        ComIso8583 net = new ComIso8583(this);
        CPU_REGISTRATION_ORDER_INFO order;
        try {
            // Asks the host for the order waiting for this card; a host error's message becomes
            // the refusal text.
            order = net.queryRegistrationOrder(Field48Util.queryRegistrationOrder(cardNo.getBytes(), cardId, csn, managerID));
        } catch (ComIso8583Exception e) {
            throw new Refused(e.getMessage());
        }
        // An order is used only with status 0 and both number and amount present. Anything else,
        // including no order, gives the no-order prompt.
        if (order == null || order.orderStatus != 0 || order.orderNo == null || order.orderAmount == null) {
            throw new Refused(getString(R.string.registration_no_order));
        }
        // The order amount is a decimal string of cents.
        int amount = Integer.parseInt(order.orderAmount);
        // Refuses when the load would pass the server limit. Balance 9000, amount 2000 and limit
        // 10000 give 11000, so the prompt names the limit.
        if (balance + amount > serverParams.cardMaxBalance) {
            throw new Refused(getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance));
        }

        apdu("00A40000023F01");
        apdu("0020000006123456ffffff");
        // INITIALIZE FOR LOAD with the terminal id and the amount as four big-endian bytes. The
        // reply needs 16 data bytes plus the status word to be split below.
        byte[] init = exchange(CardUtils.CREDIT_FOR_INIT(pasm_no, BytesUtil.intToFourBytesOfBigEndian(amount)), true);
        if (init.length < 18) {
            throw new Refused(getString(R.string.card_module_initialization_failed));
        }
        // Bytes 0-3 are the old balance and 4-5 the card's transaction counter; 8-11 and 12-15 go
        // unchanged into the MAC2 input.
        byte[] oldBalance = BytesUtil.subBytes(init, 0, 4), atc = BytesUtil.subBytes(init, 4, 2);
        // The record stores the counter after this load, so a counter of 7 is recorded as 8.
        int cardCount = BytesUtil.twoBytesOfBigEndianToInt(atc) + 1;
        Date date = new Date();
        // One timestamp, BCD of yyyyMMddHHmmss, is shared by the MAC2 input, CREDIT FOR LOAD and
        // the confirmation; date is kept for the receipt.
        byte[] dateBcd = BcdUtil.stringToBcd(DateUtil.obtainDateOfyyyyMMddHHmmssType(date));

        // Raised before the MAC2 request because the request carries it. The two failure paths
        // below take it back; once CREDIT FOR LOAD is sent, the raised count stays, loaded or not.
        RunParamsManager.count = RunParamsManager.count + 1;
        byte[] mac2;
        try {
            mac2 = HexUtil.hexStringToBytes(net.getRegistrationMac2(Field48Util.getRegistrationMac2(cardNo.getBytes(),
                    BcdUtil.intToBcd(RunParamsManager.count, 4), managerID, BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                    cardId, BcdUtil.intToBcd(amount, 4),
                    CardUtils.GET_FOR_9F28(serial, BytesUtil.subBytes(init, 8, 4), atc, new byte[8],
                            BytesUtil.subBytes(init, 12, 4), oldBalance, BcdUtil.intToByteArray(amount), pasm_no, dateBcd),
                    cardType, pasm_no, csn, order.orderNo)));
        } catch (ComIso8583Exception e) {
            RunParamsManager.count = RunParamsManager.count - 1;
            throw new Refused(e.getMessage());
        }
        // A MAC2 not exactly four bytes long counts as a failed recharge, with the count rolled
        // back as for a host error.
        if (mac2 == null || mac2.length != 4) {
            RunParamsManager.count = RunParamsManager.count - 1;
            throw new Refused(getString(R.string.recharge_failed));
        }

        byte[] load;
        try {
            load = exchange(CardUtils.CREDIT_FOR_LOAD(dateBcd, mac2));
        } catch (Refused e) {
            // no answer from the card: whether it loaded is not known, so nothing is confirmed either way
            throw new Refused(getString(R.string.recharge_exceptiong));
        }
        // The load counts as done only on status 9000 with at least four TAC bytes before it.
        boolean loaded = isSuccess(load) && load.length >= 6;
        // A failed load is still confirmed to the host, with TAC FFFFFFFF, result flag 1 and the
        // unchanged balance instead of balance plus amount.
        byte[] tac = loaded ? BytesUtil.subBytes(load, 0, 4) : new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] confirmation = Field48Util.getRechargeConfirmation(cardNo.getBytes(), tac, (byte) (loaded ? 0 : 1), dateBcd,
                BcdUtil.intToBcd(amount, 4), cardId, BcdUtil.intToBcd(RunParamsManager.count, 4),
                BcdUtil.intToBcd(RunParamsManager.center_count, 3), managerID, csn, cardType,
                BcdUtil.intToBcd(loaded ? balance + amount : balance, 4), order.orderNo);
        // Up to three sends. Only error event NET_ERROR tries again, any other host error stops at
        // once, and the outcome is only logged, so the screen's result follows the card, not this
        // confirmation.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                net.getRechargeConfirmation(confirmation);
                break;
            } catch (ComIso8583Exception e) {
                Log.e(TAG, "registration confirmation: " + e.getMessage());
                if (!"NET_ERROR".equals(e.getErrorEvent())) {
                    break;
                }
            }
        }
        // Raised after the confirmation, with the card's whole reply in hex appended.
        if (!loaded) {
            throw new Refused(getString(R.string.recharge_failed) + HexUtil.bytesToHexString(load));
        }

        Receipt r = new Receipt();
        r.cardNo = cardNo;
        r.cardType = HexUtil.bytesToHexString(cardType);
        r.orderNo = order.orderNo;
        r.tac = HexUtil.bytesToHexString(tac);
        r.oldBalance = balance;
        r.amount = amount;
        r.count = RunParamsManager.count;
        r.date = date;
        // Re-reads the balance for the receipt. If the reply is not 9000 with four balance bytes,
        // old balance plus amount is used, e.g. 3000 + 2000 = 5000.
        byte[] now = exchange(CardUtils.GET_BALANCE);
        r.newBalance = isSuccess(now) && now.length >= 6
                ? BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(now, 0, 4)) : balance + amount;
        // The beep and the save come only after a load the card accepted.
        cardReader.getDriverManager().getBeeper().beep(50);
        save(r, appInfo, csn, cardCount);
        return r;
    }

    /** Record (as the cash recharge stores it), counter and this operator's running total. */
    private void save(Receipt r, CARD_PUBLIC_APP_INFO appInfo, byte[] csn, int cardCount) {
        RechargeRecord record = new RechargeRecord();
        record.jiSuanStatus = false;
        record.tranType = "0";
        record.cardNo = r.cardNo;
        record.csn = HexUtil.bytesToHexString(csn);
        record.keyCenterId = RunParamsManager.psamNo;
        // The batch count is stored as the hex of its three-byte BCD, so center_count 1 becomes
        // "000001".
        record.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
        record.managerId = user_name;
        record.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase();
        record.chooseFlag = "0";
        // The order number is stored in pingzhengHao.
        record.pingzhengHao = r.orderNo;
        record.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));
        record.beforeBalance = r.oldBalance + "";
        // rhargeCount holds the card's counter after the load, not the terminal serial count.
        record.rhargeCount = cardCount + "";
        record.cardType = r.cardType;
        record.PSAM = HexUtil.bytesToHexString(pasm_no);
        record.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(r.date);
        record.tac = r.tac;
        record.merchant = RunParamsManager.mMerchant;
        record.dot = RunParamsManager.mDot;
        record.printTitle = RunParamsManager.title;
        record.windows = RunParamsManager.mWindow;
        // Serial count in eight digits, then 4001, the amount in eight digits, 24 zeros and 00.
        // Count 12 and amount 5000 give 00000012400100005000 followed by 26 zeros.
        record.otherInfo = String.format(Locale.getDefault(), "%08d", r.count) + "4001"
                + String.format(Locale.getDefault(), "%08d", r.amount) + "000000000000000000000000" + "00";
        try {
            // A failed insert is only toasted; the counter and totals below are still updated.
            rechargeRecordDaoUtils.insertData(record);
        } catch (SQLException e) {
            runOnUiThread(() -> MyToastUtil.showToast(this, getString(R.string.save_recharge)));
        }
        // Persists under key "count" the serial count raised in registerCpu.
        SharedPreferencesUtil.saveData(this, "count", RunParamsManager.count);
        // the running total as the recharge screen keeps it: settlement sends RunParamsManager's copy
        RunParamsManager.total_recharge_money = ServerParamsManager.getCurrentTotalRechargeMoney(this, user_name) + r.amount;
        ServerParamsManager.saveCurrentTotalRechargeMoney(this, user_name, RunParamsManager.total_recharge_money);
        ServerParamsManager.addRechargeBiShu(this);
    }

    /** RunParamsManager.printerNum copies of the receipt, each once the printer is idle again. */
    private void print(Receipt r) {
        // A printerNum of zero or less prints nothing.
        for (int copy = 1; copy <= RunParamsManager.printerNum; copy++) {
            int status = mPrinter.getPrinterStatus();
            // Status -1406 is waited out by polling every 200 ms; an interrupt ends printing
            // without a message.
            while (status == -1406) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                status = mPrinter.getPrinterStatus();
            }
            // Any other non-zero status stops this and all later copies with a toast; copies
            // already printed stay printed.
            if (status != 0) {
                String msg = getString(R.string.print_failed) + status;
                runOnUiThread(() -> MyToastUtil.showToast(this, msg));
                return;
            }
            // One format object is reused, so each setting holds for every later line: title bold
            // and centred, copy line normal and centred, the rest normal and left-aligned.
            PrnStrFormat format = new PrnStrFormat();
            format.setTextSize(25);
            format.setAli(Layout.Alignment.ALIGN_CENTER);
            format.setStyle(PrnTextStyle.BOLD);
            mPrinter.setPrintAppendString(RunParamsManager.title, format);
            format.setStyle(PrnTextStyle.NORMAL);
            // Copy numbering, e.g. 2/3 for the second of three copies.
            mPrinter.setPrintAppendString(copy + "/" + RunParamsManager.printerNum, format);
            format.setAli(Layout.Alignment.ALIGN_NORMAL);
            if (AppUtil.isVersionGeneral()) {
                mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
                mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            }
            // Batch is center_count in six digits and serial the count in eight, so 1 and 12 print
            // as 000001 and 00000012; blank lines pad around the check line.
            String[] lines = {
                    getString(R.string.terminal_non) + RunParamsManager.terminal_number,
                    getString(R.string.operrator_no) + user_name,
                    getString(R.string.card_no) + r.cardNo,
                    getString(R.string.card_type) + r.cardType,
                    getString(R.string.trans_type) + getString(R.string.registration_recharge),
                    getString(R.string.registration_order_no) + r.orderNo,
                    getString(R.string.trans_type_acount) + money(r.oldBalance),
                    getString(R.string.trancation_amount) + money(r.amount),
                    getString(R.string.present_balance) + money(r.newBalance),
                    getString(R.string.batch_number) + String.format(Locale.getDefault(), "%06d", RunParamsManager.center_count),
                    getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", r.count),
                    getString(R.string.verf_code) + r.tac,
                    getString(R.string.date_time) + dateFormat.format(r.date),
                    " ", getString(R.string.check), " ", " "};
            for (String line : lines) {
                mPrinter.setPrintAppendString(line, format);
            }
            // Each copy is started on its own, after its own status check.
            mPrinter.setPrintStart();
        }
    }

    private String money(int cents) {
        // Constant.CurrencySymbol plus the yuan string form the format pattern, which receives the
        // formatted amount as its only argument.
        return String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cents));
    }

    /** The result prompt: its button searches for the next card, cancelling only closes it. */
    private void showResult(String message) {
        runOnUiThread(() -> {
            mTvContent.setText(getString(R.string.please_swipe_the_card));
            mTvMsg.setText(message);
            mTvMsg.setVisibility(View.VISIBLE);
            // The screen text is updated even while finishing; only the dialog is skipped then.
            if (isFinishing()) {
                return;
            }
            // Confirming restarts the card search. Cancelling only closes the prompt, so no next
            // card is read until the search restarts, e.g. in onResume.
            new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(message)
                    .setPositiveButton(R.string.determine, new SearchNextCardListener(this))
                    .setOnCancelListener(new CloseOnCancelListener(this)).show();
        });
    }

    /** The reply (data and status word) of a command; no answer from the card ends the job. */
    private byte[] exchange(byte[] cmd) throws Refused {
        // The reply is received into a 300-byte buffer and trimmed to the length the reader
        // reports.
        byte[] resp = new byte[300];
        int[] len = new int[1];
        // A non-zero return from the reader counts as no answer and ends the job, whatever the
        // command.
        if (mRfCard.rfExchangeAPDU(cmd, resp, len) != 0) {
            throw new Refused(getString(R.string.failed_to_recharge_try_again));
        }
        return BytesUtil.subBytes(resp, 0, len[0]);
    }

    /** As exchange, and the status word must be 9000 (6A81: card locked). */
    private byte[] exchange(byte[] cmd, boolean mustSucceed) throws Refused {
        byte[] r = exchange(cmd);
        if (mustSucceed) {
            check(r);
        }
        return r;
    }

    /**
     * Sends a hex command and requires status 9000.
     */
    private byte[] apdu(String hex) throws Refused {
        return exchange(HexUtil.hexStringToBytes(hex), true);
    }

    private static boolean isSuccess(byte[] r) {
        // The status word is the last two bytes; a reply under two bytes never counts as success.
        return r.length >= 2 && "9000".equals(HexUtil.bytesToHexString(BytesUtil.subBytes(r, r.length - 2, 2)));
    }

    private void check(byte[] r) throws Refused {
        if (isSuccess(r)) {
            return;
        }
        // Without a status word the message ends in an empty code; for 6A81 the card-lock text
        // replaces the generic one.
        String sw = r.length >= 2 ? HexUtil.bytesToHexString(BytesUtil.subBytes(r, r.length - 2, 2)) : "";
        throw new Refused("6a81".equals(sw) ? getString(R.string.failed_to_card_lock)
                : getString(R.string.failed_to_recharge_try_again) + " " + sw);
    }

    /**
     * Fetches the server parameters once per screen; register reads the result only after joining
     * this thread.
     */
    static class ServerParamsQuery implements Runnable {
        final CardRegistrationActivity activity;
        final LoadingDialog dialog;

        ServerParamsQuery(CardRegistrationActivity cardRegistrationActivity, LoadingDialog loadingDialog) {
            this.activity = cardRegistrationActivity;
            dialog = loadingDialog;
        }

        /**
         * Runs off the UI thread. It fetches the server parameters and stores the total recharge
         * amount under the current user name. All dialog work is posted back to the UI thread.
         */
        public void run() {
            ComIso8583  iso8583 = new ComIso8583(this.activity);
            try {
                // On failure serverParams stays null, which register checks before touching a
                // card.
                this.activity.serverParams = iso8583.runParaFromServer();
                Log.d(CardRegistrationActivity.TAG, "serverParams: " + this.activity.serverParams.toString());
                ServerParamsManager.saveTotalRechargeMoney(activity, this.activity.user_name, this.activity.serverParams.totalRechargeMoney);
                this.activity.runOnUiThread(new Runnable() {

                    public void run() {
                        ServerParamsQuery.this.dialog.cancel();
                    }
                });
            } catch (ComIso8583Exception e) {
                // Without these parameters the screen cannot go on. Confirming the prompt finishes the
                // activity, and so does cancelling it with back or an outside tap.
                this.activity.runOnUiThread(() -> {
                    dialog.cancel();
                    MyToastUtil.showToast(activity, e.getMessage());
                    new AlertDialog.Builder(this.activity).setTitle(R.string.prompt).setMessage(R.string.failed_to_get_the_necessary_parameters).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    }).show();
                });
            }
        }
    }

    /**
     * Cancel handler of the result prompt shown by showResult.
     */
    static class CloseOnCancelListener implements DialogInterface.OnCancelListener {
        final CardRegistrationActivity activity;

        CloseOnCancelListener(CardRegistrationActivity cardRegistrationActivity) {
            this.activity = cardRegistrationActivity;
        }

        /**
         * Cancelling only closes the dialog; the card search is not restarted here.
         */
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Positive-button handler of the result prompt shown by showResult.
     */
    static class SearchNextCardListener implements DialogInterface.OnClickListener {
        final CardRegistrationActivity activity;

        SearchNextCardListener(CardRegistrationActivity cardRegistrationActivity) {
            this.activity = cardRegistrationActivity;
        }

        /**
         * Restarts the shared card search first, so reading resumes once this prompt is closed.
         */
        public void onClick(DialogInterface dialog, int which) {
            CardReader.getInstance().reSearch();
            dialog.dismiss();
        }
    }
}
