/*
 * Shows the operator's main menu as a two-column grid and runs end-of-shift settlement. Menu tiles
 * are built from Api.version and filtered by RunParamsManager.menuStatus. A tap maps the tile back
 * to its place in the full list and starts the matching screen. Settlement runs on settleThread:
 * it sends unsettled recharge details, re-sends ticket sales flagged for re-upload, then posts the
 * totals with posJieSuan, retrying once with flag 2 if they are rejected. On success
 * posSellTicketSettlement resets the stored totals, advances the stored batch number, asks the
 * operator to log in again and prints the summary, while print threads poll the printer once a
 * second and the *_temp fields carry the totals from the settlement thread to the receipts.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.alrato.changdu.adapter.MenuListAdapter;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.MenuBean;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.ui.StationActivity;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.changdu.view.SpaceItemDecoration;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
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
import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * Fields are shared between the UI thread and the settlement and print threads: settleThread
 * writes the *_temp totals that the receipt builders read later, and dialog and progressDialog are
 * touched from both sides.
 */
public class MenuActivity extends ToolBarActivity {


    private static final String TAG = "MenuActivity";
    private RecyclerView recyclerView;
    /**
     * Every tile built for this Api.version, in fixed order; click handling uses a tile's index in
     * this list, not its grid position.
     */
    private List<MenuBean> menuList;
    private MenuListAdapter menuAdapter;
    LoadingDialog dialog;
    /**
     * Passed in by the starting activity and forwarded unchanged to the recharge and card
     * registration screens.
     */
    private ManagerQianDaoParams managerQianDaoParams;
    private List<BusLineInfo> lines = new ArrayList<>();
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    /**
     * Bytes of the stored "user_name", encoded by String.getBytes() with the platform default
     * charset; sent as the operator field of the settlement message.
     */
    private byte[] managerID;
    /**
     * Snapshots taken on settleThread just before the settlement message; the receipt builders
     * print these instead of the live totals, which posSellTicketSettlement clears before printing
     * starts.
     */
    private int current_total_recharge_money_temp;
    private int recharge_count_temp = 0;
    private int current_total_refund_money_temp;
    private int refund_count_temp = 0;
    /**
     * Ticket sale totals split by payment, cash and QR; amounts are integers rendered by
     * MoneyUtil.intToMoneyFormat, counts are numbers of sales, and the settlement message sends
     * each cash and QR pair summed.
     */
    private int cashSellTotalPriceTemp = 0;
    private int qrSellTotalPriceTemp = 0;
    private int cashSellTotalCountTemp = 0;
    private int qrSellTotalCountTemp = 0;

    /**
     * Built once in initData from the ticket DAO and reused by every getNeedReUploadRecords call;
     * it stays null if getDao throws.
     */
    private QueryBuilder queryBuilder = null;
    /**
     * Filled by getNeedReUploadRecords and walked in order by shouldReUploadRecords, so the two
     * must run one after the other on the same thread.
     */
    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<>();
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;

    /**
     * Formats the settlement time printed on receipts as year/month/day with a 24-hour clock, in
     * the device's default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /**
     * Operator name read from SharedPreferences; printed on both receipts and used as the key for
     * this operator's stored money totals.
     */
    private String user_name;
    /**
     * Time of the last back-press hint; a second press within 2000 ms of it starts settlement.
     */
    private long exitTime = 0;
    /**
     * Time settlement was last started from the back key; blocks another start from the back key
     * within 2000 ms.
     */
    private long jiesuanTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData hands the tiles to menuAdapter,
        // which initView creates. If initData calls finish for a missing operator, onCreate still
        // goes on to open the device and register the listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        initView();
        initData();
        initZ90Device();

        // onEventReceived asks the application to show its re-sign dialog over this screen;
        // onReLogin has the application exit and then opens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(MenuActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(MenuActivity.this, WelcomeActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * Device handles taken from CardReader's DriverManager in initZ90Device; the receipt builders
     * and print threads use mPrinter and mBeeper from them.
     */
    private DriverManager mDriverManager;
    private Printer mPrinter;
    private Sys mSys;
    private Beeper mBeeper;


    /**
     * Must run before any printing. The firmware query runs on the driver's single-thread
     * executor, so it is ordered with other work queued there; a nonzero result from
     * getFirmwareVer is answered with sysPowerOn and a one-second pause before the next queued
     * task can start.
     */
    private void initZ90Device() {
        mDriverManager = CardReader.getInstance().getDriverManager();
        mSys = mDriverManager.getBaseSysDevice();
        mPrinter = mDriverManager.getPrinter();
        mBeeper = mDriverManager.getBeeper();

        mSys.showLog(false);

        mDriverManager.getSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                String[] pVersion = new String[1];
                int nRet = mSys.getFirmwareVer(pVersion);
                if (nRet != 0) {
                    nRet = mSys.sysPowerOn();
                    Log.i(TAG, "sysPowerOn: " + nRet);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }


    private void initData() {
        // Sets up the DAOs and the query for pending ticket uploads, checks the operator, then
        // builds and filters the menu and its click handler. Both an empty stored name and any
        // exception while reading it end the screen before the menu is built.
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);

        ticketRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);


        // Both extras come from the activity that started this one; getSerializableExtra returns
        // null when one is absent, which replaces the empty list that lines starts with.
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        lines = (List<BusLineInfo>) getIntent().getSerializableExtra("lines");

        try {
            queryBuilder = ticketRecordDaoUtils.getDao().queryBuilder();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        try {
            // The default "" makes a missing key read as empty, which takes the finish branch.
            String user_name_temp = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (user_name_temp.isEmpty()) {
                MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
                finish();
                return;
            } else {
                managerID = user_name_temp.getBytes();
            }

        } catch (Exception e) {
            MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }
        // Read again; it is the same stored value checked above, so it is non-empty here.
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        // Loads this operator's stored recharge total into the shared run parameters; settlement
        // posts this value and posSellTicketSettlement zeroes it.
        RunParamsManager.total_recharge_money = ServerParamsManager.getCurrentTotalRechargeMoney(this, user_name);


        // Version 6 offers seven tiles, including card registration and a tile that starts
        // settlement directly; other versions offer six, with revoke, check and query screens
        // instead. Each MenuBean id equals the tile's one-based place in menuList.
        if (Api.version == 6) {
            menuList = new ArrayList<>();
            MenuBean menu1 = new MenuBean(1, getString(R.string.menu_recharge));
            menuList.add(menu1);

            MenuBean menu2 = new MenuBean(2, getString(R.string.menu_sell_ticket));
            menuList.add(menu2);

            MenuBean menu3 = new MenuBean(3, getString(R.string.menu_set));
            menuList.add(menu3);

            MenuBean menu4 = new MenuBean(4, getString(R.string.menu_registration));
            menuList.add(menu4);

            MenuBean menu5 = new MenuBean(5, getString(R.string.menu_query_transaction));
            menuList.add(menu5);

            MenuBean menu6 = new MenuBean(6, getString(R.string.menu_query_balance));
            menuList.add(menu6);

            MenuBean menu7 = new MenuBean(7, getString(R.string.menu_sell_ticket_settlement));
            menuList.add(menu7);

        } else {
            menuList = new ArrayList<>();
            MenuBean menu1 = new MenuBean(1, getString(R.string.menu_recharge));
            menuList.add(menu1);

            MenuBean menu2 = new MenuBean(2, getString(R.string.menu_sell_ticket));
            menuList.add(menu2);

            MenuBean menu3 = new MenuBean(3, getString(R.string.menu_revoke));
            menuList.add(menu3);

            MenuBean menu4 = new MenuBean(4, getString(R.string.menu_check));
            menuList.add(menu4);

            MenuBean menu5 = new MenuBean(5, getString(R.string.menu_query));
            menuList.add(menu5);


            MenuBean menu6 = new MenuBean(6, getString(R.string.menu_set));
            menuList.add(menu6);

        }
        // menuStatus holds one character per tile in menuList order: '1' shows the tile and any
        // other character hides it. It must be at least menuList.size() long, 7 or 6, or charAt
        // throws; null or empty falls back to sixteen '1's, which shows every tile.
        String menuStatus = RunParamsManager.menuStatus;
        if (menuStatus == null || menuStatus.equals("")) {
            menuStatus = "1111111111111111";
        }

        menuOpenList = new ArrayList<>();
        // Example: version 6 with menuStatus "1011111" drops the sell-ticket tile, so menuOpenList
        // holds 6 tiles and grid position 1 is the settings tile.
        for (int i = 0; i < menuList.size(); i++) {
            if (menuStatus.charAt(i) == '1') {
                menuList.get(i).setStatus(menuStatus.charAt(i));
                menuOpenList.add(menuList.get(i));
            }
        }

        // The adapter gets only the open tiles; menuList keeps all of them for the index lookup in
        // the click handler.
        menuAdapter.setNewData(menuOpenList);

        // The cases go by the tile's place in the full menuList, so hidden tiles shift nothing.
        menuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = null;
                if (Api.version == 6) {

                    // Example continued: tapping grid position 1 gives the settings tile, whose
                    // index in menuList is 2, so SettingsActivity opens. Both lists hold the same
                    // MenuBean objects, so indexOf finds each open tile.
                    switch (menuList.indexOf(menuOpenList.get(position))) {
                        case 0:
                            intent = new Intent(MenuActivity.this, MainNewActivity.class);
                            intent.putExtra("managerQianDaoParams", managerQianDaoParams);
                            break;
                        case 1:
                            intent = new Intent(MenuActivity.this, StationActivity.class);
                            intent.putExtra("lines", (Serializable) lines);
                            break;
                        case 2:
                            intent = new Intent(MenuActivity.this, SettingsActivity.class);
                            break;
                        case 3:
                            intent = new Intent(MenuActivity.this, CardRegistrationActivity.class);
                            intent.putExtra("managerQianDaoParams", managerQianDaoParams);
                            break;
                        case 4:
                            intent = new Intent(MenuActivity.this, CardRechargeRecordZ90Activity.class);
                            break;
                        case 5:
                            intent = new Intent(MenuActivity.this, QueryBalanceNewActivity.class);
                            break;
                        case 6:
                            // Starts settlement in place; intent stays null, so the handler
                            // returns below without starting an activity.
                            newPostRechargeTicket();
                            break;

                        default:
                            MyToastUtil.showToast(MenuActivity.this, getString(R.string.module_developing));
                            break;
                    }

                } else {
                    // From here position holds the tile's index in menuList, not its grid
                    // position.
                    position = menuList.indexOf(menuOpenList.get(position));
                    if (position == 0) {
                        intent = new Intent(MenuActivity.this, MainNewActivity.class);
                        intent.putExtra("managerQianDaoParams", managerQianDaoParams);
                    } else if (position == 1) {
                        intent = new Intent(MenuActivity.this, LineRoadListActivity.class);
                        intent.putExtra("lines", (Serializable) lines);
                    } else if (position == 2) {
                        intent = new Intent(MenuActivity.this, RevokeActivity.class);
                    } else if (position == 3) {
                        intent = new Intent(MenuActivity.this, CheckTicketActivity.class);
                    } else if (position == 4) {
                        intent = new Intent(MenuActivity.this, QueryMenuActivity.class);
                    } else if (position == 5) {
                        intent = new Intent(MenuActivity.this, SettingsActivity.class);
                    } else {
                        MyToastUtil.showToast(MenuActivity.this, getString(R.string.module_developing));
                    }
                }
                if (intent == null) {
                    return;
                }
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key presses are always consumed and never reach the superclass, so they do not
        // close this screen. The first press shows the exit hint; a press within 2000 ms of that
        // hint starts settlement unless one was started in the last 2000 ms. Trace: press at 0 ms
        // shows the hint; at 1500 ms settlement starts; at 1900 ms the second guard blocks it; at
        // 2500 ms the hint shows again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()) == KeyEvent.ACTION_DOWN) {

            if (System.currentTimeMillis() - exitTime > 2000) {
                MyToastUtil.showToast(this, getString(R.string.exit_app));
                exitTime = System.currentTimeMillis();
            }else{
                if(System.currentTimeMillis() - jiesuanTime > 2000){
                    jiesuanTime = System.currentTimeMillis();
                    newPostRechargeTicket();
                }
            }

            return true;//不执行父类点击事件
        }

        return super.onKeyDown(keyCode, event);//继续执行父类其他点击事件
    }


    /**
     * Tiles of menuList whose menuStatus character is '1', in the same order; this is the list the
     * grid shows.
     */
    private List<MenuBean> menuOpenList;
    /**
     * Spinner shown while a receipt prints; the print threads dismiss it when the printer reports
     * done or an error.
     */
    private ProgressDialog progressDialog;


    private void initView() {
        // Builds the toolbar, a two-column grid for the tiles and both dialogs. The loading dialog
        // cannot be cancelled by the user, so it stays up until settlement code cancels it.
        setTitle(getString(R.string.title_menu));
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's left icon calls onBackPressed directly, which does not pass
                // through onKeyDown and so skips the double-press settlement logic.
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerview);

        menuAdapter = new MenuListAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new SpaceItemDecoration(2));
        recyclerView.setAdapter(menuAdapter);


        dialog = new LoadingDialog();
        dialog.setCancelable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));


    }


    private boolean reUploadConsume() {
        // Returns true when no ticket sale is waiting to be re-sent, otherwise the outcome of
        // re-sending them all. getNeedReUploadRecords must run first because it fills the list
        // that shouldReUploadRecords walks.
        if (getNeedReUploadRecords() > 0) {
            return shouldReUploadRecords();
        }
        return true;
    }


    private boolean reUploadRecharge() {
        // Sends every recharge record not yet settled as one detail message each, before the
        // settlement totals go out. The first query or message that throws shows a failure alert
        // and returns false. Records already sent are not marked here; the whole table is cleared
        // only after the settlement is accepted. With no unsettled records nothing is sent and the
        // result is true.
        try {
            Map<String, Object> wheres = new HashMap();
            wheres.put("jiSuanStatus", false);
            List<RechargeRecord> rechargeRecords = rechargeRecordDaoUtils.getDataEqByClause(wheres);
            Log.d(TAG, "rechargeRecords.size():" + rechargeRecords.size());
            ComIso8583 comIso8583 = new ComIso8583(this);


            for (int i = 0; i < rechargeRecords.size(); i++) {
                // 1 while more records follow, 0 for the last one
                int hasNext;
                // Example: three records send flags 1, 1, 0.
                if (i == rechargeRecords.size() - 1) {
                    hasNext = 0;
                } else {
                    hasNext = 1;
                }
                byte[] bytes1 = com.alrato.changdu.core.iso8583msg.Field48Util.posJieSuanDetails(rechargeRecords.get(i), hasNext);
                comIso8583.posJieSuanDetails(bytes1);

            }
        } catch (ComIso8583Exception | SQLException e) {

            // The alert must be built on the UI thread because this runs on settleThread; false is
            // returned at once, before the alert appears.
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                        .setPositiveButton(R.string.determine, (dialog1, which) -> dialog1.dismiss())
                        .setOnCancelListener((dialog1) -> dialog1.dismiss())
                        .setCancelable(false)
                        .show();
            });
            return false;
        }
        return true;
    }

    /**
     * Holds the running settlement so that a second request made while it is alive is dropped.
     */
    private Thread settleThread;

    private void newPostRechargeTicket() {
        // Entry point for settlement from the menu tile and the back key. The steps run in a fixed
        // order on settleThread: recharge details, pending ticket re-uploads, then the totals.
        // Each failed step has already shown its own alert, so the thread just stops. The loading
        // dialog is shown before the alive check, so a dropped request still shows it while the
        // running thread goes on.
        dialog.showLoading(this, this.getString(R.string.in_settlement));
        dialog.setCancelable(false);

        if (settleThread != null && settleThread.isAlive()) {
            Log.d(TAG, "jieSuanThread is alive");
            return;
        }
        settleThread = new Thread(() -> {

            if (!reUploadRecharge()) {
                dialog.cancel();
                return;
            }


            if (!reUploadConsume()) {
                dialog.cancel();
                return;
            }

            // These values are copied into fields because the receipts print from the copies.
            // posSellTicketSettlement resets the recharge total and the stored recharge and
            // consume info.
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            recharge_count_temp = ServerParamsManager.getRechargeBiShu(MenuActivity.this);
            current_total_refund_money_temp = RunParamsManager.total_refund_money;
            refund_count_temp = ServerParamsManager.getRefundBiShu(MenuActivity.this);
            cashSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeMoney(this, user_name);
            cashSellTotalCountTemp = ServerParamsManager.getConsumeBiShu(MenuActivity.this);
            qrSellTotalCountTemp = ServerParamsManager.getConsumeByQR(MenuActivity.this);
            qrSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeQR(MenuActivity.this, user_name);
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            current_total_refund_money_temp = RunParamsManager.total_refund_money;
            boolean post;
            try {



                Log.d(TAG, "结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                Log.d(TAG, "结算 笔数 ==== > " + recharge_count_temp);


                Log.d(TAG, "充值结算 money ==== > " + current_total_recharge_money_temp);
                Log.d(TAG, "充值结算 笔数 ==== > " + current_total_refund_money_temp);

                Log.d(TAG, "消费结算 money ==== > " + cashSellTotalPriceTemp);
                Log.d(TAG, "消费结算 笔数 ==== > " + cashSellTotalCountTemp);

                // The first attempt sends flag 1 plus the counters RunParamsManager.count and
                // consume_count, which include the ticket sales re-sent just above. Example: 12
                // cash sales worth 2400 and 3 QR sales worth 600 go out as count 15 and amount
                // 3000. The batch number goes as 3 BCD bytes, the other counts and amounts as 4.
                post = new ComIso8583(MenuActivity.this).posJieSuan(Field48Util.settle(managerID,
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                        BcdUtil.intToBcd(recharge_count_temp, 4),
                        BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4), 1,
                        BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),
                        BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4), RunParamsManager.count, RunParamsManager.consume_count));

                System.out.println("结算2 == >结果1： " + post);


            } catch (ComIso8583Exception e) {
                // A thrown error ends settlement here without the flag-2 attempt; only a false
                // result leads to the retry below.
                runOnUiThread(() -> {
                    dialog.cancel();
                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(R.string.settlement_failure)
                            .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                            .setPositiveButton(R.string.determine, (dialog1, which) -> dialog1.dismiss())
                            .setOnCancelListener((dialog1) -> dialog1.dismiss())
                            .setCancelable(false)
                            .show();
                });
                return;
            }


            // Only an accepted settlement clears the local recharge records and goes on to the
            // success path. If clearing the table throws, the log line is the only effect and
            // posSellTicketSettlement does not run.
            if (post) {
                try {
                    rechargeRecordDaoUtils.cleanTable("recharge_record");
                    posSellTicketSettlement();
                } catch (SQLException throwables) {
                    Log.d(TAG, "清空本地充值数据失败");
                }
            } else {
                try {
                    // A rejected first attempt is retried once with flag 2 and without the two
                    // counters; a second rejection or an error shows an alert and leaves all
                    // totals as they were.
                    ComIso8583 comIso8583 = new ComIso8583(this);
                    Log.d(TAG, "2次结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                    Log.d(TAG, "2次结算 笔数 ==== > " + recharge_count_temp);

                    boolean result;
                    result = comIso8583.posJieSuan(Field48Util.settle(managerID,
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            BcdUtil.intToBcd(recharge_count_temp, 4),
                            BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4), 2,
                            BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),
                            BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4)));

                    System.out.println("结算2 == >结果2： " + result);

                    if (result) {
                        try {
                            rechargeRecordDaoUtils.cleanTable("recharge_record");
                            posSellTicketSettlement();
                        } catch (SQLException throwables) {
                            Log.d(TAG, "清空本地充值数据失败");
                        }
                    } else {
                        runOnUiThread(() -> {
                            dialog.cancel();
                            new AlertDialog.Builder(MenuActivity.this)
                                    .setTitle(R.string.settlement_failure)
                                    .setMessage(getString(R.string.settlement_failure_two))
                                    .setPositiveButton(R.string.determine, (dialog1, which) -> dialog1.dismiss())
                                    .setOnCancelListener((dialog1) -> dialog1.dismiss())
                                    .setCancelable(false)
                                    .show();
                        });
                    }
                } catch (ComIso8583Exception e) {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(MenuActivity.this)
                                .setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) + e.getMessage())
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    });
                }
            }
        });
        settleThread.start();
    }

    /**
     * Set on each call; the thread only hands work to the UI thread and then ends.
     */
    private Thread settlementSellTicketThread;

    private void posSellTicketSettlement() {
        // Success path after the host accepts settlement. All the work runs on the UI thread,
        // because the thread only posts a runnable. It shows a non-cancelable success dialog; its
        // button, or a cancel, opens UserLoginActivity, marks the user as logged out and finishes
        // this screen. Behind the dialog it clears the stored totals, advances the stored batch
        // number and prints the sales summary from the *_temp snapshots.
        runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        });

        settlementSellTicketThread = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(() -> {
                    dialog.cancel();
                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(R.string.settlement_success)
                            .setMessage(MenuActivity.this.getString(R.string.relogin))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(MenuActivity.this, UserLoginActivity.class);
                                    startActivity(intent);
                                    RunParamsManager.userIsLogig = false;
                                    finish();

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(MenuActivity.this, UserLoginActivity.class);
                                    startActivity(intent);
                                    RunParamsManager.userIsLogig = false;
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();

                    // Runs once the host has accepted the settlement, before the receipt is
                    // printed, so a busy or failing printer still leaves the totals cleared and
                    // the stored batch number advanced. Only the stored "center_count" is raised
                    // by one here, not RunParamsManager.center_count.
                    ServerParamsManager.cleanRechargeInfo(MenuActivity.this);
                    RunParamsManager.total_recharge_money = 0;
                    ServerParamsManager.cleanConsumeInfo(MenuActivity.this);
                    SharedPreferencesUtil.saveData(MenuActivity.this, "center_count", RunParamsManager.center_count + 1);
                    // Type 2 selects the SellTicketPrintThread(int) constructor; payType 0 and the
                    // empty order are not read on that path.
                    prepareSellTicketPrint(2, 0, "");
                });
            }
        });
        settlementSellTicketThread.start();
    }

    private void preparePrint() {
        // Prints the operator settlement receipt if the printer is idle. Status 0 shows the
        // spinner and starts QueryPrintThread, and -1406 is only logged as printing in progress.
        // Any other status shows an alert whose confirm button calls preparePrint again, so the
        // operator can retry until the printer is ready.
        int printerStatus = mPrinter.getPrinterStatus();
        if (printerStatus == 0) {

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

        } else if (printerStatus == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(printerStatus));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));

                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(printerStatus) + " \n" +
                                    getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint();

                                }
                            })
                            .setNegativeButton(MenuActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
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

    final void prepareSellTicketPrint(int type, int payType, String order) {
        //打印机打印回执
        int printerStatus = mPrinter.getPrinterStatus();
        if (printerStatus == 0) {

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
            if (type == 1) {
                new SellTicketPrintThread(payType, order).start();
            } else {
                new SellTicketPrintThread(type).start();
            }

        } else if (printerStatus == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(printerStatus));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, (getString(R.string.receipt_printing_failed)));

                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(printerStatus) + " \n" +
                                    getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prepareSellTicketPrint(type, payType, order);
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
     * Prints the settlement sales summary, then polls the printer once a second until it reports
     * done or an error. run never reads type, payType or order, so every constructor prints the
     * same receipt; payType and order only feed the reprint call.
     */
    private class SellTicketPrintThread extends Thread {
        private int payType = 0;
        private String order;
        private int type;

        public SellTicketPrintThread(int type) {
            this.type = type;
        }


        public SellTicketPrintThread(int type, int payType, String order) {
            this.type = type;
            this.payType = payType;
            this.order = order;
        }

        /**
         * Sets type to 1, the same type the reprint path always passes to prepareSellTicketPrint.
         */
        public SellTicketPrintThread(int payType, String order) {
            this.type = 1;
            this.payType = payType;
            this.order = order;
        }

        @Override
        public void run() {
            mBeeper.beep(50);
            // startPrintSettlement copies RunParamsManager.printerNum into printerIndex before
            // queuing the text, so the check below normally matches on the first idle status.
            startPrintSettlement();

            // Status -1406 falls through to the one-second sleep and polls again. The catch around
            // the sleep clears the interrupt flag, so isInterrupted only ends the loop for an
            // interrupt that arrives while the thread is not sleeping.
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                if (mPrinter == null) {
                    return;
                }
                int status = mPrinter.getPrinterStatus();
                if (status == 0) {
                    // If printerNum changes after the receipt was queued, an idle printer does not
                    // end the loop and polling goes on.
                    if (RunParamsManager.printerNum == printerIndex) {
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
                } else if (status != -1406) {
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
                    // progressDialog is dismissed from this worker thread, while the alert itself
                    // is built on the UI thread.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new AlertDialog.Builder(MenuActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.receipt_printing_failed) + getErrorDescription(status) + " \n" +
                                            getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The reprint always passes type 1; since run ignores
                                            // type, it prints the same summary again.
                                            prepareSellTicketPrint(1, SellTicketPrintThread.this.payType, SellTicketPrintThread.this.order);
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

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


    }


    private class QueryPrintThread extends Thread {
        /**
         * Prints the operator receipt, then polls the printer. Only a done status clears the
         * stored refund info and zeroes total_refund_money, on the UI thread, so a failed print
         * keeps the refund totals for a retry through preparePrint. An interrupt during the
         * one-second wait ends the loop with the refund totals kept.
         */
        @Override
        public void run() {
            printOperatorSettle();
            while (true) {
                if (isInterrupted()) {
                    break;
                }

                // A missing printer only closes the spinner; nothing is cleared.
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
                int status = mPrinter.getPrinterStatus();
                Log.d(TAG, "打印状态：" + status);
                if (status == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refund totals are cleared only here, after the operator receipt has
                            // printed; the settlement path leaves them alone.
                            ServerParamsManager.cleanRefundInfo(MenuActivity.this);
                            RunParamsManager.total_refund_money = 0;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    break;
                } else if (status == -1406) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                } else {
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new AlertDialog.Builder(MenuActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" +
                                            getString(R.string.reprint))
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
                    break;
                }
            }
        }
    }

    /**
     * Copy of RunParamsManager.printerNum taken by startPrintSettlement; SellTicketPrintThread
     * stops polling on an idle printer only while the two values match.
     */
    private int printerIndex = 1;

    private void printOperatorSettle() {

        // Queues the operator receipt and starts printing it: header, merchant, terminal and
        // operator lines, batch number, recharge count and amount from the snapshots, optional
        // refund lines, then sign-in and settlement times. Example: a center_count of 42 prints as
        // batch 000042.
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
        mPrinter.setPrintAppendString(getString(R.string.batch_number_lem) + String.format("%06d", RunParamsManager.center_count), format);


        mPrinter.setPrintAppendString(getString(R.string.recharge_number_lem) + (recharge_count_temp), format);
        mPrinter.setPrintAppendString(getString(R.string.recharge_amount_lem) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money_temp)), format);
        // The test reads the live refund total while the lines print the snapshots, so refund
        // lines appear only while the live total is above zero.
        if (RunParamsManager.total_refund_money > 0) {
            mPrinter.setPrintAppendString(getString(R.string.refund_ticket_count) + (refund_count_temp), format);
            mPrinter.setPrintAppendString(getString(R.string.refund_ticket_price_desc) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_refund_money_temp)), format);
        }
        // For es_US each label and its time are split across two lines by a newline in the
        // appended string.
        if (Constant.curLanguage.equals("es_US")) {
            mPrinter.setPrintAppendString(getString(R.string.sign_time) + "\n" + RunParamsManager.mSignTime, format);// 签到时间
            mPrinter.setPrintAppendString(getString(R.string.settlement_time) + "\n" + dateFormat.format(new Date()), format);
        } else {
            mPrinter.setPrintAppendString(getString(R.string.sign_time) + RunParamsManager.mSignTime, format);// 签到时间
            mPrinter.setPrintAppendString(getString(R.string.settlement_time) + dateFormat.format(new Date()), format);
        }

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);

        mPrinter.setPrintStart();
        LogUtil.d(TAG, "printOperatorSettle");
    }

    private void startPrintSettlement() {

        // Sets the value the SellTicketPrintThread loop compares against; it has to happen before
        // the receipt is queued and polling starts.
        printerIndex = RunParamsManager.printerNum;


        // Queues and starts the sales summary: cash and QR counts and amounts, their sums, then
        // recharge count and amount, all taken from the *_temp snapshots. Example: cash 12 for
        // 2400 and QR 3 for 600 print a sum of 15 sales for 3000. The batch number comes from
        // RunParamsManager.center_count, which posSellTicketSettlement leaves unchanged, so it is
        // the batch just settled.
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(32);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);

        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        mPrinter.setPrintAppendString(getString(R.string.merchant), format);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.NORMAL);
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.merchant_name_lem) + RunParamsManager.mMerchant, format);
        mPrinter.setPrintAppendString(getString(R.string.net_number_lem) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non_lem) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no_lem) + user_name, format);
        mPrinter.setPrintAppendString(getString(R.string.batch_number_lem) + String.format("%06d", RunParamsManager.center_count), format);
        // Section headings and the cash lines use size 32 bold; the detail lines switch back to
        // size 25 normal.
        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.ticket_sales_summary), format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_count) + cashSellTotalCountTemp, format);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cashSellTotalPriceTemp)), format);
        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_count) + qrSellTotalCountTemp, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(qrSellTotalPriceTemp)), format);

        int money = cashSellTotalPriceTemp + qrSellTotalPriceTemp;
        int selCount = cashSellTotalCountTemp + qrSellTotalCountTemp;
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_count) + selCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(money)), format);

        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.recharge_summary), format);
        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.recharge_number_lem) + (recharge_count_temp), format);
        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.recharge_amount_lem) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money_temp)), format);
        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.sign_time) + RunParamsManager.mSignTime, format);// 签到时间
        mPrinter.setPrintAppendString(getString(R.string.settlement_time) + dateFormat.format(new Date()), format);

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);

        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrintSettlement");
    }


    //获取错误描述
    private String getErrorDescription(int errorCode) {
        // Codes -1403 and -1404 map to their own messages without the code. Any other status is
        // shown as the code, a dash and the generic text; for example, -1 becomes "-1-" followed
        // by the z90_pos_other_error text.
        String err_msg = getString(R.string.z90_pos_other_error);

        if (errorCode == -1403) {
            err_msg = getString(R.string.out_of_paper);
        } else if (errorCode == -1404) {
            err_msg = getString(R.string.z90_print_too_heat);
        } else {
            err_msg = errorCode + "-" + err_msg;
        }

        return err_msg;
    }


    private int getNeedReUploadRecords() {
        // Reloads isNeedReUploadRecords with this terminal's ticket sales still flagged for
        // re-upload, oldest transTime first, and returns their count. A query error leaves the
        // list empty and returns 0, so settlement goes on as if nothing were pending.
        isNeedReUploadRecords.clear();

        try {
            queryBuilder
                    .where()
                    .eq("termID", RunParamsManager.terminal_number)
                    .and()
                    .eq("isNeedReUpload", true);
            queryBuilder.orderBy("transTime", true);
            List<BuyTicketRecord> rechargeRecords = queryBuilder.query();
            isNeedReUploadRecords.addAll(rechargeRecords);
            Log.d(TAG, "需要补传的订单数量为" + rechargeRecords.size());
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return isNeedReUploadRecords.size();
    }


    private boolean shouldReUploadRecords() {

        // Sends each pending record in list order and stops at the first failure, which
        // reUploadRecord has already reported. Without a network connection nothing is sent, an
        // alert is shown and the result is false. Any other exception, such as a number that does
        // not parse inside reUploadRecord, is caught here and shown with the network-failure text.
        Log.d(TAG, "开始补传流水号1");
        try {
            if (isNeedReUploadRecords.size() > 0) {

                if (AppUtil.isNetworkConnected(this)) {
                    Log.d(TAG, "开始补传流水号2");

                    for (BuyTicketRecord buyTicketRecord : isNeedReUploadRecords) {
                        if (!reUploadRecord(buyTicketRecord)) {
                            return false;
                        }
                    }
                } else {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) + getString(R.string.net_error_get_data_failed))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    });
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) + getString(R.string.net_error_get_data_failed))
                        .setPositiveButton(R.string.determine, (dialog1, which) -> dialog1.dismiss())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            });

        }
        return false;
    }


    private boolean reUploadRecord(BuyTicketRecord ticketRecord) {

        // Re-sends one stored ticket sale as a batch-delivery message, then marks it done locally.
        // The payload mixes text fields, each passed with its width to StringUtils.replenishZero,
        // fixed literals and BCD fields from BcdUtil, and the arguments must stay in the order
        // Field48Util.batchDelivery takes them. strPrice, stationNo and direction must parse as
        // integers, and orderNo and transType must be non-null. Example: a strPrice of "200" goes
        // in as intToBcd(200, 4).
        try {
            Log.e(TAG, "reUploadRecord: " + ticketRecord.orderNo);

            byte[] bytes = Field48Util.batchDelivery(
                    "0",
                    StringUtils.replenishZero(ticketRecord.serialNumber, 8),
                    ticketRecord.deptNo,
                    StringUtils.replenishZero(ticketRecord.boardLine, 10),
                    StringUtils.replenishZero(ticketRecord.plateNo, 10),
                    ticketRecord.termID,
                    StringUtils.replenishZero(null, 20),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(ticketRecord.batchNo, 6),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(null, 20),
                    StringUtils.replenishZero(null, 2),
                    StringUtils.replenishZero(null, 2),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(null, 6),
                    StringUtils.replenishZero("" + ticketRecord.serialNumber, 10),
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero("" + ticketRecord.basePrice, 8),
                    StringUtils.replenishZero("" + ticketRecord.basePrice, 8),
                    ticketRecord.transTime,
                    ticketRecord.transType,
                    "04",
                    StringUtils.replenishZero("0", 4),
                    StringUtils.replenishZero(ticketRecord.stationCnt, 4),
                    StringUtils.replenishZero(ticketRecord.direction, 2),
                    StringUtils.replenishZero("" + ticketRecord.termID, 12),
                    StringUtils.replenishZero(null, 8),
                    "00",
                    "00",
                    "0",
                    "00000000",
                    StringUtils.replenishZero(null, 8),
                    StringUtils.replenishZero(null, 2),
                    StringUtils.replenishZero(null, 4),
                    BcdUtil.intToBcd(0, 1),
                    BcdUtil.intToBcd(0, 2),
                    BcdUtil.intToBcd(0, 1),
                    BcdUtil.intToBcd(0, 6),
                    BcdUtil.intToBcd(0, 4),
                    BcdUtil.intToBcd(0, 7),
                    BcdUtil.intToBcd(0, 2),
                    BcdUtil.intToBcd(Integer.parseInt(ticketRecord.strPrice), 4),
                    BcdUtil.stringToBcd(ticketRecord.transTime),
                    BcdUtil.intToBcd(0, 8),
                    BcdUtil.stringToBcd(ticketRecord.termID),
                    BcdUtil.intToBcd(0, 10),
                    BcdUtil.intToBcd(0, 4),
                    BcdUtil.stringToBcd(ticketRecord.lineNo),
                    BcdUtil.intToBcd(0, 5),
                    BcdUtil.intToBcd(Integer.parseInt(ticketRecord.stationNo), 2),
                    BcdUtil.intToBcd(Integer.parseInt(ticketRecord.direction), 1),
                    BcdUtil.intToBcd(0, 3),
                    BcdUtil.intToBcd(0, 3),
                    BcdUtil.intToBcd(0, 8),
                    ticketRecord.orderNo.getBytes(),
                    "\n");


            Log.e(TAG, "reUploadRecord: " + HexUtil.bytesToHexString(bytes));

            ComIso8583 comIso8583 = new ComIso8583(this);
            // Sales of type "27" also send the stored QR code data as ASCII bytes.
            if (ticketRecord.transType.equals("27")) {
                comIso8583.batchDelivery(bytes, ticketRecord.qrCodeData.getBytes(StandardCharsets.US_ASCII));
            } else {
                comIso8583.batchDelivery(bytes);
            }
            Log.d(TAG, "补传流水号更新：" + ticketRecord.serialNumber);
            // These updates happen only after the send returns without error, so a failed send
            // keeps the record flagged for the next settlement.
            ticketRecord.isNeedReUpload = false;
            ticketRecord.jiSuanStatus = false;
            ticketRecordDaoUtils.updateData(ticketRecord);
            // Read by the first settlement attempt in newPostRechargeTicket, which runs only after
            // all re-uploads have finished.
            RunParamsManager.consume_count += 1;
        } catch (ComIso8583Exception | SQLException comIso8583Exception) {
            Log.e(TAG, "补传失败: " + ticketRecord.serialNumber, comIso8583Exception);
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) + comIso8583Exception.getMessage())
                        .setPositiveButton(R.string.determine, (dialog, which) -> dialog.dismiss())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            });
            return false;
        }

        return true;
    }


}
