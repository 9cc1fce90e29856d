package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.PosSettingParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.encrypt.DataConver;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** The registration screen with a simulated CPU card at the reader and the stand-in server holding orders. */
@RunWith(RobolectricTestRunner.class)
public class CardRegistrationActivityTest {

    private static final String CARD = "3100000000001234";
    private OperatorServer server;
    private ActivityController<CardRegistrationActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer();
        Context c = RuntimeEnvironment.getApplication();
        String[][] settings = {{PosSettingParams.ip, "127.0.0.1"}, {PosSettingParams.port, "" + server.start(0)},
                {PosSettingParams.merchant_number, "100000000000001"}, {PosSettingParams.terminal_number, OperatorServer.TERMINAL_1},
                {PosSettingParams.dot_number, "01"}, {PosSettingParams.window_number, "01"}, {"user_name", OperatorServer.OPERATOR}};
        for (String[] s : settings) {
            SharedPreferencesUtil.saveData(c, s[0], s[1]);
        }
        RunParamsManager.loadParams(c);
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        // device sign-in and operator login, as the launch screens do them
        ComIso8583 iso = new ComIso8583(c);
        for (TLV t : TLVUtil.unPackTLVData(iso.qianDao(Field48Util.qianDao(BcdUtil.stringToBcd("20250526000000"),
                BcdUtil.stringToBcd("00000000000000"))))) {
            if (t.getTag() == 0x9FE1) {
                RunParamsManager.workKey = DESHelper.tripleDesDecrypt(t.getValue(),
                        DataConver.hexStringToByte(RunParamsManager.workKeyValue), DESHelper.CipherMode.ECB_NOPADDING, null);
            }
        }
        iso.managerQiandao(Field48Util.managerQiandao(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().destroy();
        }
        Terminal.removeCard();
        server.stop();
    }

    /** Opens the screen as the menu tile does and waits for the prompt that a card presented gives. */
    private String open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardRegistrationActivity.class)
                .putExtra("managerQianDaoParams", new ManagerQianDaoParams());
        controller = Robolectric.buildActivity(CardRegistrationActivity.class, intent).setup();
        return nextPrompt(null);
    }

    private String nextPrompt(Dialog previous) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != previous && d instanceof android.app.AlertDialog && d.isShowing()) {
                return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no prompt");
    }

    @Test
    public void pendingOrderIsLoadedOnceConfirmedAndPrinted() throws Exception {
        server.addRegistrationOrder(CARD, "ORD0001", 2000, "01");
        CpuCard card = Terminal.placeCpu(CARD, 500);

        String result = open();
        assertEquals(2500, card.balance());
        assertTrue(result, result.contains("ORD0001") && result.contains("25.00"));
        assertEquals(1, server.registrationOrderStatus(CARD));
        String receipt = Terminal.receipts();
        assertTrue(receipt, receipt.contains(CARD) && receipt.contains("ORD0001") && receipt.contains("25.00"));

        // the prompt's button searches again: the same card has no order left
        Dialog first = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String again = nextPrompt(first);
        assertEquals(controller.get().getString(R.string.registration_no_order), again);
        assertEquals(2500, card.balance());
    }

    @Test
    public void cardWithoutOrderIsRefused() throws Exception {
        CpuCard card = Terminal.placeCpu(CARD, 500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.registration_no_order), open());
        assertEquals(500, card.balance());
        assertEquals("", Terminal.receipts());
    }
}
