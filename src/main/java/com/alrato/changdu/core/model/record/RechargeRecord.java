/*
 * Persists one recharge transaction as a row of recharge_record through ORMLite. id is generated
 * by the database, and all other fields are public and read or written directly. Apart from id and
 * the jiSuanStatus boolean, every value is stored as a String, including balances, counts and
 * dates. Callers must parse numbers out of them.
 */
package com.alrato.changdu.core.model.record;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RechargeRecord.TABLE_NAME)
public class RechargeRecord {
    public static final String TABLE_NAME = "recharge_record";
    /**
     * ORMLite fills this on insert and uses it as the row key; a new object holds 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    //是否需要结算
    @DatabaseField(columnName = "jiSuanStatus")
    public boolean jiSuanStatus;
    //交易类型
    @DatabaseField(columnName = "tranType")
    public String tranType;

    //卡号
    @DatabaseField(columnName = "cardNo")
    public String cardNo;

    //产品序列号
    @DatabaseField(columnName = "csn")
    public String csn;

    //密钥中心编号
    @DatabaseField(columnName = "keyCenterId")
    public String keyCenterId;

    //密钥中心操作计数
    @DatabaseField(columnName = "keyCenterCount")
    public String keyCenterCount;

    //发卡机构代码
    @DatabaseField(columnName = "issuingCardID")
    public String issuingCardID;

    @DatabaseField(columnName = "managerId")
    public String managerId;

    /**
     * Each field's columnName string, not the Java name, is what the schema uses, so changing a
     * columnName moves the value to a different column.
     */
    @DatabaseField(columnName = "chooseFlag")
    public String chooseFlag;

    //集团公司凭证号
    @DatabaseField(columnName = "pingzhengHao")
    public String pingzhengHao;

    //充值后过期日期
    @DatabaseField(columnName = "endDate")
    public String endDate;

    //储值前金额
    @DatabaseField(columnName = "beforeBalance")
    public String beforeBalance;

    //交易计数
    @DatabaseField(columnName = "rhargeCount")
    public String rhargeCount;

    //卡类型
    @DatabaseField(columnName = "cardType")
    public String cardType;

    // PSAM
    @DatabaseField(columnName = "PSAM")
    public String PSAM;

    //交易日期时间
    @DatabaseField(columnName = "chargeDate")
    public String chargeDate;
    //TAC码
    @DatabaseField(columnName = "tac")
    public String tac;
    //充值其他信息
    @DatabaseField(columnName = "otherInfo")
    public String otherInfo;
    /**
     * Covers only the fields declared above it, with strings quoted and a null one printed as
     * 'null', for example tac='null'.
     */
    @Override
    public String toString() {
        return "RechargeRecord{" +
                "id=" + id +
                ", jiSuanStatus=" + jiSuanStatus +
                ", tranType='" + tranType + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", csn='" + csn + '\'' +
                ", keyCenterId='" + keyCenterId + '\'' +
                ", keyCenterCount='" + keyCenterCount + '\'' +
                ", managerId='" + managerId + '\'' +
                ", issuingCardID='" + issuingCardID + '\'' +
                ", chooseFlag='" + chooseFlag + '\'' +
                ", pingzhengHao='" + pingzhengHao + '\'' +
                ", endDate='" + endDate + '\'' +
                ", beforeBalance='" + beforeBalance + '\'' +
                ", rhargeCount='" + rhargeCount + '\'' +
                ", cardType='" + cardType + '\'' +
                ", PSAM='" + PSAM + '\'' +
                ", chargeDate='" + chargeDate + '\'' +
                ", tac='" + tac + '\'' +
                ", otherInfo='" + otherInfo + '\'' +
                '}';
    }


    /**
     * dot, printTitle, merchant, windows and cardTypeName are persisted like the other fields but
     * do not appear in toString output.
     */
    @DatabaseField(columnName = "dot")
    public String dot;
    /**
     * The field is printTitle, but the column is title, so a query on this value must use "title".
     */
    @DatabaseField(columnName = "title")
    public String printTitle;
    //门店号
    @DatabaseField(columnName = "merchant")
    public String merchant;
    //收银员窗口号
    @DatabaseField(columnName = "windows")
    public String windows;
    //卡类型名称
    @DatabaseField(columnName = "cardTypeName")
    public String cardTypeName;
}
