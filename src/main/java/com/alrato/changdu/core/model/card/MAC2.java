/*
 * Holds five public byte-array fields, with no sizes, checks or behavior.
 */
package com.alrato.changdu.core.model.card;

public class MAC2 {
    public byte[] date;
    public byte[] newCardExDate;
    public byte[] mCardType;
    public byte[] mPrintTitle;
    public byte[] mac2;
}
