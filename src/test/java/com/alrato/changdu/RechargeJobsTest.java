package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.PosSettingParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.encrypt.DataConver;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import standin.card.Card;
import standin.card.CpuCard;
import standin.card.M1Card;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** The recharge, cancel and query jobs through their screens, with the simulated card and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {

    private OperatorServer server;
    private ManagerQianDaoParams params;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer();
        Context c = RuntimeEnvironment.getApplication();
        String[][] settings = {{PosSettingParams.ip, "127.0.0.1"}, {PosSettingParams.port, "" + server.start(0)},
                {PosSettingParams.merchant_number, "100000000000001"}, {PosSettingParams.terminal_number, OperatorServer.TERMINAL_1},
                {PosSettingParams.dot_number, "01"}, {PosSettingParams.window_number, "01"}};
        for (String[] s : settings) {
            SharedPreferencesUtil.saveData(c, s[0], s[1]);
        }
        RunParamsManager.loadParams(c);
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        ComIso8583 iso = new ComIso8583(c);
        for (TLV t : TLVUtil.unPackTLVData(iso.qianDao(Field48Util.qianDao(BcdUtil.stringToBcd("20250526000000"), new byte[7])))) {
            if (t.getTag() == 0x9FE1) {
                RunParamsManager.workKey = DESHelper.tripleDesDecrypt(t.getValue(), DataConver.hexStringToByte(OperatorServer.MASTER_KEY),
                        DESHelper.CipherMode.ECB_NOPADDING, null);
            } else if (t.getTag() == 0x9FE5) {
                RunParamsManager.consumeKey = t.getValue();
            }
        }
        params = iso.managerQiandao(Field48Util.managerQiandao(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD, 0));
        SharedPreferencesUtil.saveData(c, "user_name", OperatorServer.OPERATOR);
        Terminal.receiptsFile().delete();
    }

    @After
    public void tearDown() {
        Terminal.removeCard();
        com.fentavel.sdk.DriverManager.getInstance().getCardReadManager().cancelSearchCard();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** All text a screen shows. */
    private static String shown(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Waits for the last copy of a receipt and returns it. */
    private static String receipt() throws InterruptedException {
        waitFor(() -> Terminal.receipts().contains("2/2\n") && Terminal.receipts().trim().endsWith("Check"));
        String r = Terminal.receipts();
        Terminal.receiptsFile().delete();
        return r.substring(r.lastIndexOf("2/2\n"));
    }

    /** Opens the recharge screen as the menu does, with one fixed amount set up, taps recharge; returns the screen. */
    private ActivityController<MainNewActivity> recharge(String amount) throws Exception {
        SPHelper.getInstance().saveRechargeFixedAmount(Collections.singletonList(amount));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainNewActivity.class).putExtra("managerQianDaoParams", params);
        ActivityController<MainNewActivity> c = Robolectric.buildActivity(MainNewActivity.class, i).setup();
        TextView limit = c.get().findViewById(R.id.limit_recharge_money);
        waitFor(() -> limit.getText().length() > 0);
        find(c.get().findViewById(android.R.id.content), Button.class).performClick();
        return c;
    }

    private static RechargeRecord newestRecord() throws Exception {
        return new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class).getDao().queryBuilder().orderBy("id", false).queryForFirst();
    }

    @Test
    public void cpuCardRecharged() throws Exception {
        CpuCard card = Terminal.placeCpu("3100000000000009", 500);
        ActivityController<MainNewActivity> c = recharge("10.00");
        String receipt = receipt();
        c.pause().stop().destroy();
        assertEquals(1500, card.balance());
        RechargeRecord record = newestRecord();
        assertEquals("3100000000000009", record.cardNo);
        assertEquals("0", record.tranType);
        assertEquals(8, record.tac.length());
        for (String s : new String[]{"3100000000000009", ": 5.00", ": 10.00", ": 15.00", ": " + record.tac}) {
            assertTrue(s, receipt.contains(s));
        }
    }

    @Test
    public void m1CardRecharged() throws Exception {
        M1Card card = Terminal.placeM1("3100000000000010", 500);
        ActivityController<MainNewActivity> c = recharge("10.00");
        String receipt = receipt();
        c.pause().stop().destroy();
        assertEquals(1500, card.balance());
        RechargeRecord record = newestRecord();
        assertEquals("0", record.tranType);
        assertEquals("00001000", record.otherInfo.substring(12, 20));
        assertTrue(receipt, receipt.contains(": 15.00") && receipt.contains(": " + Integer.parseInt(record.tac)));
    }

    @Test
    public void amountOverSingleLimitRefused() throws Exception {
        CpuCard card = Terminal.placeCpu("3100000000000009", 500);
        recharge("600.00");
        shadowOf(Looper.getMainLooper()).idle();
        String refusal = RuntimeEnvironment.getApplication().getString(R.string.not_recharge_single_limit) + "500.00";
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(refusal));
        assertEquals(500, card.balance());
    }

    @Test
    public void recentRechargeCancelledOffCpuAndM1Cards() throws Exception {
        for (Card card : new Card[]{new CpuCard("3100000000000009", 500), new M1Card("3100000000000010", 500)}) {
            Terminal.place(card);
            ActivityController<MainNewActivity> m = recharge("10.00");
            receipt();
            m.pause().stop().destroy();
            ActivityController<RechargeCancelZ90Activity> c = Robolectric.buildActivity(RechargeCancelZ90Activity.class).setup();
            c.get().findViewById(R.id.btn_recharge_cancel).performClick();
            String receipt = receipt();
            c.pause().stop().destroy();
            assertEquals(500, card instanceof CpuCard ? ((CpuCard) card).balance() : ((M1Card) card).balance());
            assertTrue(receipt, receipt.contains(RuntimeEnvironment.getApplication().getString(R.string.revocation_recharge)));
            assertTrue(receipt, receipt.contains(": 10.00") && receipt.contains(": 5.00"));
            assertEquals("1", newestRecord().tranType);
        }
    }

    @Test
    public void cardRecordsListTheLoad() throws Exception {
        for (Card card : new Card[]{new CpuCard("3100000000000009", 500), new M1Card("3100000000000010", 500)}) {
            Terminal.place(card);
            ActivityController<MainNewActivity> m = recharge("10.00");
            receipt();
            m.pause().stop().destroy();
            ActivityController<CardRechargeRecordZ90Activity> c = Robolectric.buildActivity(CardRechargeRecordZ90Activity.class).setup();
            View list = c.get().findViewById(R.id.activity_recharge_record_rl);
            waitFor(() -> shown(list).contains("10.00"));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void balanceShown() throws Exception {
        for (Card card : new Card[]{new CpuCard("3100000000000009", 1234), new M1Card("3100000000000010", 1234)}) {
            Terminal.place(card);
            ActivityController<QueryBalanceNewActivity> c = Robolectric.buildActivity(QueryBalanceNewActivity.class).setup();
            TextView msg = c.get().findViewById(R.id.tv_msg);
            waitFor(() -> msg.getText().toString().contains("12.34"));
            c.pause().stop().destroy();
        }
    }
}
