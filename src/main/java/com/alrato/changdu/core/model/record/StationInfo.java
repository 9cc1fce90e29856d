/*
 * Station row that ORMLite stores in table_station and that can also be handed between screens as
 * a Parcelable. writeToParcel writes the seven fields in a fixed order, and the Parcel constructor
 * reads them back in that same order, carrying the owning line as a serialized BusLineInfo.
 */
package com.alrato.changdu.core.model.record;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One station of a line's station file. direction 0 is up, 1 down; index is the station's
 * number in that direction. lineId is stored as the line code (column lineId_code).
 */
@DatabaseTable(tableName = "table_station")
public class StationInfo implements Parcelable {

    /**
     * Marked generatedId, so the database assigns the key when a row is created; setId only
     * changes the in-memory value.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "index")
    private int index;

    @DatabaseField(columnName = "direction")
    private int direction;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    /**
     * Foreign reference by the line's code rather than by a numeric key: the column lineId_code
     * holds only the code value of the BusLineInfo.
     */
    @DatabaseField(foreign = true, foreignColumnName = "code", columnName = "lineId_code")
    private BusLineInfo lineId;

    public StationInfo() {
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLineId(BusLineInfo lineId) {
        this.lineId = lineId;
    }

    /**
     * Reads must follow writeToParcel field for field; adding or reordering a field in one method
     * without the other shifts every later value.
     */
    protected StationInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        index = in.readInt();
        direction = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        lineId = (BusLineInfo) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(index);
        dest.writeInt(direction);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // BusLineInfo goes in as a Serializable, so the whole line object, with its code, name and
        // check flag, is copied into the parcel.
        dest.writeSerializable(lineId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StationInfo> CREATOR = new Creator<StationInfo>() {
        @Override
        public StationInfo createFromParcel(Parcel in) {
            return new StationInfo(in);
        }

        @Override
        public StationInfo[] newArray(int size) {
            return new StationInfo[size];
        }
    };
}
