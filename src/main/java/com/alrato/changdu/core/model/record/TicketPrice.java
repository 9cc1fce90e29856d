/*
 * Holds the fare data for one line: price mode, line code, direction, boarding and alighting
 * stops, a unit number, a fare table for each direction, minimum and maximum fares, and a discount
 * map. It implements Parcelable so it can be passed between Android components. The Parcel
 * constructor and writeToParcel handle only priceMode, lineCode, direction, getOn and getOff, in
 * that order. An object rebuilt from a parcel therefore has null unitNum, null fare tables, a null
 * discount map and prices of 0.
 */
package com.alrato.changdu.core.model.record;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

@DatabaseTable(tableName = "t_ticket_price")
public class TicketPrice implements Parcelable {


    /**
     * 票价类型
     */
    private int priceMode;
    /**
     * 线路号
     */
    private String lineCode;
    /**
     * 方向
     */
    private int direction;
    /**
     * 上车站点
     */
    private int getOn;
    /**
     * 下车站点
     */
    private int getOff;
    /**
     * 单价
     */
    private Integer unitNum;
    /**
     * 正向票价表
     */
    private float[][] upPrice;
    /**
     * 反向票价表
     */
    private float[][] downPrice;
    /**
     * 最低票价
     */
    private float minPrice;
    /**
     * 正向最大票价
     */
    private float maxPriceUp;
    /**
     * 反向最大票价
     */
    private float maxPriceDown;
    /**
     * 折扣表
     */
    private HashMap<String, String> discountMap;

    /**
     * Leaves every reference field null and every number at 0 until the setters run.
     */
    public TicketPrice() {
    }

    /**
     * Reads by position and must mirror writeToParcel field for field. A new parcelled field must
     * be added to both at the same place.
     */
    protected TicketPrice(Parcel in) {
        priceMode = in.readInt();
        lineCode = in.readString();
        direction = in.readInt();
        getOn = in.readInt();
        getOff = in.readInt();
    }

    /**
     * Android finds this public static field by name when it unparcels a TicketPrice.
     */
    public static final Creator<TicketPrice> CREATOR = new Creator<TicketPrice>() {
        @Override
        public TicketPrice createFromParcel(Parcel in) {
            return new TicketPrice(in);
        }

        @Override
        public TicketPrice[] newArray(int size) {
            return new TicketPrice[size];
        }
    };

    public int getPriceMode() {
        return priceMode;
    }

    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }

    /**
     * unitNum is a boxed Integer that is null until set, so this can return null, and unboxing
     * that into an int throws NullPointerException.
     */
    public Integer getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(Integer unitNum) {
        this.unitNum = unitNum;
    }

    public float getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(float minPrice) {
        this.minPrice = minPrice;
    }

    public float getMaxPriceUp() {
        return maxPriceUp;
    }

    public void setMaxPriceUp(float maxPriceUp) {
        this.maxPriceUp = maxPriceUp;
    }

    public float getMaxPriceDown() {
        return maxPriceDown;
    }

    public void setMaxPriceDown(float maxPriceDown) {
        this.maxPriceDown = maxPriceDown;
    }

    /**
     * Returns the stored map itself, so entries a caller adds or removes change this object.
     */
    public HashMap<String, String> getDiscountMap() {
        return discountMap;
    }

    public void setDiscountMap(HashMap<String, String> discountMap) {
        this.discountMap = discountMap;
    }

    /**
     * Returns "" instead of null, so callers can compare or concatenate without a null check. The
     * field itself can still hold null, and writeToParcel passes that null on. readString then
     * returns null, and this getter again turns it into "".
     */
    public String getLineCode() {
        if (null == lineCode)
            return "";
        return lineCode;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getGetOn() {
        return getOn;
    }

    public void setGetOn(int getOn) {
        this.getOn = getOn;
    }

    public int getGetOff() {
        return getOff;
    }

    public void setGetOff(int getOff) {
        this.getOff = getOff;
    }

    /**
     * Hands out the stored array itself, not a copy, so a caller writing into it changes this
     * object's fare table. The same holds for getDownPrice.
     */
    public float[][] getUpPrice() {
        return upPrice;
    }

    public void setUpPrice(float[][] upPrice) {
        this.upPrice = upPrice;
    }

    public float[][] getDownPrice() {
        return downPrice;
    }

    public void setDownPrice(float[][] downPrice) {
        this.downPrice = downPrice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in TicketPrice(Parcel): priceMode,
        // lineCode, direction, getOn, getOff.
        dest.writeInt(priceMode);
        dest.writeString(lineCode);
        dest.writeInt(direction);
        dest.writeInt(getOn);
        dest.writeInt(getOff);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }
}
