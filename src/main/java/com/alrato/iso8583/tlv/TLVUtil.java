/*
 * Converts between TLV objects and a length-prefixed byte layout: a two-byte big-endian total
 * length, then records each made of a two-byte tag, a one-byte length and the value bytes. The two
 * packTLVData methods write this layout from one TLV or from a list, and unPackTLVData reads it
 * back. The reader first walks the length bytes to check that the records exactly fill the
 * declared total, then builds the TLV objects. unPackTLVFileData reads a variant with one-byte
 * codes and UTF-8 text, labelling each code with bytesToHexStringWithSpace. Every parse failure,
 * index errors included, comes out as TLVException, and all state is local to each call.
 */
package com.alrato.iso8583.tlv;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV 工具
 */

public class TLVUtil {
    private static final String TAG = "TLVUtil";

    private static final int LEN_LEN = 1; //LEN length
    private static final int TAG_LEN = 2; //TAG length

    /**
     * Size of the scratch buffer the list packer fills before copying out; the combined encoded
     * records must fit in it.
     */
    private static final int TLV_DATA_TEMP = 300; //TLV join 临时占位

    /**
     * 打包多个 TLV 对象
     *
     * @return 首字节长度高字节，次字节长度低字节 + 有效 TLV byte[]
     */
    public static byte[] packTLVData(List<TLV> tlvList) {
        byte[] tlvDatabyte = new byte[TLV_DATA_TEMP];
        int tag_len_data_temp = 0;
        for (TLV tlv : tlvList) {
            // Each record takes 3 header bytes plus its value, so a 4-byte value gives 7.
            int value_len_temp = LEN_LEN + TAG_LEN + tlv.getLength();
            byte[] tlv_data_temp = new byte[value_len_temp];
            int tag = tlv.getTag();
            tlv_data_temp[0] = (byte) (tag >> 8); //tag 高字节
            tlv_data_temp[1] = (byte) tag;        //tag 低字节
            // Only the low eight bits of the length are written, so this field holds values 0 to
            // 255.
            tlv_data_temp[2] = (byte) tlv.getLength();  //len 低字节
            byte[] valueByte = tlv.getValue();
            System.arraycopy(valueByte, 0, tlv_data_temp, (TAG_LEN + LEN_LEN), tlv.getLength());
            System.arraycopy(tlv_data_temp, 0, tlvDatabyte, tag_len_data_temp, value_len_temp);
            // Running offset into the scratch buffer; after the loop it equals the total encoded
            // length written as the prefix.
            tag_len_data_temp = tag_len_data_temp + value_len_temp;
        }
        // An empty list yields just the two prefix bytes 00 00.
        byte[] tlvDataLen = new byte[2 + tag_len_data_temp];// 增加TLV 所占字节数
        //高字节在前
        tlvDataLen[0] = (byte) ((tag_len_data_temp >> 8) & 0xFF);
        tlvDataLen[1] = (byte) (tag_len_data_temp & 0xFF);
        System.arraycopy(tlvDatabyte, 0, tlvDataLen, 2, tag_len_data_temp);  //拷贝TLV 字节

        return tlvDataLen;
    }

    /**
     * 打包单个 TLV 对象
     *
     * @return 首字节长度高字节，次字节长度低字节 + 有效 TLV byte[]
     */
    public static byte[] packTLVData(TLV tlv) {
        // The prefix counts the tag and length bytes as well as the value, matching the list form
        // for one record: tag 0x1F01 with value AA BB packs as 00 05 1F 01 02 AA BB.
        int value_len_temp = LEN_LEN + TAG_LEN + tlv.getLength();
        byte[] tlvDataLen = new byte[2 + value_len_temp];// 增加TLV 所占字节数

        int tag = tlv.getTag();
        //高字节在前
        tlvDataLen[0] = (byte) ((value_len_temp >> 8) & 0xFF);
        tlvDataLen[1] = (byte) (value_len_temp & 0xFF);
        tlvDataLen[2] = (byte) (tag >> 8); //tag 高字节
        tlvDataLen[3] = (byte) tag;        //tag 低字节
        tlvDataLen[4] = (byte) tlv.getLength();  //len 低字节
        byte[] valueByte = tlv.getValue();
        System.arraycopy(valueByte, 0, tlvDataLen, 5, tlv.getLength());
        return tlvDataLen;
    }

    /**
     * Parses the packTLVData layout back into TLV objects in stream order; bytes after the
     * declared total are ignored, and any mismatch throws TLVException.
     */
    public static List<TLV> unPackTLVData(byte[] tlvData) throws TLVException {
        if (tlvData.length < 2) {
            Log.d(TAG, "TLV解析失败0");
            throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
        }
        // The masks stop sign extension of the signed bytes, so 0x01 0x2C reads as 300 rather than
        // a negative value.
        int TLVDataLenth = ((tlvData[0] << 8) & 0x0000ff00) | (tlvData[1] & 0x000000ff);
        Log.d(TAG, "TLVDataLenth:" + TLVDataLenth);
        // The declared total may be shorter than the remaining data but never longer.
        if (TLVDataLenth > tlvData.length - 2) {
            Log.d(TAG, "TLV解析失败0");
            throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
        }
        byte[] byteTlv = new byte[TLVDataLenth];
        System.arraycopy(tlvData, 2, byteTlv, 0, TLVDataLenth);

        int lenTemp = 0;
        //解析长度
        while (lenTemp < TLVDataLenth) {
            try {
                // Reading a length byte past the copied region throws
                // ArrayIndexOutOfBoundsException, which is turned into TLVException below.
                int len = byteTlv[TAG_LEN + lenTemp] & 0x000000ff;
                Log.d(TAG, "len:" + len);
                lenTemp += (TAG_LEN + LEN_LEN + len);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d(TAG, "TLV解析失败1");
                throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
            }
        }
        Log.d(TAG, "lenTemp:" + lenTemp);
        // The hops can overshoot when the last value runs past the total: total 4 with record 1F
        // 01 05 AA ends at 8, and this check rejects it.
        if (lenTemp != TLVDataLenth) {
            Log.d(TAG, "TLV解析失败2");
            throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
        }
        List<TLV> tlvList = new ArrayList<>();
        lenTemp = 0;
        // Second pass repeats the same walk, now joining the two tag bytes big-endian and copying
        // each value.
        while (lenTemp < TLVDataLenth) {
            try {
                int t = ((byteTlv[lenTemp] << 8) & 0x0000ff00) | (byteTlv[lenTemp + 1] & 0x000000ff);
                int len = byteTlv[TAG_LEN + lenTemp] & 0x000000ff;
                byte[] v = new byte[len];
                System.arraycopy(byteTlv, TAG_LEN + LEN_LEN + lenTemp, v, 0, len);
                lenTemp += (TAG_LEN + LEN_LEN + len);
                TLV tlv = new TLV(t, v);
                tlvList.add(tlv);
            } catch (Exception e) {
                Log.d(TAG, "TLV解析失败3");
                throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
            }
        }
        Log.d(TAG, "TLV解析成功");
        return tlvList;
    }

    /**
     * 解析 1 字节 code + 1 字节长度 + UTF-8 文本 的数据
     */
    public static List<TLVFile> unPackTLVFileData(byte[] tlvData) throws TLVException {
        // Uses the same prefix and bounds checks as unPackTLVData, but with no validation pass:
        // records are parsed directly and an overrun fails inside the loop.
        if (tlvData.length < 2) {
            Log.d(TAG, "TLV解析失败0");
            throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
        }
        int TLVDataLenth = ((tlvData[0] << 8) & 0x0000ff00) | (tlvData[1] & 0x000000ff);
        Log.d(TAG, "TLVDataLenth:" + TLVDataLenth);
        if (TLVDataLenth > tlvData.length - 2) {
            Log.d(TAG, "TLV解析失败0");
            throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
        }
        byte[] byteTlv = new byte[TLVDataLenth];
        System.arraycopy(tlvData, 2, byteTlv, 0, TLVDataLenth);
        List<TLVFile> tlvList = new ArrayList<>();
        int lenTemp = 0;
        while (lenTemp < TLVDataLenth) {
            try {
                // The code is one unsigned byte, so 0xFF gives 255; the same byte is also kept as
                // hex text such as "ff ".
                int t = byteTlv[lenTemp] & 0x000000ff;
                Log.d(TAG, "TLVFile == >code：" + t + "  lenTemp:" + lenTemp);
                String mCode = bytesToHexStringWithSpace(byteTlv[lenTemp]);
                Log.d(TAG, "TLVFile == >mCode ：" + mCode);
                int len = byteTlv[lenTemp + 1] & 0x000000ff;
                Log.d(TAG, "TLVFile == >len：" + len);
                byte[] v = new byte[len];
                // The value starts two bytes after the record start; copying past the declared
                // total throws and aborts the whole parse, so no partial list is returned.
                System.arraycopy(byteTlv, 1 + LEN_LEN + lenTemp, v, 0, len);
                Log.d(TAG, "TLVFile == >code：" + t + "  MSG: " + new String(v, "UTF-8"));
                // This String constructor replaces invalid UTF-8 sequences rather than rejecting
                // them.
                TLVFile tlv = new TLVFile(t, new String(v, "UTF-8"), mCode);
                tlvList.add(tlv);
                // Advances by 2 plus the value length: record 01 03 41 42 43 yields code 1 and
                // text "ABC", and moves the offset by 5.
                lenTemp += (1 + LEN_LEN + len);
                Log.d(TAG, "TLVFile == >lenTemp：" + lenTemp);
            } catch (Exception e) {
                Log.d(TAG, "TLV解析失败3");
                throw new TLVException("TLVUtil --- unPackTLVData --- 解析TLV数据失败，unPackTLVData只能解析TAG_LEN=2个字节，LEN_LEN=1个字节的数据");
            }
        }
        Log.d(TAG, "TLV解析成功");
        return tlvList;
    }

    /**
     * Formats one byte as two lowercase hex digits plus a trailing space: 0x0A gives "0a ", and
     * 0xFF gives "ff ".
     */
    public static String bytesToHexStringWithSpace(byte byteData) {
        StringBuilder stringBuilder = new StringBuilder("");
        String result = "";
        String hex = Integer.toHexString(byteData & 0xFF);
        // Integer.toHexString drops leading zeros, so values below 0x10 get a '0' prepended.
        if (hex.length() < 2) {
            stringBuilder.append(0);
        }
        result = stringBuilder.append(hex + " ").toString();
        return result;
    }

}
