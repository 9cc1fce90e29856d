/*
 * Stand-in for the Z90 SDK's print text format (com.fentavel.sdk.print.PrnStrFormat): size, style and
 * alignment of the following text lines (the simulated printer writes plain text).
 */
package com.fentavel.sdk.print;

import android.text.Layout;

public class PrnStrFormat {

    private int textSize = 24;
    private PrnTextStyle style = PrnTextStyle.NORMAL;
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setStyle(PrnTextStyle style) {
        this.style = style;
    }

    public void setAli(Layout.Alignment ali) {
        this.ali = ali;
    }
}
