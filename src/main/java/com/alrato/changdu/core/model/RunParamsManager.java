/*
 * Keeps process-wide terminal state in public static fields that any caller can read and change
 * directly. loadParams fills the identity, connection, counter, msgVersion and password fields
 * from SharedPreferences using the PosSettingParams keys. It then reports, through isLoad, whether
 * all six identity and connection strings are non-empty. The remaining statics start with fixed
 * values, and no synchronization guards any of them.
 */
package com.alrato.changdu.core.model;

import android.content.Context;

import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import java.util.List;

public class RunParamsManager {

    public static boolean userIsLogig = false;

    public static String ip, port, password;

    /**
     * serverType starts at 0, the value of NET; JAVA is 1.
     */
    public static int serverType = 0;
    public static final int NET = 0;
    public static final int JAVA = 1;

    public static String merchant_number, terminal_number, dot_number, window_number;

    public static byte[] lineVersionBS, versionNameBS;

    public static final String D_TYPE = "06";
    public static final String ACC_CODE = "0000";

    public static byte[] consumeKey;
    public static String mMerchant = "";
    public static String mDot = "";
    public static String mWindow = "";
    public static String mRechargeCard = "";
    public static String mSignTime = "";

    public static byte[] workKey;

    public static String title = "";
    public static int printerNum = 2;//打印次数
    public static int unitNum = 100;//单位
    public static String encodingType = "GB2312";
    public static String m_imei;
    public static String msgVersion = "00000000000000";
    public static String workKeyValue = "REPLACE_WITH_WORK_KEY";
    public static String psamNo = "000000000000";

    /**
     * These boxed counters are null until loadParams runs, so unboxing them earlier throws
     * NullPointerException.
     */
    public static Integer count, consume_count, checkCount, center_count;

    public static int total_refund_money, total_recharge_money;
    public static String menuStatus = "";
    public static String cardCode = "";

    public static List<MsgErrorCode> listMsgCode;

    /**
     * Must run after loadParams, because the strings are null before it and calling isEmpty on
     * null throws NullPointerException. Empty strings count as not loaded, and empty strings are
     * what loadParams stores when a key is missing.
     */
    public static boolean isLoad() {
        if (!merchant_number.isEmpty() && !terminal_number.isEmpty() && !dot_number.isEmpty() && !window_number.isEmpty()
                && !ip.isEmpty() && !port.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean loadParams(Context context) {
        // Each cast assumes obtainData returns an object of the same type as the default passed
        // in.
        RunParamsManager.merchant_number = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.merchant_number, "");
        RunParamsManager.terminal_number = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.terminal_number, "");
        RunParamsManager.dot_number = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.dot_number, "");
        RunParamsManager.window_number = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.window_number, "");
        RunParamsManager.ip = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.ip, "");
        RunParamsManager.port = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.port, "");
        RunParamsManager.count = (Integer) SharedPreferencesUtil.obtainData(context, PosSettingParams.count, 0);
        RunParamsManager.consume_count = (Integer) SharedPreferencesUtil.obtainData(context, PosSettingParams.consume_count, 0);
        RunParamsManager.checkCount = (Integer) SharedPreferencesUtil.obtainData(context, PosSettingParams.checkCount, 0);
        // center_count defaults to 1, while the other counters default to 0.
        RunParamsManager.center_count = (Integer) SharedPreferencesUtil.obtainData(context, PosSettingParams.center_count, 1);
        RunParamsManager.msgVersion = (String) SharedPreferencesUtil.obtainData(context, PosSettingParams.msg_version, "00000000000000");
        // The password key is a string literal rather than a PosSettingParams constant.
        RunParamsManager.password = (String) SharedPreferencesUtil.obtainData(context, "password", "REPLACE_WITH_DEFAULT_PASSWORD");
        // Returns false if any of the six identity or connection strings came back empty.
        return RunParamsManager.isLoad();
    }


    /**
     * Builds a one-line summary of the identity, connection, count and cardCode values. Any null
     * field is printed as "null" by StringBuilder.append.
     */
    public static String printParams() {
        return new StringBuilder()
                .append("RunParamsManager{")
                .append("merchant_number='")
                .append(merchant_number)
                .append('\'')
                .append(", terminal_number='")
                .append(terminal_number)
                .append('\'')
                .append(", dot_number='")
                .append(dot_number)
                .append('\'')
                .append(", window_number='")
                .append(window_number)
                .append('\'')
                .append(", ip='")
                .append(ip)
                .append('\'')
                .append(", port='")
                .append(port)
                .append('\'')
                .append(", count='")
                .append(count)
                .append('\'')
                .append(", cardCode='")
                .append(cardCode)
                .append('\'')
                .append('}')
                .toString();
    }

}
