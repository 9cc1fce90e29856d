/*
 * Revocation menu: one row opens the recharge-cancel screen, another opens the ticket-refund
 * screen, and the back icon calls onBackPressed. It also registers the session-event listener with
 * MyApplication, which shows the re-sign dialog over this screen or, on re-login, exits the app
 * and starts the welcome screen.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import alrato.com.toolbar.ToolBarActivity;

public class RevokeActivity extends ToolBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke);
        setTitle(getString(R.string.revocation));
        isShowBackButton(true);
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ll_revoke_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RevokeActivity.this, RechargeCancelZ90Activity.class));

            }
        });
        findViewById(R.id.ll_revoke_sellTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RevokeActivity.this, RefundTicketActivity.class));
            }
        });

        // Registered in onCreate, so this activity is the one passed to showReSignDialog.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(RevokeActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(RevokeActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }
}
