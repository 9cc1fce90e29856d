/*
 * Screen for cash ticket sales that only sets its own layout on top of the shared toolbar base
 * activity.
 */
package com.alrato.changdu;

import android.os.Bundle;

import alrato.com.toolbar.ToolBarActivity;

public class CashTicketSalesActivity extends ToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_ticket_sales);
    }
}
