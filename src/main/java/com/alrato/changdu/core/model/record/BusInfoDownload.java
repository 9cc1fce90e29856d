/*
 * Describes one bus entry: bus number, short number and name, plus two int counters, curSize and
 * totalSize. ORMLite maps each annotated field to a column of the bus_info table. Android's
 * Parcelable support lets the same object be passed between components. The Parcel constructor and
 * writeToParcel must handle the five fields in one fixed order, the two ints first and then the
 * three strings. CREATOR is what the platform calls to rebuild an object from that stream.
 */
package com.alrato.changdu.core.model.record;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The annotation reads the table name from TABLE_NAME, so the name is kept in that one constant.
 */
@DatabaseTable(tableName = BusInfoDownload.TABLE_NAME)
public class BusInfoDownload implements Parcelable {
    public static final String TABLE_NAME = "bus_info";
    @DatabaseField(columnName = "curSize")
    private int curSize;
    @DatabaseField(columnName = "totalSize")
    private int totalSize;
    @DatabaseField(columnName = "busNo")
    private String busNo;
    @DatabaseField(columnName = "busShortNo")
    private String busShortNo;
    @DatabaseField(columnName = "busName")
    private String busName;

    /**
     * ORMLite creates row objects through a no-argument constructor before it sets their fields,
     * so this constructor must stay.
     */
    public BusInfoDownload() {
    }

    /**
     * Values are read strictly by position, not by name: curSize, totalSize, busNo, busShortNo,
     * busName. A new field needs its read and its write inserted at the same position, or every
     * later value shifts into the wrong field.
     */
    protected BusInfoDownload(Parcel in) {
        curSize = in.readInt();
        totalSize = in.readInt();
        busNo = in.readString();
        busShortNo = in.readString();
        busName = in.readString();
    }

    /**
     * Android looks up this public static field by name when unparcelling. newArray lets the
     * platform allocate correctly typed arrays.
     */
    public static final Creator<BusInfoDownload> CREATOR = new Creator<BusInfoDownload>() {
        @Override
        public BusInfoDownload createFromParcel(Parcel in) {
            return new BusInfoDownload(in);
        }

        @Override
        public BusInfoDownload[] newArray(int size) {
            return new BusInfoDownload[size];
        }
    };

    public int getCurSize() {
        return curSize;
    }

    public void setCurSize(int curSize) {
        this.curSize = curSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public String getBusNo() {
        return busNo;
    }

    public void setBusNo(String busNo) {
        this.busNo = busNo;
    }

    public String getBusShortNo() {
        return busShortNo;
    }

    public void setBusShortNo(String busShortNo) {
        this.busShortNo = busShortNo;
    }

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    @Override
    public String toString() {
        return "BusInfoDownload{" +
                "curSize=" + curSize +
                ", totalSize=" + totalSize +
                ", busNo='" + busNo + '\'' +
                ", busShortNo='" + busShortNo + '\'' +
                ", busName='" + busName + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as read in BusInfoDownload(Parcel)
        dest.writeInt(curSize);
        dest.writeInt(totalSize);
        dest.writeString(busNo);
        dest.writeString(busShortNo);
        dest.writeString(busName);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }
}
