/*
 * Maps an error code row of the msg_file table: an int code, a message and a second code held as
 * the String mCode. ORMLite assigns id on insert.
 */
package com.alrato.changdu.core.model.record;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MsgErrorCode.TABLE_NAME)
public class MsgErrorCode {

    public static final String TABLE_NAME = "msg_file";
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "code")
    public int code;
    /**
     * The Java field is msg_error, but both the column and the toString label are msgError.
     */
    @DatabaseField(columnName = "msgError")
    public String msg_error;
    @DatabaseField(columnName = "mCode")
    public String mCode;

    @Override
    public String toString() {
        return "MsgErrorCode{" +
                "id=" + id +
                ", code=" + code +
                ", msgError='" + msg_error + '\'' +
                ", mCode='" + mCode + '\'' +
                '}';
    }
}
