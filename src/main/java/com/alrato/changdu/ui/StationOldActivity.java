/*
 * Runs the ticket-selling screen for one line. The operator picks a boarding and an alighting
 * station, and the fare is looked up in up and down price tables; those tables are downloaded or
 * read from a cache, then parsed into float matrices. The sale is paid in cash or by debiting a
 * contactless card through a fixed sequence of APDU exchanges. Either payment path builds a batch
 * message, uploads it through ComIso8583, advances and persists the shared RunParamsManager.count
 * serial, stores a BuyTicketRecord and prints the configured number of receipt copies from a
 * polling thread. Card work, uploads and printing run on worker threads and post UI changes back
 * with runOnUiThread, sharing the station indices, prices, progress dialog and sales totals kept
 * in fields. Pressing back twice after at least one sale prints a settlement slip and then closes
 * the screen.
 */
package com.alrato.changdu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.R;
import com.alrato.changdu.core.RemoteVersionInfo;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.iso8583msg.Field63Helper;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.StationInfo;
import com.alrato.changdu.core.model.record.TicketPrice;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import javolution.io.Struct;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * 售票界面
 */
public class StationOldActivity extends ToolBarActivity implements View.OnClickListener {
    /**
     * Extra key under which start() stores the station list and onCreate reads it back; the writer
     * and the reader must use the same key.
     */
    public static String KEY_STATION = "station";
    public static String KEY_LINE_NAME = "line_name";
    public static String KEY_LINE_CODE = "line_code";
    /**
     * APDU sent in rechare_2 to read the card balance before debiting; the first four bytes of its
     * reply are read as a big-endian int and compared with the ticket cost.
     */
    public static final byte[] GET_BALANCE = new byte[] {
            (byte) 0x80,
            (byte) 0x5C,
            (byte) 0x00,
            (byte) 0x02,
            (byte) 0x04, //余额
    };
    private final String TAG = this.getClass().getSimpleName();
    private RecyclerView rvStation;
    private StationAdapter stationAdapter;
    private TextView tvPrice;
    private ImageView ivAdd, ivSub;
    private EditText etNum;
    private Button btnCardBuy, btnCashBuy;
    /**
     * user_name is the operator id read from preferences in initData and printed on both receipt
     * kinds; lineCode and lineName come from the intent and go into the price download, the batch
     * message, the record and the receipt.
     */
    private String user_name, lineCode, lineName;
    /**
     * Derived in initData from the run-parameter keys; it is the root of the card key chain in
     * rechare_2 and an input to order-number generation in both sale paths, and a null value makes
     * the screen finish.
     */
    private byte[] mConsumeKey;
    private ComIso8583 comIso8583;
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;
    /**
     * Last sale record built; startPrint reads transAmount, direction and transTime from it, so
     * both sale paths assign it before calling preparePrint.
     */
    private BuyTicketRecord ticketRecord;
    /**
     * Held so that a second cash sale is refused with a wait message while the previous worker is
     * still alive.
     */
    private Thread cashBuyTicketThread;
    /**
     * Swipe prompt shown while a card search is pending; its cancel button and its cancel listener
     * both stop the search, and onPause dismisses it.
     */
    private AlertDialog rechargeDialog;
    private ProgressDialog progressDialog;
    private LoadingDialog dialog;
    private DriverManager mDriverManager;
    private CardReaderManager mCardReadManager;
    private RfCard mRfCard;
    private Printer mPrinter;
    private Beeper mBeeper;
    /**
     * Public application info parsed from the card in rechare_2; its status, dates, serial number,
     * city id, card type and ids feed the checks, the batch message and the record.
     */
    private CARD_PUBLIC_APP_INFO cardInfo;
    private Thread jieSuanThread;
    private byte[] managerID;
    /**
     * The two price-file ids passed to subpackageDownload; ticketFile starts at 0 and is set to
     * one of them by getTicketVersion before the download size is chosen.
     */
    private byte TICKET_FILE_1 = 0x05; //票价文件1
    private byte TICKET_FILE_2 = 0x06; //票价文件2
    private byte ticketFile = 0x00;
    /**
     * Counts and totals for the settlement slip, only raised after a successful upload; totals are
     * in hundredths (cost = round(price × 100)), and a non-zero sum makes a double back press
     * print a settlement instead of closing.
     */
    private int cashSellCount = 0;//现金售卖份数
    private int cardSellCount = 0;//次数卡售卖份数
    private long cashSellTotalPrice = 0;//现金售卖总价
    private long cardSellTotalPrice = 0;//次数卡售卖总价
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Fare of one ticket for the selected pair, taken from the price matrix; the selection
     * listener and the direction toggle reset it to 0 first, so a half-made selection prices at 0.
     */
    private float curOncePrice = 0f;//单张票价
    private int curNum = 1;//选择数量
    /**
     * Fare from the boarding station to the last station of the table (last matrix row), written
     * as a 4-byte BCD amount in hundredths into both batch messages.
     */
    private float curEndPrice = 0f;//一程最大票价
    private boolean isCanSearCard = true;//是否可以寻卡,在售票界面会走onResume 跳转到别的界面走onPause
    /**
     * -1 means no station chosen; isCanBuyTicket refuses a sale while either end is still -1, and
     * both indices are later used as positions in the adapter list for names.
     */
    private int stationStart = -1;//起始站编号
    private int stationEnd = -1;//结束站编号
    private String upName;//上行站点名称
    private String downName;//下行站点名称
    /**
     * Indexed [alighting][boarding], sized from the StationCnt line parsed before the list; cells
     * stay 0 when a row or the row count does not match the declared count.
     */
    private float[][] upPrice;//上行票价二维数组
    private float[][] downPrice;//下行票价二维数组
    /**
     * 是否重刷卡充值成功
     */
    private boolean reswipeCardisRechargeSuccess = false;
    /**
     * 重新寻卡剩余次数
     */
    private int reStartWaitCardTimes = 3;
    /**
     * 当前打印的联序号
     */
    private int printerIndex = 1;

    /**
     * 卡号
     */
    private String recharge_card_no = "";


    /**
     * Packs the station list and line identity into an intent for this screen. Later code uses a
     * station's index both as a matrix position and as a position in this list, so indices are
     * expected to follow list order from 0.
     */
    public static void start(Activity context, ArrayList<StationInfo> list, String lineCode, String lineName) {
        Intent starter = new Intent();
        starter.putParcelableArrayListExtra(KEY_STATION, list);
        starter.putExtra(KEY_LINE_CODE, lineCode);
        starter.putExtra(KEY_LINE_NAME, lineName);
        starter.setClass(context, StationOldActivity.class);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_old);
        // Views and dialogs must exist before getTicketPrice, which shows progressDialog created
        // in findViews.
        findViews();
        initTitleView();
        initData();
        ArrayList<StationInfo> bundle = getIntent().getParcelableArrayListExtra(KEY_STATION);
        lineCode = getIntent().getStringExtra(KEY_LINE_CODE);
        lineName = getIntent().getStringExtra(KEY_LINE_NAME);
        // Starts the fare load on a background pool; upPrice and downPrice, read by the selection
        // listener in initList, are filled when that task parses the table.
        getTicketPrice(lineCode);
        initList(bundle);
        // Device handles are taken last; onPause and the swipe dialog call mCardReadManager, so
        // they rely on this having run.
        initDevice();
    }

    /**
     * Builds the message helper and record DAO, derives the consume key and loads the operator id;
     * a null key or an empty or unreadable id shows a toast and finishes the screen.
     */
    private void initData() {
        comIso8583 = new ComIso8583(this);
        ticketRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            MyToastUtil.showToast(this, getString(R.string.revocation_unable_work));
            finish();
        }
        try {
            user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (user_name.isEmpty()) {
                MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
                finish();
                return;
            }
            // Raw bytes of the operator id string, encoded with the platform default charset.
            managerID = user_name.getBytes();
            Log.d(TAG, "操作员IDmanagerID:" + user_name);
        } catch (Exception e) {
            MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isCanSearCard = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //寻卡在onPause处理
        isCanSearCard = false;
        // Stops any pending search so the reader does not keep looking for a card while another
        // screen is in front.
        mCardReadManager.cancelSearchCard();
        if(rechargeDialog != null){
            rechargeDialog.dismiss();
        }
    }

    private void initDevice() {
        mDriverManager = DriverManager.getInstance();
        mCardReadManager = mDriverManager.getCardReadManager();
        mRfCard = mCardReadManager.getRFCard();
        mPrinter = mDriverManager.getPrinter();
        mBeeper = mDriverManager.getBeeper();
    }

    private void initTitleView() {
        //显示返回按钮
        isShowBackButton(true);
        //设置标题
        setTitle(getString(R.string.title_sell_ticket));
        setSubTitle(getString(R.string.downstream));
        // Tapping the subtitle flips the adapter direction between 1 and 0 and updates the label;
        // the selection is then cleared because each direction uses its own price matrix.
        setSubTileClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stationAdapter.getDirection() == 1) {
                    setSubTitle(getString(R.string.downstream));
                    stationAdapter.switchDirection(0);
                } else {
                    setSubTitle(getString(R.string.upstream));
                    stationAdapter.switchDirection(1);
                }
                //清空已选站点数据
                stationStart = -1;
                // With both indices back at -1, isCanBuyTicket refuses a sale until a new pair is
                // chosen in the current direction.
                stationEnd = -1;
                curEndPrice = 0f;
                curOncePrice = 0f;
                tvPrice.setText(getString(R.string.please_choose_upAndDown));
            }
        });
    }

    private void findViews() {
        setTitle(getString(R.string.title_sel_ticket));
        rvStation = findViewById(R.id.rvStation);
        tvPrice = findViewById(R.id.tv_station_price);
        ivAdd = findViewById(R.id.iv_station_add);
        ivSub = findViewById(R.id.iv_station_sub);
        etNum = findViewById(R.id.et_station_num);
        btnCardBuy = findViewById(R.id.btnPayInCard);
        btnCashBuy = findViewById(R.id.btnPayInCash);
        // Keeps curNum and the price label in step with the quantity field.
        etNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text is parsed as the new quantity and the label is recomputed.
                if (s != null && s.toString() != null && !s.toString().equals("")) {
                    curNum = Integer.parseInt(s.toString().trim());
                    // Float product shown as text, e.g. 3 × 1.5 gives "4.5元".
                    tvPrice.setText(curNum * curOncePrice + "元");
                } else {
                    // Clearing the field puts the last quantity back; e.g. with curNum 3 an empty
                    // field becomes "3", and that setText re-enters this watcher with non-empty
                    // text, which ends the loop.
                    etNum.setText(curNum + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ivSub.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        btnCardBuy.setOnClickListener(this);
        btnCashBuy.setOnClickListener(this);
        // Built once and reused for every card sale; it cannot be dismissed by touching outside
        // it, only by its cancel button or by code.
        rechargeDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.title_sel_ticket))
                .setMessage(getString(R.string.ticket_swipe_card))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCardReadManager.cancelSearchCard();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCardReadManager.cancelSearchCard();
                        Log.d(TAG, "取消寻卡成功");
                    }
                })
                .create();
        // One spinner shared by price loading, both sale paths and printing; each user swaps in
        // its own message, and preparePrint also turns off cancelling while printing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));
        dialog = new LoadingDialog();
        dialog.setCancelable(false);
    }

    /**
     * Dispatches the two pay buttons and the quantity steppers; both pay paths first require a
     * complete station pair.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPayInCard:
                // The card path only shows the prompt and starts a search; the sale continues in
                // mListener once a card is found.
                if (!isCanBuyTicket()) return;
                rechargeDialog.show();
                searchCard();
                break;
            case R.id.btnPayInCash:
                if (!isCanBuyTicket()) return;
                // Refuses a new cash sale while the previous worker thread is still alive.
                if (cashBuyTicketThread != null) {
                    if (cashBuyTicketThread.isAlive()) {
                        MyToastUtil.showToast(this, getString(R.string.please_wait));
                        return;
                    }
                }
                progressDialog.setMessage(getString(R.string.transcationing));
                progressDialog.show();
                // cashBuyTicket runs the upload, the database insert and the print start on this
                // worker thread, away from the UI thread.
                cashBuyTicketThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cashBuyTicket();
                    }
                });
                cashBuyTicketThread.start();
                break;
            case R.id.iv_station_add:
                // No upper bound on the quantity; the setText below also fires the watcher, which
                // sets curNum again from the same text.
                int number = Integer.parseInt(etNum.getText().toString().trim()) + 1;
                curNum = number;
                etNum.setText(number + "");
                tvPrice.setText(curNum * curOncePrice + "元");
                break;
            case R.id.iv_station_sub:
                number = Integer.parseInt(etNum.getText().toString().trim());
                // A quantity of 1 is the floor; pressing minus at 1 changes nothing.
                if (number == 1) return;
                curNum = number - 1;
                etNum.setText(curNum + "");
                tvPrice.setText(curNum * curOncePrice + "元");
                break;
        }
    }

    /**
     * 寻卡
     */
    public void searchCard() {
        // Any earlier search is cancelled first so only one is pending; a new one starts only
        // while the screen is in front.
        mCardReadManager.cancelSearchCard();
        if(isCanSearCard) {
            mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG, "开始寻卡2");
        }
    }

    /**
     * Reacts to search results. A card in the RF slot is handled on the UI thread by dealCard with
     * its uid; any other slot, or a search error, shows a toast and closes the swipe prompt.
     */
    OnSearchCardListener mListener = new OnSearchCardListener() {
        @Override
        public void onCardInfo(CardInfoEntity cardInfoEntity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
                        //卡协议序列号csn 有的卡没有
                        byte[] csn = cardInfoEntity.getRFuid();
                        Log.d(TAG, "csn：" + HexUtil.bytesToHexString(csn));
                        dealCard(csn);
                    } else {
                        Log.d(TAG, "Search card fail, unknown card type!");
                        MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_error_04));
                        if (rechargeDialog != null && rechargeDialog.isShowing()) {
                            rechargeDialog.dismiss();
                        }
                    }
                }
            });
        }

        @Override
        public void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean b) {
        }

        @Override
        public void onError(int i) {
            Log.d("MainActivity", "SEARCH ERROR - " + getErrorDescription(i));
            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.search_card_failed) + "Code: 03");
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
            }
            // A fresh search is started only when the re-swipe flag is set.
            if (reswipeCardisRechargeSuccess) {
                findCardExistAfterReSwipeCard();
            }
        }
    };

    /**
     * Wires the adapter's selection callback, which resets both prices and then sets the label for
     * the cases no stations, only an alighting station, only a boarding station, or a full pair.
     */
    private void initList(ArrayList<StationInfo> bundle) {
        rvStation.setLayoutManager(new LinearLayoutManager(this));
        stationAdapter = new StationAdapter(bundle);
        stationAdapter.setListener(new StationAdapter.OnStationSelectListener() {
            @Override
            public void onStationSelect(StationInfo upStation, StationInfo downStation) {
                curOncePrice = 0f;
                curEndPrice = 0f;
                if (upStation == null && downStation == null) {
                    tvPrice.setText(getString(R.string.please_choose_upAndDown));
                } else if (upStation == null) {
                    tvPrice.setText(getString(R.string.please_choose_up));
                } else {
                    //选中起始点
                    stationStart = upStation.getIndex();
                    upName = upStation.getName();
                    if (downStation == null) {
                        tvPrice.setText(getString(R.string.please_choose_down));
                    } else {
                        stationEnd = downStation.getIndex();
                        downName = downStation.getName();
                        // The boarding index selects the column and the alighting index the row.
                        // For example, with three stations and rows "0,0,0|1,0,0|2,1,0", boarding
                        // 0 and alighting 1 give [1][0] = 1, and the end fare [2][0] = 2.
                        int i = upStation.getIndex();
                        int j = downStation.getIndex();
                        if (stationAdapter.getDirection() == 1) { //下行
                            curOncePrice = downPrice[j][i];
                            curEndPrice = downPrice[downPrice.length - 1][i];
                        } else {
                            curOncePrice = upPrice[j][i];
                            curEndPrice = upPrice[upPrice.length - 1][i];
                        }
                        // Shows quantity × single fare with the configured currency symbol.
                        tvPrice.setText(Constant.CurrencySymbol + (curNum * curOncePrice));
                    }
                }
            }
        });
        rvStation.setAdapter(stationAdapter);
    }


    /**
     * 获取票价
     */
    private void getTicketPrice(final String lineCode) {
        // The cached version is compared with the remote version chosen by getTicketVersion. That
        // call also sets ticketFile, so it has to run here, before the worker reads ticketFile to
        // pick the download size.
        String ticketVersion = SPHelper.getInstance().getTicketVersion();
        String remoteVersion = getTicketVersion();
        progressDialog.setMessage(getString(R.string.ticket_price_geting));
        progressDialog.show();
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ticketData;
                    // A differing version downloads the selected file in parts; matching versions
                    // reuse the hex copy saved in preferences.
                    if (!ticketVersion.equals(remoteVersion)) {
                        int size = ticketFile == TICKET_FILE_1 ? RemoteVersionInfo.getInstance().getTicket1Size() : RemoteVersionInfo.getInstance().getTicket2Size();
                        ticketData = new ComIso8583(StationOldActivity.this).subpackageDownload(ticketFile, size, ticketVersion, remoteVersion,
                                Field63Helper.makeField63(lineCode)
                        );
                    } else {
                        ticketData = HexUtil.hexStringToBytes(SPHelper.getInstance().getTicketData());
                    }
                    // The GBK text is only logged; parsing works on the raw bytes.
                    String result = BytesUtil.getGBKString(ticketData);
                    Log.d(TAG, "run: result " + result);
                    // Parsing fills upPrice, downPrice and RunParamsManager.unitNum as side
                    // effects.
                    parseTicketPriceBytes(ticketData);
                    // Cache and version are saved only after the download and the parse have both
                    // returned, so a ComIso8583Exception leaves the old cached table and version
                    // in place.
                    if (!ticketVersion.equals(remoteVersion)) {
                        //保存票价
                        SPHelper.getInstance().saveTicketData(HexUtil.bytesToHexString(ticketData));
                        SPHelper.getInstance().saveTicketVersion(remoteVersion);
                    }
                } catch (ComIso8583Exception | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.error_defValue));
                } finally {
                    // The spinner is dismissed on the UI thread whether the load succeeded or
                    // failed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks the toast for the missing end: both unset, boarding unset, or alighting unset; returns
     * true only when both indices are set.
     */
    private boolean isCanBuyTicket() {
        if (stationStart == -1 && stationEnd == -1) {
            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.please_choose_upAndDown));
            return false;
        } else if (stationStart == -1) {
            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.please_choose_up));
            return false;
        } else if (stationEnd == -1) {
            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.please_choose_down));
            return false;
        }
        return true;
    }

    /**
     * Chooses which of the two remote price files is current. If neither has a date it returns
     * null; if only one has a date, that one wins. If both are already in force, the later one
     * wins; if only one is in force, that one wins; if both are still in the future, the earlier
     * one wins. Each branch that picks a file also records it in ticketFile.
     */
    private String getTicketVersion() {
        RemoteVersionInfo remoteVersionInfo = RemoteVersionInfo.getInstance();
        //票价1的版本信息
        String verInfo1 = remoteVersionInfo.getTicket1VersionString();
        //票价2的版本信息
        String verInfo2 = remoteVersionInfo.getTicket2VersionString();
        Date effectiveDate1 = null;
        Date effectiveDate2 = null;
        try {
            effectiveDate1 = parseTicketVersion(verInfo1);
            effectiveDate2 = parseTicketVersion(verInfo2);
        } catch (ParseException e) {
            // Either version string failing the yyyyMMddHHmmss pattern aborts with an unchecked
            // exception naming both strings.
            throw new IllegalArgumentException("the ticket price version file 1 is " + verInfo1 + ",the ticket price version file 2 is " + verInfo2);
        }
        if (effectiveDate1 == null && effectiveDate2 == null) {
            return null;
        } else if (effectiveDate2 == null) {
            ticketFile = TICKET_FILE_1;
            return verInfo1;
        } else if (effectiveDate1 == null) {
            ticketFile = TICKET_FILE_2;
            return verInfo2;
        } else {
            Date now = new Date();
            // For example, if file 1 took effect before file 2 and both dates have passed, file 2
            // is the newer one in force and is returned.
            if (effectiveDate1.before(now) && effectiveDate2.before(now)) {
                if (effectiveDate1.before(effectiveDate2)) {
                    ticketFile = TICKET_FILE_2;
                    return verInfo2;
                } else {
                    ticketFile = TICKET_FILE_1;
                    return verInfo1;
                }
            } else if (effectiveDate1.before(now) && effectiveDate2.after(now)) {
                ticketFile = TICKET_FILE_1;
                return verInfo1;
            } else if (effectiveDate2.before(now) && effectiveDate1.after(now)) {
                ticketFile = TICKET_FILE_2;
                return verInfo2;
            } else {
                // Both dates lie in the future, so the one taking effect first is picked; equal
                // dates fall to file 2.
                if (effectiveDate1.before(effectiveDate2)) {
                    ticketFile = TICKET_FILE_1;
                    return verInfo1;
                } else {
                    ticketFile = TICKET_FILE_2;
                    return verInfo2;
                }
            }
        }
    }

    /**
     * Reads the table as "key=value" lines with the default charset. It fills the returned
     * TicketPrice and, as side effects, the two price matrices and RunParamsManager.unitNum; read
     * errors are only logged.
     */
    private TicketPrice parseTicketPriceBytes(byte[] data) {
        TicketPrice ticketPrice = new TicketPrice();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
            String line;
            int upCnt = 0, downCnt = 0;
            // The first key found as a substring of the line wins, so branch order matters. An
            // EffectDay line is matched by its own branch and skipped, which keeps it out of the
            // later branches.
            while ((line = br.readLine()) != null) {
                String value;
                if ((value = getValue("PriceMode", line)) != null && !value.isEmpty()) {
                    String[] vs = value.split("\\*");
                    // PriceMode is "mode*unit"; e.g. "1*5" gives mode 1 and unit count 5, and the
                    // unit count is also published globally.
                    ticketPrice.setPriceMode(Integer.parseInt(vs[0]));
                    ticketPrice.setUnitNum(Integer.parseInt(vs[1]));
                    RunParamsManager.unitNum = Integer.parseInt(vs[1]);
                } else if ((value = getValue("MinPrice", line)) != null && !value.isEmpty()) {
                    ticketPrice.setMinPrice(Float.parseFloat(value));
                } else if (!(value = getValue("EffectDay", line)).isEmpty()) {
                    //生效日期行不处理
                } else if ((value = getValue("DiscountRate", line)) != null && !value.isEmpty()) {
                    // Pairs are "|"-separated and each is "type,rate"; e.g. "1,90|2,50" maps type
                    // 1 to 90 and type 2 to 50, and a repeated type keeps the last rate.
                    String[] lines = value.split("\\|");
                    HashMap<String, String> rates = new HashMap<>(lines.length);
                    for (String l : lines) {
                        String[] contents = l.split(",");
                        rates.put(contents[0], contents[1]);  //用户类型 折扣率
                    }
                    ticketPrice.setDiscountMap(rates);
                } else if ((value = getValue("StationCnt_UP", line)) != null && !value.isEmpty()) {
                    // Station counts must come before their price list, because the list line
                    // sizes its matrix from the count read so far (0 gives an empty matrix).
                    upCnt = Integer.parseInt(value);
                } else if ((value = getValue("StationCnt_DW", line)) != null && !value.isEmpty()) {
                    downCnt = Integer.parseInt(value);
                } else if ((value = getValue("PriceList_UP", line)) != null && !value.isEmpty()) {
                    // Rows are "|"-separated and cells ","-separated; with count 2, "0,0|3,0"
                    // gives [1][0] = 3. A wrong row count leaves every cell 0, and a wrong cell
                    // count leaves that row 0.
                    upPrice = new float[upCnt][upCnt];
                    String[] caostlines = value.split("\\|");
                    if (caostlines.length == upCnt) {
                        for (int i = 0; i < upCnt; i++) {
                            String[] cells = caostlines[i].split(",");
                            if (cells.length == upCnt) {
                                for (int j = 0; j < upCnt; j++) {
                                    upPrice[i][j] = Float.parseFloat(cells[j]);
                                }
                            }
                        }
                    }
                } else if ((value = getValue("MaxPrice_UP", line)) != null && !value.isEmpty()) {
                    ticketPrice.setMaxPriceUp(Float.parseFloat(value));
                } else if ((value = getValue("PriceList_DW", line)) != null && !value.isEmpty()) {
                    // Same layout and size rules as the up list, using the down station count.
                    downPrice = new float[downCnt][downCnt];
                    String[] caostlines = value.split("\\|");
                    if (caostlines.length == downCnt) {
                        for (int i = 0; i < downCnt; i++) {
                            String[] cells = caostlines[i].split(",");
                            if (cells.length == downCnt) {
                                for (int j = 0; j < downCnt; j++) {
                                    downPrice[i][j] = Float.parseFloat(cells[j]);
                                }
                            }
                        }
                    }
                } else if ((value = getValue("MaxPrice_DW", line)) != null && !value.isEmpty()) {
                    Log.d(TAG, "下行最大票价: " + value);
                    // Stored on the TicketPrice only; fare lookups use the matrices instead.
                    ticketPrice.setMaxPriceDown(Float.parseFloat(value));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ticketPrice;
    }

    /**
     * Returns the text between the first and second "=" when the line contains both the key and
     * "=", otherwise "". For example "MinPrice=1.5" gives "1.5", and "k=a=b" gives "a".
     */
    private String getValue(String property, String line) {
        if (line.contains(property) && line.contains("=")) {
            return line.split("=")[1];
        }
        return "";
    }

    /**
     * Parses a yyyyMMddHHmmss version string in the default locale; the all-zero literal means
     * that slot holds no version and yields null.
     */
    private Date parseTicketVersion(String verInfo) throws ParseException {
        if ("00000000000000".equals(verInfo)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.parse(verInfo);
    }

    /**
     * Starts a search from a new thread. If starting it throws, it retries while
     * reStartWaitCardTimes is above 0, taking one off each time (three retries from the initial
     * value), and then shows a dialog asking to remove the card.
     */
    public void findCardExistAfterReSwipeCard() {
        Log.d(TAG, "重刷 -- 判断卡是否存在");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!StationOldActivity.this.isFinishing()) {
                        searchCard();
                        Log.d(TAG, "开始寻卡1");
                    }
                } catch (Exception e) {
                    if (reStartWaitCardTimes > 0) {
                        reStartWaitCardTimes--;
                        findCardExistAfterReSwipeCard();
                    } else {
                        new AlertDialog.Builder(StationOldActivity.this).setTitle(R.string.wait_move_card)
                                .setMessage(R.string.wait_move_card_unable_remove)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        }).start();
    }

    // 处理卡片信息
    private void dealCard(final byte[] csn) {
        // Resets the RF card on the calling thread (the UI thread when called from mListener);
        // result 0 goes on to the purchase, any other code shows the activation-failed toast and
        // closes the prompt.
        final int i = mRfCard.rfReset();
        Log.d(TAG, "重置卡片状态");
        if (i == 0) {
            cardBuyTicket(csn);
        } else {
            Log.d(TAG, "重置卡片状态：" + i);
            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.activate_card_failed)
                    + " Code: 06");
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
            }
            if (reswipeCardisRechargeSuccess) {
                findCardExistAfterReSwipeCard();
            }
        }
    }

    private Thread recharegeParasThread;

    /**
     * 刷卡购票
     *
     * @param csn 卡片CSN
     */
    private void cardBuyTicket(final byte[] csn) {
        // Only one card purchase worker may run at a time; a second card found meanwhile gets a
        // wait toast. The prompt is replaced by the spinner before rechare_2 runs off the UI
        // thread.
        if (recharegeParasThread != null) {
            if (recharegeParasThread.isAlive()) {
                MyToastUtil.showToast(this, getString(R.string.please_wait));
                return;
            }
        }
        if (rechargeDialog != null && rechargeDialog.isShowing()) {
            rechargeDialog.dismiss();
        }
        progressDialog.setMessage(getString(R.string.transcationing));
        progressDialog.show();
        recharegeParasThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    rechare_2(csn);
                } catch (RequestException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(StationOldActivity.this, getString(R.string.buy_ticket_error));
                        }
                    });
                    if (reswipeCardisRechargeSuccess) {
                        findCardExistAfterReSwipeCard();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        recharegeParasThread.start();
    }

    /**
     * @param dataIn    缓冲数组
     * @param dataInLen 传入缓冲数据长度，传入值为0表示dataIn中数据无效
     * @return 返回指令返回数据
     */
    private byte[] dealByte(byte[] dataIn, int[] dataInLen) {
        // dataInLen is the one-element out-parameter the reader filled; the copy keeps just the
        // reply bytes, e.g. a length of 6 yields the first 6 bytes of the 300-byte buffer.
        byte[] data = new byte[dataInLen[0]];
        System.arraycopy(dataIn, 0, data, 0, dataInLen[0]);
        return data;
    }

    /**
     * @param tag 函数返回结果，为0表示命令发送成功
     * @param dat 指令返回数据
     */
    private boolean isCmdSuccess0f9000(int tag, byte[] dat) {
        // Returns true only when the exchange returned 0 and the reply ends with status 9000.
        // Every false result has already shown a toast (except a thrown exception, which is only
        // logged), so callers just return.
        try {
            // A failed exchange shows the card-lock message only when a reply longer than two
            // bytes ends in 6a81; any other reply shows the invalid-reply message tagged "1".
            if (tag != 0) {
                if ((dat != null && dat.length <= 2) || !HexUtil
                        .bytesToHexString(BytesUtil.subBytes(dat, dat.length - 2, 2))
                        .equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(StationOldActivity.this,
                                    getString(R.string.ticket_return_invalid) + "1");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(StationOldActivity.this,
                                    getString(R.string.failed_revocation_card_lock));
                        }
                    });
                }
                return false;
            } else if (dat == null || dat.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_return_invalid) + "2");
                    }
                });
                return false;
            }

            // The last two bytes are the status word; e.g. a reply ending 90 00 succeeds, while
            // one ending 6a 81 goes to dealError.
            byte[] sw = BytesUtil.subBytes(dat, dat.length - 2, 2);
            String swStr = HexUtil.bytesToHexString(sw);
            boolean isCmdSuccess = swStr.equals("9000");
            if (!isCmdSuccess) {
                //取状态码
                String state = HexUtil.bytesToHexString(sw);
                dealError(state);
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On the UI thread it closes the spinner and shows the card-lock message for 6a81, or the
     * purchase-error message with the hex status appended for any other code.
     */
    private void dealError(final String errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode.equals("6a81")) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.failed_revocation_card_lock));
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.buy_ticket_error) + errorCode);
                }
            }
        });
    }


    /**
     * 现金售卖
     */
    private void cashBuyTicket() {
        // Cash sale. Before building the batch (card-only fields zero-padded, transaction type 26,
        // zero BCD history block), the shared serial is raised by one, because the message carries
        // the new number; a failed upload takes it back. The cost is quantity × fare in
        // hundredths, rounded to absorb float error, e.g. 3 × 1.1 gives 330.
        Integer cost = Math.round(curNum * curOncePrice * 100);
        // One timestamp in yyyyMMddHHmmss is reused for the batch, the order number, the record
        // and the board time, so all of them agree.
        final String transTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());
        //流水号 +1
        RunParamsManager.count += 1;
        //1.数据生成
        byte[] batchBytes = Field48Util.batchDelivery(
                "0",
                replenishZero(RunParamsManager.count + "", 8),
                RunParamsManager.merchant_number,
                replenishZero(lineCode, 10),
                replenishZero(null, 10),//司机卡根物理号
                RunParamsManager.terminal_number,
                replenishZero(null, 20), /*票卡内部号*/
                replenishZero(null, 8),
                replenishZero(RunParamsManager.center_count + "", 6),
                replenishZero(null, 8),
                replenishZero(null, 20),
                replenishZero(null, 2),
                replenishZero(null, 2),
                replenishZero(null, 8),
                replenishZero(null, 8),
                replenishZero(null, 8),
                replenishZero(null, 6), /*终端消费序号*/
                replenishZero(RunParamsManager.count + "", 10), /*票卡内部交易流水号*/
                replenishZero(null, 8),
                replenishZero(cost + "", 8),///*交易金额*/
                replenishZero(cost + "", 8),/*实际金额*/
                transTime,/*交易时间*/
                "26",/*交易类别*/
                "04", /*支付类别*/
                replenishZero(stationEnd + "", 4),/*站点序号*/
                replenishZero(stationAdapter.getList().size() + "", 4),/*总站点数*/
                replenishZero(stationAdapter.getDirection() + "", 2), /*定位顺时针方向*/
                replenishZero(RunParamsManager.terminal_number + "", 12), /*终端号*/
                replenishZero(null, 8),
                "00",//进出标志
                "00",//CPU原空余额
                "0",//PSAM卡逻辑卡号
                "00000000",//PSAM卡内部流水号（脱机MAC）
                replenishZero(null, 8),
                replenishZero(null, 2),
                replenishZero(null, 4),//密钥索引(MAC1)


                //历史交易号集合
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 6),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(0, 7),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(Math.round(curEndPrice * 100), 4),
                BcdUtil.stringToBcd(transTime),
                BcdUtil.intToBcd(0, 8),
                BcdUtil.stringToBcd(RunParamsManager.terminal_number),
                BcdUtil.intToBcd(0, 10),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.stringToBcd(lineCode),
                BcdUtil.intToBcd(0, 5),
                BcdUtil.intToBcd(stationStart, 2),//上车站序号
                BcdUtil.intToBcd(stationAdapter.getDirection(), 1),//线路进出标志
                //remain 3个byte
                BcdUtil.intToBcd(0, 3),
                null,
                //dayValid 3个byte
                BcdUtil.intToBcd(0, 3),
                //卡流水号默认00000000
                BcdUtil.intToBcd(0, 8),
                "\n"
        );



        // Sales counters change only after the upload returns without an exception.
        try {
            //2.数据发送
            comIso8583.batchDelivery(batchBytes);
            //3.统计完成
            cashSellCount += 1;
            cashSellTotalPrice += cost;
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "消费批上送失败");
            // Undoing the increment lets the next sale reuse the same serial; nothing is stored or
            // printed for this attempt.
            RunParamsManager.count -= 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_buy_succ_send_fail));
                }
            });
            return;
        }

        // Order-number inputs: the serial as 3 BCD bytes, the line code and terminal number in
        // BCD, a random value and the date part of the timestamp.
        byte[] serialNo = BcdUtil.intToBcd(RunParamsManager.count, 3);
        byte[] stationNo = BcdUtil.stringToBcd(lineCode);
        byte[] terminalID = BcdUtil.stringToBcd(RunParamsManager.terminal_number);
        // nextInt(99) gives 0 to 98, which fits in one BCD byte.
        int randNum = new Random().nextInt(99);
        byte[] randByte = BcdUtil.intToBcd(randNum, 1);
        // Characters 2 to 7 of yyyyMMddHHmmss, i.e. the yyMMdd part.
        byte[] time = BcdUtil.stringToBcd(transTime.substring(2, 8));
        byte[] orderNoKey = ConsumeKey.getOrderNoKey(mConsumeKey, serialNo, stationNo, terminalID, randByte, time);
        Log.d(TAG, "订单号：" + HexUtil.bytesToHexString(orderNoKey) + "--长度：" + HexUtil.bytesToHexString(orderNoKey).length()
                +"--随机数" + randNum + "--" + HexUtil.bytesToHexString(new byte[]{(byte) randNum}));
        byte[] orderNo = ConsumeKey.getOrderNo(orderNoKey, mConsumeKey);
        Log.d(TAG, "订单号还原：" + HexUtil.bytesToHexString(orderNo));

        // The serial is persisted only after a successful upload, so a restart resumes from the
        // last uploaded number.
        SharedPreferencesUtil.saveData(this, "count", RunParamsManager.count);
        //本地存储
        ticketRecord = new BuyTicketRecord();
        // The stored serial is padded to 6 digits; the receipt pads the same counter to 8.
        ticketRecord.serialNumber = replenishZero(RunParamsManager.count + "", 6);//流水号
        ticketRecord.deptNo = RunParamsManager.merchant_number;//单位代码
        ticketRecord.lineNo = lineCode;//线路号码
        ticketRecord.termID = RunParamsManager.terminal_number;//终端机器号
        ticketRecord.batchNo = replenishZero(RunParamsManager.center_count + "", 6);
        ticketRecord.basePrice = cost + "";
        ticketRecord.transAmount = cost + "";
        ticketRecord.transTime = transTime;
        ticketRecord.transType = "26";
        ticketRecord.stationNo = stationStart + "";
        ticketRecord.stationCnt = stationAdapter.getList().size() + "";
        ticketRecord.direction = stationAdapter.getDirection() + "";
        ticketRecord.boardTime = transTime;
        ticketRecord.boardLine = "0000000000";
        ticketRecord.boardStationNo = stationStart + "";
        ticketRecord.orderNo = HexUtil.bytesToHexString(orderNoKey);
        ticketRecord.lineName = lineName;
        // Station names are looked up by index as list positions.
        ticketRecord.stationUpName = stationAdapter.getList().get(stationStart).getName();
        ticketRecord.stationDownName = stationAdapter.getList().get(stationEnd).getName();
        // A failed insert shows a save-error dialog, but the flow still reports success and
        // prints, because the upload has already gone through.
        try {
            ticketRecordDaoUtils.insertData(ticketRecord);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(StationOldActivity.this).setTitle(R.string.save_failed)
                            .setMessage(getString(R.string.ticket_buy_save_local_err))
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
                            .show();
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_buy_succ));
            }
        });
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // This two-argument call prints a ticket with payType 0, which startPrint labels as cash.
        preparePrint(0, HexUtil.bytesToHexString(orderNoKey));
    }

    /**
     * 记次卡售卖
     *
     * @param csn
     */
    private void rechare_2(byte[] csn) throws RequestException, UnsupportedEncodingException {
        //获取循环码，CPU卡文件ID命令，CPU卡读文件命令
        byte[] AppManage = new byte[300];
        // Card sale. It selects the root directory and reads the public info, then checks card
        // status and dates, derives the card key, and checks the cycle code against the server
        // value. Next it selects the application, reads its dates and the balance, and runs the
        // debit (initialise, session key, MAC, confirm). Only after that does it upload, store and
        // print. Each failed step has already shown its message and simply returns.
        int[] AppMgrLen = new int[1];
        int appMgrTag;
        //选取3F00目录
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), AppManage,
                AppMgrLen);
        // Each exchange reuses the same 300-byte buffer and length holder, so each reply must be
        // copied out through dealByte before the next exchange.
        if (!isCmdSuccess0f9000(appMgrTag, dealByte(AppManage, AppMgrLen))) return;

        //读取0015文件，公共应用基本信息
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), AppManage,
                AppMgrLen);
        byte[] appInfo = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, appInfo)) return;
        // The parsed struct supplies the status, dates, ids and type used below.
        cardInfo = new CARD_PUBLIC_APP_INFO();
        cardInfo.putData(appInfo);
        Log.d(TAG, "appInfo.mCityId:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCityId))
                + "cardNo:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum)) + "--cardType:"
                + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardType)) + "---cardId:"
                + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId)));
        // Only status 0x02 lets the sale continue; 0x01 and 0x04 report a card not yet in use, and
        // 0x03 or any other value reports a disabled card.
        if (cardInfo.orgVersion.get() == 0x02) {  //已启用
        } else if (cardInfo.orgVersion.get() == 0x01 || cardInfo.orgVersion.get() == 0x04) {//未启用
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        } else if (cardInfo.orgVersion.get() == 0x03) {//已停用
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_disable));
                }
            });
            return;
        }
        // The date bytes are written as hex digits and prefixed with "20" to form yyyyMMdd text.
        // Comparing that text with today's date as strings orders correctly only because both are
        // eight digits of the same shape.
        String startDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.startDate));
        startDate = "20" + startDate;
        String endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.endDate));
        endDate = "20" + endDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateCur = sdf.format(new Date());
        // Today earlier than the start date means the card is not yet valid.
        if (dateCur.compareTo(startDate) < 0) {  //未到
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        }
        //该包名不检查卡片有效期
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") &&
                dateCur.compareTo(endDate) > 0) { //过期
            // Reached when today is past the card end date and the app's package name is not the
            // one exempted from this check.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_expired));
                }
            });
            return;
        }
        // Card serial number in hex, kept in a field.
        recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum));
        byte[] tmpRootKey = new byte[24];
        System.arraycopy(appInfo, 0, tmpRootKey, 0, 24);
        byte[] key = new byte[8];
        // The card key is a chain: bytes 0-7 of the info are combined with the consume key, bytes
        // 8-15 with that result, and bytes 16-23 with the next result, so the info reply must hold
        // at least 24 bytes.
        System.arraycopy(appInfo, 0, key, 0, key.length);
        byte[] update1 = ConsumeKey.getXfRoot(key, mConsumeKey);
        System.arraycopy(appInfo, 8, key, 0, key.length);
        byte[] update2 = ConsumeKey.getXfRoot(key, update1);
        System.arraycopy(appInfo, 16, key, 0, key.length);
        byte[] cardMainKey = ConsumeKey.getXfRoot(key, update2);

        // Only the last link of the chain is checked; a null key stops the sale with the
        // consume-key error.
        if (cardMainKey == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.revocation_consum_key_error));
                }
            });
            return;
        }

        //选取3F00目录
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), AppManage,
                AppMgrLen);
        // The root directory is selected again before the cycle-code file is read.
        if (!isCmdSuccess0f9000(appMgrTag, dealByte(AppManage, AppMgrLen))) return;
        //充值码应用文件ID,0016文件，读取循环码
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0860000"), AppManage,
                AppMgrLen);
        byte[] cyclicData = dealByte(AppManage, AppMgrLen);
        byte[] cyclicCode = new byte[4];
        // isCmdSuccessFalse returns true on a successful read, and then the first 4 reply bytes
        // are the code; on any failure the code is four zero bytes, which is compared in the same
        // way.
        if (isCmdSuccessFalse(appMgrTag, cyclicData)) {
            System.arraycopy(cyclicData, 0, cyclicCode, 0, cyclicCode.length);
        } else {
            for (int i = 0; i < cyclicCode.length; i++) {
                cyclicCode[i] = 0x00;
            }
        }
        //与服务器对比
        if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cyclicCode))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(StationOldActivity.this).setTitle(R.string.prompt)
                            .setMessage(getString(R.string.illegal_card_not_buy))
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
                            .show();
                }
            });
            return;
        }
        // 获取3F01目录
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), AppManage,
                AppMgrLen);
        // The application directory must be selected before its file, the balance and the debit
        // commands.
        if (!isCmdSuccess0f9000(appMgrTag, dealByte(AppManage, AppMgrLen))) return;
        // 00 B0 95 00 00
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00b095000000"), AppManage,
                AppMgrLen);
        byte[] appData = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, appData)) return;
        Log.d("MainActivity", "读卡15 == " + HexUtil.bytesToHexString(appData) +
                "  ApduResult:" + appMgrTag);
        String curDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String applyUseDate, applyValidDate;
        // Dates are read only from replies of 25 bytes or more, at offsets 19-21 (start) and 22-24
        // (end); shorter replies leave both empty and skip the expiry check.
        if (appData.length >= 25) {
            //应用启用日期 应用有效期
            applyUseDate = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(appData, 19, 3));
            applyValidDate = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(appData, 22, 3));
            //该包名不检查应用有效期
            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") && curDate.compareTo(applyValidDate) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(StationOldActivity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        } else {
            applyUseDate = "";
            applyValidDate = "";
        }


        //4.读余额命令
        appMgrTag = mRfCard.rfExchangeAPDU(GET_BALANCE, AppManage, AppMgrLen);
        // The balance is the first 4 reply bytes as a big-endian int, in the same hundredths as
        // cost.
        byte[] balanceData = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, balanceData)) return;
        int cardBalance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(balanceData, 0, 4));
        Integer cost = Math.round(curNum * curOncePrice * 100);
        // The sale stops before any debit when the card cannot cover the cost.
        if (cost > cardBalance) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_buy_err_balance_enough));
                }
            });
            return;
        }
        // The debit-initialise command is the fixed header, then the cost as 4 big-endian bytes
        // (e.g. 300 → 00 00 01 2C), then "0000" plus the terminal number as hex, then one trailing
        // byte. The terminal number must therefore be an even number of hex digits.
        byte[] debitCommand = HexUtil.hexStringToBytes("805001020B01");
        byte[] rechargeAmount = BytesUtil.intToFourBytesOfBigEndian(cost);
        byte[] terminalNo = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        byte[] loadPar = BytesUtil.concatArrays(debitCommand, rechargeAmount, terminalNo,
                HexUtil.hexStringToBytes("0F"));
        appMgrTag = mRfCard.rfExchangeAPDU(loadPar, AppManage, AppMgrLen);
        byte[] lockData = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, lockData)) return;
        // Reply layout used here: bytes 0-3 balance, 4-5 transaction counter, 6-8 and 9-10 further
        // fields, 11-14 the card random; the reply must carry at least 15 bytes.
        byte[] balance = new byte[4];
        System.arraycopy(lockData, 0, balance, 0, 4);
        byte[] cnt = new byte[2];
        System.arraycopy(lockData, 4, cnt, 0, 2);
        byte[] cardNo = new byte[3];
        System.arraycopy(lockData, 6, cardNo, 0, 3);
        byte[] tml = new byte[2];
        System.arraycopy(lockData, 9, tml, 0, 2);
        byte[] random = new byte[4];
        System.arraycopy(lockData, 11, random, 0, 4);
        //消费密钥
        byte[] courseKey = ConsumeKey.getCourseKey(cardMainKey, random, cnt, HexUtil.hexStringToBytes("0000"));
        // The session key comes from the card key, the card random, the counter and two zero
        // bytes; null stops the sale before confirmation.
        if (courseKey == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.revocation_process));
                }
            });
            return;
        }

        // Eight zero bytes passed as the last MAC input.
        byte[] MAC2 = HexUtil.hexStringToBytes("0000000000000000");
        // A 14-digit timestamp becomes 7 bytes both in the MAC input and in the confirm command,
        // so the two must use this same value.
        final String transTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());
        // The MAC covers the cost, the fixed type byte, the padded terminal number and the
        // timestamp; a null result stops before the card is committed.
        byte[] TAC = ConsumeKey.getMac1(
                courseKey, BytesUtil.intToFourBytesOfBigEndian(cost),
                HexUtil.hexStringToBytes("06"),
                HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number),
                HexUtil.hexStringToBytes(transTime),
                MAC2
        );
        if (TAC == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.revocation_mac1_pars));
                }
            });
            return;
        }

        //脱机充值确认命令
        // 80 54 01 00 0F 00000000 20101210151952 3B8ACFF8
        byte[] cmd = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805401000F"),
                HexUtil.hexStringToBytes("00000000"),
                HexUtil.hexStringToBytes(transTime),
                TAC
        );
        // Confirm command: fixed header, four zero bytes, the timestamp and the MAC. After success
        // the first 4 reply bytes replace TAC and are what the batch and record store.
        appMgrTag = mRfCard.rfExchangeAPDU(cmd, AppManage, AppMgrLen);
        byte[] confirmData = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, confirmData)) return;
        //解析TAC 参与交易计算
        TAC = BytesUtil.subBytes(confirmData, 0, 4);

        // Balance re-read after the debit; the value is not kept.
        appMgrTag = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("805C000204"), AppManage,
                AppMgrLen);
        byte[] afterBalanceData = dealByte(AppManage, AppMgrLen);
        if (!isCmdSuccess0f9000(appMgrTag, afterBalanceData)) return;
        //解析余额  记次不用存储余额
        BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(afterBalanceData, 0, 4));
        //流水号 +1
        RunParamsManager.count += 1;


        // First 4 hex digits of the city id, placed before the card serial in the batch.
        String tradeValue = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCityId));
        String cityCode = tradeValue.substring(0, 4);

        // The card type hex is split into its first two digits (type) and the rest (subtype) for
        // the batch and the record.
        String cardTypeHex = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardType));
        //1.数据生成
        byte[] batchBytes = Field48Util.batchDelivery(
                "0",
                replenishZero(RunParamsManager.count + "", 8),
                RunParamsManager.merchant_number,
                replenishZero(lineCode, 10),
                replenishZero(null, 10),//司机卡根物理号
                RunParamsManager.terminal_number,
                replenishZero(null, 20), /*票卡内部号*/
                replenishZero(null, 8),
                replenishZero(RunParamsManager.center_count + "", 6),
                replenishZero(HexUtil.bytesToHexString(csn), 8),
                cityCode +
                        HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum)),
                cardTypeHex.substring(0, 2),
                cardTypeHex.substring(2),
                endDate,
                replenishZero(applyUseDate, 8),//卡片启用日期
                replenishZero(applyValidDate, 8),
                replenishZero(BytesUtil.twoBytesOfBigEndianToInt(cnt) + "", 6), /*终端消费序号*/
                replenishZero(RunParamsManager.count + "", 10), /*票卡内部交易流水号*/
                replenishZero(cardBalance + "", 8),
                replenishZero(cost + "", 8),///*交易金额*/
                replenishZero(cost + "", 8),/*实际金额*/
                transTime,/*交易时间*/
                "25",/*交易类别*/
                "04", /*支付类别*/
                replenishZero(stationEnd + "", 4),/*站点序号*/
                replenishZero(stationAdapter.getList().size() + "", 4),/*总站点数*/
                replenishZero(stationAdapter.getDirection() + "", 2), /*定位顺时针方向*/
                replenishZero(RunParamsManager.terminal_number + "", 12), /*终端号*/
                HexUtil.bytesToHexString(TAC),//TAC
                "00",//进出标志
                "00",//CPU原空余额
                "0",//PSAM卡逻辑卡号
                "00000000",//PSAM卡内部流水号（脱机MAC）
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId)).substring(0, 8),
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(new Struct.Unsigned8[]{cardInfo.orgId})),
                replenishZero(null, 4),//密钥索引(MAC1)


                //历史交易号集合
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 6),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(0, 7),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(Math.round(curEndPrice * 100), 4),
                BcdUtil.stringToBcd(transTime),
                BcdUtil.intToBcd(0, 8),
                BcdUtil.stringToBcd(RunParamsManager.terminal_number),
                BcdUtil.intToBcd(0, 10),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.stringToBcd(lineCode),
                BcdUtil.intToBcd(0, 5),
                BcdUtil.intToBcd(stationStart, 2),//上车站序号
                BcdUtil.intToBcd(stationAdapter.getDirection(), 1),//线路进出标志
                //remain 3个byte
                BcdUtil.intToBcd(0, 3),
                null,
                //dayValid 3个byte
                BcdUtil.intToBcd(0, 3),
                //卡流水号默认00000000
                BcdUtil.intToBcd(0, 8),
                "\n"
        );


        // Hex dump of the batch for the log only.
        StringBuilder builder = new StringBuilder();
        for (byte b : batchBytes) {
            builder.append(String.format("%02x ", b));
        }
        Log.i(TAG, "sendData: " + builder);
        // The card has already been debited when this upload runs. A failure takes back the serial
        // and shows the send-failed message, and nothing is stored or printed.
        try {
            //2.数据发送
            comIso8583.batchDelivery(batchBytes);
            // Counters rise only after a successful upload, as in the cash path.
            cardSellCount += 1;
            cardSellTotalPrice += cost;
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "消费批上送失败");
            RunParamsManager.count -= 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_buy_succ_send_fail));
                }
            });
            return;
        }
        byte[] serialNo = BcdUtil.intToBcd(RunParamsManager.count, 3);
        byte[] stationNo = BcdUtil.stringToBcd(lineCode);
        byte[] terminalID = BcdUtil.stringToBcd(RunParamsManager.terminal_number);
        int randNum = new Random().nextInt(99);
        byte[] randByte = BcdUtil.intToBcd(randNum, 1);
        byte[] time = BcdUtil.stringToBcd(transTime.substring(2, 8));
        byte[] orderNoKey = ConsumeKey.getOrderNoKey(mConsumeKey, serialNo, stationNo, terminalID, randByte, time);
        Log.d(TAG, "订单号：" + HexUtil.bytesToHexString(orderNoKey) + "--长度：" + HexUtil.bytesToHexString(orderNoKey).length()
                +"--随机数" + randNum + "--" + HexUtil.bytesToHexString(new byte[]{(byte) randNum}));
        byte[] orderNo = ConsumeKey.getOrderNo(orderNoKey, mConsumeKey);
        Log.d(TAG, "订单号还原：" + HexUtil.bytesToHexString(orderNo));

        SharedPreferencesUtil.saveData(this, "count", RunParamsManager.count);
        //本地存储
        ticketRecord = new BuyTicketRecord();
        // Same record layout as the cash path plus card fields: csn, number, type, dates, counter,
        // balance before the debit, TAC, ids and the session key in hex.
        ticketRecord.serialNumber = replenishZero(RunParamsManager.count + "", 6);//流水号
        ticketRecord.deptNo = RunParamsManager.merchant_number;//单位代码
        ticketRecord.lineNo = lineCode;//线路号码
        ticketRecord.termID = RunParamsManager.terminal_number;//终端机器号
        ticketRecord.batchNo = replenishZero(RunParamsManager.center_count + "", 6);
        ticketRecord.csn = HexUtil.bytesToHexString(csn);
        //卡分析
        ticketRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum));
        ticketRecord.cardType = cardTypeHex.substring(0, 2);
        ticketRecord.cardChildType = cardTypeHex.substring(2);
        ticketRecord.cardValidDate = endDate;
        ticketRecord.applyUseDate = applyUseDate;
        ticketRecord.applyValidDate = applyValidDate;

        ticketRecord.moneyNum = replenishZero(BytesUtil.twoBytesOfBigEndianToInt(cnt) + "", 6);


        ticketRecord.cardMoney = cardBalance + "";//卡余额

        ticketRecord.basePrice = cost + "";
        ticketRecord.transAmount = cost + "";
        ticketRecord.transTime = transTime;
        ticketRecord.transType = "25";
        ticketRecord.stationNo = stationStart + "";
        ticketRecord.stationCnt = stationAdapter.getList().size() + "";
        ticketRecord.direction = stationAdapter.getDirection() + "";
        ticketRecord.tac = HexUtil.bytesToHexString(TAC);


        ticketRecord.issueChannelCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId));
        ticketRecord.cardIssueCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(new Struct.Unsigned8[]{cardInfo.orgId}));
        ticketRecord.boardTime = transTime;
        ticketRecord.boardLine = "0000000000";
        ticketRecord.boardStationNo = stationStart + "";
        ticketRecord.orderNo = HexUtil.bytesToHexString(orderNoKey);
        ticketRecord.lineName = lineName;
        ticketRecord.stationUpName = stationAdapter.getList().get(stationStart).getName();
        ticketRecord.stationDownName = stationAdapter.getList().get(stationEnd).getName();
        // The session key is stored as hex alongside the order number.
        ticketRecord.orderNoKey = HexUtil.bytesToHexString(courseKey);
        try {
            // A failed insert shows a dialog but still reports success and prints, since the card
            // debit and the upload are done.
            ticketRecordDaoUtils.insertData(ticketRecord);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(StationOldActivity.this).setTitle(R.string.save_failed)
                            .setMessage(getString(R.string.ticket_buy_save_local_err))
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
                            .show();
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(StationOldActivity.this, getString(R.string.ticket_buy_succ));
            }
        });
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        preparePrint(1, HexUtil.bytesToHexString(orderNoKey));
    }


    /**
     * 结算
     */
    private void jiesuan() {
        // Settlement print: type 2 makes QueryPrintThread print the summary and finish the screen
        // when the printer is idle.
        preparePrint(2, 0, "");
    }

    /**
     * Times of the last back press and the last settlement start, used by onKeyDown to debounce.
     */
    private long exitTime = 0;
    private long jiesuanTime = 0;

    /**
     * A first back press shows a hint. A second press within 2 s (e.g. at t and t + 1500 ms)
     * closes the screen when nothing was sold, or starts a settlement print at most once per 2 s
     * when there were sales. The back key is consumed in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                MyToastUtil.showToast(StationOldActivity.this, getString(R.string.exit_sellTicket));
                exitTime = System.currentTimeMillis();
            } else {
                //订单完成退出
                if ((cardSellTotalPrice + cashSellTotalPrice) > 0) {
                    if ((System.currentTimeMillis() - jiesuanTime) > 2000) {
                        jiesuanTime = System.currentTimeMillis();
                        jiesuan();
                    }
                } else {
                    finish();
                    return true;
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ------------------------------------------------- 打印 --------------------------------------------------


    private void startPrintSettlement() {
        // printerIndex is set to printerNum so the polling thread ends after this single copy.
        // Totals are shown as money through an int cast of the hundredths.
        printerIndex = RunParamsManager.printerNum;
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
        mPrinter.setPrintAppendString(getString(R.string.print_sell_card_count) + cardSellCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_card_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((int) cardSellTotalPrice)), format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_count) + cashSellCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((int) cashSellTotalPrice)), format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_count) + (cashSellCount + cardSellCount), format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((int) (cardSellTotalPrice + cashSellTotalPrice))), format);
        mPrinter.setPrintAppendString(getString(R.string.settlement_time) + dateFormat.format(new Date()), format);

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrintSettlement");
    }

    /**
     * 支付方式打印 和校验码也要传过来
     */
    private void startPrint(int payType, String order) {


        // Queues one ticket copy and starts the printer. The header shows "index/total", e.g.
        // "1/2"; the ticket count is fixed at 1; the amount is transAmount divided by 100 (300
        // prints as 3.0); the order number is printed as a QR code and as text.
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);

        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_title), format);
        format.setStyle(PrnTextStyle.NORMAL);
        //第几联显示
        mPrinter.setPrintAppendString(printerIndex + "/" + RunParamsManager.printerNum, format);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
        mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);


        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_pay_type) + (payType == 0 ? getString(R.string.pay_in_cash) : getString(R.string.pay_in_card)), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_line_name) + lineName, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_up_name) + stationAdapter.getList().get(stationStart).getName(), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_down_name) + stationAdapter.getList().get(stationEnd).getName(), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_ticket_num) + 1, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_price_sum) + Float.parseFloat(ticketRecord.transAmount) / 100, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_direction) + (ticketRecord.direction.equals("0") ? getString(R.string.upstream) : getString(R.string.downstream)), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_date) + ticketRecord.transTime, format);
        //流水号固定8位 （数据库存6位）
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_serialNo) + replenishZero(RunParamsManager.count + "", 8), format);

        mPrinter.setPrintAppendQRCode(order, 200, 200, Layout.Alignment.ALIGN_CENTER);
        //订单号
        format.setTextSize(20);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(order, format);
        //显示校验码
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(getString(R.string.check), format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint");
    }

    /**
     * Ticket-print shortcut: its first argument becomes payType and the print type is fixed at 1.
     */
    private void preparePrint(int type, String orderNo) {
        preparePrint(1, type, orderNo);
    }

    /**
     * Printer status 0 shows a non-cancellable spinner and starts a polling thread, resetting the
     * copy index to 1 for a ticket. Status -1406 is a busy printer and is only logged. Any other
     * status shows a dialog whose confirm button calls the two-argument preparePrint again.
     */
    private void preparePrint(final int type, final int payType, final String order) {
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
            // Each ticket print starts from copy 1, so copies from an earlier ticket do not carry
            // over.
            if (type == 1) {
                //每张票从第一联开始打印
                printerIndex = 1;
                new QueryPrintThread(payType, order).start();
            } else {
                new QueryPrintThread(type).start();
            }
        } else if (status == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    new androidx.appcompat.app.AlertDialog.Builder(StationOldActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt)
                                    + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //重新打印
                                    preparePrint(payType, order);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Starts the first print, then polls the printer once a second until it is interrupted, the
     * printer handle is null, the last copy is done or an error appears. Type 1 prints tickets and
     * any other type prints the settlement.
     */
    private class QueryPrintThread extends Thread {
        private int type;
        private int payType = 0;
        private String order;

        /**
         * Settlement form: payType stays 0 and order stays null.
         */
        public QueryPrintThread(int type) {
            this.type = type;
        }

        public QueryPrintThread(int type, int payType, String order) {
            this.type = type;
            this.payType = payType;
            this.order = order;
        }

        public QueryPrintThread(int payType, String order) {
            this.type = 1;
            this.payType = payType;
            this.order = order;
        }

        @Override
        public void run() {
            mBeeper.beep(50);
            if (type == 1) {
                startPrint(payType, order);
            } else {
                startPrintSettlement();
            }
            // The loop ends on interruption, and each pass sleeps one second after checking the
            // status.
            while (!isInterrupted()) {
                if (mPrinter == null) {
                    return;
                }
                int status = mPrinter.getPrinterStatus();
                if (status == 0) {
                    // With printerNum 2: copy 1 prints; once idle, index 1 < 2, so after 3 s index
                    // becomes 2 and copy 2 prints; once idle again the index equals the total and
                    // the thread stops.
                    if (RunParamsManager.printerNum == printerIndex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        // Only the settlement print closes the screen after it finishes.
                        if (type == 2) {
                            finish();
                        }
                        return;
                    } else if (RunParamsManager.printerNum > printerIndex) {
                        try {
                            // Three-second pause between copies before the next one is queued.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        printerIndex += 1;
                        startPrint(payType, order);
                    }

                } else if (status == -1406) {
                    //打印中，继续等待
                } else {
                    Log.d(TAG, getString(R.string.print_failed)
                            + getErrorDescription(status));
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new androidx.appcompat.app.AlertDialog.Builder(StationOldActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.receipt_printing_failed)
                                            + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //重新打印
                                            preparePrint(payType, order);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                        }
                                    }).show();
                        }
                    });
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Left-pads with zeros to requiredLen; longer or equal input is returned unchanged and null
     * counts as empty. E.g. ("42", 8) gives "00000042" and (null, 4) gives "0000".
     */
    private String replenishZero(String string, int requiredLen) {
        int zeroCnt;
        StringBuilder zeros = new StringBuilder();
        if (string == null) string = "";
        if (string.length() == requiredLen) return string;
        if (string.length() > requiredLen) return string;
        zeroCnt = requiredLen - string.length();
        for (int i = 0; i < zeroCnt; i++) {
            zeros.append("0");
        }
        return zeros.toString() + string;
    }

    /**
     * Right-pads with zeros to requiredLen under the same rules; e.g. ("12", 4) gives "1200".
     */
    private String replenishZeroAfter(String string, int requiredLen) {
        int zeroCnt;
        if (string == null) string = "";
        if (string.length() == requiredLen) return string;
        if (string.length() > requiredLen) return string;
        zeroCnt = requiredLen - string.length();
        StringBuilder newString = new StringBuilder(string);
        for (int i = 0; i < zeroCnt; i++) {
            newString.append("0");
        }
        return newString.toString();
    }


    /**
     * Returns true only when the exchange returned 0 and the reply ends with status 9000. It shows
     * no messages, so the caller chooses its own fallback, as the cycle-code read does with zero
     * bytes.
     */
    private boolean isCmdSuccessFalse(int tag, byte[] dat) {
        if (tag == 0) {
            try {
                if (dat != null && dat.length >= 2) {
                    byte[] sw = BytesUtil.subBytes(dat, dat.length - 2, 2);
                    String swStr = HexUtil.bytesToHexString(sw);
                    boolean isCmdSuccess = swStr.equals("9000");
                    if (isCmdSuccess) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Maps printer status codes to text: -1403 and -1404 get their own messages, and any other
     * code is returned as "code-" plus the generic error text.
     */
    private String getErrorDescription(int error) {
        String result = getString(R.string.z90_pos_other_error);
        switch (error) {
            case -1403://缺纸
                result = getString(R.string.out_of_paper);
                break;

            case -1404://过热
                result = getString(R.string.z90_print_too_heat);
                break;

            default:
                result = error + "-" + result;
                break;
        }
        return result;
    }
}
