/*
 * Holds the outcome of a ticket check as a serializable bean. The boxed fields start as null, and
 * each setter fills one of them. isNotNull reports whether every required field is present before
 * the result is used.
 */
package com.alrato.changdu.core.model;

import java.io.Serializable;

public class CheckTicketResult implements Serializable{

    /**
     * The numeric fields are boxed so that an unset value stays null, which isNotNull relies on.
     * Their setters take a primitive int, so once a field is set it cannot be put back to null
     * through its setter.
     */
    private Integer resultCode;
    private String upStationName;
    private String downStationName;
    private Integer direction;
    private String date;
    private Integer count;
    private Integer price;
    private Integer type;
    private String orderNo;
    private String cardNo;

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getUpStationName() {
        return upStationName;
    }

    public void setUpStationName(String upStationName) {
        this.upStationName = upStationName;
    }

    public String getDownStationName() {
        return downStationName;
    }

    public void setDownStationName(String downStationName) {
        this.downStationName = downStationName;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public Integer getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * Returns false at the first missing required field: a null or empty string for orderNo,
     * either station name or date, or null for any numeric field. cardNo is not checked, so a
     * result without a card number can still return true. Example: if every field is set but
     * orderNo is an empty string, the method returns false.
     */
    public boolean isNotNull() {
        if (orderNo == null || orderNo.equals("")) return false;
        if (resultCode == null) return false;
        if (upStationName == null || upStationName.equals("")) return false;
        if (downStationName == null || downStationName.equals("")) return false;
        if (direction == null) return false;
        if (date == null || date.equals("")) return false;
        if (count == null) return false;
        if (price == null) return false;
        if (type == null) return false;

        return true;
    }
}
