/*
 * Holds one log entry of a card as plain values that are filled through setters and read back
 * through getters. Nothing is parsed or checked here.
 */
package com.alrato.changdu.core.model;

/**
 * One entry of a CPU card's transaction log as shown in the card record list.
 */
public class CardRecord {
    private String cardNo;
    /**
     * Kept as text exactly as set.
     */
    private String count;
    private String limitMoney;
    /**
     * Kept as text exactly as set, with no formatting or conversion here.
     */
    private String dealMoney;
    /**
     * The only numeric field, taken as given with no range check.
     */
    private int dealType;
    private String terminalNo;
    /**
     * Date and time are kept as two separate strings, so a reader that wants the full moment has
     * to join them itself.
     */
    private String date;
    private String time;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setLimitMoney(String limitMoney) {
        this.limitMoney = limitMoney;
    }

    public String getDealMoney() {
        return dealMoney;
    }

    public void setDealMoney(String dealMoney) {
        this.dealMoney = dealMoney;
    }

    public int getDealType() {
        return dealType;
    }

    public void setDealType(int dealType) {
        this.dealType = dealType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
