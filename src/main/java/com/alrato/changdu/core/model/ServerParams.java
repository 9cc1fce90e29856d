/*
 * Plain holder of four integer money limits and totals, with public fields, no validation, and a
 * toString that prints all four values.
 */
package com.alrato.changdu.core.model;

public class ServerParams {
    public int merchAbleMoney;
    public int rechargeMoneyOnly;
    public int totalRechargeMoney;
    public int cardMaxBalance;//卡上最高的有效金额


    @Override
    public String toString() {
        return "ServerParams{" +
                "merchAbleMoney=" + merchAbleMoney +
                ", rechargeMoneyOnly=" + rechargeMoneyOnly +
                ", totalRechargeMoney=" + totalRechargeMoney +
                ", cardMaxBalance=" + cardMaxBalance +
                '}';
    }
}
