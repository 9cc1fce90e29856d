/*
 * Carries parameters as raw byte arrays together with views derived from them. The merchant-number
 * setter also stores a String built from its bytes, and the count setter stores a hex string. The
 * two current counts are converted to int through BcdUtil.bcdToInt each time their getters run.
 * The setters keep the caller's array references, so later changes the caller makes to those
 * arrays show through here.
 */
package com.alrato.changdu.core.model;

import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.HexUtil;

import java.io.Serializable;
import java.util.Arrays;

public class ManagerQianDaoParams implements Serializable {
    private byte[] key_center_merchant_no;
    private byte[] key_center_count;
    private byte[] current_recharge_count;
    private byte[] current_consume_count;

    /**
     * Defaults to twelve zero characters, so the string getter has a value before
     * setKey_center_merchant_no is first called.
     */
    private String key_center_merchant_no_str = "000000000000";
    private String key_center_count_str;
    private int current_count_int;
    private byte[] key_work;

    public byte[] getKey_center_merchant_no() {
        return key_center_merchant_no;
    }

    public void setKey_center_merchant_no(byte[] key_center_merchant_no) {
        this.key_center_merchant_no = key_center_merchant_no;
        // Built from the raw bytes with the platform default charset. A null array makes the
        // String constructor throw NullPointerException.
        this.key_center_merchant_no_str = new String(key_center_merchant_no);
    }

    public byte[] getKey_center_count() {
        return key_center_count;
    }

    public void setKey_center_count(byte[] key_center_count) {
        this.key_center_count = key_center_count;
        this.key_center_count_str = HexUtil.bytesToHexString(key_center_count);
    }

    public String getKey_center_merchant_no_str() {
        return key_center_merchant_no_str;
    }

    /**
     * Recomputes the hex string from the current array instead of returning the cached
     * key_center_count_str field. The result therefore follows any change made to the array after
     * the setter ran.
     */
    public String getKey_center_count_str() {
        return HexUtil.bytesToHexString(key_center_count);
    }

    public byte[] getCurrent_recharge_count() {
        return current_recharge_count;
    }

    public void setCurrent_recharge_count(byte[] current_recharge_count) {
        this.current_recharge_count = current_recharge_count;
    }

    /**
     * Converted on every call and never cached, so the result always follows the bytes currently
     * stored.
     */
    public int getCurrent_recharge_count_int() {
        return BcdUtil.bcdToInt(current_recharge_count);
    }

    public byte[] getCurrent_consume_count() {
        return current_consume_count;
    }

    public void setCurrent_consume_count(byte[] current_consume_count) {
        this.current_consume_count = current_consume_count;
    }

    public int getCurrent_consume_count_int() {
        return BcdUtil.bcdToInt(current_consume_count);
    }

    public byte[] getKey_work() {
        return key_work;
    }

    public void setKey_work(byte[] key_work) {
        this.key_work = key_work;
    }

    @Override
    public String toString() {
        return "ManagerQianDaoParams{" +
                "key_center_merchant_no=" + Arrays.toString(key_center_merchant_no) +
                ", key_center_count=" + Arrays.toString(key_center_count) +
                ", current_count=" + Arrays.toString(current_recharge_count) +
                ", key_center_merchant_no_str='" + key_center_merchant_no_str + '\'' +
                ", key_center_count_str='" + key_center_count_str + '\'' +
                ", current_count_int=" + current_count_int +
                '}';
    }
}
