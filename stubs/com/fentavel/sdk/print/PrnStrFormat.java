/*
 * Stand-in for the Z90 SDK's print text format (com.fentavel.sdk.print.PrnStrFormat): size, style and
 * alignment of the following text lines (the simulated printer writes plain text).
 */
package com.fentavel.sdk.print;

import android.text.Layout;

public class PrnStrFormat {

    public void setTextSize(int textSize) {
    }

    public void setStyle(PrnTextStyle style) {
    }

    public void setAli(Layout.Alignment ali) {
    }
}
