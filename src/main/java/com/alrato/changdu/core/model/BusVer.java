package com.alrato.changdu.core.model;

/**
 * Reply of edge message 0000 (vehicle list version), read with Gson.
 */
public class BusVer {
    private String busVer;
    private int totalSize;

    public String getBusVer() {
        return busVer;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
