package com.alrato.changdu.utils;

public class IPUtil {

    /** True for a dotted IPv4 address: four decimal numbers 0-255, e.g. "127.0.0.1". */
    public static boolean isIpv4(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
