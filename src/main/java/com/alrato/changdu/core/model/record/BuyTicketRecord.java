/*
 * Stores one ticket transaction as a row of the ticket_buy_record table through ORMLite. There are
 * no accessors, so callers read and write the public fields directly. Only id is private, and the
 * database fills it. Apart from id and the two booleans, every column is a String, including
 * amounts such as cardMoney, strPrice, basePrice and transAmount. Any arithmetic therefore has to
 * parse those strings first.
 */
package com.alrato.changdu.core.model.record;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 车票交易记录
 */
@DatabaseTable(tableName = BuyTicketRecord.TABLE_NAME)
public class BuyTicketRecord {
    public static final String TABLE_NAME = "ticket_buy_record";

    /**
     * generatedId makes ORMLite assign this value on insert and use it as the key for updates and
     * deletes. On a new object it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * columnName fixes each column's name apart from the Java field, so a field can be renamed
     * freely. Changing a columnName string, however, points at a different column in an existing
     * database.
     */
    @DatabaseField(columnName = "isNeedReUpload")
    public boolean isNeedReUpload;

    /**
     * Both booleans default to false on a new object until a caller sets them.
     */
    @DatabaseField(columnName = "jiSuanStatus")
    public boolean jiSuanStatus;
    @DatabaseField(columnName = "cardNo")
    public String cardNo;// 卡号
    @DatabaseField(columnName = "cardMoney")
    public String cardMoney;// 卡内金额
    @DatabaseField(columnName = "stationNo")
    public String stationNo;
    @DatabaseField(columnName = "lineNo")
    public String lineNo;
    @DatabaseField(columnName = "direction")
    public String direction;
    @DatabaseField(columnName = "stationVersion")
    public String stationVersion;
    @DatabaseField(columnName = "priceVersion")
    public String priceVersion;
    @DatabaseField(columnName = "lineVersion")
    public String lineVersion;
    @DatabaseField(columnName = "deptNo")
    public String deptNo;
    @DatabaseField(columnName = "boardTime")
    public String boardTime;
    @DatabaseField(columnName = "transType")
    public String transType;
    @DatabaseField(columnName = "cardType")
    public String cardType;
    @DatabaseField(columnName = "transTime")
    public String transTime;
    @DatabaseField(columnName = "plateNo")
    public String plateNo;
    @DatabaseField(columnName = "termID")
    public String termID;
    @DatabaseField(columnName = "issuingCardID")
    public String issuingCardID;
    @DatabaseField(columnName = "strPrice")
    public String strPrice;
    @DatabaseField(columnName = "csn")
    public String csn;
    @DatabaseField(columnName = "cardVer")
    public String cardVer;
    @DatabaseField(columnName = "cardChildType")
    public String cardChildType;
    @DatabaseField(columnName = "cardValidDate")
    public String cardValidDate;
    @DatabaseField(columnName = "transAmount")
    public String transAmount;

    @DatabaseField(columnName = "tac")
    public String tac;
    @DatabaseField(columnName = "keyCenterCount")
    public String keyCenterCount;
    @DatabaseField(columnName = "managerId")
    public String managerId;   //管理卡逻辑卡号
    @DatabaseField(columnName = "basePrice")
    public String basePrice;//标准票价
    @DatabaseField(columnName = "moneyNum")
    public String moneyNum;   //池剩余资金量
    @DatabaseField(columnName = "serialNumber")
    public String serialNumber;  //流水号
    @DatabaseField(columnName = "orderNoKey") //订单密钥
    public String orderNoKey;
    @DatabaseField(columnName = "orderNo") //订单号
    public String orderNo;
    @DatabaseField(columnName = "qrCodeData") //二维码信息
    public String qrCodeData;
    /**
     * The column is boradFlag, spelled exactly as in the annotation, and any query on it must use
     * that string.
     */
    @DatabaseField(columnName = "boradFlag")
    public String boradFlag;//上下车标志
    @DatabaseField(columnName = "lineName")
    public String lineName;    //线路名称
    @DatabaseField(columnName = "stationUpName")
    public String stationUpName;    //上车站名称
    @DatabaseField(columnName = "stationDownName")
    public String stationDownName;    //下车站名称
    @DatabaseField(columnName = "stationCnt")
    public String stationCnt;   //站点个数
    @DatabaseField(columnName = "applyUseDate")
    public String applyUseDate; //启用日期
    @DatabaseField(columnName = "applyValidDate")
    public String applyValidDate; //有效日期
    @DatabaseField(columnName = "issueChannelCode")
    public String issueChannelCode;
    @DatabaseField(columnName = "batchNo")
    public String batchNo;      //中心批次号
    @DatabaseField(columnName = "boardLine")
    public String boardLine;    //上车线路编号
    @DatabaseField(columnName = "boardStationNo")
    public String boardStationNo;   //上车站点序号
    @DatabaseField(columnName = "cardIssueCode")
    public String cardIssueCode;    //发卡机构代码
}
