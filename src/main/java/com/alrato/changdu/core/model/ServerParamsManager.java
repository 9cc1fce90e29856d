/*
 * Persists per-user money totals and per-terminal transaction counts in SharedPreferences. Each
 * total is stored as one "user=amount" string under a fixed key, so each key keeps only one user's
 * figure. Readers return 0 when the stored user differs from the one asked for. Counters are plain
 * ints changed by read-modify-write, and the clean methods reset the current totals and counts.
 * posIsJieSuan compares the current recharge total against the stored one for the same user.
 */
package com.alrato.changdu.core.model;

import android.content.Context;
import android.util.Log;

import com.alrato.changdu.utils.SharedPreferencesUtil;

public class ServerParamsManager {

    /**
     * Overwrites the whole key, so saving for a different user discards the previous user's total.
     * Example: user "a" with 300 stores "a=300".
     */
    public static void saveTotalRechargeMoney(Context context, String user, int totalMoney) {
        String val = new StringBuilder()
                .append(user)
                .append("=")
                .append(totalMoney)
                .toString();
        SharedPreferencesUtil.saveData(context, "totalRechargeMoney", val);
    }

    public static int getTotalRechargeMoney(Context context, String user) {
        // With the default "?=0", an unsaved key names user "?" and so yields 0 for any real user.
        String val = (String) SharedPreferencesUtil.obtainData(context, "totalRechargeMoney", "?=0");
        if (!val.split("=")[0].equals(user)) {
            return 0;
        }
        String str = val.split("=")[1];
        return Integer.parseInt(str);
    }

    /**
     * Stored under a different key from saveTotalRechargeMoney, which lets posIsJieSuan compare
     * the two totals.
     */
    public static void saveCurrentTotalRechargeMoney(Context context, String user, int totalMoney) {
        String val = new StringBuilder()
                .append(user)
                .append("=")
                .append(totalMoney)
                .toString();
        SharedPreferencesUtil.saveData(context, "current_totalRechargeMoney", val);
    }

    public static void saveCurrentTotalRefundMoney(Context context, String user, int totalMoney) {
        String val = new StringBuilder()
                .append(user)
                .append("=")
                .append(totalMoney)
                .toString();
        SharedPreferencesUtil.saveData(context, "current_totalRefundMoney", val);
    }


    public static void saveCurrentTotalConsumeMoney(Context context, String user, int totalMoney) {
        String val = new StringBuilder()
                .append(user)
                .append("=")
                .append(totalMoney)
                .toString();
        SharedPreferencesUtil.saveData(context, "current_totalConsumeMoney", val);
    }

    public static void saveCurrentTotalConsumeQR(Context context, String user, int totalMoney) {
        String val = new StringBuilder()
                .append(user)
                .append("=")
                .append(totalMoney)
                .toString();
        SharedPreferencesUtil.saveData(context, "current_total_consume_qr", val);
    }

    /**
     * Returns 0 when the stored string has no part after "=" or names another user. Example:
     * "a=300" gives 300 for "a" and 0 for "b".
     */
    public static int getCurrentTotalRechargeMoney(Context context, String user) {
        String val = (String) SharedPreferencesUtil.obtainData(context, "current_totalRechargeMoney", "?=0");
        String[] split = val.split("=");
        if (split.length < 2) {
            return 0;
        }
        String u = split[0];
        String money = split[1];
        if (u.equals(user)) {
            return Integer.parseInt(money);
        } else {
            return 0;
        }

    }

    /**
     * Parses the consume-money key the same way as the recharge getter.
     */
    public static int getCurrentTotalConsumeMoney(Context context, String user) {
        String val = (String) SharedPreferencesUtil.obtainData(context, "current_totalConsumeMoney", "?=0");
        String[] split = val.split("=");
        if (split.length < 2) {
            return 0;
        }
        String u = split[0];
        String money = split[1];
        if (u.equals(user)) {
            return Integer.parseInt(money);
        } else {
            return 0;
        }

    }

    /**
     * Parses the QR consume key written by saveCurrentTotalConsumeQR in the same way.
     */
    public static int getCurrentTotalConsumeQR(Context context, String user) {
        String val = (String) SharedPreferencesUtil.obtainData(context, "current_total_consume_qr", "?=0");
        String[] split = val.split("=");
        if (split.length < 2) {
            return 0;
        }
        String u = split[0];
        String money = split[1];
        if (u.equals(user)) {
            return Integer.parseInt(money);
        } else {
            return 0;
        }

    }


    /**
     * Returns true only when both keys name this user and the current recharge total has reached
     * the stored total. Example: with stored "a=500", a current value of "a=600" returns true for
     * "a", while "a=400" returns false.
     */
    public static boolean posIsJieSuan(Context context, String user) {
        String val = (String) SharedPreferencesUtil.obtainData(context, "totalRechargeMoney", "?=0");
        String val_current = (String) SharedPreferencesUtil.obtainData(context, "current_totalRechargeMoney", "?=0");
        String[] split = val.split("=");
        String[] split_current = val_current.split("=");
        String u = split[0];
        String u_current = split_current[0];
        int totalRechargeMoney, current_total_recharge_money;
        if (u.equals(user) && u_current.equals(user)) {
            totalRechargeMoney = Integer.parseInt(split[1]);
            current_total_recharge_money = Integer.parseInt(split_current[1]);
            if (current_total_recharge_money >= totalRechargeMoney) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the stored int (0 if absent), adds one and saves it back, so the first call stores 1.
     */
    public static void addRechargeBiShu(Context context) {
        int rech_bishu = (int) SharedPreferencesUtil.obtainData(context, "RechargeMoney_bishu", 0);
        rech_bishu += 1;
        SharedPreferencesUtil.saveData(context, "RechargeMoney_bishu", rech_bishu);
    }

    public static void addRefundBiShu(Context context) {
        int ref_bishu = (int) SharedPreferencesUtil.obtainData(context, "RefundMoney_bishu", 0);
        ref_bishu += 1;
        SharedPreferencesUtil.saveData(context, "RefundMoney_bishu", ref_bishu);
    }

    /**
     * Has no lower bound, so calling it when the count is 0 stores -1.
     */
    public static void subRechargeBiShu(Context context) {
        int rech_bishu = (int) SharedPreferencesUtil.obtainData(context, "RechargeMoney_bishu", 0);
        rech_bishu -= 1;
        SharedPreferencesUtil.saveData(context, "RechargeMoney_bishu", rech_bishu);
    }

    public static void addConsumeBiShu(Context context) {
        int count_bishu = (int) SharedPreferencesUtil.obtainData(context, "ConsumeMoney_bishu", 0);
        count_bishu += 1;
        Log.d("消费笔数", String.valueOf(count_bishu));
        SharedPreferencesUtil.saveData(context, "ConsumeMoney_bishu", count_bishu);
    }

    /**
     * Counts QR consumptions under their own key, separate from ConsumeMoney_bishu, so each kind
     * keeps its own tally.
     */
    public static void addConsumeByQR(Context context) {
        int count_bishu = (int) SharedPreferencesUtil.obtainData(context, "consume_money_count_qr", 0);
        count_bishu += 1;
        Log.d("消费笔数", String.valueOf(count_bishu));
        SharedPreferencesUtil.saveData(context, "consume_money_count_qr", count_bishu);
    }

    /**
     * Returns 0 when nothing has been counted yet.
     */
    public static int getRechargeBiShu(Context context) {
        int rech_bishu = (int) SharedPreferencesUtil.obtainData(context, "RechargeMoney_bishu", 0);
        return rech_bishu;
    }

    public static int getRefundBiShu(Context context) {
        int ref_bishu = (int) SharedPreferencesUtil.obtainData(context, "RefundMoney_bishu", 0);
        return ref_bishu;
    }

    public static int getConsumeBiShu(Context context) {
        int count_bishu = (int) SharedPreferencesUtil.obtainData(context, "ConsumeMoney_bishu", 0);
        Log.d("获取消费笔数", String.valueOf(count_bishu));
        return count_bishu;
    }

    public static int getConsumeByQR(Context context) {
        int count_bishu = (int) SharedPreferencesUtil.obtainData(context, "consume_money_count_qr", 0);
        Log.d("获取二维码购票", String.valueOf(count_bishu));
        return count_bishu;
    }

    /**
     * Resets the recharge count to 0 and the current recharge total to "?=0", leaving
     * totalRechargeMoney unchanged. Afterwards posIsJieSuan sees user "?" in the current total and
     * returns false for any real user.
     */
    public static void cleanRechargeInfo(Context context) {
        SharedPreferencesUtil.saveData(context, "RechargeMoney_bishu", 0);//充值次数
        SharedPreferencesUtil.saveData(context, "current_totalRechargeMoney", "?=0");
    }

    public static void cleanRefundInfo(Context context) {
        SharedPreferencesUtil.saveData(context, "RefundMoney_bishu", 0);//退款次数
        SharedPreferencesUtil.saveData(context, "current_totalRefundMoney", "?=0");
    }

    /**
     * Clears both consume counts and both consume totals, plain and QR, in one call.
     */
    public static void cleanConsumeInfo(Context context) {
        SharedPreferencesUtil.saveData(context, "ConsumeMoney_bishu", 0);//消费次数
        SharedPreferencesUtil.saveData(context, "consume_money_count_qr", 0);//二维码消费次数
        SharedPreferencesUtil.saveData(context, "current_totalConsumeMoney", "?=0");
        SharedPreferencesUtil.saveData(context, "current_total_consume_qr", "?=0");
    }
}
