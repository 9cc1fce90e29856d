package com.alrato.changdu;

/**
 * Automatic BuildConfig for common properties
 */
public final class BuildConfig {

    /**
     * PackageName
     */
    public static final String APPLICATION_ID = "com.alrato.thailand";
    /**
     * BuildType
     */
    public static final String BUILD_TYPE = "release";
    /**
     * ProductFlavor
     */
    public static final String FLAVOR = "flavorThailand";
    /**
     * Debug
     */
    public static final boolean DEBUG = false;

    /**
     * Version
     */
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.0.6.250526";

}
