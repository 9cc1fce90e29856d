// Stand-in for com.allenliu.versionchecklib.v2.builder.DownloadBuilder (versionchecklib):
// holds what the listener made of a version answer (null means no update is offered).
package com.allenliu.versionchecklib.v2.builder;

public class DownloadBuilder {
    private UIData mUIData;

    void setUIData(UIData uiData) {
        mUIData = uiData;
    }

    public UIData getVersionBundle() {
        return mUIData;
    }
}
