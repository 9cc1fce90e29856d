/*
 * Holds one ISO 8583 message as separate byte arrays that Iso8385Util packs from and unpacks into,
 * plus the status code those calls set. Each field starts as a zero-filled array, which the packer
 * treats as absent. A fresh object therefore packs only field 64, and packing fails with code 1
 * until the message type holds four ASCII digits. Getters return the stored array itself and
 * setters store the reference they are given. Writing into a returned array changes the message,
 * and an array passed in stays shared with the caller.
 */
package com.alrato.iso8583.entity;

import com.alrato.iso8583.DataProUtil;

import java.util.Arrays;

public class ST_ISO8583 {
	/**
	 * These constants are private, so they only set the sizes of this class's default arrays; the
	 * sizes on the wire come from the packer's own table.
	 */
	private static  final int LEN_MSG_CODE =4;      /*4	//4字节，消息类型*/
	private static  final int LEN_BITMAP =8;      /*8	//位元表（位图）*/
	private static  final int LEN_PAN =20;		    /*20	//主帐号*/
	private static  final int  LEN_PROC_CODE =6;	 /*6	//交易处理码*/
	private static  final int	LEN_TRAN_AMT =12;	   /*12	//交易金额*/
	private static  final int LEN_STAN =6;		    /*6	//系统流、系统追踪号*/
	private static  final int LEN_LOCAL_TIME =6;	 /*6	//交易传输时间*/
	private static  final int LEN_LOCAL_DATE =8;	 /*8	//本地交易日期*/
	private static  final int LEN_EXP_DATE =4;	   /*4	//有效期*/
	private static  final int LEN_SETTLE_DATE =4;	 /*4	//清算日期*/
	private static  final int LEN_EXT_AMOUNT =30;   /*30	//附加金额*/
	private static  final int LEN_ENTRY_MODE =3;	 /*3	//交易服务点输入方式*/
	private static  final int	LEN_PAN_SEQ_NO =3;	   /*3	//卡顺序号*/
	private static  final int LEN_NII =3;		    /*3	//网络国际标识*/
	private static  final int LEN_COND_CODE =2;	 /*2	//服务点条件码*/
	private static  final int	LEN_PIN_CODE =2;	   /*2	//密码支持信息*/
	private static  final int LEN_TRACK1 =76;	     /*76	//磁道1信息*/
	private static  final int LEN_TRACK2 =50;	    /*50	//磁道2信息*/
	private static  final int LEN_RRN =12;	     /*12	//系统参考号*/
	private static  final int	LEN_AUTH_CODE =6;	  /*6	//授权码*/
	private static  final int LEN_RSP_CODE =2;	  /*2	//交易响应码 */
	private static  final int LEN_TERM_ID =8;		/*8	//受卡方终端标识码*/
	private static  final int LEN_MERCHANT_ID =15;	/*15	//受卡方标识码*/
	private static  final int	LEN_FIELD48 =4096;	/*附加数据*/
	private static  final int	LEN_PIN_DATA =8;		/*8	//个人标识码数据*/
	private static  final int LEN_TDK_INFO =16;	 /*16;	//TDK加密的信息*/
	private static  final int LEN_SECU_INFO =16;	/*16	//安全控制信息*/
	private static  final int	LEN_ADDL_RSP =25;	/*25	//附加响应数据*/
	private static  final int LEN_FIELD55 =255;	 /*255	//IC卡交易数据*/
	private static  final int LEN_TRACK3 =120;	/*120	//磁道3信息*/
	private static  final int	LEN_ACQ_CODE =11;	/*11	//受理方识别码*/
	private static  final int LEN_INVOICE_NO =6;	/*6	//原发票号*/
	private static  final int LEN_FIELD60 =255;	/*255	//自定义域60 extendinfo*/
	private static  final int	LEN_FIELD61 =29;	/*29	//自定义域61	origin_info*/

	private static  final int LEN_FIELD62 =100;	/*100	//自定义域62	追加交易信息*/
	private static  final int LEN_FIELD63 =90;	/*90	//自定义域63	*/
	private static  final int LEN_FIELD63_1 =70;	/*70	//自定义域63	*/
	private static  final int LEN_FIELD64 =8;	/*8	//MAC8个字节*/
	private static  final int LEN_DCC_RATE =8;	/*8	//dcc交易参考汇率*/
	private static  final int LEN_CURCY_CODE =3;	/*3	//货币代码*/

    /**
     * This returns 8, which is the only MAC length the packer sends as given.
     */
    public static int getLenField64() {
        return LEN_FIELD64;
    }

    /**
     * This stays at -1 until a pack or unpack call stores 0 or a failure code. It is also public,
     * so it can be read or set directly.
     */
    public int isSuccessed=-1;
    public  int getIsSuccessed() {
        return isSuccessed;
    }

    public  void setIsSuccessed(int isSuccessed) {
        this.isSuccessed = isSuccessed;
    }

    //消息类型
    private byte[] szMsgCode=new byte[LEN_MSG_CODE];
    /**
     * Packing requires exactly four ASCII digits here; for example, {'0','2','0','0'} is sent as
     * 0x02 0x00.
     */
    public byte[] getSzMsgCode() {
        return szMsgCode;
    }

    public void setSzMsgCode(byte[] szMsgCode) {
        this.szMsgCode = szMsgCode;
    }

    //位图，16字节
    private byte[] sBitMap=new byte[16];
    /**
     * The packer builds its own bitmap from the fields and does not read this array. Unpacking
     * replaces it with the received bitmap of 8 or 16 bytes.
     */
    public byte[] getsBitMap() {
        return sBitMap;
    }

    public void setsBitMap(byte[] sBitMap) {
        this.sBitMap = sBitMap;
    }

    //主帐号
    private byte[] szPan=new byte[LEN_PAN];
    /**
     * This array is sent with a 1-byte BCD count of its full length, for example 0x16 for 16
     * bytes, and is rejected above 99 bytes.
     */
    public byte[] getSzPan() {
        return szPan;
    }

    public void setSzPan(byte[] szPan) {
        this.szPan = szPan;
    }

    //交易处理码
    private byte[] szProcCode=new byte[LEN_PROC_CODE];
    /**
     * Numeric fields must hold ASCII digits only, so a default array with only some of its bytes
     * written fails packing, because the remaining zero bytes are not digits.
     */
    public byte[] getSzProcCode() {
        return szProcCode;
    }

    public void setSzProcCode(byte[] szProcCode) {
        this.szProcCode = szProcCode;
    }

    //交易金额
    private byte[] szTranAmt=new byte[LEN_TRAN_AMT];
    /**
     * Up to 12 digits are sent as 6 BCD bytes. A shorter value is left-padded with '0', so "100"
     * becomes 00 00 00 00 01 00.
     */
    public byte[] getSzTranAmt() {
        return szTranAmt;
    }

    public void setSzTranAmt(byte[] szTranAmt) {
        this.szTranAmt = szTranAmt;
    }

    //系统追踪号
    private byte[] szSTAN=new byte[LEN_STAN];
    public byte[] getSzSTAN() {
        return szSTAN;
    }

    public void setSzSTAN(byte[] szSTAN) {
        this.szSTAN = szSTAN;
    }

    //交易传输时间
    private byte[] szLocalTime=new byte[LEN_LOCAL_TIME];
    public byte[] getSzLocalTime() {
        return szLocalTime;
    }

    public void setSzLocalTime(byte[] szLocalTime) {
        this.szLocalTime = szLocalTime;
    }

    //本地交易日期
    private byte[] szLocalDate=new byte[LEN_LOCAL_DATE];
    /**
     * Eight digits are packed into 4 BCD bytes.
     */
    public byte[] getSzLocalDate() {
        return szLocalDate;
    }

    public void setSzLocalDate(byte[] szLocalDate) {
        this.szLocalDate = szLocalDate;
    }

    //交易服务点输入方式
    private byte[] szEntryMode=new byte[LEN_ENTRY_MODE];
    /**
     * Three digits occupy 2 bytes and gain a leading zero nibble: "021" is sent as 0x00 0x21.
     */
    public byte[] getSzEntryMode() {
        return szEntryMode;
    }

    public void setSzEntryMode(byte[] szEntryMode) {
        this.szEntryMode = szEntryMode;
    }

    //服务点条件码
    private byte[] szCondCode=new byte[LEN_COND_CODE];
    public byte[] getSzCondCode() {
        return szCondCode;
    }

    public void setSzCondCode(byte[] szCondCode) {
        this.szCondCode = szCondCode;
    }


    //系统参考号
    private byte[] szRRN=new byte[LEN_RRN];
    /**
     * This is sent as exactly 12 ASCII bytes: a shorter value is space-padded and a longer one is
     * cut.
     */
    public byte[] getSzRRN() {
        return szRRN;
    }

    public void setSzRRN(byte[] szRRN) {
        this.szRRN = szRRN;
    }

    //交易响应码
    private byte[] szRspCode=new byte[LEN_RSP_CODE];
    public byte[] getSzRspCode() {
        return szRspCode;
    }

    public void setSzRspCode(byte[] szRspCode) {
        this.szRspCode = szRspCode;
    }

    //受卡方终端标识码
    private byte[] szTermID=new byte[LEN_TERM_ID];
    public byte[] getSzTermID() {
        return szTermID;
    }

    public void setSzTermID(byte[] szTermID) {
        this.szTermID = szTermID;
    }

    //受卡方标识码
    private byte[] szMerchantID=new byte[LEN_MERCHANT_ID];
    public byte[] getSzMerchantID() {
        return szMerchantID;
    }

    public void setSzMerchantID(byte[] szMerchantID) {
        this.szMerchantID = szMerchantID;
    }

    //自定义域48，附加数据
    private byte[] sField48=new byte[LEN_FIELD48];
    /**
     * The length prefix counts the whole array. The 4096-byte default, once it has any non-zero
     * byte, is sent in full, which already exceeds the packer's 4096-byte frame limit.
     */
    public byte[] getsField48() {
        return sField48;
    }

    public void setsField48(byte[] sField48) {
        this.sField48 = sField48;
    }

    //个人标识码数据
    private byte[] sPINData=new byte[LEN_PIN_DATA];
    /**
     * These bytes are sent as they are; an array longer than 8 bytes fails packing with code 52.
     */
    public byte[] getsPINData() {
        return sPINData;
    }

    public void setsPINData(byte[] sPINData) {
        this.sPINData = sPINData;
    }

    //自定义域60
    private byte[] szField60=new byte[LEN_FIELD60];
    public byte[] getSzField60() {
        return szField60;
    }

    public void setSzField60(byte[] szField60) {
        this.szField60 = szField60;
    }

    //自定义域61
    private byte[] szField61=new byte[LEN_FIELD61];
    public byte[] getSzField61() {
        return szField61;
    }

    public void setSzField61(byte[] szField61) {
        this.szField61 = szField61;
    }


    //自定义域63
    private byte[] sField63=new byte[LEN_FIELD63];
    /**
     * Field 63 is reached through the default branches of the packer's get and set.
     */
    public byte[] getsField63() {
        return sField63;
    }

    public void setsField63(byte[] sField63) {
        this.sField63 = sField63;
    }


    private byte[] sField55=new byte[LEN_FIELD55];
    /**
     * Zero bytes are still counted: a default 255-byte array with one non-zero byte is sent in
     * full, with the prefix 0x02 0x55.
     */
    public byte[] getsField55() {
        return sField55;
    }

    public void setsField55(byte[] sField55) {
        this.sField55 = sField55;
    }

    private byte[] sMac=new byte[8];
    /**
     * The packer and unpacker use sField64, not this array.
     */
    public byte[] getsMac() {
        return sMac;
    }

    public void setsMac(byte[] sMac) {
        this.sMac = sMac;
    }


    @Override
    public String toString() {
        // Each field is printed as spaced hex, and a null or empty field shows as null. sMac is
        // printed as signed decimal values instead.
        return "ST_ISO8583{" +
                "isSuccessed=" + isSuccessed +
                ", szMsgCode=" + DataProUtil.bytesToHexString(szMsgCode) +
                ", sBitMap=" +  DataProUtil.bytesToHexString(sBitMap) +
                ", szPan=" +  DataProUtil.bytesToHexString( szPan) +
                ", szProcCode=" +  DataProUtil.bytesToHexString(szProcCode) +
                ", szTranAmt=" +  DataProUtil.bytesToHexString(szTranAmt) +
                ", szSTAN=" +  DataProUtil.bytesToHexString(szSTAN) +
                ", szLocalTime=" +  DataProUtil.bytesToHexString(szLocalTime) +
                ", szLocalDate=" +  DataProUtil.bytesToHexString(szLocalDate) +
                ", szEntryMode=" +  DataProUtil.bytesToHexString(szEntryMode) +
                ", szCondCode=" +  DataProUtil.bytesToHexString(szCondCode) +
                ", szRRN=" +  DataProUtil.bytesToHexString(szRRN) +
                ", szRspCode=" + DataProUtil.bytesToHexString( szRspCode) +
                ", szTermID=" +  DataProUtil.bytesToHexString(szTermID) +
                ", szMerchantID=" + DataProUtil.bytesToHexString(szMerchantID) +
                ", sField48=" +  DataProUtil.bytesToHexString(sField48) +
                ", sField55=" +  DataProUtil.bytesToHexString(sField55) +
                ", sPINData=" +  DataProUtil.bytesToHexString(sPINData) +
                ", szField60=" +  DataProUtil.bytesToHexString(szField60) +
                ", szField61=" +  DataProUtil.bytesToHexString(szField61) +
                ", sField63=" +DataProUtil.bytesToHexString(sField63) +
                ", sMac=" + Arrays.toString(sMac) +
                '}';
    }

    /**
     * This is sent as given only when it is exactly 8 bytes, and eight zero bytes are sent
     * otherwise. Unpacking stores the received 8 bytes here.
     */
    private byte[] sField64=new byte[LEN_FIELD64];

    public void setsField64(byte[] sField64) {
        this.sField64 = sField64;
    }

    public byte[] getsField64() {
        return sField64;
    }
}
