// Stand-in for com.allenliu.versionchecklib.v2.builder.UIData (versionchecklib): what a version
// listener returns to offer an update (the code offers none, so it carries nothing).
package com.allenliu.versionchecklib.v2.builder;

public class UIData {
}
