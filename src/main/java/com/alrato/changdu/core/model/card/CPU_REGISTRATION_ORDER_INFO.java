/*
 * Plain holder of an order's number, type, amount as text and integer status, with no behavior.
 */
package com.alrato.changdu.core.model.card;

public class CPU_REGISTRATION_ORDER_INFO {

	public String orderNo;
	public String orderType;
	public String orderAmount;
	public int orderStatus;
}
