package com.alrato.changdu.core.model.record;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One bus line of the downloaded line list. The 10-digit line code is the key that stations
 * refer to (column lineId_code of table_station).
 */
@DatabaseTable(tableName = "table_bus_line")
public class BusLineInfo implements Serializable {

    @DatabaseField(id = true, columnName = "code")
    private String code;

    @DatabaseField(columnName = "name")
    private String name;

    //列表中是否选中
    @DatabaseField(columnName = "check")
    private boolean check;

    public BusLineInfo() {
    }

    public BusLineInfo(String code, String name, boolean check) {
        this.code = code;
        this.name = name;
        this.check = check;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
