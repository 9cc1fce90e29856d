/*
 * Runs the operator's main menu on a payment terminal: a two-column grid of function entries,
 * filtered by a flag string, each opening its own screen. It starts the terminal SDK on the
 * driver's single-thread executor so the base device, printer and beeper can be used. A second
 * back press within two seconds either exits at once or settles first. Settlement runs on a worker
 * thread and sends the totals. If the server does not accept them, it uploads each unsettled local
 * recharge record and settles again. Success clears the recharge totals and prints a receipt, and
 * a polling thread clears the refund totals once printing ends.
 */
package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alrato.changdu.adapter.MenuListAdapter;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.MenuBean;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.view.SpaceItemDecoration;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.AppManager;
import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * Shares static counters in RunParamsManager with other screens; the settlement worker, the UI
 * thread and the print thread all read or reset them, so those resets are posted to the UI thread.
 */
public class MenuOldActivity extends ToolBarActivity {
    private RecyclerView recyclerView;
    private MenuListAdapter menuAdapter;
    /**
     * All six entries in a fixed order; an entry's index here is both its flag position in the
     * menu status string and its case in the click switch.
     */
    private List<MenuBean> menuList;
    /**
     * The enabled subset actually bound to the adapter; grid positions index this list, not
     * menuList.
     */
    private List<MenuBean> menuOpenList;
    /**
     * Received from the launching intent and passed on unchanged to the ticket line list screen;
     * may be null if the extra was absent.
     */
    private List<BusLineInfo> lines = new ArrayList<>();//路线信息列表
    private static final String TAG = "MenuOldActivity";
    /**
     * Received from the launching intent and forwarded to the recharge screen.
     */
    private ManagerQianDaoParams managerQianDaoParams;
    /**
     * Bytes of the stored "user_name" value, sent as the operator identifier in every settlement
     * message.
     */
    private byte[] managerID;
    /**
     * Snapshot of the recharge total taken when settlement starts, so the receipt still shows it
     * after the live total is reset to zero.
     */
    private int current_total_recharge_money_temp;
    /**
     * Snapshot of the recharge count taken when settlement starts; it is used in both settle
     * messages and on the receipt.
     */
    private int recharge_bishu_temp = 0;
    /**
     * Snapshot of the refund total, printed on the receipt while refund lines are enabled.
     */
    private int current_total_refund_money_temp;
    private int refund_bishu_temp = 0;
    /**
     * Formats the settlement time printed on the receipt, using the device's default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Holds the running settlement worker so a second request while it is alive is ignored.
     */
    private Thread jieSuanThread;
    /**
     * DAO over the local recharge_record table; it is queried for unsettled rows and cleared after
     * a successful settlement.
     */
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    /**
     * Operator name printed on the receipt; read from the same preference as managerID.
     */
    private String user_name;
    /**
     * Created in initView and later reused by preparePrint as the non-cancelable "printing
     * receipt" indicator.
     */
    private ProgressDialog progressDialog;
    private DriverManager mDriverManager;
    private Sys mSys;
    private Printer mPrinter;
    private Beeper mBeeper;
    private boolean isCanSearCard = true;//是否可以寻卡
    /**
     * Non-cancelable loading indicator shown while settlement runs; each result handler in the
     * worker cancels it.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData calls setNewData on the adapter that
        // initView creates; reversing them would throw a NullPointerException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initView();
        initData();
        initZ90Device();
        // Registers this screen as the application-wide event listener: an event shows the re-sign
        // dialog here, and a re-login request exits the app and then reopens the welcome screen.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(MenuOldActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(MenuOldActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化Z90设备
     */
    private void initZ90Device() {
        // Reads all device handles from the one DriverManager instance; printing and status
        // polling later go through mPrinter.
        mDriverManager = DriverManager.getInstance();
        mSys = mDriverManager.getBaseSysDevice();
        mPrinter = mDriverManager.getPrinter();
        mBeeper = mDriverManager.getBeeper();
        mSys.showLog(false);
        // SDK start-up runs on the driver's executor to keep blocking device calls off the UI
        // thread, and each toast is posted back with runOnUiThread.
        mDriverManager.getSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // A non-zero return from the firmware version query leads to powering the base
                // device on and waiting one second before sdkInit is tried.
                if (mSys.getFirmwareVer(new String[1]) != 0) {
                    //再次上电
                    Log.i(TAG, "sysPowerOn: " + mSys.sysPowerOn());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // Only a result of 0 counts as success; any other value shows the error toast, and
                // the screen stays open either way.
                final int result = mSys.sdkInit();
                if (result == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MenuOldActivity.this, getResources().getString(R.string.z90_init_success));
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MenuOldActivity.this, getResources().getString(R.string.z90_init_error));
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        // Opens the recharge record DAO first, because the settlement thread depends on it.
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);
        // getSerializableExtra returns null when the extra is missing, and that null is then
        // forwarded to the next screen.
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        lines = (List<BusLineInfo>) getIntent().getSerializableExtra("lines");

        //拿取操作员的id
        try {
            // The operator id is the stored "user_name" preference. When it is empty or cannot be
            // read, the screen shows a toast, finishes and returns before the menu is built, so
            // the grid stays empty.
            String managerIDStr = (String) SharedPreferencesUtil.obtainData(MenuOldActivity.this, "user_name", "");
            if (managerIDStr.isEmpty()) {
                MyToastUtil.showToast(MenuOldActivity.this, getString(R.string.get_operator_id_error));
                finish();
                return;
            }
            // String.getBytes without a charset argument encodes with the platform default
            // charset.
            managerID = managerIDStr.getBytes();
        } catch (Exception e) {
            MyToastUtil.showToast(MenuOldActivity.this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }
        user_name = (String) SharedPreferencesUtil.obtainData(MenuOldActivity.this, "user_name", "");
        // Ids 1 to 6 and list order must match the click switch cases 0 to 5. Inserting or
        // reordering entries here shifts which screen each tile opens.
        menuList = new ArrayList<>();
        MenuBean menuBean1 = new MenuBean(1, getString(R.string.menu_recharge));
        menuList.add(menuBean1);
        MenuBean menuBean2 = new MenuBean(2, getString(R.string.menu_sell_ticket));
        menuList.add(menuBean2);
        MenuBean menuBean3 = new MenuBean(3, getString(R.string.menu_revoke));
        menuList.add(menuBean3);
        MenuBean menuBean4 = new MenuBean(4, getString(R.string.menu_check));
        menuList.add(menuBean4);
        MenuBean menuBean5 = new MenuBean(5, getString(R.string.menu_query));
        menuList.add(menuBean5);
        MenuBean menuBean6 = new MenuBean(6, getString(R.string.menu_set));
        menuList.add(menuBean6);


        // Character i of the status string enables menuList entry i when it is '1'. For example,
        // "101011" shows entries 0, 2, 4 and 5. A null or empty value falls back to all ones, so
        // every entry shows. A string shorter than six characters makes charAt throw
        // StringIndexOutOfBoundsException.
        String menuStatus = RunParamsManager.menuStatus;
        if (menuStatus == null || menuStatus.equals("")) {
            menuStatus = "1111111111111111";
        }
        menuOpenList = new ArrayList<>();
        for (int i = 0; i < menuList.size(); i++) {
            if (menuStatus.charAt(i) == '1') {
                // Stores the flag character itself on the bean; only '1' reaches this line.
                menuList.get(i).setStatus(menuStatus.charAt(i));
                menuOpenList.add(menuList.get(i));
            }
        }
        // The adapter receives only the enabled entries, so grid positions no longer equal
        // menuList indexes.
        menuAdapter.setNewData(menuOpenList);
        menuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent;
                // Cases map menuList indexes 0 to 5 to screens. Any other index shows a "developing"
                // toast and starts nothing.
                switch (menuList.indexOf(menuOpenList.get(position))) {
                    case 0:
                        intent = new Intent(MenuOldActivity.this, MainNewActivity.class);
                        intent.putExtra("managerQianDaoParams", managerQianDaoParams);
                        break;
                    case 1:
                        intent = new Intent(MenuOldActivity.this, LineRoadListOldActivity.class);
                        // The cast is needed because putExtra has no List overload; it holds when
                        // the list arrived as a serialized extra.
                        intent.putExtra("lines", (Serializable) lines);
                        break;
                    case 2:
                        intent = new Intent(MenuOldActivity.this, RevokeActivity.class);
                        break;
                    case 3:
                        intent = new Intent(MenuOldActivity.this, CheckTicketActivity.class);
                        break;
                    case 4:
                        intent = new Intent(MenuOldActivity.this, QueryMenuActivity.class);
                        break;
                    case 5:
                        intent = new Intent(MenuOldActivity.this, SettingsActivity.class);
                        break;
                    default:
                        intent = null;
                        MyToastUtil.showToast(MenuOldActivity.this, getString(R.string.module_developing));
                        break;

                }
                if (intent == null) {
                    return;
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Time of the last "press again to exit" toast; it opens a two-second window for the second
     * back press.
     */
    private long exitTime = 0;
    /**
     * Time of the last settlement started from the back key; it stops repeated presses from
     * starting another settlement within two seconds.
     */
    private long jiesuanTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                MyToastUtil.showToast(MenuOldActivity.this, getString(R.string.exit_app));
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                // Exit needs no settlement only when both live totals are zero or below. A pending
                // refund total alone still forces settlement, and it stays pending until a receipt
                // prints successfully.
                if (RunParamsManager.total_recharge_money <= 0 && RunParamsManager.total_refund_money <= 0) {
                    //直接退出没有签退
                    AppManager.getAppManager().AppExit(MenuOldActivity.this);
                    return true;
                } else if (System.currentTimeMillis() - jiesuanTime > 2000) {
                    //未结算，结算后退出程序
                    jiesuanTime = System.currentTimeMillis();
                    // The exit variant finishes this screen after the success dialog instead of
                    // opening the login screen.
                    posJieSuan(true);
                    return true;
                } else {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {

        setTitle(getString(R.string.title_menu));
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar icon calls onBackPressed directly, which does not go through the
                // double-press and settlement logic in onKeyDown.
                onBackPressed();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        menuAdapter = new MenuListAdapter();
        // Two columns; the spacing decoration is given the same value.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new SpaceItemDecoration(2));
        recyclerView.setAdapter(menuAdapter);

        dialog = new LoadingDialog();
        dialog.setCancelable(false);
        // Made cancelable here, then switched to non-cancelable in preparePrint before it is shown
        // for printing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));

    }

    /**
     * 执行结算操作
     */
    private void posJieSuan(final boolean isExitProgram) {

        //结算的时候不能点击退出
        dialog.showLoading(this, getString(R.string.in_settlement));
        dialog.setCancelable(false);
        // Allows one settlement worker at a time; the check and the start both run on the UI
        // thread, so they do not race each other.
        if (jieSuanThread != null && jieSuanThread.isAlive()) {
            Log.d(TAG, "jieSuanThread is alive");
            return;
        }
        jieSuanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Totals and counts are copied before any network call. The success path zeroes
                // the live recharge total, and the receipt printed afterwards reads these copies.
                current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
                recharge_bishu_temp = ServerParamsManager.getRechargeBiShu(MenuOldActivity.this);
                current_total_refund_money_temp = RunParamsManager.total_refund_money;
                refund_bishu_temp = ServerParamsManager.getRefundBiShu(MenuOldActivity.this);
                boolean posJieSuanOneTime = false;
                try {
                    Log.d(TAG, "结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                    Log.d(TAG, "结算 笔数 ==== > " + recharge_bishu_temp);
                    // The settle message carries the operator id, the batch number and the
                    // recharge count and amount. These are encoded by intToBcd with widths 3, 4
                    // and 4, and the final argument is 2. The amount comes from the live total,
                    // which at this point equals the snapshot.
                    posJieSuanOneTime = new ComIso8583(MenuOldActivity.this).posJieSuan(Field48Util.settle(managerID,
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3), BcdUtil.intToBcd(recharge_bishu_temp, 4),
                            BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4), 2));
                    System.out.println("结算2 == >结果： " + posJieSuanOneTime);
                } catch (final ComIso8583Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_failure).setMessage(getString(R.string.settlement_failure_one) + e.getMessage()).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                        }
                    });
                    return;
                }
                // Only the recharge side is cleared here. The refund total is cleared by
                // QueryPrintThread after the receipt prints, which keeps it nonzero while
                // printOperatorSettle decides whether to print refund lines.
                if (posJieSuanOneTime) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServerParamsManager.cleanRechargeInfo(MenuOldActivity.this);
                            RunParamsManager.total_recharge_money = 0;
                            dialog.cancel();
                            // Both variants show a non-cancelable success dialog. The exit variant
                            // only finishes this screen, while the other opens the login screen
                            // first and then finishes.
                            if (isExitProgram) {
                                new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_success).setMessage(getString(R.string.settlement_success_one) + "\n" + getString(R.string.exit)).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        try {

                                            MenuOldActivity.this.finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            MenuOldActivity.this.finish();
                                        }
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        MenuOldActivity.this.finish();
                                    }
                                }).setCancelable(false).show();
                            } else {
                                new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_success).setMessage(getString(R.string.settlement_success_one) + "\n" + getString(R.string.relogin)).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        startActivity(new Intent(MenuOldActivity.this, UserLoginActivity.class));
                                        MenuOldActivity.this.finish();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        startActivity(new Intent(MenuOldActivity.this, UserLoginActivity.class));
                                        MenuOldActivity.this.finish();
                                    }
                                }).setCancelable(false).show();
                            }
                            // Printing starts right after the success dialog is shown, while the
                            // user has not yet dismissed it; preparePrint runs here on the UI
                            // thread.
                            preparePrint();
                        }
                    });
                    try {
                        // The table is cleared on the worker right after the UI runnable is
                        // posted, so it can run before or during that runnable. A failure is only
                        // logged and leaves the rows in place.
                        rechargeRecordDaoUtils.cleanTable("recharge_record");
                    } catch (SQLException e) {
                        Log.d(TAG, "清空本地充值数据失败");
                    }

                } else {

                    //一次结算未成功，上送未结算的充值明细后再次结算
                    List<RechargeRecord> rechargeRecords;
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("jiSuanStatus", false);
                        // Selects rows whose jiSuanStatus column equals false. A query error shows
                        // a failure dialog and ends the worker with all totals kept.
                        rechargeRecords = rechargeRecordDaoUtils.getDataEqByClause(params);
                        Log.d(TAG, "rechargeRecords.size():" + rechargeRecords.size());
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_failure).setMessage(R.string.query_local_data_failed).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                        //查询本地充值失败记录异常
                        return;
                    }
                    try {
                        ComIso8583 iso8583 = new ComIso8583(MenuOldActivity.this);
                        // The last record is sent with flag 0 and all earlier ones with flag 1;
                        // three records go out as 1, 1, 0. An empty list sends no details and goes
                        // straight to the second settle. Only a thrown exception stops the loop;
                        // return values are not checked.
                        for (int i = 0; i < rechargeRecords.size(); i++) {
                            if (i == rechargeRecords.size() - 1) {
                                iso8583.posJieSuanDetails(Field48Util.posJieSuanDetails(rechargeRecords.get(i), 0));
                            } else {
                                iso8583.posJieSuanDetails(Field48Util.posJieSuanDetails(rechargeRecords.get(i), 1));

                            }
                        }
                        // If this second settlement fails or throws, a failure dialog is shown and
                        // the local totals are kept.
                        try {
                            Log.d(TAG, "2次结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                            Log.d(TAG, "2次结算 笔数 ==== > " + recharge_bishu_temp);
                            // The second settle resends the same count snapshot and live amount;
                            // the count is not recomputed from the uploaded records.
                            posJieSuanOneTime = new ComIso8583(MenuOldActivity.this).posJieSuan(Field48Util.settle(managerID,
                                    BcdUtil.intToBcd(RunParamsManager.center_count, 3), BcdUtil.intToBcd(recharge_bishu_temp, 4),
                                    BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4), 2));
                            System.out.println("结算2 == >结果： " + posJieSuanOneTime);
                        } catch (ComIso8583Exception e) {
                            // Rethrows into the outer handler, which cancels the loading dialog
                            // and reports the error message.
                            System.out.println("2次结算 == >结果： " + posJieSuanOneTime);
                            throw e;
                        }
                        // A second rejection ends the worker with a non-cancelable failure dialog
                        // and leaves the local totals and records for another attempt.
                        if (!posJieSuanOneTime) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                    new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_failure).setMessage(getString(R.string.settlement_failure_two)).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(false).show();
                                }
                            });
                            return;
                        }

                        // Same clearing and dialog flow as the first success path, with the
                        // second-settlement message in place of the first.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //清空本地充值信息
                                ServerParamsManager.cleanRechargeInfo(MenuOldActivity.this);
                                RunParamsManager.total_recharge_money = 0;
                                dialog.cancel();
                                if (isExitProgram) {
                                    new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_success).setMessage(getString(R.string.settlement_two) + "\n" + getString(R.string.exit)).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                            try {

                                                MenuOldActivity.this.finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                MenuOldActivity.this.finish();
                                            }
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            try {

                                                MenuOldActivity.this.finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                MenuOldActivity.this.finish();
                                            }
                                        }
                                    }).setCancelable(false).show();
                                } else {
                                    new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_success).setMessage(getString(R.string.settlement_two) + "\n" + getString(R.string.relogin)).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                            startActivity(new Intent(MenuOldActivity.this, UserLoginActivity.class));
                                            MenuOldActivity.this.finish();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            startActivity(new Intent(MenuOldActivity.this, UserLoginActivity.class));
                                            MenuOldActivity.this.finish();
                                        }
                                    }).setCancelable(false).show();
                                }

                                preparePrint();
                            }
                        });
                    } catch (final ComIso8583Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                new AlertDialog.Builder(MenuOldActivity.this).setTitle(R.string.settlement_failure).setMessage(getString(R.string.settlement_failure_two) + e.getMessage()).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                        return;
                    }
                    try {
                        // Reached only after the second settle succeeds; a delete failure is only
                        // logged.
                        rechargeRecordDaoUtils.cleanTable("recharge_record");
                    } catch (SQLException e) {
                        Log.d(TAG, "清空本地充值数据失败");
                    }
                }
            }
        });
        jieSuanThread.start();

    }


    /**
     * Reads the printer status once. Status 0 shows the progress dialog and starts a polling
     * thread that prints and waits. Status -1406 only logs, so no receipt is printed and no dialog
     * appears. Any other status offers a retry dialog whose confirm button calls this method
     * again.
     */
    private void preparePrint() {
        int status = mPrinter.getPrinterStatus();

        if (status == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            });
            new QueryPrintThread().start();
        } else if (status == -1406) {//打印机打印中
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
            // In the shown call paths this runs on the UI thread: from the settlement success
            // runnable or from a dialog button.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    new AlertDialog.Builder(MenuOldActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Builds and starts the settlement receipt. The same format object is mutated between calls,
     * so each alignment or style change applies to every following line. It runs on
     * QueryPrintThread, not the UI thread.
     */
    private void printOperatorSettle() {
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);

        format.setStyle(PrnTextStyle.NORMAL);
        mPrinter.setPrintAppendString(getString(R.string.merchant), format);
        mPrinter.setPrintAppendString(" ", format);

        format.setAli(Layout.Alignment.ALIGN_NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.merchant_name_lem) + RunParamsManager.mMerchant, format);
        mPrinter.setPrintAppendString(getString(R.string.net_number_lem) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non_lem) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no_lem) + user_name, format);
        // Pads the batch number to six digits; for example, 42 prints as "000042".
        mPrinter.setPrintAppendString(getString(R.string.batch_number_lem) + String.format("%06d", RunParamsManager.center_count), format);
        mPrinter.setPrintAppendString(getString(R.string.recharge_number_lem) + recharge_bishu_temp, format);
        // The currency symbol plus the yuan resource form the format pattern, and the formatted
        // snapshot amount fills it.
        mPrinter.setPrintAppendString(getString(R.string.recharge_amount_lem) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money_temp)), format);
        // Refund lines depend on the live refund total rather than the snapshot. The live total is
        // still set here, because it is cleared only after the print status returns 0.
        if (RunParamsManager.total_refund_money > 0) {
            mPrinter.setPrintAppendString(getString(R.string.refund_ticket_count) + refund_bishu_temp, format);
            mPrinter.setPrintAppendString(getString(R.string.refund_ticket_price_desc) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_refund_money_temp)), format);
        }
        // For the es_US language each time value goes on its own line after its label; other
        // languages keep label and value on one line.
        if (Constant.curLanguage.equals("es_US")) {

            mPrinter.setPrintAppendString(getString(R.string.sign_time) + "\n" + RunParamsManager.mSignTime, format);
            mPrinter.setPrintAppendString(getString(R.string.settlement_time) + "\n" + dateFormat.format(new Date()), format);
        } else {

            mPrinter.setPrintAppendString(getString(R.string.sign_time) + RunParamsManager.mSignTime, format);
            mPrinter.setPrintAppendString(getString(R.string.settlement_time) + dateFormat.format(new Date()), format);
        }
        // Three blank lines feed paper past the tear point before setPrintStart sends the queued
        // lines.
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "printOperatorSettle");
    }

    /**
     * Known codes -1403 and -1404 map to out-of-paper and overheating texts. Any other code is
     * prefixed to the generic text; for example, -1405 gives "-1405-" followed by that text.
     */
    private String getErrorDescription(int status) {
        String str = getString(R.string.z90_pos_other_error);
        if (status == -1403) {
            str = getString(R.string.out_of_paper);
        } else if (status == -1404) {
            str = getString(R.string.z90_print_too_heat);
        } else {
            str = status + "-" + str;
        }
        return str;
    }

    /**
     * Prints the receipt once, then polls the printer every second while it reports -1406. On
     * status 0 it clears the refund side and hides the progress dialog. Any other status offers a
     * retry, which goes through preparePrint again and queues the whole receipt again.
     */
    private class QueryPrintThread extends Thread {
        @Override
        public void run() {
            printOperatorSettle();

            for (; ; ) {
                // A pending interrupt ends polling without clearing refund totals or dismissing
                // the progress dialog.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (mPrinter == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    break;
                }

                final int status = mPrinter.getPrinterStatus();
                Log.d(TAG, "打印状态：" + status);

                // Refund info and the live refund total are reset only here, after a completed
                // print. If printing fails and the user cancels, the refund total stays nonzero,
                // and the back key will ask for settlement again.
                if (status == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //清空本地退款信息
                            ServerParamsManager.cleanRefundInfo(MenuOldActivity.this);
                            RunParamsManager.total_refund_money = 0;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    break;
                } else if (status == -1406) {//打印机打印中，等待
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    // getString and getErrorDescription are called from this worker thread; only
                    // the dialog work is posted to the UI thread.
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new AlertDialog.Builder(MenuOldActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry re-reads the status and, when it is 0, starts
                                            // a new QueryPrintThread, which prints the full
                                            // receipt again.
                                            preparePrint();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                }
            }
        }
    }

}
