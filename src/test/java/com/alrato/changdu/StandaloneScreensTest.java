package com.alrato.changdu;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.card.Terminal;

/** The two screens nothing starts, started directly: they open and run their code (the card test screen searches). */
@RunWith(RobolectricTestRunner.class)
public class StandaloneScreensTest {

    @After
    public void tearDown() throws Exception {
        Terminal.removeCard();
    }

    @Test
    public void cashTicketSalesAndCardTestScreenOpen() throws Exception {
        assertFalse(Robolectric.buildActivity(CashTicketSalesActivity.class).setup().get().isFinishing());
        Terminal.placeCpu("3100000000000777", 1000);
        ActivityController<QrCodeActivity> qr = Robolectric.buildActivity(QrCodeActivity.class).setup();
        Thread.sleep(1000); // the reader searches on its thread
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(qr.get().isFinishing());
        qr.pause().stop().destroy();
    }
}
