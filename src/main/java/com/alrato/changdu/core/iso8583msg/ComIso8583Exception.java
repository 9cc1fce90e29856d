/*
 * Exception for a communication failure, carrying a status code, an error-event name from the
 * constants below and a fallback message. getMessage translates the status through the error-code
 * list in RunParamsManager and returns the constructor message only when nothing matches.
 */
package com.alrato.changdu.core.iso8583msg;

import android.util.Log;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.utils.HexUtil;

import java.util.Iterator;

/**
 * @Description 通讯，返回错误异常信息
 */
public class ComIso8583Exception extends Exception{
    private String errorEvent;
    private String message;
    private String status;
    // 错误处理事件
    public static final String ISO8583MSG_ERROR = "ISO8583MSG_ERROR";
    public static final String NET_ERROR = "NET_ERROR" ;

    // 39域详细原因
    public static final String FIELD_39_ERROR = "FIELD_39_ERROR";
    public static final String FIELD_39_9A = "FIELD_39_9A";

    // 32域详细原因
    public static final String FIELD_32_30 = "FIELD_32_30";

    // 34域详细原因
    public static final String FIELD_34_31 = "FIELD_34_31";

    // 未设置 参数事件
    public static final String PARAMS_NOT_SET = "PARAMS_NOT_SET";


    public ComIso8583Exception(String status, String errorEvent,String message) {
        this.errorEvent = errorEvent;
        this.message = message;
        this.status = status;
    }

    public String getErrorEvent(){
        return errorEvent;
    }

    @Override
    public String getMessage() {
        // The lookup runs on every call, and a match overwrites the stored message, so after one
        // translation the constructor text is gone.
        String str = getErrMsg(this.status);
        if (str != null) {
            this.message = str;
        }
        return message;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 根据12 域 返回 对应中文信息
     */
    public static String getErrMsg(String code12) {
        try {
            Log.d(ComIso8583Exception.class.getSimpleName(),"code12=:"+code12);
            if(code12==null)return null;
            for (MsgErrorCode mErrorCode : RunParamsManager.listMsgCode) {
                Log.d(ComIso8583Exception.class.getSimpleName(),"code12:"+mErrorCode.mCode.trim());
                // code12 is a hex string whose bytes are read as text in the platform charset
                // before comparing: "4131" becomes bytes 0x41 0x31, then "A1", which is matched
                // against the trimmed code.
                if (mErrorCode.mCode.trim().equals(new String(HexUtil.hexStringToBytes(code12)))) {
                    return mErrorCode.msg_error;
                }
            }
        }catch (Exception e){
            // Any exception during the lookup is printed and treated as no match, so callers only
            // ever see null.
            e.printStackTrace();
        }
        return null;
    }
}
