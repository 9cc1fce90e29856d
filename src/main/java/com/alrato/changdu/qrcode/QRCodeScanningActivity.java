package com.alrato.changdu.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.client.android.CaptureActivity;
import com.king.mlkit.vision.camera.CameraScan;

/**
 * QR scan screen: scans through the device's scan screen (CaptureActivity) and returns the text
 * with RESULT_OK under CameraScan.SCAN_RESULT, where CameraScan.parseScanResult reads it.
 * Leaving without a code returns RESULT_CANCELED.
 */
public class QRCodeScanningActivity extends Activity {
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String text = data == null ? null : data.getStringExtra(CaptureActivity.RESULT_QR_CODE);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && text != null) {
            setResult(RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
