package com.alrato.changdu.core.model.edge;

/**
 * Reply of edge message 1005 (operator card sign-in), read with Gson: code "00" is accepted,
 * pricelist holds the fares in cents separated by ';'.
 */
public class VerResult {
    private String code;
    private String message;
    private String pricelist;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPricelist() {
        return pricelist;
    }
}
