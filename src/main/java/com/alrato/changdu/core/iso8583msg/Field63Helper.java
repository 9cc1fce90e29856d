package com.alrato.changdu.core.iso8583msg;

import com.alrato.changdu.core.model.RunParamsManager;

/**
 * Field 63 of the fare and station file requests, the same bytes LineRoadListActivity builds:
 * ASCII "0000" + "06" + "00" + window + 12 zeros + line code (space-padded to 10) + IMEI
 * (left-justified to 32) + 20 zeros.
 */
public class Field63Helper {

    public static byte[] makeField63(String lineNo) {
        StringBuilder builder = new StringBuilder(lineNo);
        for (int i = lineNo.getBytes().length; i < 10; i++) {
            builder.append(" ");
        }
        String s = "0000" + "06" + "00" + RunParamsManager.window_number + "000000000000" + builder
                + String.format("%1$-32s", RunParamsManager.m_imei) + "00000000000000000000";
        return s.getBytes();
    }
}
