/*
 * Fetches the server's parameters and shows four money limits for the logged-in manager. onCreate
 * finds the text views, hides the first one, starts the query and registers an event listener with
 * the application object, which onDestroy clears again. queryServerParas shows a loading dialog
 * and asks ComIso8583 for the parameters on a worker thread. Every result goes back to the UI
 * thread through runOnUiThread. On success the result is stored in serverParams and drawn by
 * resetUI. On ComIso8583Exception the error text and an alert are shown instead.
 */
package com.alrato.changdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;

/*
 * 管理员信息
 * */
public class ManagerInfoActivity extends ToolBarActivity {
    /**
     * Starts as an empty object and is replaced by the worker's result. resetUI reads it only
     * inside the runnable posted after that assignment.
     */
    private ServerParams serverParams = new ServerParams();
    /**
     * Keeps the last started query thread so a new query is skipped while one is still running.
     */
    private Thread serverParasThread;
    private TextView merchAbleMoney, rechargeMoneyOnly, totalRechargeMoney, cardMaxBalance;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_info);
        setTitle(getString(R.string.management_information));

        isShowBackButton(true);
        merchAbleMoney = (TextView) findViewById(R.id.merchAbleMoney);
        rechargeMoneyOnly = (TextView) findViewById(R.id.rechargeMoneyOnly);
        totalRechargeMoney = (TextView) findViewById(R.id.totalRechargeMoney);
        cardMaxBalance = (TextView) findViewById(R.id.cardMaxBalance);
        // The available-money line is hidden, although resetUI still writes text into it.
        merchAbleMoney.setVisibility(View.GONE);
        // This is called after the views are found because the success path ends in resetUI, which
        // writes into them.
        queryServerParas();
        // This replaces whatever listener the application held before. A re-login event exits the
        // app and opens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(ManagerInfoActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(ManagerInfoActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Setting the listener to null before super.onDestroy means the application no longer
        // holds a listener that refers to this finished activity.
        MyApplication.getInstance().setEventReceiveListener(null);
        super.onDestroy();
    }

    /*
     * 后台-查询服务器参数
     * */
    private void queryServerParas() {
        // If a query is still running, this returns before a second loading dialog is created.
        if (serverParasThread != null && serverParasThread.isAlive()) {
            Log.d("WelcomeActivity", "qianDaoThread is alive");
            return;
        }
        dialog = new LoadingDialog();
        // The dialog cannot be cancelled, so it stays up until the worker posts dialog.cancel() on
        // success or failure.
        dialog.setCancelable(false);
        dialog.showLoading(this, getString(R.string.get_parameters));

        serverParasThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ComIso8583 iso = new ComIso8583(ManagerInfoActivity.this);
                try {
                    // This is a blocking call, so it runs on the worker thread and not on the UI
                    // thread.
                    serverParams = iso.runParaFromServer();
                    Log.d("MainActivity", "serverParams: " + serverParams.toString());

                    // Views may only be touched on the UI thread, so closing the dialog and
                    // resetUI are posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(ManagerInfoActivity.this, getString(R.string.query_success));
                            resetUI();
                        }
                    });

                } catch (final ComIso8583Exception e) {
                    // When the activity is finishing, nothing is posted, so no alert is built on a
                    // window that is closing.
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(ManagerInfoActivity.this, e.getMessage());
                            // Both the button and a cancel only dismiss the alert. The views then
                            // keep their layout defaults.
                            new AlertDialog.Builder(ManagerInfoActivity.this).setTitle(R.string.prompt).setMessage(R.string.get_nessary_failed).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });

                }
            }
        });

        serverParasThread.start();
    }

    /**
     * Each line is a label plus String.format of the amount that MoneyUtil.intToMoneyFormat
     * produced. The pattern is built from Constant.CurrencySymbol and the yuan string, so the
     * placeholder for the amount must come from those strings. The first line puts the symbol into
     * the pattern twice.
     */
    void resetUI() {
        merchAbleMoney.setText(getString(R.string.current_available) + String.format(Constant.CurrencySymbol + Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.merchAbleMoney)));
        rechargeMoneyOnly.setText(getString(R.string.maximum_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.rechargeMoneyOnly)));
        totalRechargeMoney.setText(getString(R.string.accumulated_recharge) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney)));
        cardMaxBalance.setText(getString(R.string.maximum_amount_of_card) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance)));
    }
}
