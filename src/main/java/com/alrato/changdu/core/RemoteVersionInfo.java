/*
 * Holds, in one process-wide instance, the version and size values the server reports for the app,
 * message templates, stations, lines and two ticket sets. Callers store raw byte arrays through
 * the add methods, each under a fixed key in one shared map. They read the values back either raw
 * or converted: versions become BCD digit strings via BcdUtil, and sizes become ints. An absent
 * entry gives null from the raw getters, an empty string from the string getters and 0 from the
 * size getters, so reads may happen before any value was stored.
 */
package com.alrato.changdu.core;

import com.alrato.changdu.utils.BcdUtil;

import java.util.HashMap;

/**
 * Description 获取到服务端 终端 版本信息
 */

public class RemoteVersionInfo {
    /**
     * Map keys; each add/get pair uses its own key, so a version and its size never share an
     * entry.
     */
    final private String APP_VERSION = "app_version";
    final private String TICKET1_VERSION = "ticket_version1";
    final private String TICKET1_SIZE = "ticket_size1";
    final private String TICKET2_VERSION = "ticket_version2";
    final private String TICKET2_SIZE = "ticket_size2";
    final private String MSG_VERSION = "msg_version";
    final private String STATION_VERSION = "station_version";
    final private String STATION_SIZE = "station_size";
    final private String LINE_VERSION = "line_version";
    final private String LINE_SIZE = "line_size";

    public static final String DEFAULT_VERSION = "00000000000000";

    /**
     * HashMap keeps the caller's array itself, not a copy. A second add for the same key replaces
     * the earlier value, and no method removes entries.
     */
    private HashMap<String, byte[]> map = new HashMap<>();
    /**
     * Created when the class loads. The private constructor leaves getInstance as the only way to
     * reach it, so every caller shares this one map.
     */
    private static RemoteVersionInfo instance = new RemoteVersionInfo();

    private RemoteVersionInfo() {
    }

    public static RemoteVersionInfo getInstance() {
        return instance;
    }

    /*****************************应用版本************************************/
    public byte[] getAppVersion() {
        return map.get(APP_VERSION);
    }

    public void addAppVersion(byte[] appVersion) {
        map.put(APP_VERSION, appVersion);
    }

    public String getAppVersionString() {
        // Converts the stored bytes to their BCD digit string; with nothing stored it returns ""
        // instead of passing null to BcdUtil.
        return getAppVersion() == null ? "" : BcdUtil.bytesToBcdString(getAppVersion());
    }

    /*****************************消息模板版本************************************/
    public byte[] getMsgVersion() {
        return map.get(MSG_VERSION);
    }

    public void addMsgVersion(byte[] msgVersion) {
        map.put(MSG_VERSION, msgVersion);
    }

    public String getMsgVersionString() {
        return getMsgVersion() == null ? "" : BcdUtil.bytesToBcdString(getMsgVersion());
    }


    /*****************************车站版本************************************/
    public byte[] getStationVersion() {
        return map.get(STATION_VERSION);
    }

    public void addStationVersion(byte[] stationVersion) {
        map.put(STATION_VERSION, stationVersion);
    }

    public String getStationVersionString() {
        return getStationVersion() == null ? "" : BcdUtil.bytesToBcdString(getStationVersion());
    }

    /*****************************票卡1版本************************************/
    public byte[] getTicket1Version() {
        return map.get(TICKET1_VERSION);
    }

    public void addTicket1Version(byte[] ticket1Version) {
        map.put(TICKET1_VERSION, ticket1Version);
    }

    public String getTicket1VersionString() {
        return getTicket1Version() == null ? "" : BcdUtil.bytesToBcdString(getTicket1Version());
    }

    public void addTicket1Size(byte[] ticket1Size) {
        map.put(TICKET1_SIZE, ticket1Size);
    }

    public byte[] getTicket1SizeBytes() {
        return map.get(TICKET1_SIZE);
    }

    public int getTicket1Size() {
        // An unset size counts as 0, which callers cannot tell apart from a stored size that
        // decodes to zero.
        return map.get(TICKET1_SIZE) == null ? 0 : BcdUtil.bcdToInt(getTicket1SizeBytes());
    }

    /*****************************票卡2版本************************************/
    public byte[] getTicket2Version() {
        return map.get(TICKET2_VERSION);
    }

    public void addTicket2Version(byte[] ticket2Version) {
        map.put(TICKET2_VERSION, ticket2Version);
    }

    public String getTicket2VersionString() {
        return getTicket2Version() == null ? "" : BcdUtil.bytesToBcdString(getTicket2Version());
    }

    public void addTicket2Size(byte[] ticket2Size) {
        map.put(TICKET2_SIZE, ticket2Size);
    }

    public byte[] getTicket2SizeBytes() {
        return map.get(TICKET2_SIZE);
    }

    public int getTicket2Size() {
        return map.get(TICKET2_SIZE) == null ? 0 : BcdUtil.bcdToInt(getTicket2SizeBytes());
    }

    /*****************************车站列表大小************************************/
    public void addStationSize(byte[] stationSize) {
        map.put(STATION_SIZE, stationSize);
    }

    public byte[] getStationSizeBytes() {
        return map.get(STATION_SIZE);
    }

    public int getStationSize() {
        return map.get(STATION_SIZE) == null ? 0 : BcdUtil.bcdToInt(getStationSizeBytes());
    }

    /*****************************线路版本************************************/
    public byte[] getLineVersion() {
        return map.get(LINE_VERSION);
    }

    public void addLineVersion(byte[] lineVersion) {
        map.put(LINE_VERSION, lineVersion);
    }

    public String getLineVersionString() {
        return getLineVersion() == null ? "" : BcdUtil.bytesToBcdString(getLineVersion());
    }

    /*****************************线路大小************************************/
    public void addLineSize(byte[] lineSize) {
        map.put(LINE_SIZE, lineSize);
    }

    public byte[] getLineSizeBytes() {
        return map.get(LINE_SIZE);
    }

    public int getLineSize() {
        return map.get(LINE_SIZE) == null ? 0 : BcdUtil.bcdToInt(getLineSizeBytes());
    }

    @Override
    public String toString() {
        // Reports only the app, message, station and line values; ticket versions and sizes are
        // left out, and unset entries show as empty strings or 0.
        return "RemoteVersionInfo{" + "APP_VERSION='" + getAppVersionString() + "', MSG_VERSION='" + getMsgVersionString() + "', STATION_VERSION='" + getStationVersionString() + "', STATION_LIST_SIZE='" + getStationSize() + "', LINE_VERSION='" + getLineVersionString() + "', LINE_SIZE='" + getLineSize() + "}";
    }
}
