/*
 * Wraps SharedPreferencesUtil with typed getters and savers for versions, ticket data,
 * first-install flags and two amount lists, all stored through one static application Context.
 * init must be called before getInstance. Otherwise getInstance throws IllegalStateException;
 * after init it lazily creates one shared instance. When nothing is stored, version getters return
 * a fourteen-zero string, first-install flags return true, and list getters return an empty list.
 */
package com.alrato.changdu.core.model;

import android.content.Context;

import com.alrato.changdu.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class SPHelper {
    /**
     * Set only through init and read by every getter and saver. Because the field is static,
     * calling init again also changes the context used by the existing instance.
     */
    public static Context appContext;

    private static SPHelper INSTANCE;

    public static void init(Context appContext) {
        SPHelper.appContext = appContext;
    }

    public static SPHelper getInstance() {
        if (SPHelper.appContext == null) {
            throw new IllegalStateException("you must be init at first!!!");
        }
        // The null check is repeated inside the class lock, so two threads that both pass the
        // outer check still construct only one instance.
        if (SPHelper.INSTANCE == null)
            synchronized (SPHelper.class) {
                if (SPHelper.INSTANCE == null)
                    SPHelper.INSTANCE = new SPHelper();
            }
        return SPHelper.INSTANCE;
    }

    private final String BUS_LINE_VERSION = "bus_line_version";
    private final String STATION_VERSION = "station_version";
    private final String MSG_VERSION = "msg_version";
    private final String TICKET_VERSION = "ticket_version";
    private final String TICKET_DATA = "ticket_data";
    private final String FIRST_INSTALL = "First_install";
    private final String FIRST_INSTALL_FIXED_AMOUNT = "First_install_fixed_amount";
    public final String CASH_TICKET_PRICES = "cash_ticket_prices"; //现金卖票价格集合
    private final String RECHARGE_FIXED_AMOUNT = "recharge_fixed_amount";//快速充值定额集合

    public String getBusLineVersion() {
        String versionName = (String) SharedPreferencesUtil.obtainData(appContext, BUS_LINE_VERSION, "00000000000000");
        return versionName;
    }

    public void saveBusLineVersion(String value) {
        SharedPreferencesUtil.saveData(appContext, BUS_LINE_VERSION, value);
    }

    public String getStationVersion() {
        String versionName = (String) SharedPreferencesUtil.obtainData(appContext, STATION_VERSION, "00000000000000");
        return versionName;
    }

    public void saveStationVersion(String value) {
        SharedPreferencesUtil.saveData(appContext, STATION_VERSION, value);
    }

    public String getMsgVersion() {
        String versionName = (String) SharedPreferencesUtil.obtainData(appContext, MSG_VERSION, "00000000000000");
        return versionName;
    }

    public void saveMsgVersion(String value) {
        SharedPreferencesUtil.saveData(appContext, MSG_VERSION, value);
    }


    public String getTicketVersion() {
        String ticketVersion = (String) SharedPreferencesUtil.obtainData(appContext, TICKET_VERSION, "00000000000000");
        return ticketVersion;
    }

    public void saveTicketVersion(String value) {
        SharedPreferencesUtil.saveData(appContext, TICKET_VERSION, value);
    }

    public String getTicketData() {
        String ticketData = (String) SharedPreferencesUtil.obtainData(appContext, TICKET_DATA, "");
        return ticketData;
    }

    public void saveTicketData(String value) {
        SharedPreferencesUtil.saveData(appContext, TICKET_DATA, value);
    }

    /**
     * Returns true when the flag has never been saved.
     */
    public Boolean isFirstInstall() {
        Boolean isFirst = (Boolean) SharedPreferencesUtil.obtainData(appContext, FIRST_INSTALL, true);
        return isFirst;
    }

    public void saveFirstInstall(Boolean value) {
        SharedPreferencesUtil.saveData(appContext, FIRST_INSTALL, value);
    }

    public Boolean isFirstInstallFixedAmount() {
        Boolean isFirst = (Boolean) SharedPreferencesUtil.obtainData(appContext, FIRST_INSTALL_FIXED_AMOUNT, true);
        return isFirst;
    }

    public void saveFirstInstallFixedAmount(Boolean value) {
        SharedPreferencesUtil.saveData(appContext, FIRST_INSTALL_FIXED_AMOUNT, value);
    }

    /**
     * Splits the stored string on semicolons and drops empty pieces. For example, "5;;10;" gives
     * [5, 10], and an empty store gives an empty list. This list uses semicolons, while the
     * recharge list uses commas.
     */
    public List<String> getCashTicketPrices() {
        String prices = (String) SharedPreferencesUtil.obtainData(appContext, CASH_TICKET_PRICES, "");
        String[] split = prices.split(";");
        List<String> result = new ArrayList<String>();
        for (String str : split) {
            if (str.length() > 0)
                result.add(str);
        }
        return result;
    }

    /**
     * Stores the value exactly as given, so callers must already separate prices with semicolons
     * for getCashTicketPrices to split them.
     */
    public void saveCashTicketPrices(String value) {
        SharedPreferencesUtil.saveData(appContext, CASH_TICKET_PRICES, value);
    }

    /**
     * Splits on commas and skips empty pieces; for example, "10,,20" gives [10, 20].
     */
    public List<String> getRechargeFixedAmount() {
        String amounts = (String) SharedPreferencesUtil.obtainData(appContext, RECHARGE_FIXED_AMOUNT, "");
        String[] split = amounts.split(",");
        List<String> result = new ArrayList<String>();
        for (String str : split) {
            if (str.length() > 0)
                result.add(str);
        }
        return result;
    }

    /**
     * Adds a comma only once the joined text is non-empty, so [10, 20] becomes "10,20". An empty
     * element adds nothing at the start, so ["", 5] becomes "5" rather than ",5".
     */
    public void saveRechargeFixedAmount(List<String> value) {
        String join = "";
        for (String str : value) {
            if (join.length() != 0)
                join += ",";
            join += str;
        }
        SharedPreferencesUtil.saveData(appContext, RECHARGE_FIXED_AMOUNT, join);
    }
}
