/*
 * Holds one payment record's fields. PayCodeAdapter fills it through the no-argument constructor
 * and the setters, and EdgeComputAdapter reads it back through the getters.
 */
package com.alrato.changdu.core.model.edge;

public class PayCode {

  private String ref1;
  private String ref2;
  /**
   * An int, so it stays 0 when the JSON omits transAmount, and it is written as a JSON number.
   */
  private int transAmount;
  private String batchNo;
  private String operNo;
  private String storageNo;
  private String status ;
  private String ticketNum;

    public String getStatus() {
        return status;
    }

    public String getTicketNum() {
        return ticketNum;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Arguments follow this order: ref1, ref2, transAmount, batchNo, operNo, storageNo, status,
     * ticketNum. Swapping two of the String arguments still compiles, so a swap goes unnoticed.
     */
    public PayCode(String ref1, String ref2, int transAmount, String batchNo, String operNo, String storageNo,String status,String ticketNum) {
        this.ref1 = ref1;
        this.ref2 = ref2;
        this.transAmount = transAmount;
        this.batchNo = batchNo;
        this.operNo = operNo;
        this.storageNo = storageNo;
        this.status=status;
        this.ticketNum=ticketNum;
    }
    /**
     * Used by PayCodeAdapter.read, which sets only the keys present in the JSON.
     */
    public  PayCode (){}
  public String getStorageNo() {
    return storageNo;
  }

  public void setStorageNo(String storageNo) {
    this.storageNo = storageNo;
  }

  public void setRef1(String ref1) {
    this.ref1 = ref1;
  }

  public void setRef2(String ref2) {
    this.ref2 = ref2;
  }

  public void setTransAmount(int transAmount) {
    this.transAmount = transAmount;
  }

  public void setBatchNo(String batchNo) {
    this.batchNo = batchNo;
  }

  public void setOperNo(String operNo) {
    this.operNo = operNo;
  }

  public String getRef1() {
    return ref1;
  }

  public String getRef2() {
    return ref2;
  }

  public int getTransAmount() {
    return transAmount;
  }

  public String getBatchNo() {
    return batchNo;
  }

  public String getOperNo() {
    return operNo;
  }



}
