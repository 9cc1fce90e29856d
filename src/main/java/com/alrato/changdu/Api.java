/*
 * Holds the interface version number, currently 6, as a mutable static field.
 */
package com.alrato.changdu;

public class Api {
    /**
     * 接口版本号
     */
    public static int version = 6;

}
