/*
 * Sends a ticket refund for an order number typed in or returned by the scanner screen. onCreate
 * derives the consume key and wires the scan and send buttons. refund checks the input, then on a
 * new thread decodes the order with that key, sends the request through ComIso8583 and reads the
 * refunded amount from the TLV reply. showInfo closes the progress dialog and reports the outcome
 * on the UI thread. The shared RunParamsManager.checkCount and total_refund_money are updated and
 * persisted only on success.
 */
package com.alrato.changdu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVException;
import com.alrato.iso8583.tlv.TLVUtil;

import alrato.com.toolbar.ToolBarActivity;

/**
 * 退票: the ticket's order number (typed or scanned) is decoded as CheckTicketActivity decodes it
 * and sent to the host (ComIso8583.refundTicket, 0220/940001, field 48 in the queryOrder layout).
 * The refunded amount (tag 9F31, cents) goes into the operator's refund count and total.
 */
public class RefundTicketActivity extends ToolBarActivity {
    private ComIso8583 comIso8583;
    /**
     * Key that decodes the 32-hex-digit order number; built once in onCreate.
     */
    private byte[] mConsumeKey;
    private EditText etOrderNo;
    private ProgressDialog progressDialog;
    private String user_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_ticket);
        setTitle(getString(R.string.refund_ticket));
        isShowBackButton(true);
        // Without a key, orders cannot be decoded, so the screen closes at once.
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            MyToastUtil.showToast(this, getString(R.string.revocation_unable_work));
            finish();
            return;
        }
        comIso8583 = new ComIso8583(this);
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        etOrderNo = findViewById(R.id.et_refund_ticket_orderNo);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.transcationing));
        // Request code 1 ties the scanner's result to onActivityResult.
        findViewById(R.id.iv_refund_ticket_qrcode).setOnClickListener(
                v -> startActivityForResult(new Intent(this, CaptureActivity.class), 1));
        findViewById(R.id.btn_refund_ticket_send).setOnClickListener(
                v -> refund(etOrderNo.getText().toString().trim()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request code leaves the field as it was. A result only fills
        // the field; sending still needs the button.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            etOrderNo.setText(data.getStringExtra(CaptureActivity.RESULT_QR_CODE));
        }
    }

    private void refund(final String orderNo) {
        if (orderNo.isEmpty()) {
            MyToastUtil.showToast(this, getString(R.string.please_input_orderNo));
            return;
        }
        // 32 hex digits give the 16 bytes to decode. Any other length is refused before any
        // network use.
        if (orderNo.length() != 32) {
            MyToastUtil.showToast(this, getString(R.string.Please_enter_legal_order_number));
            return;
        }
        // Shown on the UI thread before the work moves off it; showInfo dismisses it on every
        // outcome.
        progressDialog.show();
        new Thread(() -> {
            // Decoded order: serial BCD3, line BCD5, terminal BCD4, random, date BCD3.
            byte[] plain = ConsumeKey.getOrderNo(HexUtil.hexStringToBytes(orderNo), mConsumeKey);
            byte[] serial = BytesUtil.subBytes(plain, 0, 3);
            // Raised before the request, which carries it as three-byte BCD. A host error takes it
            // back; a TLV error keeps it raised but unsaved.
            RunParamsManager.checkCount++;
            try {
                // Arguments follow queryOrder's order: line, terminal, date, serial, then the
                // count; byte 12 of the decoded order is not sent.
                byte[] reply = comIso8583.refundTicket(Field48Util.queryOrder(BytesUtil.subBytes(plain, 3, 5),
                        BytesUtil.subBytes(plain, 8, 4), BytesUtil.subBytes(plain, 13, 3), serial,
                        BcdUtil.intToBcd(RunParamsManager.checkCount, 3)));
                // The count is persisted only after the host accepts.
                SharedPreferencesUtil.saveData(this, "check_count", RunParamsManager.checkCount);
                int amount = 0;
                // The amount is BCD cents from tag 9F31. If the tag repeats, the last one wins;
                // without it the refund is still counted with amount 0.
                for (TLV tlv : TLVUtil.unPackTLVData(reply)) {
                    if (tlv.getTag() == 0x9F31) {
                        amount = BcdUtil.bcdToInt(tlv.getValue());
                    }
                }
                // The in-memory total is raised, then stored under the operator's name: 1500 plus
                // a 300 refund stores 1800.
                RunParamsManager.total_refund_money += amount;
                ServerParamsManager.addRefundBiShu(this);
                ServerParamsManager.saveCurrentTotalRefundMoney(this, user_name, RunParamsManager.total_refund_money);
                // The input is cleared only on success, so a failed order number stays ready to
                // resend.
                runOnUiThread(() -> etOrderNo.setText(""));
                showInfo(getString(R.string.revocation_succ), Constant.CurrencySymbol + MoneyUtil.intToMoneyFormat(amount));
            } catch (ComIso8583Exception e) {
                RunParamsManager.checkCount--;
                showInfo(getString(R.string.revocation_fail), e.getMessage());
            } catch (TLVException e) {
                showInfo(getString(R.string.revocation_fail), e.getMessage());
            }
        }).start();
    }

    private void showInfo(final String title, final String message) {
        // Runs on the UI thread whichever thread calls it. The progress dialog is always
        // dismissed; the alert is skipped if the screen is closing.
        runOnUiThread(() -> {
            progressDialog.dismiss();
            if (isFinishing()) {
                return;
            }
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.determine, (dialog, which) -> dialog.dismiss()).show();
        });
    }
}
