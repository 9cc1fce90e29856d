// Stand-in for com.allenliu.versionchecklib.v2.builder.DownloadBuilder (versionchecklib):
// handed to the listener with a version answer; it carries nothing here.
package com.allenliu.versionchecklib.v2.builder;

public class DownloadBuilder {
}
