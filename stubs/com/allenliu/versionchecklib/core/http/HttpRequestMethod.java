// Stand-in for com.allenliu.versionchecklib.core.http.HttpRequestMethod (versionchecklib): how the version is asked for.
package com.allenliu.versionchecklib.core.http;

public enum HttpRequestMethod {
    GET, POST
}
