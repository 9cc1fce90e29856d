/*
 * Switches board power rails and picks serial device paths by writing integers to Linux sysfs
 * nodes, choosing the node by comparing Build.MODEL against two known models. Each UART and dock
 * helper resolves a path (and, when turning on, the value) for the current model, then calls
 * writeSysInt, which like writeSysBool goes through accessSysNode. That method opens the node,
 * writes the decimal text of arg[0] or reads one back, and turns any exception into false. The
 * class has no instance state; every member is static.
 */
package com.fentavel.sdk.util;

import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class PowerHelper {

    /**
     * Status codes from the power and select helpers: VALUE_OFF means the write or selection
     * succeeded, VALUE_ERROR means the write failed or a null array was passed, and VALUE_ON comes
     * back for an unrecognised model.
     */
    class ResultCode {
        static final int VALUE_ERROR = -1;
        static final int VALUE_OFF = 0;
        static final int VALUE_ON = 1;
    }

    // z71m
    private static final String[] UART_POWER_PATHS = {
          "/sys/bus/platform/drivers/peripheral/peripheral/uart1_power",
          "/sys/bus/platform/drivers/peripheral/peripheral/uart2_power",
          "/sys/bus/platform/drivers/peripheral/peripheral/douck_power",
    };


    // z71r
    private static final String[] UART_LED_PATHS = {
          "/sys/class/leds/UART_PWREN1/brightness",
          "/sys/class/leds/UART_PWREN2/brightness",
          "/sys/class/leds/USB3_PWREN/brightness",
    };

    /**
     * Index 0 picks the UART_POWER_PATHS and MT_TTY_PATHS entries, and index 1 picks the
     * UART_LED_PATHS and S_TTY_PATHS entries, in every helper below.
     */
    private static final String[] DEVICE_MODELS = {
          "Z71M",
          "Z71R"
    };

    // z71m
    private static final String[] MT_TTY_PATHS = {
            "/dev/ttyMT0",
            "/dev/ttyMT1"
    };

    // z71r
    private static final String[] S_TTY_PATHS = {
            "/dev/ttyS1",
            "/dev/ttyS4"
    };

    private static final String[] USB_POWER_LED_PATHS = {
            "/sys/class/leds/USB_PWR1/brightness",
            "/sys/class/leds/USB_PWR2/brightness",
            "/sys/class/leds/USB_PWR3/brightness"
    };

    /**
     * Uses the third entry of either path table, so both tables must keep their order and length
     * in step.
     */
    private static int powerDouckOff() {
        String deviceModel = getDeviceModel();

        String UART_POWER_PATH;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[2];
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[2];
        } else {
            // An unrecognised model touches no file and returns VALUE_ON.
            return ResultCode.VALUE_ON;
        }

        return writeSysInt(UART_POWER_PATH, 0) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    private static int powerDouckOn() {
        String deviceModel = getDeviceModel();

        String UART_POWER_PATH;
        int uart_power_on_value;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[2];
            // The Z71M writes 1 to its power node, while the Z71R writes 0xff (255) to an LED
            // brightness node.
            uart_power_on_value = 0x1;
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[2];
            uart_power_on_value = 0xff;
        } else {
            return ResultCode.VALUE_ON;
        }

        // A successful write returns VALUE_OFF here too, the same code the off helpers return.
        return writeSysInt(UART_POWER_PATH, uart_power_on_value) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    /**
     * Same pattern as the dock helpers, using the first entry of each path table.
     */
    private static int powerUart1Off() {
        String deviceModel = getDeviceModel();

        String UART_POWER_PATH;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[0];
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[0];
        } else {
            return ResultCode.VALUE_ON;
        }

        return writeSysInt(UART_POWER_PATH, 0) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    private static int powerUart1On() {
        String deviceModel = getDeviceModel();
        String UART_POWER_PATH;
        int uart_power_on_value;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[0];
            uart_power_on_value = 0x1;
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[0];
            uart_power_on_value = 0xff;
        } else {
            return ResultCode.VALUE_ON;
        }
        return writeSysInt(UART_POWER_PATH, uart_power_on_value) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    /**
     * Same pattern again, using the second entry of each path table.
     */
    private static int powerUart2Off() {
        String deviceModel = getDeviceModel();

        String UART_POWER_PATH;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[1];
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[1];
        } else {
            return ResultCode.VALUE_ON;
        }

        return writeSysInt(UART_POWER_PATH, 0) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    private static int powerUart2On() {
        String deviceModel = getDeviceModel();

        String UART_POWER_PATH;
        int uart_power_on_value;
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            UART_POWER_PATH = UART_POWER_PATHS[1];
            uart_power_on_value = 0x1;
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            UART_POWER_PATH = UART_LED_PATHS[1];
            uart_power_on_value = 0xff;
        } else {
            return ResultCode.VALUE_ON;
        }

        return writeSysInt(UART_POWER_PATH, uart_power_on_value) ? ResultCode.VALUE_OFF : ResultCode.VALUE_ERROR;
    }

    /**
     * Stores the chosen tty path in uart[0] as an out parameter, so the array needs at least one
     * slot; for example, a Z71R gives "/dev/ttyS1".
     */
    private static int selectUart1Device(String[] uart) {
        if (uart == null) return ResultCode.VALUE_ERROR;

        String deviceModel = getDeviceModel();
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            uart[0] = MT_TTY_PATHS[0];
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            uart[0] = S_TTY_PATHS[0];
        } else {
            // An unknown model leaves uart[0] unchanged.
            return ResultCode.VALUE_ON;
        }

        return ResultCode.VALUE_OFF;
    }

    private static int selectUart2Device(String[] uart) {
        if (uart == null) return ResultCode.VALUE_ERROR;

        String deviceModel = getDeviceModel();
        if (DEVICE_MODELS[0].equals(deviceModel)) {
            uart[0] = MT_TTY_PATHS[1];
        } else if (DEVICE_MODELS[1].equals(deviceModel)) {
            uart[0] = S_TTY_PATHS[1];
        } else {
            return ResultCode.VALUE_ON;
        }

        return ResultCode.VALUE_OFF;
    }

    /**
     * Writes 1 or 0 to the USB power brightness node with no model check.
     */
    private static boolean setUsb1Power(boolean isOn) {
        return writeSysBool(USB_POWER_LED_PATHS[0], isOn);
    }

    private static boolean setUsb2Power(boolean isOn) {
        return writeSysBool(USB_POWER_LED_PATHS[1], isOn);
    }

    private static boolean setUsb3Power(boolean isOn) {
        return writeSysBool(USB_POWER_LED_PATHS[2], isOn);
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Calls the static get(String) of android.os.SystemProperties by reflection; the receiver
     * passed to invoke is ignored for a static method. Any failure prints the stack trace and
     * returns null.
     */
    public static String getSystemProperty(String key) {
        String ret = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            ret = (String) get.invoke(c,key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isZ91() {
        // Calling equals on the literal keeps a null property from throwing and gives false.
        return "zcspt002".equals(getSystemProperty("ro.zcs.platform.tag"));
    }

    public static boolean z91mLedPowerOn() {
        return writeSysBool("/sys/bus/platform/drivers/test_led/led_pwr_en", true);
    }

    public static boolean z91mLedPowerOff() {
        return writeSysBool("/sys/bus/platform/drivers/test_led/led_pwr_en", false);
    }

    /**
     * The index is appended straight to the path, so index 2 writes ".../test_led/led2".
     */
    public static boolean z91mLedSwitch(int index, boolean on) {
        String path = "/sys/bus/platform/drivers/test_led/led" + index;
        return writeSysBool(path, on);
    }

    // printer
    private final static String PRINTER_POWER_PATH = "/sys/devices/platform/printer_pinctrl/printerpd";
    /**
     * These four printer helpers write different integers (1, 0, 4, 3) to the same node.
     */
    public static boolean z91mPowerOn() {
        return writeSysInt(PRINTER_POWER_PATH, 1);
    }

    public static boolean z91mPowerOff() {
        return writeSysInt(PRINTER_POWER_PATH, 0);
    }

    public static boolean z91mVoltsOn() {
        return writeSysInt(PRINTER_POWER_PATH, 4);
    }

    public static boolean z91mVoltsOff() {
        return writeSysInt(PRINTER_POWER_PATH, 3);
    }

    //======================== sys
    private static boolean writeSysInt(String path, int op) {
        // Wraps the value in a one-element array, the argument shape accessSysNode needs.
        return accessSysNode(path, false, new int[] {op});
    }

    private static boolean writeSysBool(String path, boolean isOn) {
        return accessSysNode(path, false, new int[] {isOn ? 1 : 0});
    }

    // Reads into arg[0] when read is true, otherwise writes arg[0] to the node.
    private static boolean accessSysNode(String path, boolean read, int[] arg) {
        // Stays true unless opening, reading, parsing or writing throws.
        boolean ret = true;

        // Because of operator precedence, a read logs only "read", with no path or value.
        Log.i(LOG_TAG, read ? "read" : "write  " + path + " = " + arg[0]);

        try {
            FileInputStream fis;
            FileOutputStream fos;

            if(read) {
                // Reads at most 8 bytes, so a longer value is cut short.
                byte[] buf = new byte[8];
                fis = new FileInputStream(path);
                int bytesRead;
                try {
                    bytesRead = fis.read(buf);
                } finally {
                    fis.close();
                }

                // Drops the last byte read, such as a trailing newline: "255\n" gives "255" and
                // then 255. An empty node makes read return -1, the length comes out negative and
                // String throws, so the method returns false.
                String sBuf = new String(buf, 0, bytesRead - 1);
                // Text that is not a decimal number throws NumberFormatException, which the outer
                // catch turns into false.
                arg[0] = Integer.valueOf(sBuf);
            } else {
                fos = new FileOutputStream(path);
                try {
                    // The value goes out as decimal text with no newline, for example 255 becomes
                    // the bytes "255".
                    String key = Integer.toString(arg[0]);
                    fos.write(key.getBytes());
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch(Exception e) {
            // A failure only logs and returns false, so callers must check the result themselves.
            ret = false;
            Log.e(LOG_TAG, "sysClassOperation error: ", e);
        }

        return ret;
    }

    private static final String LOG_TAG = "PowerHelper";
}
