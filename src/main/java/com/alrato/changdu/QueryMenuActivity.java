/*
 * Presents a query menu: onCreate sets up the toolbar, makes its left icon act as back, and wires
 * four menu rows that each start a separate query screen without passing any extras. It also hands
 * the application singleton a listener for re-sign and re-login events. onDestroy then clears that
 * listener, so the registration lasts only as long as this activity.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import alrato.com.toolbar.ToolBarActivity;

public class QueryMenuActivity extends ToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_menu);
        setTitle(getString(R.string.title_query));
        // The back icon is shown first, and its click below goes through onBackPressed, so the
        // toolbar arrow behaves like the system back key.
        isShowBackButton(true);
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.ll_query_balance).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(QueryMenuActivity.this, QueryBalanceNewActivity.class);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.ll_query_transaction).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The transaction row opens the card recharge record screen, while the
                        // recharge row below opens a different recharge record screen.
                        Intent intent = new Intent(QueryMenuActivity.this, CardRechargeRecordZ90Activity.class);
                        startActivity(intent);
                    }
                });
        findViewById(R.id.ll_query_recharge).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(QueryMenuActivity.this, QueryRechargeRecordActivity.class);
                        startActivity(intent);
                    }
                });
        findViewById(R.id.ll_query_sell).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(QueryMenuActivity.this, SellTicketRecordActivity.class);
                        startActivity(intent);

                    }
                });
        // The anonymous listener captures this activity. Re-sign dialogs and re-login restarts
        // raised by the application therefore use it as their context until onDestroy clears it.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(QueryMenuActivity.this);
            }

            @Override
            public void onReLogin() {
                // exitApp runs before the welcome screen is started, and that intent is still
                // built with this activity as its context.
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(QueryMenuActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener before super.onDestroy means later application events no longer
        // reach this destroyed activity's dialogs or intents.
        MyApplication.getInstance().setEventReceiveListener(null);
        super.onDestroy();
    }
}
