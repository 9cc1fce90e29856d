package com.alrato.changdu.core.model;

/**
 * One trade of the edge server's trade list (edge message 0002), read with Gson: the field
 * names are the JSON keys.
 */
public class TradeRecord {
    private String busNo;
    private String cardNo;
    private String cardTypeName;
    private String termNo;
    private int transAmount;
    private String transDateTime;
    private String transType;

    public String getBusNo() {
        return busNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public String getTermNo() {
        return termNo;
    }

    public int getTransAmount() {
        return transAmount;
    }

    public String getTransDateTime() {
        return transDateTime;
    }

    public String getTransType() {
        return transType;
    }
}
