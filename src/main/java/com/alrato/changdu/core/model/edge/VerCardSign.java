/*
 * Carries one card sign record as six String fields: operator number, sign time, card number, csn,
 * batch number and sign flag. An instance is either built empty and filled field by field through
 * the setters, as VerCardSignAdapter does while reading JSON, or filled at once through the
 * six-argument constructor. toString renders the fields as name='value' pairs for logging.
 */
package com.alrato.changdu.core.model.edge;

public class VerCardSign {

    private String operNo;
    private String signDatetime; // 交易时间
    private String cardNo;
    private String csn;
    private String batchNo;
    private String signFlag;

    /**
     * Leaves every field null; VerCardSignAdapter starts from this and sets only the keys found in
     * the JSON.
     */
    public VerCardSign() {
    }

    /**
     * Arguments follow the declared field order, so swapping two adjacent String arguments still
     * compiles but stores the values in the wrong fields.
     */
    public VerCardSign(String operNo, String signDatetime, String cardNo, String csn, String batchNo, String signFlag) {
        this.operNo = operNo;
        this.signDatetime = signDatetime;
        this.cardNo = cardNo;
        this.csn = csn;
        this.batchNo = batchNo;
        this.signFlag = signFlag;
    }

    public String getOperNo() {
        return operNo;
    }

    public void setOperNo(String operNo) {
        this.operNo = operNo;
    }

    public String getSignDatetime() {
        return signDatetime;
    }

    public void setSignDatetime(String signDatetime) {
        this.signDatetime = signDatetime;
    }

    public String getCardNo() {
        return cardNo;
    }

    @Override
    public String toString() {
        // The text has no class name or braces, for example operNo='7', signDatetime='null', and
        // so on.
        return "operNo='" + operNo + '\'' +
                ", signDatetime='" + signDatetime + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", csn='" + csn + '\'' +
                ", batchNo='" + batchNo + '\'' +
                ", signFlag='" + signFlag + '\''
                ;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSignFlag() {
        return signFlag;
    }

    public void setSignFlag(String signFlag) {
        this.signFlag = signFlag;
    }


}
