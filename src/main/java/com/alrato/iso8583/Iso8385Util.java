package com.alrato.iso8583;

import com.alrato.iso8583.entity.ST_ISO8583;

public class Iso8385Util {


    public native static byte[] pack8583(ST_ISO8583 st_iso8583,boolean isDefaultHead);
    public native static ST_ISO8583 unPack8583(byte[] tmp) ;

    //iso8583相关
    static {
        System.loadLibrary("iso8583lib");
    }

}
