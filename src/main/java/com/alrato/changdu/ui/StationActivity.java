/*
 * Runs a ticket-sale screen where an operator picks boarding and alighting stations or a fixed
 * cash fare, then sells by cash, by a polled QR payment or by debiting a contactless card. Each
 * sale is stored locally, sent to the server as a batch-delivery message and printed as one or
 * more receipts. onCreate creates the thread pools, loads line data and fare tables in the
 * background, fills the station list and binds the card reader, printer and beeper. Sales share
 * the serial counter RunParamsManager.consume_count, the per-type totals and isCanPrint.
 * createTicketNum must run before doBuyTicket, because it sets the date, serial number and ticket
 * number that doBuyTicket and the receipts read. Cash and QR records whose upload fails keep
 * isNeedReUpload set and are resent on the next start; settlement on back press sends the totals,
 * resends unsettled records if the server refuses, and clears the local table on success.
 */
package com.alrato.changdu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.Api;
import com.alrato.changdu.MyApplication;
import com.alrato.changdu.R;
import com.alrato.changdu.WelcomeActivity;
import com.alrato.changdu.adapter.CashPriceAdapter;
import com.alrato.changdu.core.RemoteVersionInfo;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.iso8583msg.Field63Helper;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.core.model.edge.EdgeComputAdapter;
import com.alrato.changdu.core.model.edge.PayCode;
import com.alrato.changdu.core.model.edge.PayCodeResult;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.StationInfo;
import com.alrato.changdu.core.model.record.TicketPrice;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CRC;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.ImageDialog;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.changdu.utils.StructUtil;
import com.alrato.changdu.utils.ZxingUtils;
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javolution.io.Struct;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class StationActivity extends ToolBarActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * The same five bytes are sent again later as a hex string, after the debit, to read the card
     * balance a second time.
     */
    public static final byte[] GET_BALANCE = {(byte) 0x80, (byte) 0x5C, (byte) 0x00, (byte) 0x02, (byte) 0x04};//读取余额
    /**
     * File numbers passed to subpackageDownload. getTicketVersion sets ticketFile to one of them;
     * ticketFile stays 0 until that happens, and the download uses it to choose which remote size
     * to request.
     */
    private byte TICKET_FILE_1 = 5;
    private byte TICKET_FILE_2 = 6;
    private byte ticketFile = 0;
    /**
     * Single-thread executor created in onCreate. doBuyTicket queues each cash or QR receipt here,
     * so receipts print one after another rather than overlapping on the printer.
     */
    private ExecutorService THREAD_POOL;
    /**
     * Intent extra keys written by start and read back in onCreate for every version except 6.
     */
    public static String KEY_STATION = "station";
    public static String KEY_LINE_CODE = "line_code";
    public static String KEY_LINE_NAME = "line_name";
    public static String KEY_PRICE = "price";
    private RecyclerView rvStation;
    private GridView gvCashPrice;
    private CashPriceAdapter lsAdapter;
    /**
     * Cash fare strings loaded from SPHelper. The three buy buttons refuse to sell when this list
     * is empty, and a tap on the grid parses the tapped entry with Float.parseFloat.
     */
    private List<String> mList;
    private TextView tvTotalMoney;
    /**
     * Counts of sales made in this session. Cash and QR counts start at zero here, while the
     * matching totals are reloaded in onResume.
     */
    private int cashSellCount = 0, qrSellCount = 0, cardSellCount = 0;//消费笔数
    /**
     * Totals in hundredths of the currency unit, as produced by Math.round(price * 100). onResume
     * reloads the cash and QR totals per operator from ServerParamsManager; the card total lives
     * only in memory and is lost when the screen closes.
     */
    private long cashSellTotalPrice = 0, sellTotalPrice = 0, qrSellTotalPrice = 0, cardSellTotalPrice = 0;//消费总金额
    /**
     * Snapshot of the cash total and the stored sale count, taken when settlement starts, so that
     * a retried settle request sends the same figures as the first. Both are reset to 0 after a
     * successful settlement.
     */
    private int cashSellTotalPriceTemp = 0;//消费总金额备份用于结算使用
    private int cashSellTotalCountTemp = 0;//消费笔数备份用于结算使用
    /**
     * Holds the start-up re-upload thread first and is then replaced by each new cash sale thread.
     */
    private Thread cashBuyTicketThread;//补传及现金购票线程
    /**
     * cardBuyTicket refuses a second card while this thread is still alive, so only one card
     * transaction runs at a time.
     */
    private Thread recharegeParasThread;//刷卡购票线程
    /**
     * posJieSuan returns early while this thread is alive, so two settlements never run together.
     */
    private Thread jieSuanThread;//用于结算结果处理
    private ComIso8583 comIso8583;
    private LoadingDialog dialog;//结算提示框

    ProgressDialog progressDialog;//添加加载圈
    private Beeper mBeeper;
    private TextView tvPlateName;
    private TextView tvBusRoute;
    private DriverManager mDriverManager;
    private Printer mPrinter;
    private Button btnCardBuy;
    private Button btnCashBuy, btnQRBuy;
    private ImageView ivAdd;
    private ImageView ivSub;
    private EditText etNum;
    private Gson gson;
    /**
     * Square fare tables filled by parseTicketPriceBytes. onStationSelect reads them as [alighting
     * index][boarding index], and the last row gives the fare from the boarding station to the end
     * of the line. They stay null until a fare file has been parsed.
     */
    private float[][] upPrice;//用于存放上行价格
    private float[][] downPrice;//用于存放下行价格
    private AlertDialog rechargeDialog;
    AlertDialog mDialog;
    private RfCard mRfCard;
    private String user_name;//操作员号
    private CARD_PUBLIC_APP_INFO cardInfo;
    private String recharge_card_no = "";//充值卡号
    /**
     * Set true in onResume and false in onPause. searchCard only starts a new search while it is
     * true.
     */
    private boolean isCanSearCard = true;//是否可寻卡
    private CardReaderManager mCardReadManager;

    /**
     * Set together with chargeDate by createTicketNum. doBuyTicket, ticketNoPrint and the receipts
     * read both, so they must be set before a cash or QR sale is recorded.
     */
    private Date deductDate;//扣款时间
    private String chargeDate;//扣款时间字符串
    private String upName;
    private String downName;
    /**
     * initData first fills this from the saved "dot_number" value. For versions other than 6,
     * onCreate then overwrites it with the line code from the intent.
     */
    private String lineCode = "";//线路code
    private String lineName;//线路名称
    private String mBusLine;
    private String mBusNo;
    private String mPlateNo;
    private String mPlateName;
    /**
     * Label of the current travel direction. It is printed on receipts, and the subtitle always
     * shows the opposite label as the switch.
     */
    private String mOutBound;//行驶方向
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;
    /**
     * Created once in initData and reused by every call to getNeedReUploadRecords.
     */
    private QueryBuilder queryBuilder = null;//查询构建者
    /**
     * Filled by getNeedReUploadRecords and walked by shouldReUploadRecords.
     */
    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<>();

    /**
     * Derived in initData from the stored consume and work keys. It is the starting key for the
     * per-card key derivation and for the card order number; a null result closes the screen.
     */
    private byte[] mConsumeKey;//消费密钥
    private byte[] managerID;//操作员ID
    /**
     * -1 means not chosen; the buy buttons check for it before selling. Version 6 sets them to the
     * first and last station indexes. An index is also used as a position in the adapter list when
     * station names are looked up for records and receipts.
     */
    private int stationStart = -1, stationEnd = -1;//起点站、终点站
    /**
     * When true, card-reader and reset errors start a new card search through
     * findCardExistAfterReSwipeCard.
     */
    private boolean reswipeCardisRechargeSuccess = false;//重新刷卡是否充值成功
    /**
     * Number of retries findCardExistAfterReSwipeCard allows; each retry decrements it.
     */
    private int reStartWaitCardTimes = 3;//再次等待刷卡重试次数
    /**
     * ref1, ref2 and storageNo are set by formatQRCode and read on every QR poll tick, so a new QR
     * sale changes what the running polls send.
     */
    private String ref1;
    private String ref2;
    private String storageNo;
    /**
     * Runs the two-second QR polling task. checkQRPay creates a new one when it is null or has
     * been shut down.
     */
    private ScheduledExecutorService scheduler;
    private TextView tvPrice;
    /**
     * Unit fare of the selected ticket. The amount charged is curNum * curOncePrice, converted to
     * hundredths.
     */
    private float curOncePrice = 0;
    private int curNum = 1;
    /**
     * Fare from the boarding station to the end of the line, or the unit fare when a cash grid
     * price is chosen. It is sent as field 43 of the upload.
     */
    private float curEndPrice = 0;
    /**
     * Digit-only ticket number padded to 32 characters, sent in uploads and QR polls.
     * ticketNoPrint is the dash-separated form printed on receipts.
     */
    private String ticketNo;//小票号
    private String ticketNoPrint;//小票号打印
    private StationAdapter stationAdapter;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());//结算单时间
    private DateFormat dateFormatT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());//小票界面时间
    private DateFormat dateFormatS = new SimpleDateFormat("ddMMyy", Locale.getDefault());//小票界面编号时间
    private TextView tvBusNo;
    private TextView tvOutBound;
    private int curPriceIndex = 0;//当前选择的票价下标
    /**
     * Cached pool that runs only the line-data download in initLineData.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();//用于获取线路数据
    int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core pool size is the CPU count minus one, kept between 2 and 4; with 8 CPUs it is max(2,
     * min(7, 4)) = 4 and the maximum is 8 * 2 + 1 = 17. With 2 CPUs it is max(2, min(1, 4)) = 2
     * and the maximum is 5.
     */
    int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    int maximumPoolSize = cpuCount * 2 + 1;//最大线程数
    /**
     * Runs record inserts, uploads and re-uploads. It is built in onCreate from the sizes above.
     */
    private ExecutorService THREAD_REQUEST_POOL;
    /**
     * False until the first poll of a QR sale shows the code. Later polls read the result code
     * instead of showing the code again.
     */
    private boolean isShowDialog = false;
    /**
     * Last result code from a QR poll. Once it is "00" (paid), any further ticks return at once,
     * so the sale is not recorded twice.
     */
    private String lastPayStatus = "";
    /**
     * QR string of the current sale. It is stored on the record and sent with type 27 uploads.
     */
    private String qrData = "";

    /**
     * Packs the station list, line code and line name into an intent for onCreate. Version 6
     * ignores all three and builds its own station list.
     */
    public static void start(Activity context, ArrayList<StationInfo> stationInfos,
                             String lineCode, String lineName) {
        Intent starter = new Intent();
        starter.putParcelableArrayListExtra(KEY_STATION, stationInfos);
        starter.putExtra(KEY_LINE_CODE, lineCode);
        starter.putExtra(KEY_LINE_NAME, lineName);
        starter.setClass(context, StationActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);

        findViews();
        initTitleView();//初始化标题
        // Made before initData, whose re-upload thread queues on the request pool.
        // One thread, so receipts print in the order the sales were made.
        THREAD_POOL = Executors.newFixedThreadPool(1);
        // The queue holds at most 128 waiting tasks. When it is full, DiscardOldestPolicy drops
        // the oldest waiting task to admit the new one, instead of throwing.
        THREAD_REQUEST_POOL = new ThreadPoolExecutor(
                corePoolSize,        // 核心线程数
                maximumPoolSize,        // 最大线程数
                30,                 // 线程空闲时间
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(128),  // 任务队列
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.DiscardOldestPolicy()  // 拒绝策略
        );
        // Must come after the pools are created. If it calls finish(), the activity only closes
        // later, and the rest of onCreate still runs.
        initData();
        Log.d(TAG,"lineCode:"+lineCode);
        Log.d(TAG,"mDot 网点,线路名称:"+RunParamsManager.mDot);
        Log.d(TAG,"mWindow 窗口,车辆名称:"+RunParamsManager.mWindow);
        Log.d(TAG,"mMerchant 商户名称:"+RunParamsManager.mMerchant);

        ArrayList<StationInfo> stationInfos;
        // Version 6 builds the station list locally and skips the fare download; other versions
        // take stations, line code and line name from the intent.
        if (6 == Api.version) {
            // Passing null yields a list of just two empty placeholder stations, one for each
            // direction.
            stationInfos = initThailandStationList(null);
        } else {
            stationInfos = getIntent().getParcelableArrayListExtra(KEY_STATION);
            lineName = getIntent().getStringExtra(KEY_LINE_NAME);
            lineCode = getIntent().getStringExtra(KEY_LINE_CODE);
            // Runs after lineCode is taken from the intent, because the fare download carries the
            // line code in field 63.
            getTicketPrice(lineCode);
        }
        // Sets up the adapter that onStationSelect uses. For version 6 it also sets the start and
        // end stations.
        initList(stationInfos);
        // Gets the card reader, printer and beeper that searchCard, onPause and printing rely on.
        initDevice();

        // Registers app-level callbacks: a server event shows the re-sign dialog over this screen,
        // and a re-login request exits the app and opens the welcome screen.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(StationActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(StationActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the bus line list on a background thread. It downloads and caches the list when the
     * server's line version differs from the saved one, and otherwise reads the local table. The
     * finally block closes the progress dialog on the UI thread whatever the outcome.
     */
    private void initLineData() {
        progressDialog.setMessage(getString(R.string.line_geting));
        progressDialog.show();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<BusLineInfo> list;
                try {
                    String remoteVersionString = RemoteVersionInfo.getInstance().getLineVersionString();
                    String lineVersion = SPHelper.getInstance().getBusLineVersion();
                    DaoUtils<BusLineInfo> mDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusLineInfo.class);
                    Log.d("StationActivity","线路远程版本："+remoteVersionString+"-----线路本地版本："+lineVersion);
                    // A null remote version falls back to the local table, the same as when the
                    // versions match.
                    if (null != remoteVersionString && !remoteVersionString.equals(lineVersion)) {
                        list = dealLineRoad(lineVersion, remoteVersionString);
                        saveLine2DB(list, remoteVersionString, mDaoUtils);
                    } else {
                        list = mDaoUtils.getAllData();
                    }
                    // Only logs the first line whose name contains the current
                    // RunParamsManager.mDot value; lineCode itself is not changed here.
                    for (final BusLineInfo info : list) {
                        Log.d(TAG, "BusLineInfo.name" + info.getName());
                        if (!info.getName().contains(RunParamsManager.mDot)){
                            continue;
                        }
                        Log.d(TAG, "BusLineInfo.lineCode" + info.getCode());
                        break;
                    }
                    // A null line code shows errorNote, whose only button closes the screen.
                    if (lineCode == null) {
                        errorNote(getString(R.string.init_line_data_bm_err));
                    }
                } catch (SQLException e) {
                    // A database error is only logged; the screen stays open with whatever data it
                    // already has.
                    Log.e(TAG, "run: " + e.getSQLState());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    errorNote(getString(R.string.init_line_data_bm_err));
                } finally {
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
     * Pages through the remote line file at most 50 records per request. Each record is 37 bytes:
     * a 5-byte BCD line code and a 32-byte name decoded with RunParamsManager.encodingType. With
     * 120 records the requests start at 0, 50 and 100 with sizes 50, 50 and 20. A missing or short
     * reply shows an error and returns the lines read so far.
     */
    private List<BusLineInfo> dealLineRoad(String lineVersion, String remoteVersionString) throws UnsupportedEncodingException {
        List<BusLineInfo> list = new ArrayList<>();
        //获取线路文件大小
        int mRecordCount = RemoteVersionInfo.getInstance().getLineSize();
        int index = 0;
        while (index < mRecordCount) {
            //每次获取50条
            int needSize = Math.min(50, mRecordCount - index);
            byte[] sendData = Field48Util.lineVersion(
                    BcdUtil.stringToBcd(lineVersion),
                    BcdUtil.stringToBcd(remoteVersionString),
                    BcdUtil.intToBcd(index, 4),
                    BcdUtil.intToBcd(needSize, 2));
            byte[] retData = null;
            try {
                // A communication error leaves retData null, which the next check turns into the
                // no-data error.
                retData = comIso8583.downloadFile(sendData);
            } catch (ComIso8583Exception e) {
                Log.e(TAG, "dealLineRoad: " + e.getMessage());
            }
            if (null == retData) {
                errorNote(getString(R.string.init_line_data_null));
                return list;
            }
            ByteBuffer buffer = ByteBuffer.wrap(retData);
            byte[] temp2 = new byte[2];
            // The first two bytes are consumed as a BCD header before the fixed-size records
            // begin.
            buffer.get(temp2, 0, 2);
            int tempLen = BcdUtil.bcdToInt(temp2);
            // A full page of 50 records needs 50 * 37 = 1850 bytes after the header; anything
            // shorter ends the download.
            if (buffer.remaining() < needSize * 37) {
                errorNote(getString(R.string.init_line_data_err));
                return list;
            }
            for (int i = 0; i < needSize; i++) {
                byte[] lineCodeByte = new byte[5];
                buffer.get(lineCodeByte, 0, 5);
                String lineCode = BcdUtil.bytesToBcdString(lineCodeByte);
                byte[] lineNameByte = new byte[32];
                buffer.get(lineNameByte, 0, 32);
                String lineName = new String(lineNameByte, RunParamsManager.encodingType);
                Log.d("LineRoadListActivity", "线路编码：" + lineCode + "-----线路名称：" + lineName);
                list.add(new BusLineInfo(lineCode, lineName.trim(), false));
                index++;
            }
        }
        // The first line is marked as checked so that a default selection exists.
        if (list.size() > 0) {
            list.get(0).setCheck(true);
        }
        return list;
    }

    /**
     * Clears and refills the line table, and only then saves the new version. If the insert
     * throws, the old version stays saved and the next start downloads the list again.
     */
    private void saveLine2DB(List<BusLineInfo> busLineInfos, String lineVersionString, DaoUtils<BusLineInfo> mDaoUtils) throws SQLException {
        mDaoUtils.cleanTable("table_bus_line");
        mDaoUtils.insertData(busLineInfos);
        SPHelper.getInstance().saveBusLineVersion(lineVersionString);
    }

    /**
     * Can be called from worker threads, because it posts to the UI thread. It shows a toast and a
     * dialog that cannot be dismissed by tapping outside; its only button closes the screen.
     */
    void errorNote(String noteStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(StationActivity.this, noteStr);
                new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                        .setTitle(getResources().getString(R.string.prompt))
                        .setMessage(noteStr)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();

            }
        });
    }

    //缺少上行或下行站点时补一个空站点
    private ArrayList<StationInfo> initThailandStationList(ArrayList<StationInfo> stationInfos) {
        // A null argument becomes a new list, so the method can build the station list from
        // nothing.
        if (null == stationInfos) {
            stationInfos = new ArrayList<>();
        }
        boolean loseUp = true;
        boolean loseDown = true;
        // Notes whether any station exists for direction 0 and for direction 1.
        for (StationInfo info : stationInfos) {
            if (info.getDirection() == 0) {
                loseUp = false;
            }
            if (info.getDirection() == 1) {
                loseDown = false;
            }
        }
        // Adds a placeholder with id 0, an empty name and index 0 for each missing direction. This
        // keeps the adapter from having an empty direction, and index 0 stays a valid list
        // position for the receipts.
        if (loseUp) {
            StationInfo stationInfo = new StationInfo();
            stationInfo.setId(0);
            stationInfo.setName("");
            stationInfo.setLatitude(0);
            stationInfo.setLongitude(0);
            stationInfo.setLineId(new BusLineInfo());
            stationInfo.setDirection(0);
            stationInfo.setIndex(0);
            stationInfos.add(stationInfo);
        }
        if (loseDown) {
            StationInfo stationInfo = new StationInfo();
            stationInfo.setId(0);
            stationInfo.setName("");
            stationInfo.setLatitude(0);
            stationInfo.setLongitude(0);
            stationInfo.setLineId(new BusLineInfo());
            stationInfo.setDirection(1);
            stationInfo.setIndex(0);
            stationInfos.add(stationInfo);
        }
        return stationInfos;
    }

    /**
     * Prepares the communication object, JSON encoder and record DAO, starts the re-upload thread,
     * derives the consume key, and reads the operator id. A missing key or operator closes the
     * screen.
     */
    private void initData() {
        comIso8583 = new ComIso8583(this);
        // The adapter tells Gson how to serialise the EdgeComput requests that checkQRPay sends.
        gson = new GsonBuilder()
                .registerTypeAdapter(EdgeComput.class, new EdgeComputAdapter())
                .create();
        ticketRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        try {
            queryBuilder = ticketRecordDaoUtils.getDao().queryBuilder();//获取查询构建者
            // Re-uploads records left over from earlier sessions on a separate thread. Each
            // record's upload is then queued on THREAD_REQUEST_POOL, which is why that pool must
            // exist before this method runs.
            cashBuyTicketThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getNeedReUploadRecords() > 0) {//获取需要补传的记录数，等于0就是无数据需要补传
                        shouldReUploadRecords(true);//开始补传
                    }
                }
            });
            cashBuyTicketThread.start();//开启消费补传线程
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            MyToastUtil.showToast(this, getString(R.string.revocation_unable_work));
            finish();
        }
        try {
            // The operator id is also used as bytes for the settlement request and as the key for
            // the stored per-operator totals.
            user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (user_name.isEmpty()) {
                MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
                finish();
                return;
            }
            managerID = user_name.getBytes();
            Log.d(TAG, "操作员IDmanagerID:" + user_name);
        } catch (Exception e) {
            MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }
        //取出网点号
        lineCode = (String) SharedPreferencesUtil.obtainData(this, "dot_number", "");
        // Only non-6 versions fetch the line list; version 6 works without one.
        if (6 != Api.version) {
            initLineData();
        }
    }

    /**
     * Replaces the list contents with this terminal's records still flagged for re-upload, oldest
     * transTime first, and returns how many there are. A database error is logged and the count is
     * then 0.
     */
    private int getNeedReUploadRecords() {//判断是否需要补传
        isNeedReUploadRecords.clear();
        try {
            queryBuilder.where().eq("termID", RunParamsManager.terminal_number).and().eq("isNeedReUpload", true);
            queryBuilder.orderBy("transTime", true);
            List list = queryBuilder.query();
            isNeedReUploadRecords.addAll(list);
            Log.d(TAG, "需要补传的订单数量为" + list.size());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isNeedReUploadRecords.size();
    }

    /**
     * Re-uploads only when the network is connected; otherwise the records stay flagged until the
     * next start. Each record is queued separately through reUploadRecord.
     */
    private void shouldReUploadRecords(boolean isBatchUpRun) {//补传
        Log.d(TAG, "开始补传流水号1");

        if (isNeedReUploadRecords.size() > 0 && AppUtil.isNetworkConnected(this)) {
            Log.d(TAG, "开始补传流水号2");

            for (BuyTicketRecord r : isNeedReUploadRecords) {//遍历并上传
                reUploadRecord(r, isBatchUpRun);
            }
        }
        if (isNeedReUploadRecords.size() == 0) {
            Log.d(TAG, "无补传流水号");
        }

    }

    /**
     * Reloads the cash and QR totals for the current operator, so the shown total survives a
     * restart. The card total is not part of this figure.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isCanSearCard = true;//处于可寻卡状态
        cashSellTotalPrice = ServerParamsManager.getCurrentTotalConsumeMoney(this, user_name);
        qrSellTotalPrice = ServerParamsManager.getCurrentTotalConsumeQR(this, user_name);
        sellTotalPrice = cashSellTotalPrice + qrSellTotalPrice;
        String international_money = getString(R.string.all_account_sell);
        String sell_total_amount = international_money + Constant.CurrencySymbol + MoneyUtil.intToMoneyFormat((int) sellTotalPrice);
        tvTotalMoney.setText(sell_total_amount);
    }

    /**
     * Stops any card search and hides the swipe prompt. onResume only allows searching again; a
     * new search starts with the next tap on the card button.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isCanSearCard = false;//不寻卡
        mCardReadManager.cancelSearchCard();//不寻卡
        if (rechargeDialog != null)
            rechargeDialog.dismiss();
    }


    /**
     * @Title: initDevice
     * @Description: 初始化设备
     */
    private void initDevice() {
        //初始化设备管理器
        mDriverManager = DriverManager.getInstance();
        mCardReadManager = mDriverManager.getCardReadManager();
        mRfCard = mCardReadManager.getRFCard();
        mPrinter = mDriverManager.getPrinter();
        mBeeper = mDriverManager.getBeeper();
    }


    /**
     * @Title: initTitleView
     * @Description: 初始化标题头
     */
    private void initTitleView() {
        isShowBackButton(true);
        setTitle(getString(R.string.title_sell_ticket));

        setSubTitle(getString(R.string.downstream));


        setSubTileClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSomeThingDialog(null, getString(R.string.whether_modify_info),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The subtitle is set to the label of the direction being left, so
                                // it always names the direction that the next tap switches to.
                                if (stationAdapter.getDirection() == 1) {
                                    setSubTitle(getString(R.string.downstream));
                                    stationAdapter.switchDirection(0);
                                    mOutBound = getString(R.string.upstream);

                                    tvOutBound.setText(mOutBound);
                                } else {
                                    setSubTitle(getString(R.string.upstream));
                                    stationAdapter.switchDirection(1);
                                    mOutBound = getString(R.string.downstream);
                                    tvOutBound.setText(mOutBound);
                                }
                                // Version 6 moves the start and end to the ends of the new
                                // direction's list. Other versions clear the stations and prices,
                                // so the operator must choose both stations again before selling.
                                if (6 == Api.version) {
                                    stationStart = 0;
                                    stationEnd = 0;
                                    if (stationAdapter.getList().size() > 0) {
                                        stationStart = stationAdapter.getList().get(0).getIndex();
                                        stationEnd = stationAdapter.getList().get(stationAdapter.getList().size() - 1).getIndex();
                                    }
                                } else {
                                    stationStart = -1;
                                    stationEnd = -1;

                                    curEndPrice = 0;
                                    curOncePrice = 0;

                                    tvPrice.setText(getString(R.string.please_choose_upAndDown));
                                }
                            }
                        },
                        null);
            }
        });
    }


    /**
     * @Title: findViews
     * @Description: 绑定控件
     */
    private void findViews() {
        setTitle(getString(R.string.title_sel_ticket));

        rvStation = findViewById(R.id.rvStation);
        gvCashPrice = findViewById(R.id.gv_cash_price);
        tvPrice = findViewById(R.id.tv_station_price);
        ivAdd = findViewById(R.id.iv_station_add);
        ivSub = findViewById(R.id.iv_station_sub);
        etNum = findViewById(R.id.et_station_num);
        btnCardBuy = findViewById(R.id.btnPayInCard);
        btnCashBuy = findViewById(R.id.btnPayInCash);
        btnQRBuy = findViewById(R.id.btnPayInQR);
        tvBusNo = findViewById(R.id.tv_bus_no);
        //显示总金额初始化
        tvTotalMoney = (TextView) findViewById(R.id.total_recharge_money);
        String international_money = getString(R.string.all_account_sell);
        String sell_total_amount = international_money + Constant.CurrencySymbol + getString(R.string.init_money_input);
        tvTotalMoney.setText(sell_total_amount);

        tvBusRoute = findViewById(R.id.tv_bus_route);
        tvPlateName = findViewById(R.id.tv_plate_name);
        tvOutBound = findViewById(R.id.tv_out_bound);

        // Keeps the ticket count field in step with curNum and the shown price.
        etNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text is parsed as the ticket count and the price is recomputed: 3
                // tickets at 12.5 show 37.5. Cleared text is refilled with the current count, so
                // the field never stays empty.
                if (s != null && s.toString() != null && !s.toString().equals("")) {
                    curNum = Integer.parseInt(s.toString().trim());
                    tvPrice.setText(curNum * curOncePrice + Constant.CurrencySymbol);
                } else {
                    etNum.setText("" + curNum);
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
        btnQRBuy.setOnClickListener(this);

        // Swipe prompt shown while a card search runs. Both its cancel button and a cancel stop
        // the search.
        rechargeDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.title_sel_ticket))
                .setMessage(getString(R.string.ticket_swipe_card))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCardReadManager.cancelSearchCard();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCardReadManager.cancelSearchCard();
                        Log.d(TAG, "取消寻卡成功");
                    }
                })
                .create();

        // Shared by the fare and line downloads, the card sale and printing; each caller sets its
        // own message before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));

        // Loading dialog shown during settlement and closed by each settlement outcome.
        dialog = new LoadingDialog();
        dialog.setCancelable(false);


        List<String> prices = SPHelper.getInstance().getCashTicketPrices();
        mList = new ArrayList<>(prices);
        // A tap selects that cash fare as both the unit price and the end price. The tap can only
        // come from a filled list, so the empty-list text is not reached on this path.
        lsAdapter = new CashPriceAdapter(getApplicationContext(), (ArrayList<String>) mList, new CashPriceAdapter.ItemOnClickListener() {
            @Override
            public void onClick(View view, int pos) {
                try {
                    curPriceIndex = pos;
                    curOncePrice = Float.parseFloat(mList.get(pos));
                    curEndPrice = curOncePrice;
                    String cashPriceShow = Constant.CurrencySymbol + " " + curOncePrice;
                    if (mList == null || mList.size() <= 0)
                        tvPrice.setText(getString(R.string.no_price_tips));
                    else
                        tvPrice.setText(cashPriceShow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gvCashPrice.setAdapter(lsAdapter);

        // Preselects the first cash fare when there is one; otherwise the price text shows that no
        // fare is set.
        String tempPrice = getString(R.string.no_price_tips);
        if (mList != null && mList.size() > 0) {
            lsAdapter.setSelect(0);
            lsAdapter.notifyDataSetChanged();
            curOncePrice = Float.parseFloat(mList.get(0));
            curEndPrice = curOncePrice;
            tempPrice = Constant.CurrencySymbol + " " + curOncePrice;
        }
        tvPrice.setText(tempPrice);
        //泰国隐藏刷卡按钮
        if (6 == Api.version) {
            btnCardBuy.setVisibility(View.GONE);
        }


        String busLine = (String) SharedPreferencesUtil.obtainData(this, "ticket_bus_line", "");
        String busNo = (String) SharedPreferencesUtil.obtainData(this, "ticket_bus_no", "");
        String plateNo = (String) SharedPreferencesUtil.obtainData(this, "window_number", "");
        // Route and bus number start as all zeros each time the screen opens. The dialogs in
        // onClick change them and save the new values.
        mBusLine = "00000000";
        mBusNo = "00000000";
        // The plate number comes from the saved "window_number" value, and the plate name from
        // RunParamsManager.mWindow.
        mPlateNo = plateNo;
        mPlateName = RunParamsManager.mWindow;
        mOutBound = getString(R.string.upstream);

        tvBusRoute.setText(mBusLine);
        tvBusNo.setText(mBusNo);
        tvPlateName.setText(mPlateName);
        tvOutBound.setText(mOutBound);

        // Taps on these four labels go to onClick, which handles only the bus number and route.
        tvBusRoute.setOnClickListener(this);
        tvBusNo.setOnClickListener(this);
        tvPlateName.setOnClickListener(this);
        tvOutBound.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        //动态设置Edittext样式
        EditText et = new EditText(this);
        et.setMaxLines(1);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        switch (v.getId()) {
            // Card sale: requires a fare and, except in version 6, both stations. It then shows
            // the swipe prompt and starts a search; mListener handles the result.
            case R.id.btnPayInCard://刷卡购票
                if (mList.size() == 0) {
                    MyToastUtil.showToast(this, getString(R.string.unbound_fare));
                    return;
                }
                if (6 != Api.version && (stationStart == -1 || stationEnd == -1)) {
                    MyToastUtil.showToast(this, getString(R.string.please_choose_upAndDown));
                    return;
                }
                rechargeDialog.show();
                searchCard();
                break;
            // Cash sale: isCanPrint blocks a second sale until the receipt has printed or failed.
            // The thread runs createTicketNum before doBuyTicket, because doBuyTicket reads the
            // date and serial number that createTicketNum sets.
            case R.id.btnPayInCash://现金支付
                if (mList.size() == 0) {
                    MyToastUtil.showToast(this, getString(R.string.unbound_fare));
                    return;
                }
                if (6 != Api.version && (stationStart == -1 || stationEnd == -1)) {
                    MyToastUtil.showToast(this, getString(R.string.please_choose_upAndDown));
                    return;
                }
                if (!isCanPrint) {
                    return;
                }
                isCanPrint = false;
                cashBuyTicketThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createTicketNum();
                        doBuyTicket(1);
                    }
                });
                cashBuyTicketThread.start();
                break;
            // QR sale: createTicketNum runs before formatQRCode, because formatQRCode builds
            // storageNo from the new serial number and the polls send the new ticketNo. Two
            // tickets at 15.0 make a QR amount of 30.0.
            case R.id.btnPayInQR:
                if (mList.size() == 0) {
                    MyToastUtil.showToast(this, getString(R.string.unbound_fare));
                    return;
                }
                if (6 != Api.version && (stationStart == -1 || stationEnd == -1)) {
                    MyToastUtil.showToast(this, getString(R.string.please_choose_upAndDown));
                    return;
                }
                if (!isCanPrint) {
                    return;
                }
                isCanPrint = false;
                String payTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());
                createTicketNum();
                qrData = formatQRCode(payTime, RunParamsManager.terminal_number, curNum * curOncePrice);
                lastPayStatus = "";
                // Starts polling with status "00". The first reply shows the QR code, and
                // isShowDialog is cleared for that purpose.
                checkQRPay( qrData, "00");
                isShowDialog = false;
                break;
            case R.id.iv_station_add:
                // Adds one to the count in the field; this price label is written with a literal
                // currency suffix rather than Constant.CurrencySymbol.
                curNum = Integer.parseInt(etNum.getText().toString().trim()) + 1;
                etNum.setText("" + curNum);
                tvPrice.setText((curNum * curOncePrice + ("元")));
                break;
            case R.id.iv_station_sub:
                int num = Integer.parseInt(etNum.getText().toString().trim());
                // The count never drops below 1.
                if (num == 1) {
                    return;
                }
                curNum = num - 1;
                etNum.setText("" + curNum);
                tvPrice.setText(curNum * curOncePrice + ("元"));
                break;
            // Two-step edit: a confirmation prompt, then an input limited to 8 characters,
            // prefilled unless the value is the Unset text. Empty input only shows a toast and
            // leaves the dialog open, because inputSomeThingDialog closes only when a listener
            // dismisses it.
            case R.id.tv_bus_no:
                inputSomeThingDialog(null, getString(R.string.whether_modify_info),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (null != mBusNo && !mBusNo.equals(getString(R.string.Unset))) {
                                    et.setText(mBusNo);
                                    et.setSelection(mBusNo.length());
                                }
                                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                inputSomeThingDialog(et, getString(R.string.set_bus_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String busNo = et.getText().toString();
                                                if (busNo.isEmpty()) {
                                                    MyToastUtil.showToast(StationActivity.this, getString(R.string.data_is_empty));
                                                    return;
                                                }
                                                dialog.dismiss();
                                                mBusNo = busNo;
                                                tvBusNo.setText(mBusNo);
                                                SharedPreferencesUtil.saveData(StationActivity.this, "ticket_bus_no", busNo);
                                            }
                                        },
                                        null);
                            }
                        },
                        null);
                break;
            // Same two-step edit as the bus number, but for the route; the value is saved under
            // "ticket_bus_line".
            case R.id.tv_bus_route:
                inputSomeThingDialog(null, getString(R.string.whether_modify_info),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (null != mBusLine && !mBusLine.equals(getString(R.string.Unset))) {
                                    et.setText(mBusLine);
                                    et.setSelection(mBusLine.length());
                                }
                                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                inputSomeThingDialog(et, getString(R.string.set_bus_line),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String busLine = et.getText().toString();
                                                if (busLine.isEmpty()) {
                                                    MyToastUtil.showToast(StationActivity.this, getString(R.string.data_is_empty));
                                                    return;
                                                }
                                                dialog.dismiss();
                                                mBusLine = busLine;
                                                tvBusRoute.setText(mBusLine);
                                                SharedPreferencesUtil.saveData(StationActivity.this, "ticket_bus_line", busLine);
                                            }
                                        },
                                        null);
                            }
                        },
                        null);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog that asks whether to cancel a QR order. It is kept so that a paid or failed
     * result can close it.
     */
    private androidx.appcompat.app.AlertDialog qrResultAlertDialog;

    /**
     * Builds the cancel-confirmation dialog. Declining keeps waiting by starting polling again
     * with status "00" and showing the code again. Confirming polls with status "01", which ends
     * the session on the next reply and allows printing again.
     */
    private androidx.appcompat.app.AlertDialog createCustomView(final String qrContent) {
        qrResultAlertDialog = null;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_buttons, null);
        Button btn_cancel = dialogView.findViewById(R.id.btn_cancel);
        Button btn_determine = dialogView.findViewById(R.id.btn_determine);

        btn_cancel.setOnClickListener(v -> {
            qrResultAlertDialog.dismiss();
            checkQRPay(qrContent,"00");
            isShowDialog = false;
        });

        btn_determine.setOnClickListener(v -> {
            qrResultAlertDialog.dismiss();
            checkQRPay(qrContent,"01");
            isCanPrint = true;
        });

        return qrResultAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.cancel_order_or_not)
                .setView(dialogView)
                .setCancelable(false)// 设置点击外部不可取消
                .create();
    }

    /**
     * Closes the cancel prompt only if it exists and is showing.
     */
    private void dismissQRResultAlertDialog() {
        if (qrResultAlertDialog != null && qrResultAlertDialog.isShowing()) {
            qrResultAlertDialog.dismiss();
        }
    }

    /**
     * Passed to ImageDialog.show as the callback of the QR image dialog, and opens the cancel
     * prompt.
     */
    final void showQRResultAlert(String qrCode) {
        createCustomView(qrCode).show();
    }

    /**
     * Polls the server every 2 seconds, the first time at once, with a message of type 1006. Under
     * status "01" the first reply ends polling and reports the order cancelled. Under "00" the
     * first reply shows the QR code with the reply's timeout, and later replies are read by result
     * code.
     */
    private void checkQRPay(String qrContent, String status) {
        // A scheduler stopped by an earlier sale is replaced, because a shut-down executor rejects
        // new tasks.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        //每2秒查询一次支付结果
        scheduler.scheduleAtFixedRate(() -> {
            // The request is rebuilt on every tick, so it carries the current ref1, ref2,
            // storageNo, ticketNo, count and price, not values frozen at the start.
            EdgeComput edgeComput = new EdgeComput();
            edgeComput.setMessageType("1006");

            // 构建并设置 PayCode 对象
            EdgeComput.object object = new EdgeComput.object();
            // The amount is the whole purchase in hundredths, as doBuyTicket records it.
            object.setPayCode(new PayCode(
                    ref1,
                    ref2,
                    Math.round(curNum * curOncePrice * 100),
                    String.valueOf(RunParamsManager.center_count),
                    user_name,
                    storageNo,
                    status,
                    ticketNo));
            edgeComput.setObject(object);
            String messageCardSign = gson.toJson(edgeComput);
            Log.e(TAG, "messageCardSign: " + messageCardSign);
            final byte[] reqBytes = StringUtils.stringToByteArray(messageCardSign);
            try {
                // 发送请求
                byte[] responseBytes = comIso8583.edgeComputRequest(reqBytes);
                String responseString = new String(responseBytes, StandardCharsets.UTF_8);
                // Keeps only the text from the last "{" to the last "}", so bytes before the JSON
                // body are dropped. A reply with no braces throws StringIndexOutOfBoundsException,
                // which the RuntimeException handler below catches.
                String ms = responseString.substring(responseString.lastIndexOf("{"), responseString.lastIndexOf("}") + 1);
                final PayCodeResult result = gson.fromJson(ms, new TypeToken<PayCodeResult>() {
                }.getType());
                Log.e(TAG, "PayCodeResult: " + isShowDialog + "result" + result+"status"+ status);
                // After a paid result, later ticks return here, so the sale is never recorded a
                // second time.
                if (lastPayStatus.equals("00")) {
                    return;
                }
                lastPayStatus = result.getCode();
                // A cancel request ends polling on the first reply, whatever code it carries, and
                // allows printing again.
                if (status.equals(("01"))) {
                    scheduler.shutdownNow();
                    runOnUiThread(() -> {
                        isCanPrint = true;
                        ImageDialog.dismiss();
                        MyToastUtil.showToast(this, getString(R.string.cancel_order));
                    });
                } else {
                    if (!isShowDialog) {
                        isShowDialog = true;
                        // The 500-pixel QR bitmap is built on the polling thread; only showing it
                        // happens on the UI thread.
                        Bitmap bitmap = ZxingUtils.createQRCode(qrContent, 500);
                        runOnUiThread(() -> {
                            ImageDialog.show((Activity) this, bitmap, getString(R.string.qr_code_payment), result.getTimeOutSec(), () -> {
                                showQRResultAlert(qrContent);
                            });
                        });
                        ImageDialog.setStatus(0);
                    } else {
                        runOnUiThread(() -> {
                            switch (result.getCode()) {
                                // Paid: the status is recorded on the UI thread as well, polling
                                // stops, and the sale is recorded and printed on a separate
                                // thread; its print thread allows printing again.
                                case "00":
                                    lastPayStatus = result.getCode();
                                    ImageDialog.setStatus(1);
                                    scheduler.shutdownNow();
                                    dismissQRResultAlertDialog();
                                    new Thread(() -> doBuyTicket(2)).start();
                                    MyToastUtil.showToast(this, getString(R.string.payment_successful));
                                    tvPrice.postDelayed(() -> {
                                        ImageDialog.dismiss();
                                    }, 0);
                                    break;
                                // "01" keeps the dialog waiting and polling goes on.
                                case "01":
                                    ImageDialog.setStatus(0);
                                    break;

                                // "02" is a failed payment: polling stops, printing is allowed
                                // again, and nothing is recorded.
                                case "02":
                                    ImageDialog.setStatus(2);
                                    scheduler.shutdownNow();
                                    isCanPrint = true;
                                    dismissQRResultAlertDialog();
                                    MyToastUtil.showToast(this, getString(R.string.payment_failure));
                                    tvPrice.postDelayed(() -> {
                                        ImageDialog.dismiss();
                                    }, 0);
                                    break;

                                // Any other code is treated as still waiting.
                                default:
                                    ImageDialog.setStatus(0);
                                    break;
                            }
                        });
                    }
                }

            } catch (ComIso8583Exception | RuntimeException e) {
                // A communication error or an unreadable reply ends the session and takes back the
                // serial number that createTicketNum used, saving the decremented value as well.
                scheduler.shutdownNow();
                isCanPrint = true;
                // Serial 57 goes back to 56, so the next sale reuses the number taken for this
                // one.
                RunParamsManager.consume_count -= 1;
                SharedPreferencesUtil.saveData(this, "consume_count", RunParamsManager.consume_count);
                runOnUiThread(() -> {
                    MyToastUtil.showToast(this, e.getMessage());
                });
            }
        }, 0, 2, TimeUnit.SECONDS);
    }


    /**
     * Builds the QR text and sets ref1, ref2 and storageNo for the polls. ref1 is payTime without
     * its first two digits plus the first six characters of the terminal number, so a 14-digit
     * payTime gives 12 + 6 = 18 characters. storageNo is the serial padded to six digits, 42
     * becoming "000042". The price length field is the length of String.valueOf(price) plus one:
     * 30.0 gives "30.0", length 4, field "5". The CRC of everything up to and including the
     * trailing "6304" is appended.
     */
    private String formatQRCode(String payTime, String terminal_number, float cashPriceShow) {
        String price = String.valueOf(cashPriceShow);
        ref1 = payTime.substring(2) + terminal_number.substring(0, 6);
        ref2 = terminal_number;
        storageNo = String.format(Locale.getDefault(), "%06d", RunParamsManager.consume_count);
        String codeWord = String.valueOf(price.length() + 1);
        String content = "00020101021230730016A00000067701011201150105563084972030218" + ref1 + "0308" + ref2 + "5303764540" + codeWord + cashPriceShow + "05802TH" + "6304";
        String crc16 = CRC.calculateCRC(content);
        Log.e(TAG, "formatQRCode: crc16" + crc16 + "date" + payTime + "price" + cashPriceShow);
        return content + crc16;
    }


    /**
     * shutdown lets tasks already queued on the pools finish, so a pending upload or receipt still
     * completes after the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            scheduler.shutdown();
        }
        THREAD_POOL.shutdown();
        THREAD_REQUEST_POOL.shutdown();
        ImageDialog.clear();
    }


    /**
     * 寻卡
     */
    //只需要寻RF_CARD卡
    public void searchCard() {
        mCardReadManager.cancelSearchCard();//取消寻卡
        if (isCanSearCard == true) {
            mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG, "开始寻卡2");
        }
    }

    /**
     * 寻卡监听
     */
    OnSearchCardListener mListener = new OnSearchCardListener() {
        @Override
        public void onCardInfo(final CardInfoEntity cardInfoEntity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a contactless card is accepted; any other slot shows the card-type
                    // error and closes the prompt.
                    if (cardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
                        byte[] csn = cardInfoEntity.getRFuid();//寻到卡片后，获取CSN码
                        Log.d(TAG, "csn：" + HexUtil.bytesToHexString(csn));
                        dealCard(csn);//处理卡片
                    } else {
                        Log.d(TAG, "Search card fail, unknown card type!");
                        MyToastUtil.showToast(StationActivity.this, getString(R.string.card_error_04));
                        if (rechargeDialog != null && rechargeDialog.isShowing())
                            rechargeDialog.dismiss();
                        return;
                    }

                }
            });
        }

        @Override
        public void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean b) {

        }

        // A search failure closes the prompt and, when reswipeCardisRechargeSuccess is set,
        // searches again.
        @Override
        public void onError(int i) {
            Log.d("MainActivity", "SEARCH ERROR - " + getErrorDescription(i));
            MyToastUtil.showToast(StationActivity.this, getString(R.string.search_card_failed) + "Code: 03");
            if (rechargeDialog != null && rechargeDialog.isShowing())
                rechargeDialog.dismiss();
            if (reswipeCardisRechargeSuccess)//如果 重新刷卡是否充值成功
                findCardExistAfterReSwipeCard();
        }
    };

    /**
     * Times of the last back press and the last settlement start, used for the 2000 ms
     * double-press windows in onKeyDown.
     */
    private long exitTime = 0;
    private long jiesuanTime = 0;

    /**
     * Number of the receipt copy being printed, starting at 1 and shown as "index/printerNum".
     * With printerNum 2, copy 1/2 prints, then after a 3-second wait copy 2/2.
     * startPrintSettlement sets it to printerNum, so the settlement slip prints once.
     */
    private int printerIndex = 1;
    /**
     * Stops a second cash or QR sale from starting before the previous one has printed or failed.
     * It is set false on the tap and set true again when printing finishes, printing fails, or a
     * QR session ends unpaid.
     */
    private boolean isCanPrint = true;

    /**
     * Fills the station list. Each selection recomputes the fare: boarding must be chosen before
     * alighting. Direction 0 with boarding index 1 and alighting index 4 gives upPrice[4][1] as
     * the unit fare, and upPrice[n - 1][1] as the end fare, where n is the table size.
     */
    private void initList(ArrayList<StationInfo> stationInfos) {
        rvStation.setLayoutManager(new LinearLayoutManager(this));
        stationAdapter = new StationAdapter(stationInfos);
        stationAdapter.setListener(new StationAdapter.OnStationSelectListener() {
            @Override
            public void onStationSelect(StationInfo upStation, StationInfo downStation) {
                curOncePrice = 0;
                curEndPrice = 0;
                if (upStation == null && downStation == null) {
                    tvPrice.setText(getString(R.string.please_choose_upAndDown));
                    return;
                }
                if (upStation == null) {
                    tvPrice.setText(getString(R.string.please_choose_up));
                    return;
                }
                // The boarding station is stored before alighting is checked, so an earlier
                // stationEnd stays set when only the boarding station changes.
                stationStart = upStation.getIndex();
                upName = upStation.getName();
                if (downStation == null) {
                    tvPrice.setText(getString(R.string.please_choose_down));
                    return;
                }
                stationEnd = downStation.getIndex();
                downName = downStation.getName();
                int upIndex = upStation.getIndex();
                int downIndex = downStation.getIndex();
                if (stationAdapter.getDirection() == 1) {
                    curOncePrice = downPrice[downIndex][upIndex];
                    curEndPrice = downPrice[downPrice.length - 1][upIndex];
                } else {
                    curOncePrice = upPrice[downIndex][upIndex];
                    curEndPrice = upPrice[upPrice.length - 1][upIndex];
                }
                tvPrice.setText(Constant.CurrencySymbol + curNum * curOncePrice);
            }
        });
        rvStation.setAdapter(stationAdapter);
        // Version 6 sells over the whole list, from the first station's index to the last one's.
        if (6 == Api.version) {
            stationStart = 0;
            stationEnd = 0;
            if (stationAdapter.getList().size() > 0) {
                stationStart = stationAdapter.getList().get(0).getIndex();
                stationEnd = stationAdapter.getList().get(stationAdapter.getList().size() - 1).getIndex();
            }
        }
    }

    //获取票价，版本一致时使用本地缓存
    private void getTicketPrice(String lineCode) {
        // getTicketVersion is called here, before the download, because it also sets ticketFile,
        // which chooses which remote file size to request.
        String ticketVersion = SPHelper.getInstance().getTicketVersion();
        String remoteVersion = getTicketVersion();
        progressDialog.setMessage(getString(R.string.ticket_price_geting));
        progressDialog.show();
        // Each call uses a new cached pool for the fare download.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] priceData;
                    // A version mismatch downloads the fare file; otherwise the bytes come from
                    // the hex string cached in SPHelper.
                    if (!ticketVersion.equals(remoteVersion)) {
                        priceData = new ComIso8583(StationActivity.this).subpackageDownload(ticketFile,
                                ticketFile == TICKET_FILE_1
                                        ? RemoteVersionInfo.getInstance().getTicket1Size()
                                        : RemoteVersionInfo.getInstance().getTicket2Size(),
                                ticketVersion, remoteVersion, Field63Helper.makeField63(lineCode));
                    } else {
                        priceData = HexUtil.hexStringToBytes(SPHelper.getInstance().getTicketData());
                    }
                    String gbkString = BytesUtil.getGBKString(priceData);
                    Log.d(TAG, "run: result " + gbkString);
                    // Fills upPrice and downPrice on this worker thread; onStationSelect reads
                    // them later.
                    parseTicketPriceBytes(priceData);
                    // Data and version are cached only after parsing has returned, so a failed
                    // download keeps the old cache.
                    if (!ticketVersion.equals(remoteVersion)) {
                        SPHelper.getInstance().saveTicketData(HexUtil.bytesToHexString(priceData));
                        SPHelper.getInstance().saveTicketVersion(remoteVersion);
                    }
                } catch (ComIso8583Exception | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.error_defValue));
                } finally {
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
     * Checks the sale preconditions in a fixed order: both stations, boarding, alighting, route,
     * bus number, plate, then fares. Only the first failing check shows its toast.
     */
    private boolean isCanBuyTicket() {
        if (stationStart == -1 && stationEnd == -1) {
            MyToastUtil.showToast(this, getString(R.string.please_choose_upAndDown));
            return false;
        }
        if (stationStart == -1) {
            MyToastUtil.showToast(this, getString(R.string.please_choose_up));
            return false;
        }
        if (stationEnd == -1) {
            MyToastUtil.showToast(this, getString(R.string.please_choose_down));
            return false;
        }
        if (mBusLine.equals(getString(R.string.Unset))) {
            MyToastUtil.showToast(this, getString(R.string.set_bus_line));
            return false;
        }
        if (mBusNo.equals(getString(R.string.Unset))) {
            MyToastUtil.showToast(this, getString(R.string.set_bus_no));
            return false;
        }
        if (mPlateName.equals(getString(R.string.Unset))) {
            MyToastUtil.showToast(this, getString(R.string.set_plate_no));
            return false;
        }
        if (mList != null && mList.size() > 0) {
            return true;
        }
        MyToastUtil.showToast(this, getString(R.string.no_price_tips));
        return false;
    }

    //选择当前生效的票价文件版本
    private String getTicketVersion() {
        RemoteVersionInfo versionInfo = RemoteVersionInfo.getInstance();
        String ticket1Version = versionInfo.getTicket1VersionString();
        String ticket2Version = versionInfo.getTicket2VersionString();
        Date ticket1Date;
        Date ticket2Date;
        try {
            ticket1Date = parseTicketVersion(ticket1Version);
            ticket2Date = parseTicketVersion(ticket2Version);
        } catch (ParseException e) {
            throw new IllegalArgumentException("the ticket price version file 1 is " + ticket1Version
                    + ",the ticket price version file 2 is " + ticket2Version);
        }
        if (ticket1Date == null && ticket2Date == null) {
            return null;
        }
        if (ticket2Date == null) {
            ticketFile = TICKET_FILE_1;
            return ticket1Version;
        }
        if (ticket1Date == null) {
            ticketFile = TICKET_FILE_2;
            return ticket2Version;
        }
        Date now = new Date();
        if (ticket1Date.before(now) && ticket2Date.before(now)) {
            if (ticket1Date.before(ticket2Date)) {
                ticketFile = TICKET_FILE_2;
                return ticket2Version;
            }
            ticketFile = TICKET_FILE_1;
            return ticket1Version;
        }
        if (ticket1Date.before(now) && ticket2Date.after(now)) {
            ticketFile = TICKET_FILE_1;
            return ticket1Version;
        }
        if (ticket2Date.before(now) && ticket1Date.after(now)) {
            ticketFile = TICKET_FILE_2;
            return ticket2Version;
        }
        if (ticket1Date.before(ticket2Date)) {
            ticketFile = TICKET_FILE_1;
            return ticket1Version;
        }
        ticketFile = TICKET_FILE_2;
        return ticket2Version;
    }

    //解析票价文件，填充上下行票价表
    private TicketPrice parseTicketPriceBytes(byte[] bytes) {
        TicketPrice ticketPrice = new TicketPrice();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            int upCount = 0;
            int downCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                String priceMode = getValue("PriceMode", line);
                if (!priceMode.isEmpty()) {
                    // PriceMode "2*5" gives price mode 2 and unit number 5, and also stores 5 in
                    // RunParamsManager.unitNum.
                    String[] parts = priceMode.split("\\*");
                    ticketPrice.setPriceMode(Integer.parseInt(parts[0]));
                    ticketPrice.setUnitNum(Integer.parseInt(parts[1]));
                    RunParamsManager.unitNum = Integer.parseInt(parts[1]);
                    continue;
                }
                String minPrice = getValue("MinPrice", line);
                if (!minPrice.isEmpty()) {
                    ticketPrice.setMinPrice(Float.parseFloat(minPrice));
                    continue;
                }
                if (!getValue("EffectDay", line).isEmpty()) {
                    continue;
                }
                String discountRate = getValue("DiscountRate", line);
                if (!discountRate.isEmpty()) {
                    // DiscountRate "a,1|b,2" becomes the map {a=1, b=2}.
                    String[] parts = discountRate.split("\\|");
                    HashMap<String, String> discountMap = new HashMap<>(parts.length);
                    for (String part : parts) {
                        String[] pair = part.split(",");
                        discountMap.put(pair[0], pair[1]);
                    }
                    ticketPrice.setDiscountMap(discountMap);
                    continue;
                }
                String upStationCnt = getValue("StationCnt_UP", line);
                if (!upStationCnt.isEmpty()) {
                    upCount = Integer.parseInt(upStationCnt);
                    continue;
                }
                String downStationCnt = getValue("StationCnt_DW", line);
                if (!downStationCnt.isEmpty()) {
                    downCount = Integer.parseInt(downStationCnt);
                    continue;
                }
                String upPriceList = getValue("PriceList_UP", line);
                if (!upPriceList.isEmpty()) {
                    // A new table is allocated for every PriceList line, so a later list replaces
                    // an earlier one completely.
                    upPrice = new float[upCount][upCount];
                    String[] rows = upPriceList.split("\\|");
                    if (rows.length == upCount) {
                        for (int row = 0; row < upCount; row++) {
                            String[] cols = rows[row].split(",");
                            if (cols.length == upCount) {
                                for (int col = 0; col < upCount; col++) {
                                    upPrice[row][col] = Float.parseFloat(cols[col]);
                                }
                            }
                        }
                    }
                    continue;
                }
                String upMaxPrice = getValue("MaxPrice_UP", line);
                if (!upMaxPrice.isEmpty()) {
                    ticketPrice.setMaxPriceUp(Float.parseFloat(upMaxPrice));
                    continue;
                }
                String downPriceList = getValue("PriceList_DW", line);
                if (!downPriceList.isEmpty()) {
                    downPrice = new float[downCount][downCount];
                    String[] rows = downPriceList.split("\\|");
                    if (rows.length == downCount) {
                        for (int row = 0; row < downCount; row++) {
                            String[] cols = rows[row].split(",");
                            if (cols.length == downCount) {
                                for (int col = 0; col < downCount; col++) {
                                    downPrice[row][col] = Float.parseFloat(cols[col]);
                                }
                            }
                        }
                    }
                    continue;
                }
                String downMaxPrice = getValue("MaxPrice_DW", line);
                if (!downMaxPrice.isEmpty()) {
                    Log.d(TAG, "下行最大票价: " + downMaxPrice);
                    ticketPrice.setMaxPriceDown(Float.parseFloat(downMaxPrice));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ticketPrice;
    }

    /**
     * Returns the text after the first "=" up to any second one, or "" when the line lacks the key
     * or an "=". For example, "MinPrice=1.5" gives "1.5".
     */
    private String getValue(String key, String line) {
        return line.contains(key) && line.contains("=") ? line.split("=")[1] : "";
    }

    /**
     * Versions are timestamps in yyyyMMddHHmmss form.
     */
    private Date parseTicketVersion(String version) throws ParseException {
        if ("00000000000000".equals(version)) {
            return null;
        }
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(version);
    }

    //充值后再次等待刷卡的方法
    public void findCardExistAfterReSwipeCard() {
        Log.d(TAG, "重刷 -- 判断卡是否存在");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()) {
                        searchCard();//寻卡
                        Log.d(TAG, "开始寻卡1");
                    }
                } catch (Exception e) {
                    if (reStartWaitCardTimes > 0) {
                        reStartWaitCardTimes--;
                        findCardExistAfterReSwipeCard();//再次寻卡
                    } else {
                        new AlertDialog.Builder(StationActivity.this)
                                .setTitle(R.string.wait_move_card)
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


    /**
     * @Title: dealCard
     * @Description: 处理卡片命令
     */
    private void dealCard(byte[] csn) {
        int rfReset = mRfCard.rfReset();//重置卡片状态
        Log.d(TAG, "重置卡片状态");
        if (rfReset == 0) {
            cardBuyTicket(csn);
        } else {
            Log.d(TAG, "重置卡片状态：" + rfReset);
            MyToastUtil.showToast(this, getString(R.string.activate_card_failed) + " Code: 06");
            if (rechargeDialog != null && rechargeDialog.isShowing())
                rechargeDialog.dismiss();
            if (reswipeCardisRechargeSuccess)//如果 重新刷卡是否充值成功
                findCardExistAfterReSwipeCard();
        }
    }

    /**
     * Closes the prompt, shows progress, and runs the whole card transaction on a worker thread. A
     * RequestException shows the buy error.
     */
    private void cardBuyTicket(byte[] csn) {
        if (recharegeParasThread != null && recharegeParasThread.isAlive()) {
            MyToastUtil.showToast(this, getString(R.string.please_wait));
            return;
        }
        if (rechargeDialog != null && rechargeDialog.isShowing())
            rechargeDialog.dismiss();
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
                            MyToastUtil.showToast(StationActivity.this, getString(R.string.buy_ticket_error));
                        }
                    });
                    if (reswipeCardisRechargeSuccess)
                        findCardExistAfterReSwipeCard();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        recharegeParasThread.start();
    }

    /**
     * Copies the used part of the 300-byte reply buffer: a realLen of 6 yields those 6 bytes.
     */
    private byte[] dealByte(byte[] bytes, int[] realLen) {
        byte[] retBytes = new byte[realLen[0]];
        System.arraycopy(bytes, 0, retBytes, 0, realLen[0]);
        return retBytes;
    }


    /**
     * @Title: isCmdSuccess0f9000
     * @Description: 匹配命令执行后返回的数据是否正常  如果不正常直接弹出提示框，并中断执行
     */
    private boolean isCmdSuccess0f9000(int ApduResult, byte[] temp) {
        try {
            if (ApduResult != 0) {
                // A failed exchange whose reply ends in 6a81 shows the card-lock message. Other
                // failed exchanges show the invalid-reply text with suffix 1, and replies shorter
                // than two bytes use suffix 2.
                if ((temp == null || temp.length > 2) && HexUtil.bytesToHexString(BytesUtil.subBytes(temp, temp.length - 2, 2)).equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(StationActivity.this, getString(R.string.failed_revocation_card_lock));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_return_invalid) + "1");
                        }
                    });
                }
                return false;
            }
            if (temp == null || temp.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_return_invalid) + "2");
                    }
                });
                return false;
            }
            // The status word is the last two bytes: a reply ending 90 00 passes, and anything
            // else goes to dealError.
            byte[] result = BytesUtil.subBytes(temp, temp.length - 2, 2);
            if (HexUtil.bytesToHexString(result).equals("9000")) {
                return true;
            } else {
                dealError(HexUtil.bytesToHexString(result));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the UI thread and closes the progress dialog. Status 6a81 shows the card-lock
     * message; any other status is appended to the buy error.
     */
    private void dealError(final String errorSW) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (errorSW.equals("6a81")) {
                                  if (progressDialog.isShowing()) {
                                      progressDialog.dismiss();
                                  }
                                  MyToastUtil.showToast(StationActivity.this, getString(R.string.failed_revocation_card_lock));
                              } else {
                                  if (progressDialog.isShowing()) {
                                      progressDialog.dismiss();
                                  }
                                  MyToastUtil.showToast(StationActivity.this, getString(R.string.buy_ticket_error) + errorSW);
                              }

                          }
                      }
        );

    }

    /**
     * Rebuilds the batch-delivery message from a stored record in the same field order doBuyTicket
     * uses. The message is built on the calling thread and the send is queued on
     * THREAD_REQUEST_POOL. Success clears isNeedReUpload and marks the record settled; failure
     * leaves it flagged for the next start.
     */
    private void reUploadRecord(BuyTicketRecord ticketRecord, boolean isBatchUpRun) {
        // 消费批上送
        byte[] data = (Field48Util.batchDelivery
                ("0",
                        replenishZero(ticketRecord.serialNumber, 8),
                        ticketRecord.deptNo,
                        replenishZero(ticketRecord.boardLine, 10),
                        replenishZero(ticketRecord.plateNo, 10),
                        ticketRecord.termID,
                        replenishZero(null, 20),
                        replenishZero(null, 8),
                        replenishZero(ticketRecord.batchNo, 6),
                        replenishZero(null, 8),
                        replenishZero(null, 20),
                        replenishZero(null, 2),
                        replenishZero(null, 2),
                        replenishZero(null, 8),
                        replenishZero(null, 8),
                        replenishZero(null, 8),
                        replenishZero(null, 6),
                        replenishZero("" + ticketRecord.serialNumber, 10),
                        replenishZero(null, 8),
                        replenishZero("" + ticketRecord.basePrice, 8),
                        replenishZero("" + ticketRecord.basePrice, 8),
                        ticketRecord.transTime,
                        ticketRecord.transType,
                        "04",
                        replenishZero("0", 4),
                        replenishZero(ticketRecord.stationCnt, 4),
                        replenishZero(ticketRecord.direction, 2),
                        replenishZero("" + ticketRecord.termID, 12),
                        replenishZero(null, 8),
                        "00",
                        "00",
                        "0",
                        "00000000",
                        replenishZero(null, 8),
                        replenishZero(null, 2),
                        replenishZero(null, 4),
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
                        BcdUtil.intToBcd(0, 8)
                        , ticketRecord.orderNo.getBytes(), "\n"));
        THREAD_REQUEST_POOL.execute(() -> {
            try {
                // Type 27 records are QR sales, and their QR text is sent with them as ASCII.
                if (ticketRecord.transType.equals("27")) {
                    comIso8583.batchDelivery(data, ticketRecord.qrCodeData.getBytes(StandardCharsets.US_ASCII));
                } else {
                    comIso8583.batchDelivery(data);
                }
                Log.d(TAG, "补传流水号：" + ticketRecord.serialNumber);
                ticketRecord.isNeedReUpload = false;
                ticketRecord.jiSuanStatus = true;
                ticketRecordDaoUtils.updateData(ticketRecord);
            } catch (ComIso8583Exception | SQLException e) {
                Log.e(TAG, "消费批上送失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });


    }

    /**
     * Takes the next serial number and builds ticketNo from the terminal number, the ddMMyy date,
     * 00 or 01 for direction, and the serial padded to four digits. Only digits are kept, then
     * spaces pad it to 32. An 8-digit terminal gives 8 + 6 + 2 + 4 = 20 digits and 12 spaces. The
     * serial is saved at once, so a restart does not reuse it.
     */
    private void createTicketNum() {
        deductDate = new Date();
        chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(deductDate);
        RunParamsManager.consume_count++;

        StringBuilder ticketNoBuilder = new StringBuilder();
        String dateNum = dateFormatS.format(deductDate);
        String direction = "";
        // Direction is read from the label text: the upstream label gives 00, and anything else
        // gives 01.
        if (tvOutBound.getText().equals(getString(R.string.upstream))) {
            direction = "00";
        } else {
            direction = "01";
        }
        // Serial 7 becomes "0007"; a serial above 9999 keeps all its digits.
        String serialNum = replenishZero(String.valueOf(RunParamsManager.consume_count), 4);
        ticketNoBuilder
                .append(RunParamsManager.terminal_number)
                .append(dateNum)
                .append(direction)
                .append(serialNum);
        String ticketNoBefore = ticketNoBuilder.toString();
        ticketNo = BcdUtil.getNumberString(ticketNoBefore);
        ticketNo = replenishEmptyAfter(ticketNo, 32);

        SharedPreferencesUtil.saveData(StationActivity.this, "consume_count", RunParamsManager.consume_count);

    }

    /**
     * Records a paid cash (type 1) or QR (type 2) sale. It queues the receipt, builds the upload,
     * adds to the totals, then inserts and sends the record on the request pool. The method is
     * synchronized, so two sales finishing at once do not interleave their updates.
     */
    private synchronized void doBuyTicket(int type) {
        runOnUiThread(() -> {
            MyToastUtil.showToast(this, getString(R.string.ticket_buy_succ));
        });
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String dateNum = dateFormatS.format(deductDate);
        // The printed number uses the adapter's direction, while ticketNo uses the label. With
        // serial 7 it reads terminal-ddMMyy-00-0007.
        ticketNoPrint = RunParamsManager.terminal_number + "-" + dateNum + "-" + (stationAdapter.getDirection() == 0 ? "00" : "01")+ "-" + replenishZero(String.valueOf(RunParamsManager.consume_count), 4);
        // When the previous receipt reached its last copy, the copy number starts again at 1.
        if (RunParamsManager.printerNum == printerIndex) printerIndex = 1;
        // Printing is queued before the upload, so the receipt does not wait on the network.
        THREAD_POOL.execute(()->{
            preparePrint(type,"");
        });

        String payType;
        if (type == 2) {
            payType = "27";
        } else {
            payType = "26";
        }

        // 3 tickets at 12.5 give Math.round(3750.0) = 3750 hundredths for fields 19 and 20 and the
        // totals.
        Integer PRICE = Math.round(curNum * curOncePrice * 100);
        Log.d(TAG, "当前流水号为：" + RunParamsManager.consume_count);
        Log.d("ticketNo", ticketNo);
        Log.d("ticketNoPrint", ticketNoPrint);
        String amount = "";
        // new BigDecimal(float) keeps the float's exact binary value. 12.3f is slightly above
        // 12.3, multiplying by 100 gives 1230.000019..., and HALF_UP rounding gives "1230".
        BigDecimal bd = new BigDecimal(curEndPrice);
        bd = bd.multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
        amount = bd.toPlainString();
        //消费交易上送
        byte[] data = Field48Util.batchDelivery(
                "0",
                replenishZero("" + RunParamsManager.consume_count, 8),//1.流水号
                RunParamsManager.merchant_number,//2.商户号
                replenishZero(lineCode, 10),  //3.线路编号
                replenishZero(mPlateNo, 10),//4.车辆编号
                RunParamsManager.terminal_number,//5.终端编号
                replenishZero(null, 20),
                replenishZero(null, 8),
                replenishZero("" + RunParamsManager.center_count, 6),//8.中心批次号
                replenishZero(null, 8),
                replenishZero(null, 20),
                replenishZero(null, 2),
                replenishZero(null, 2),
                replenishZero(null, 8),
                replenishZero(null, 8),
                replenishZero(null, 8),
                replenishZero(null, 6),
                replenishZero("" + RunParamsManager.consume_count, 10),
                replenishZero(null, 8),
                replenishZero("" + PRICE, 8),//19.交易金额
                replenishZero("" + PRICE, 8),//20.扣款金额
                chargeDate,//21.交易时间
                payType,//22.交易类型: 26 现金支付，27 扫码支付
                "04",
                replenishZero("0", 4),
                replenishZero("" + stationAdapter.getList().size(), 4),//25.站点数
                replenishZero("" + stationAdapter.getDirection(), 2),//26.上下行
                replenishZero("" + RunParamsManager.terminal_number, 12),
                replenishZero(null, 8),
                "00",
                "00",
                "0",
                "00000000",
                replenishZero(null, 8),
                replenishZero(null, 2),
                replenishZero(null, 4),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 6),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(0, 7),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(Integer.parseInt(amount), 4),//43.消费金额
                BcdUtil.stringToBcd(chargeDate),//44.消费时间
                BcdUtil.intToBcd(0, 8),
                BcdUtil.stringToBcd(RunParamsManager.terminal_number),//46.终端编号
                BcdUtil.intToBcd(0, 10),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.stringToBcd("0000000000"),//49.线路编码
                BcdUtil.intToBcd(0, 5),
                BcdUtil.intToBcd(stationStart, 2),//51.起点站
                BcdUtil.intToBcd(stationAdapter.getDirection(), 1),//52.上下行
                BcdUtil.intToBcd(0, 3),
                BcdUtil.intToBcd(0, 3),
                BcdUtil.intToBcd(0, 8),
                ticketNo.getBytes(),  //56.小票号
                "\n");

        Log.e(TAG, "reUploadRecord: " + HexUtil.bytesToHexString(data));

        // QR and cash totals and counts are saved separately under the operator, and onResume
        // reads them back.
        if (type == 2) {
            qrSellCount++;
            qrSellTotalPrice = qrSellTotalPrice + PRICE.intValue();
            ServerParamsManager.addConsumeByQR(this);//增加消费笔数
            ServerParamsManager.saveCurrentTotalConsumeQR(this, user_name, (int) qrSellTotalPrice);//保存消费金额
        } else {
            cashSellCount++;
            cashSellTotalPrice = cashSellTotalPrice + PRICE.intValue();
            ServerParamsManager.addConsumeBiShu(this);//增加消费笔数
            ServerParamsManager.saveCurrentTotalConsumeMoney(this, user_name, (int) cashSellTotalPrice);//保存消费金额
        }
        sellTotalPrice = qrSellTotalPrice + cashSellTotalPrice;//总金额
        runOnUiThread(() -> {
            String international_money = getString(R.string.all_account_sell);
            String sell_total_amount = international_money + Constant.CurrencySymbol + MoneyUtil.intToMoneyFormat((int) sellTotalPrice);
            tvTotalMoney.setText(sell_total_amount);
        });

        //本地保存消费记录
        Log.e(TAG, "ticketRecordDaoUtils0: " + replenishZero("" + RunParamsManager.consume_count, 8));
        String manager_ID = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        // Built with isNeedReUpload true. It is cleared only after a successful send, so an unsent
        // record is picked up by the next start.
        BuyTicketRecord ticketRecord = new BuyTicketRecord();
        ticketRecord.serialNumber = replenishZero("" + RunParamsManager.consume_count, 8); // 流水号
        ticketRecord.deptNo = RunParamsManager.merchant_number;//商户编码/营运商编号
        ticketRecord.lineNo = replenishZero(lineCode, 10);//线路编号
        ticketRecord.cardNo = replenishZero("", 20);//逻辑卡号
        ticketRecord.cardType = replenishZero("", 4);//卡/钱包分类
        ticketRecord.termID = RunParamsManager.terminal_number;//机具编号
        ticketRecord.batchNo = replenishZero("" + RunParamsManager.center_count, 6);//交易批次
        ticketRecord.basePrice = replenishZero("" + PRICE.intValue(), 8);//标准金额
        ticketRecord.transAmount = String.format(Locale.getDefault(), "%08d", PRICE.intValue());//交易金额
        ticketRecord.csn = replenishZero("", 8);//主机序列号
        ticketRecord.transTime = chargeDate;//交易时间
        ticketRecord.transType = payType;//交易类型
        ticketRecord.stationNo = "" + stationStart;//起点站
        ticketRecord.stationCnt = "" + stationAdapter.getList().size();//行程站点数
        ticketRecord.direction = "" + stationAdapter.getDirection();//行驶方向
        ticketRecord.boardTime = chargeDate;//上车时间
        ticketRecord.boardLine = replenishZero(lineCode, 10);//上车线路
        ticketRecord.boardStationNo = "" + stationStart;//上车站点
        ticketRecord.orderNo = ticketNo;//小票号
        ticketRecord.lineName = lineName;//线路名称
        ticketRecord.stationUpName = stationAdapter.getList().get(stationStart).getName();//起点站
        ticketRecord.stationDownName = stationAdapter.getList().get(stationEnd).getName();//终点站
        ticketRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));//中心批次
        ticketRecord.issuingCardID = "";//售票员编号
        ticketRecord.managerId = manager_ID;// 操作员编号
        ticketRecord.isNeedReUpload = true;// 默认需要补传
        ticketRecord.plateNo = mPlateNo;
        ticketRecord.strPrice = amount;//票价（分）
        ticketRecord.jiSuanStatus = false;//结算状态，默认未结算
        ticketRecord.qrCodeData = qrData;
        // Inserting before sending keeps a local copy even when the network fails.
        THREAD_REQUEST_POOL.execute(() -> {
            try {
                ticketRecordDaoUtils.insertData(ticketRecord);
                Log.e(TAG, "ticketRecordDaoUtils1: " + ticketRecord.serialNumber);
                if (type == 2) {
                    comIso8583.batchDelivery(data, qrData.getBytes(StandardCharsets.US_ASCII));
                } else {
                    comIso8583.batchDelivery(data);
                }
                ticketRecord.isNeedReUpload = false;
                ticketRecordDaoUtils.updateData(ticketRecord);
            } catch (ComIso8583Exception | SQLException e) {
                Log.e(TAG, "消费批上送失败:" + e.getMessage());
                // A database error during the insert or update leads to one more insertData
                // attempt; any failure here shows the sent-but-failed toast.
                if (e instanceof SQLException) {
                    try {
                        ticketRecordDaoUtils.insertData(ticketRecord);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                    LogUtil.e("Sql", "insert error:" + ((SQLException) e).getMessage());
                }
                runOnUiThread(() -> {
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_buy_succ_send_fail));
                });
            }
        });


    }

    /**
     * Runs a whole card sale on the worker thread. It selects and reads the card info, checks its
     * version and dates, and derives the card key. It then checks the magic number, reads file 15,
     * checks the balance, and runs the two-step debit with MAC1. Afterwards it rereads the
     * balance, uploads, stores the record and prints. A failed step before the balance reread
     * shows its message and returns.
     */
    private void rechare_2(byte[] csn) throws RequestException, UnsupportedEncodingException {
        byte[] temp = new byte[300];
        int[] realLen = new int[1];
        int ApduResult;

        //3.发送“00A40000023f00”的APDU命令，选择主目录
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, dealByte(temp, realLen))) {//命令封装中已经对弹框做了处理
            return;
        }

        //4.发送“00B0850000”的APDU命令，读取卡片基本信息文件
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), temp, realLen);
        byte[] data_70 = dealByte(temp, realLen);

        if (!isCmdSuccess0f9000(ApduResult, data_70)) {
            return;
        }
        byte[] appInfo = data_70;

        cardInfo = new CARD_PUBLIC_APP_INFO();
        cardInfo.putData(appInfo);

        Log.d(TAG, "appInfo.mCityId:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCityId)) +
                "cardNo:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum)) +
                "--cardType:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardType)) +
                "---cardId:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId)));

        // Only version byte 0x02 is accepted. 0x01 and 0x04 show the not-usable message; any other
        // value shows the disabled message.
        if (cardInfo.orgVersion.get() != 0x02) {
            if (cardInfo.orgVersion.get() == 0x01 || cardInfo.orgVersion.get() == 0x04) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        MyToastUtil.showToast(StationActivity.this, getString(R.string.card_not_use));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        MyToastUtil.showToast(StationActivity.this, getString(R.string.card_disable));
                    }
                });
            }
            return;
        }

        //判断卡片是否在有效期内
        String startDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.startDate));//卡使用起始日
        String endDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.endDate));//卡失效日期
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateStr = simpleDateFormat.format(new Date());
        if (dateStr.compareTo(startDate) < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.card_not_use));
                }
            });
            return;
        }

        // For one application package the expiry check is skipped; the start-date check always
        // applies.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {
            if (dateStr.compareTo(endDate) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        MyToastUtil.showToast(StationActivity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        }

        recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum));//充值卡卡号

        //由卡片基本信息分散出消费密钥
        byte[] ketInfo = new byte[24];
        System.arraycopy(appInfo, 0, ketInfo, 0, 24);
        byte[] SERIAL_NUM = new byte[8];
        System.arraycopy(appInfo, 0, SERIAL_NUM, 0, 8);
        byte[] ROOT = ConsumeKey.getXfRoot(SERIAL_NUM, mConsumeKey);

        SERIAL_NUM = new byte[8];
        System.arraycopy(appInfo, 8, SERIAL_NUM, 0, 8);
        ROOT = ConsumeKey.getXfRoot(SERIAL_NUM, ROOT);

        SERIAL_NUM = new byte[8];
        System.arraycopy(appInfo, 16, SERIAL_NUM, 0, 8);
        final byte[] xfRoot = ConsumeKey.getXfRoot(SERIAL_NUM, ROOT);

        if (xfRoot == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.revocation_consum_key_error));
                }
            });
            return;
        }

        //3.发送“00A40000023f00”的APDU命令，选择主目录
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, dealByte(temp, realLen))) {//命令封装中已经对弹框做了处理
            return;
        }

        //5.发送“00B0860000”的APDU命令
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0860000"), temp, realLen);
        byte[] data_71 = dealByte(temp, realLen);

        // The magic number is the first four bytes of the file read, or four zero bytes if the
        // read fails. It must equal RunParamsManager.cardCode in hex, or the card is refused as
        // illegal.
        byte[] magicaddrTemp = new byte[4];

        if (!isCmdSuccessFalse(ApduResult, data_71)) {//只做判断
            for (int i = 0; i < 4; i++) {
                magicaddrTemp[i] = 0x00;
            }
        } else {
            System.arraycopy(data_71, 0, magicaddrTemp, 0, 4);//Magic Number
        }

        if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(magicaddrTemp))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new AlertDialog.Builder(StationActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(getString(R.string.illegal_card_not_buy))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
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
            return;
        }

        //切换到DF01
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, dealByte(temp, realLen))) {//命令封装中已经对弹框做了处理
            return;
        }

        //6.发送“00b095000000”的APDU命令,读取15文件
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00b095000000"), temp, realLen);
        byte[] data_15 = dealByte(temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, data_15)) {//命令封装中已经对弹框做了处理
            return;
        }

        Log.d("MainActivity", "读卡15 == " + HexUtil.bytesToHexString(data_15) + "  ApduResult:" + ApduResult);

        String curDateStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        //有效开始日期和有效结束日期先set为空
        String valid_begin_time = "";
        String valid_time = "";

        // The validity dates at offsets 19-21 and 22-24 are read only when the file has at least
        // 25 bytes. Otherwise both stay empty and no validity check is made.
        if (data_15.length >= 25) {
            valid_begin_time = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(data_15, 19, 3));
            valid_time = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(data_15, 22, 3));

            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {
                if (curDateStr.compareTo(valid_time) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            MyToastUtil.showToast(StationActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            }
        }


        ApduResult = mRfCard.rfExchangeAPDU(GET_BALANCE, temp, realLen);
        byte[] moneyCount = dealByte(temp, realLen);

        if (!isCmdSuccess0f9000(ApduResult, moneyCount)) {
            return;
        }

        // The balance is the first four reply bytes read big-endian: 00 00 13 88 gives 5000
        // hundredths.
        int icc_belance_thinsand = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(moneyCount, 0, 4));

        Integer PRICE = Math.round(curNum * curOncePrice * 100);

        // The card must hold at least the full amount: a price of 3750 against a balance of 5000
        // passes.
        if (PRICE > icc_belance_thinsand) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_buy_err_balance_enough));
                }
            });
            return;
        }

        /// ---------------15.Debit消费--------------/
        byte[] debitCommand = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805001020B01"),
                BytesUtil.intToFourBytesOfBigEndian(PRICE),
                HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number),
                HexUtil.hexStringToBytes("0F"));
        ApduResult = mRfCard.rfExchangeAPDU(debitCommand, temp, realLen);
        byte[] debitResult = dealByte(temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, debitResult)) {//命令封装中已经对弹框做了处理
            return;
        }

        // The initialisation reply is split at offsets 0, 4, 6, 9 and 11: balance (4 bytes),
        // transaction counter (2), three bytes, two bytes, and the 4-byte random used for the
        // session key.
        byte[] balance_num = new byte[4];
        System.arraycopy(debitResult, 0, balance_num, 0, 4);

        byte[] moneyCountNum = new byte[2];
        System.arraycopy(debitResult, 4, moneyCountNum, 0, 2);

        byte[] tctTemp = new byte[3];
        System.arraycopy(debitResult, 6, tctTemp, 0, 3);

        byte[] TAC_MAC1 = new byte[2];
        System.arraycopy(debitResult, 9, TAC_MAC1, 0, 2);
        byte[] randomTemp = new byte[4];

        System.arraycopy(debitResult, 11, randomTemp, 0, 4);

        byte[] purseNo_RootRnd_Random = HexUtil.hexStringToBytes("0000");
        // The session key comes from the card key, the card random, the counter and two zero
        // bytes. It is also stored on the record as orderNoKey.
        byte[] courseKey = ConsumeKey.getCourseKey(xfRoot, randomTemp, moneyCountNum, purseNo_RootRnd_Random);
        if (courseKey == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.revocation_process));
                }
            });
            return;
        }

        byte[] initialVector = HexUtil.hexStringToBytes("0000000000000000");

        String powerTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());
        byte[] money = BytesUtil.intToFourBytesOfBigEndian(PRICE);
        byte[] consumeAction = HexUtil.hexStringToBytes("06");//消费06
        byte[] terminalNumber = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        byte[] logicTime = HexUtil.hexStringToBytes(powerTime);
        // MAC1 covers the amount, action byte 06, the terminal number and the transaction time,
        // with an all-zero initial vector.
        byte[] mac1 = ConsumeKey.getMac1(courseKey, money, consumeAction, terminalNumber, logicTime, initialVector);
        if (mac1 == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.revocation_mac1_pars));
                }
            });
            return;
        }

        // The debit command carries four zero bytes, the same transaction time and MAC1. The first
        // four bytes of its reply are kept as the TAC.
        byte[] debitCommand2 = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805401000F"),
                HexUtil.hexStringToBytes("00000000"),
                HexUtil.hexStringToBytes(powerTime),
                mac1);

        ApduResult = mRfCard.rfExchangeAPDU(debitCommand2, temp, realLen);
        byte[] debitResult2 = dealByte(temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, debitResult2)) {//命令封装中已经对弹框做了处理
            return;
        }
        byte[] tac = BytesUtil.subBytes(debitResult2, 0, 4);

        // Rereads the balance after the debit; the value is parsed but not kept.
        ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("805C000204"), temp, realLen);
        byte[] cardCash = dealByte(temp, realLen);
        if (!isCmdSuccess0f9000(ApduResult, cardCash)) {
            return;
        }

        BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(cardCash, 0, 4));
        // The channel code is the first four hex digits of the city id. The card type code is
        // split into its first two characters and the rest.
        String issueChannelCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCityId)).substring(0, 4);
        String cardIssueCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardType));


        // Card sales take their serial number here, since they do not go through createTicketNum.
        RunParamsManager.consume_count++;
        SharedPreferencesUtil.saveData(StationActivity.this, "consume_count", RunParamsManager.consume_count);
        byte[] sendData = (Field48Util.batchDelivery("0",
                replenishZero("" + RunParamsManager.consume_count, 8),//1.流水号
                RunParamsManager.merchant_number,//2.商户号
                replenishZero(lineCode, 10),  //3.线路编号
                replenishZero(null, 10),
                RunParamsManager.terminal_number,//5.终端编号
                replenishZero(null, 20),
                replenishZero(null, 8),
                replenishZero("" + RunParamsManager.center_count, 6),//8.中心批次号
                replenishZero(HexUtil.bytesToHexString(csn), 8),//9.主机序列号
                issueChannelCode + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum)),//10.逻辑卡号
                cardIssueCode.substring(0, 2),
                cardIssueCode.substring(2),
                endDate,//13.卡失效日期
                replenishZero(valid_begin_time, 8),//14.有效开始时间
                replenishZero(valid_time, 8),//15.有效结束时间
                replenishZero("" + BytesUtil.twoBytesOfBigEndianToInt(moneyCountNum), 6),
                replenishZero("" + RunParamsManager.consume_count, 10),
                replenishZero("" + icc_belance_thinsand, 8),//18.卡内金额
                replenishZero("" + PRICE.intValue(), 8),//19.交易金额
                replenishZero("" + PRICE.intValue(), 8),//20.扣款金额
                powerTime,//21.交易时间
                "25",//22.交易类型
                "04",
                replenishZero("" + stationEnd, 4),
                replenishZero("" + stationAdapter.getList().size(), 4),//25.站点数
                replenishZero("" + stationAdapter.getDirection(), 2),//26.上下行
                replenishZero("" + RunParamsManager.terminal_number, 12),
                HexUtil.bytesToHexString(tac),//28.tac
                "00",
                "00",
                "0",
                "00000000",
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId)).substring(0, 8),
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(new Struct.Unsigned8[]{cardInfo.orgId})),
                replenishZero(null, 4),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(0, 1),
                BcdUtil.intToBcd(0, 6),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(0, 7),
                BcdUtil.intToBcd(0, 2),
                BcdUtil.intToBcd(Math.round(curEndPrice * 100), 4),//43.消费金额
                BcdUtil.stringToBcd(powerTime),//44.消费时间
                BcdUtil.intToBcd(0, 8),
                BcdUtil.stringToBcd(RunParamsManager.terminal_number),//46.终端编号
                BcdUtil.intToBcd(0, 10),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.stringToBcd(lineCode),//49.线路编码
                BcdUtil.intToBcd(0, 5),
                BcdUtil.intToBcd(stationStart, 2),//51.起点站
                BcdUtil.intToBcd(stationAdapter.getDirection(), 1),//52.上下行
                BcdUtil.intToBcd(0, 3),
                null,
                BcdUtil.intToBcd(0, 3),
                BcdUtil.intToBcd(0, 8),
                "\n"));

        StringBuilder sb = new StringBuilder();
        for (byte b : sendData) {
            sb.append(String.format("%02x ", b));
        }
        Log.i(TAG, "sendData: " + sb);
        try {
            comIso8583.batchDelivery(sendData);
            cardSellCount++;
            cardSellTotalPrice = cardSellTotalPrice + PRICE.intValue();//消费总金额
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "消费批上送失败");
            //卡已扣款，继续保存本地记录，结算时上送
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_buy_succ_send_fail));
                }
            });
        }

        // The order number is made with the consume key from the 3-byte BCD serial, the line code,
        // the terminal number, a random 0-98 and the yyMMdd part of powerTime (characters 2 to 7).
        // getOrderNo reverses it, only for the log.
        byte[] consumeCountBcd = BcdUtil.intToBcd(RunParamsManager.consume_count, 3);//流水号（BCD）
        byte[] lineCodeBcd = BcdUtil.stringToBcd(lineCode);//线路编码（BCD）
        byte[] terminalNumberBcd = BcdUtil.stringToBcd(RunParamsManager.terminal_number);//终端编号（BCD）
        Random random = new Random();
        int randNum = random.nextInt(99);//随机数 0-98
        byte[] randomByte = BcdUtil.intToBcd(randNum, 1);//随机数转成1字节BCD
        byte[] terminalTime = BcdUtil.stringToBcd(powerTime.substring(2, 8));//终端日期（BCD）
        byte[] orderNum = ConsumeKey.getOrderNoKey(mConsumeKey, consumeCountBcd, lineCodeBcd, terminalNumberBcd, randomByte, terminalTime);
        Log.d(TAG, "订单号：" + HexUtil.bytesToHexString(orderNum) + "--长度：" + HexUtil.bytesToHexString(orderNum).length() + "--随机数" + randNum + "--" + HexUtil.bytesToHexString(new byte[]{(byte) randNum}));
        byte[] tradeSerialNum = ConsumeKey.getOrderNo(orderNum, mConsumeKey);
        Log.d(TAG, "订单号还原：" + HexUtil.bytesToHexString(tradeSerialNum));

        BuyTicketRecord ticketRecord = new BuyTicketRecord();
        // The serial is padded to 6 digits here, while cash and QR records use 8.
        ticketRecord.serialNumber = replenishZero("" + RunParamsManager.consume_count, 6);//流水号
        ticketRecord.deptNo = RunParamsManager.merchant_number;//商户编码/营运商编号
        ticketRecord.lineNo = lineCode;//线路编号
        ticketRecord.termID = RunParamsManager.terminal_number;//机具编号
        ticketRecord.batchNo = replenishZero("" + RunParamsManager.center_count, 6);//交易批次
        ticketRecord.csn = HexUtil.bytesToHexString(csn);//主机序列号
        ticketRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.serialNum));//逻辑卡号;
        ticketRecord.cardType = cardIssueCode.substring(0, 2);//卡类型
        ticketRecord.cardChildType = cardIssueCode.substring(2);//卡子类型
        ticketRecord.cardValidDate = endDate;//卡有效期
        ticketRecord.applyUseDate = valid_begin_time;//申请使用日期
        ticketRecord.applyValidDate = valid_time;//申请有效期
        ticketRecord.moneyNum = replenishZero("" + BytesUtil.twoBytesOfBigEndianToInt(moneyCountNum), 6);//转账记数
        ticketRecord.cardMoney = icc_belance_thinsand + "";//卡内金额
        ticketRecord.basePrice = PRICE.intValue() + "";//标准金额
        ticketRecord.transAmount = PRICE.intValue() + "";//交易额
        ticketRecord.transTime = powerTime;//交易时间
        ticketRecord.transType = "25";//交易类型
        ticketRecord.stationNo = stationStart + "";//起点站
        ticketRecord.stationCnt = stationAdapter.getList().size() + "";//行程站点数
        ticketRecord.direction = stationAdapter.getDirection() + "";//行驶方向
        ticketRecord.tac = HexUtil.bytesToHexString(tac);//记账卡TAC码
        ticketRecord.issueChannelCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(cardInfo.mCardId));//发行通道码
        ticketRecord.cardIssueCode = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(new Struct.Unsigned8[]{cardInfo.orgId}));//卡发行机构码
        ticketRecord.boardTime = powerTime;//交易时间
        ticketRecord.boardLine = "0000000000";//上车线路
        ticketRecord.boardStationNo = stationStart + "";//站名编号
        ticketRecord.orderNo = HexUtil.bytesToHexString(orderNum);
        ticketRecord.lineName = lineName;//线路名称
        ticketRecord.stationUpName = stationAdapter.getList().get(stationStart).getName();//起点站
        ticketRecord.stationDownName = stationAdapter.getList().get(stationEnd).getName();//终点站
        ticketRecord.orderNoKey = HexUtil.bytesToHexString(courseKey);//过程密钥
        ticketRecord.strPrice = "";

        // A failed insert only shows a dialog; the receipt is still printed, because the card has
        // already been debited.
        try {
            ticketRecordDaoUtils.insertData(ticketRecord);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new AlertDialog.Builder(StationActivity.this)
                            .setTitle(R.string.save_failed)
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
                MyToastUtil.showToast(StationActivity.this, getString(R.string.ticket_buy_succ));
            }
        });
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Prints on this worker thread with type 1 and the order number in hex. A non-empty order
        // makes startPrint label the receipt as a card sale and print the order as a QR code.
        preparePrint(1,HexUtil.bytesToHexString(orderNum));
    }

    /**
     * 结算
     */
    private void jiesuan() {
        posJieSuan(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (6 != Api.version) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    MyToastUtil.showToast(this, getString(R.string.exit_sellTicket));
                    exitTime = System.currentTimeMillis();
                    return super.onKeyDown(keyCode, event);
                } else {
                    if (cardSellTotalPrice + cashSellTotalPrice <= 0) {//总金额大于0需先结算
                        finish();
                        return true;
                    }
                    if ((System.currentTimeMillis() - jiesuanTime) > 2000) {
                        jiesuanTime = System.currentTimeMillis();
                        jiesuan();
                    }
                }
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Prints the settlement slip once, by setting printerIndex to printerNum. The summary count
     * adds cash and card sales only, while the summary amount also includes QR sales.
     */
    private void startPrintSettlement() {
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

        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_count) + cashSellCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((int) (cashSellTotalPrice))), format);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_count) + (cashSellCount + cardSellCount), format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_price) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat((int) (cardSellTotalPrice + cashSellTotalPrice + qrSellTotalPrice))), format);

        mPrinter.setPrintAppendString(getString(R.string.settlement_time) + dateFormat.format(new Date()), format);

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrintSettlement");
    }

    /**
     * Prints one copy of a sale receipt. The total is printed as 8 digits of hundredths, 3750
     * becoming 00003750, and station names are looked up by list position.
     */
    private void startPrint(int type, String order) {
        Integer PRICE = Math.round(curNum * curOncePrice * 100);
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);

        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_title), format);
        format.setStyle(PrnTextStyle.NORMAL);
        mPrinter.setPrintAppendString(printerIndex + "/" + RunParamsManager.printerNum, format);


        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
        mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);

        // Type 2 is labelled as QR; a sale without an order number as cash, otherwise as card.
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_pay_type) + getString(type == 2 ? R.string.qr_pay : ("".equals(order) ? R.string.pay_in_cash : R.string.pay_in_card)), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_line_name) + lineName, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_up_name) + stationAdapter.getList().get(stationStart).getName(), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_down_name) + stationAdapter.getList().get(stationEnd).getName(), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_ticket_num) + "1", format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_price_sum) + String.format(Locale.getDefault(), "%08d", PRICE), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_direction) + getString(stationAdapter.getDirection() == 0 ? R.string.upstream : R.string.downstream), format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_date) + chargeDate, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_buy_print_serialNo) + replenishZero("" + RunParamsManager.consume_count, 8), format);

        mPrinter.setPrintAppendQRCode(order, 200, 200, Layout.Alignment.ALIGN_CENTER);
        format.setTextSize(20);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(order, format);
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(getString(R.string.check), format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint" + type);

    }

    /**
     * Builds its own ticket number from route, bus number, today's date, direction and serial,
     * instead of using ticketNoPrint.
     */
    private void startPrintThailand() {
        PrnStrFormat format = new PrnStrFormat();
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        format.setTextSize(35);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString("CITY TRANSIT", format);

        format.setTextSize(30);
        format.setStyle(PrnTextStyle.BOLD);
        format.setAli(Layout.Alignment.ALIGN_OPPOSITE);
        String p = Constant.CurrencySymbol + " " + curOncePrice;
        mPrinter.setPrintAppendString(p, format);


        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        format.setStyle(PrnTextStyle.NORMAL);
        format.setTextSize(25);
        String s;
        String dateNum = dateFormatS.format(new Date());
        StringBuilder ticketNoBuilder = new StringBuilder();
        ticketNoBuilder.append(mBusLine)
                .append("-")
                .append(mBusNo)
                .append("-")
                .append(dateNum)
                .append("-")
                .append(tvOutBound.getText().equals(getString(R.string.upstream)) ? "00" : "01")
                .append("-")
                .append(replenishZero(String.valueOf(RunParamsManager.consume_count), 4));

        String ticketNo = ticketNoBuilder.toString();
        String ticketNoLine = getString(R.string.ticket_no) + ticketNo;
        mPrinter.setPrintAppendString(ticketNoLine, format);
        String time = getString(R.string.trans_time) + dateFormatT.format(new Date());
        mPrinter.setPrintAppendString(time, format);
        format.setTextSize(25);
        s = getString(R.string.bus_route) + mBusLine;
        mPrinter.setPrintAppendString(s, format);
        s = getString(R.string.bus_no) + mBusNo;
        mPrinter.setPrintAppendString(s, format);
        s = getString(R.string.plate_no) + mPlateName;
        mPrinter.setPrintAppendString(s, format);
        s = getString(R.string.direction) + mOutBound;
        mPrinter.setPrintAppendString(s, format);
        format.setTextSize(25);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);

        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrintThailand:" + ticketNoLine);

    }

    /**
     * Receipt layout for version 6: the logo scaled to width 380, the unit price, ticketNoPrint,
     * the sale time from deductDate, the direction, and QR or cash as the method.
     */
    private void startPrintThailandV2(int type) {
        PrnStrFormat format = new PrnStrFormat();
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        format.setTextSize(35);
        format.setStyle(PrnTextStyle.BOLD);

        BitmapDrawable bmpDraw = (BitmapDrawable) getResources()
                .getDrawable(R.drawable.logo_thailand_2);
        Bitmap bmp = bmpDraw.getBitmap();
        mPrinter.setPrintAppendBitmap(bmp, Layout.Alignment.ALIGN_CENTER, 380);

        format.setTextSize(30);
        format.setStyle(PrnTextStyle.BOLD);
        format.setAli(Layout.Alignment.ALIGN_OPPOSITE);
        String p = Constant.CurrencySymbol + " " + curOncePrice;
        mPrinter.setPrintAppendString(p, format);


        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        format.setStyle(PrnTextStyle.NORMAL);
        format.setTextSize(10);
        mPrinter.setPrintAppendString(" ", format);
        format.setTextSize(25);
        String ticketNumberLine = getString(R.string.ticket_number) + ticketNoPrint;

        mPrinter.setPrintAppendString(ticketNumberLine, format);
        String time = getString(R.string.date_and_time) + dateFormatT.format(deductDate);
        mPrinter.setPrintAppendString(time, format);
        format.setTextSize(25);
        String s = getString(R.string.ticket_buy_print_direction) + mOutBound;
        mPrinter.setPrintAppendString(s, format);
        format.setTextSize(30);
        format.setStyle(PrnTextStyle.BOLD);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        s = getString(type == 2?R.string.qr_pay:R.string.cash);
        mPrinter.setPrintAppendString(s, format);

        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrintThailandV2:" + ticketNumberLine);

    }

    /**
     * Sale receipts always use Type 1; printType says which kind of sale it was.
     */
    private void preparePrint(int type,String order) {
        preparePrint(1, type,order);
    }

    /**
     * Type 1 prints a sale receipt of kind printType, any other Type prints the settlement slip.
     * Status -1406 tries again a second later with the same arguments. Any other non-zero
     * status releases isCanPrint and offers a retry with the same arguments.
     */
    private void preparePrint(int Type, int printType,String order) {
        final int i = mPrinter.getPrinterStatus();
        Log.e(TAG, "preparePrint: "+Type+" "+ printType+" "+printType);
        if (i == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The printing dialog is shown only for QR sales (2) and settlement (0), not
                    // for cash or card sales (1).
                    if(progressDialog!=null&&printType!=1) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            });
            mBeeper.beep(50);
            // Type 1 starts a sale print thread; any other Type starts a settlement print thread.
            if (Type == 1) new QueryPrintThread(printType,order).start();
            else new QueryPrintThread(Type).start();
            return;
        } else if (i == -1406) {
            Log.d(TAG, "打印机打印中...");
            // The retry is posted to tvPrice's handler, so it runs on the UI thread one second
            // later.
            tvPrice.postDelayed(() -> preparePrint(Type, printType, order), 1000);
            return;
        } else {
            isCanPrint = true;
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(i));
            if (progressDialog.isShowing()) progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));

                    new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(i) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint(Type, printType,order);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }

    }

    //结算
    private void posJieSuan(final boolean forceJieSuan) {
        if (dialog != null) {
            dialog.showLoading(this, getString(R.string.in_settlement));
            dialog.setCancelable(false);
        }
        if (jieSuanThread != null && jieSuanThread.isAlive()) {
            Log.d(TAG, "jieSuanThread is alive");
            return;
        }
        jieSuanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Snapshot taken once, so the second settle request sends the same figures even if
                // totals change meanwhile.
                cashSellTotalPriceTemp = (int) cashSellTotalPrice;
                cashSellTotalCountTemp = ServerParamsManager.getConsumeBiShu(StationActivity.this);
                boolean result = false;
                try {
                    Log.d(TAG, "结算 menoy ==== > " + cashSellTotalPriceTemp);
                    Log.d(TAG, "结算 笔数 ==== > " + cashSellTotalCountTemp);
                    result = new ComIso8583(StationActivity.this).posJieSuan(Field48Util.settle(managerID,
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            BcdUtil.intToBcd(cashSellTotalCountTemp, 4),
                            BcdUtil.intToBcd(cashSellTotalPriceTemp, 4),
                            2));
                    System.out.println("结算2 == >结果： " + result);
                } catch (ComIso8583Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                                    .setTitle(R.string.settlement_failure)
                                    .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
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
                        }
                    });
                    return;
                }
                // The stored totals are cleared on the UI thread and the record table on this
                // thread. The settlement slip is printed with Type 2, so its print thread closes
                // the screen when done.
                if (result) {
                    //结算成功，清除本地消费数据
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServerParamsManager.cleanConsumeInfo(StationActivity.this);
                            cashSellTotalPriceTemp = 0;
                            cashSellTotalCountTemp = 0;
                            dialog.cancel();
                            if (forceJieSuan) {
                                new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                                        .setTitle(R.string.settlement_success)
                                        .setMessage(getString(R.string.settlement_success_one) + "\n" + getString(R.string.exit))
                                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                try {
                                                    finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    finish();
                                                }
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)//不允许用户点击可取消
                                        .show();
                            }
                            preparePrint(2, 0,"");
                        }
                    });
                    try {
                        ticketRecordDaoUtils.cleanTable("ticket_buy_record");
                    } catch (SQLException e) {
                        Log.d(TAG, "清空本地消费数据失败");
                    }
                } else {//结算返回失败
                    //结算失败后上送本地未结算的消费数据，再次结算
                    List<BuyTicketRecord> rechargeRecords = null;
                    // Collects records not yet marked settled; a query error stops settlement with
                    // a dialog.
                    try {
                        Map<String, Object> param = new HashMap<>();
                        param.put("jiSuanStatus", false);
                        rechargeRecords = ticketRecordDaoUtils.getDataEqByClause(param);
                        Log.d(TAG, "rechargeRecords.size():" + rechargeRecords.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                                        .setTitle(e.toString())
                                        .setMessage(R.string.query_local_data_failed)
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
                            }
                        });
                        return;
                    }
                    ComIso8583 comIso8583;
                    //开始上送
                    try {
                        comIso8583 = new ComIso8583(StationActivity.this);
                        final int size = rechargeRecords.size();
                        BuyTicketRecord buyTicketRecord;
                        for (int i = 0; i < rechargeRecords.size(); i++) {
                            buyTicketRecord = rechargeRecords.get(i);
                            // Fills missing fields with padding so the detail message can be
                            // built. An order number with non-digits is reduced to its digits and
                            // padded to 32.
                            if (buyTicketRecord.managerId == null)
                                buyTicketRecord.managerId = (String) SharedPreferencesUtil.obtainData(StationActivity.this, "user_name", "");
                            if (buyTicketRecord.cardNo == null)
                                buyTicketRecord.cardNo = replenishEmptyAfter("", 8);
                            if (buyTicketRecord.cardType == null)
                                buyTicketRecord.cardType = replenishEmptyAfter("", 2);
                            if (buyTicketRecord.csn == null)
                                buyTicketRecord.csn = replenishEmptyAfter("", 4);
                            if (!BcdUtil.isDecimalString(buyTicketRecord.orderNo))
                                buyTicketRecord.orderNo = replenishEmptyAfter(BcdUtil.getNumberString(buyTicketRecord.orderNo), 32);
                            // The last record is sent with flag 0 and every earlier one with flag
                            // 1, so the server knows where the batch ends.
                            if (i == size - 1) {
                                comIso8583.posJieSuanDetails(Field48Util.posJieSuanConsumeDetails(buyTicketRecord, 0));//0 结尾补传
                            } else {
                                comIso8583.posJieSuanDetails(Field48Util.posJieSuanConsumeDetails(buyTicketRecord, 1));//1 中间补传
                            }
                        }
                        try {
                            Log.d(TAG, "2次结算 menoy ==== > " + cashSellTotalPriceTemp);
                            Log.d(TAG, "2次结算 笔数 ==== > " + cashSellTotalCountTemp);
                            result = new ComIso8583(StationActivity.this).posJieSuan(Field48Util.settle(managerID,
                                    BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                                    BcdUtil.intToBcd(cashSellTotalCountTemp, 4),
                                    BcdUtil.intToBcd(cashSellTotalPriceTemp, 4),
                                    2));
                            System.out.println("结算2 == >结果： " + result);
                        } catch (ComIso8583Exception e) {
                            System.out.println("2次结算 == >结果： " + result);
                            throw e;
                        }
                        // A second refusal only shows a toast; the records and totals stay for a
                        // later attempt.
                        if (!result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                    MyToastUtil.showToast(StationActivity.this, getString(R.string.settlement_failure));
                                }
                            });
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ServerParamsManager.cleanConsumeInfo(StationActivity.this);
                                cashSellTotalPriceTemp = 0;
                                cashSellTotalCountTemp = 0;
                                dialog.cancel();
                                if (forceJieSuan) {
                                    new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                                            .setTitle(R.string.settlement_success)
                                            .setMessage(getString(R.string.exit))
                                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    try {
                                                        finish();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        finish();
                                                    }
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                    try {
                                                        finish();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        finish();
                                                    }
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();//不允许用户点击可取消
                                }
                                preparePrint(2, 0,"");
                            }
                        });
                    } catch (ComIso8583Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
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
                            }
                        });
                        return;
                    }
                    // The table is cleared only after the second settlement succeeded.
                    try {
                        ticketRecordDaoUtils.cleanTable("ticket_buy_record");
                    } catch (SQLException e) {
                        Log.d(TAG, "清空本地消费数据失败");
                    }
                }
            }
        });
        jieSuanThread.start();
    }

    /**
     * Prints the first copy, then polls the printer every second. Each ready status allows new
     * sales again; more copies follow 3 seconds apart until printerIndex reaches printerNum. Type
     * 2 closes the screen after the last copy. A status other than ready or -1406 stops polling
     * and offers a reprint with the same arguments.
     */
    private class QueryPrintThread extends Thread {
        private int payType = 0;
        private int type;
        private String order;

        public QueryPrintThread(int type) {
            this.type = type;
        }

        public QueryPrintThread(int type, int payType,String order) {
            this.type = type;
            this.payType = payType;
            this.order = order;
        }
        /**
         * Constructor for sale receipts; it always sets type 1.
         */
        public QueryPrintThread(int payType,String order) {
            type = 1;
            this.payType = payType;
            this.order = order;
        }

        @Override
        public void run() {
            if (this.type == 1) {
                if (6 == Api.version) {
                    startPrintThailandV2(payType);
                } else {
                    startPrint(payType,order);
                }
            } else startPrintSettlement();
            //轮询打印机状态，按份数继续打印
            while (!this.isInterrupted()) {
                if (mPrinter == null) return;
                int status = mPrinter.getPrinterStatus();
                // isCanPrint is set true on every ready status, before the copy count is checked.
                if (status == 0) {
                    isCanPrint = true;
                    if (RunParamsManager.printerNum == printerIndex) {
                        //打印完成
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                            }
                        });
                        if (this.type == 2) finish();
                        return;
                    }
                    // With printerNum 3 this prints copies 2 and 3, each after a 3-second wait,
                    // then ends on the next ready status.
                    if (RunParamsManager.printerNum > printerIndex) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        printerIndex++;
                        if (6 == Api.version) {
                            startPrintThailandV2(payType);
                        } else {
                            startPrint(payType,order);
                        }
                    }
                } else if (status != -1406) {
                    isCanPrint = true;
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));

                            new androidx.appcompat.app.AlertDialog.Builder(StationActivity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.receipt_printing_failed) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            preparePrint(type, payType, order);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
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
     * Pads on the left with zeros to len and leaves longer strings unchanged. ("42", 6) gives
     * "000042", (null, 4) gives "0000", and ("1234567", 4) stays "1234567".
     */
    private String replenishZero(String num, int len) {
        if (null == num) {
            num = "";
        }
        if (num.length() == len || num.length() > len) return num;
        StringBuilder bulid = new StringBuilder();
        for (int i = 0; i < len - num.length(); i++) {
            bulid.append("0");
        }
        bulid.append(num);
        return bulid.toString();
    }

    /**
     * Pads on the right with zeros: ("42", 5) gives "42000".
     */
    private String replenishZeroAfter(String num, int len) {
        if (null == num) {
            num = "";
        }
        if (num.length() == len || num.length() > len) return num;
        StringBuilder bulid = new StringBuilder();
        bulid.append(num);
        for (int i = 0; i < len - num.length(); i++) {
            bulid.append("0");
        }
        return bulid.toString();
    }

    //后补空格填充
    private String replenishEmptyAfter(String num, int len) {
        if (null == num) {
            num = "";
        }
        if (num.length() == len || num.length() > len) return num;
        StringBuilder bulid = new StringBuilder();
        bulid.append(num);
        for (int i = 0; i < len - num.length(); i++) {
            bulid.append(" ");
        }
        return bulid.toString();
    }

    /**
     * @Title: isCmdSuccessFalse
     * @Description: 判断命令是否成功  不弹出提示框
     */
    private boolean isCmdSuccessFalse(int i, byte[] temp) {
        try {
            if (i == 0) {
                if ((temp == null || temp.length < 2 ||
                        !HexUtil.bytesToHexString(BytesUtil.subBytes(temp, temp.length - 2, 2)).equals("9000"))) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Out-of-paper and overheat codes get their own text; any other code is prefixed to the
     * generic text, giving "-1406-" followed by that text.
     */
    private String getErrorDescription(int error) {
        String errorMessageZH = getString(R.string.z90_pos_other_error);
        switch (error) {
            case -1403:
                errorMessageZH = getString(R.string.out_of_paper);
                break;
            case -1404:
                errorMessageZH = getString(R.string.z90_print_too_heat);
                break;
            default:
                errorMessageZH = error + "-" + errorMessageZH;
        }

        return errorMessageZH;
    }


    /**
     * @Title: inputSomeThingDialog
     * @Description: 输入框弹框
     */
    private void inputSomeThingDialog(EditText editText, String title, DialogInterface.OnClickListener onClickListener1, DialogInterface.OnClickListener onClickListener2) {
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button confirmBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancelBtn = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != onClickListener1) {
                            onClickListener1.onClick(mDialog, 0);
                        }
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != onClickListener2) {
                            onClickListener2.onClick(mDialog, 0);
                        } else {
                            mDialog.dismiss();
                        }
                    }
                });
            }
        });
        mDialog.setCancelable(false);
        mDialog.show();
    }
}
