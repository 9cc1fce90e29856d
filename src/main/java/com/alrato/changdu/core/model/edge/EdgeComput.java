/*
 * Holds one edge message: a messageType string and a nested object that carries card, bus, check,
 * terminal and date-time strings, two int counters, and optional VerCardSign and PayCode parts.
 * EdgeComputAdapter fills it from JSON through the setters and reads its parts back through the
 * getters when writing. Every field is mutable and unchecked, so values are whatever the JSON or
 * the caller supplied.
 */
package com.alrato.changdu.core.model.edge;

public class EdgeComput implements EdgeInterface {

  /**
   * Written first by EdgeComputAdapter, and set from a string on read.
   */
  private String messageType;
  /**
   * Null until setObject is called. EdgeComputAdapter.write dereferences it, so it must be set
   * before writing, and read leaves it null when the JSON has no object key.
   */
  private object object;




  @Override
public String toString() {
    return "EdgeComput{" +
            "messageType='" + messageType + '\'' +
            ", object=" + object +
            '}';
  }

  public String getMessageType() {
    return messageType;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public object getObject() {
    return object;
  }

  public void setObject(object object) {
    this.object = object;
  }

  /**
   * Static, so EdgeComputAdapter can create it with new EdgeComput.object() without an EdgeComput
   * instance. Its string fields stay null and its int fields stay 0 for any key the JSON omits.
   */
  public static class object {
       private String busVer  ;
       private String cardNo  ;
       private String busNo  ;
       private String checkTransType  ;
       private String checkBusNo  ;
       private String checkCardNo  ;
       private String checkDateTime  ;
       private String checkOperNo  ;
       private String checkStatus  ;
       private String termNo  ;
       private String transDateTime  ;
       /**
        * On read these two come from their own adapters. On write EdgeComputAdapter emits only
        * these two parts, flattening their fields into the object, and none of the plain fields
        * around them is written.
        */
       private VerCardSign verCardSign;
       private PayCode payCode;
       private  String   beginDateTime  ;
       private  String   endDateTime  ;
       /**
        * alreadySize and expSize are read with nextInt, so a non-integer value fails the read. A
        * value of 0 can mean either zero or absent.
        */
       private int alreadySize  ;
       private int expSize ;

     /**
      * Builds a log string from the fields; verCardSign appears as its own toString text, with no
      * label.
      */
     @Override
    public String toString() {
        return "object{" +
                "busVer='" + busVer + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", busNo='" + busNo + '\'' +
                ", checkTransType='" + checkTransType + '\'' +
                ", checkBusNo='" + checkBusNo + '\'' +
                ", checkCardNo='" + checkCardNo + '\'' +
                ", checkDateTime='" + checkDateTime + '\'' +
                ", checkOperNo='" + checkOperNo + '\'' +
                ", checkStatus='" + checkStatus + '\'' +
                ", termNo='" + termNo + '\'' +
                ", transDateTime='" + transDateTime + '\'' +
                ", " + verCardSign +
                ", beginDateTime='" + beginDateTime + '\'' +
                ", endDateTime='" + endDateTime + '\'' +
                ", alreadySize=" + alreadySize +
                ", expSize=" + expSize +
                '}';
    }

       public String getCheckBusNo() {
        return checkBusNo;
    }

    public void setCheckBusNo( String checkBusNo) {
        this.checkBusNo = checkBusNo;
    }

    public String getCheckTransType() {
        return checkTransType;
    }

    public void setCheckTransType(String checkTransType) {
        this.checkTransType = checkTransType;
    }

    public VerCardSign getVerCardSign() {
    return verCardSign;
  }

  public PayCode getPayCode() {
    return payCode;
  }

  public void setVerCardSign(VerCardSign verCardSign) {
    this.verCardSign = verCardSign;
  }

  public void setPayCode(PayCode payCode) {
    this.payCode = payCode;
  }

  public String getCheckCardNo() {
        return checkCardNo;
    }

    public void setCheckCardNo( String checkCardNo) {
        this.checkCardNo = checkCardNo;
    }

    public String getCheckDateTime() {
        return checkDateTime;
    }

    public void setCheckDateTime(String checkDateTime) {
        this.checkDateTime = checkDateTime;
    }

    public String getCheckOperNo() {
        return checkOperNo;
    }

    public void setCheckOperNo(String checkOperNo) {
        this.checkOperNo = checkOperNo;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getTermNo() {
        return termNo;
    }

    public void setTermNo(String termNo) {
        this.termNo = termNo;
    }

    public String getTransDateTime() {
        return transDateTime;
    }

    public void setTransDateTime(String transDateTime) {
        this.transDateTime = transDateTime;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo( String cardNo) {
        this.cardNo = cardNo;
    }

    public String getBusNo() {
        return busNo;
    }

    public void setBusNo(String busNo) {
        this.busNo = busNo;
    }

    public  String getBeginDateTime() {
        return beginDateTime;
    }

    public void setBeginDateTime( String beginDateTime) {
        this.beginDateTime = beginDateTime;
    }

    public  String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime( String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public int getAlreadySize() {
        return alreadySize;
    }

    public void setAlreadySize(int alreadySize) {
        this.alreadySize = alreadySize;
    }

    public int getExpSize() {
        return expSize;
    }

    public void setExpSize(int expSize) {
        this.expSize = expSize;
    }

    public String getBusVer() {
        return busVer;
    }

    public void setBusVer(String busVer) {
        this.busVer = busVer;
    }
}


}
