// Stand-in for com.king.mlkit.vision.camera.CameraScan (ML Kit camera scan library): the result
// Intent of a scan screen carries the scanned text under SCAN_RESULT.
package com.king.mlkit.vision.camera;

import android.content.Intent;

public interface CameraScan {
    String SCAN_RESULT = "SCAN_RESULT";

    static String parseScanResult(Intent data) {
        return data != null ? data.getStringExtra(SCAN_RESULT) : null;
    }
}
