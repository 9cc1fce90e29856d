/*
 * Runs a cash top-up counter on a card terminal: the operator enters or picks an amount, taps a
 * contactless card, and the card balance is raised and reported to the server. recharge() checks
 * the amount against the server limits and starts a card search, and mListener hands the found
 * card to rechare_2 (type 0) or recharge_M1 (type 1) on recharegeParasThread. Both paths share
 * rechargeMoney, rechargeDate, mac2, the cached block images and reswipeCardisRechargeSuccess,
 * whose set state sends the next tap into a retry branch. After a load, rechargeSuccess prints a
 * receipt, updates the totals and may force settle(), which uploads pending records, settles and
 * returns to login.
 */
package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.alrato.changdu.adapter.CashPriceAdapter;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.numberkeyboard.widget.VirtualKeyboardView;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;
import alrato.com.toolbar.ToolBarMenu;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import android.view.KeyEvent;
import com.allenliu.versionchecklib.core.http.HttpRequestMethod;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.MoneyUtil;
import java.math.BigDecimal;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.util.StringUtils;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import java.io.UnsupportedEncodingException;
import android.text.Layout;
import com.alrato.changdu.utils.LogUtil;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;
import java.util.HashMap;

/**
 * com.alrato.changdu
 * function : 主界面-现金充值
 * Recharge screen for contactless cards. The card is read and loaded over APDUs, MAC2 and the
 * confirmation go through ComIso8583, and each recharge is stored as a RechargeRecord.
 */
public class MainNewActivity extends MyBaseLanDiApiActivity {
    private static final String TAG = MainNewActivity.class.getSimpleName();
    /*卡类型－start*/
    private static final int CARD_TYPE_ADMIN = 500;
    private static final int CARD_TYPE_FREQ = 200;
    private static final int CARD_TYPE_LOVE = 400;
    private static final int CARD_TYPE_NORMAL = 100;
    private static final int CARD_TYPE_STUDENT = 300;
    /*卡类型－end*/
    /*启动8583交易需要用的－start*/
    private Context mContext;
    /*启动8583交易相关－end*/
    private GridView gridView;//虚拟键盘
    /**
     * Supplies both the grid whose clicks drive onItemClickListener and the key list copied into
     * valueList. In Api.version 6 the keyboard is hidden and gvCashPrice offers fixed amounts
     * instead, so nothing here is used in that mode.
     */
    private VirtualKeyboardView virtualKeyboardView;
    /**
     * Key descriptors read by grid position under their "name" entry. onItemClickListener treats
     * positions below 11 as digits or the decimal point and position 11 as delete, so the keyboard
     * layout must keep that order or the amount editing breaks.
     */
    private ArrayList<Map<String, String>> valueList;
    /**
     * Doubles as the amount store: recharge() strips Constant.CurrencySymbol from this text and
     * parses the rest as yuan with at most two decimals. Every writer (keyboard, fixed-amount
     * grid, resets after a load) must keep that symbol-plus-number shape, or BigDecimal parsing in
     * recharge() fails.
     */
    private TextView textAmount;//提示输入金额
    /**
     * Shows current_total_recharge_money; onResume and rechargeSuccess refresh it, the latter from
     * a worker through runOnUiThread.
     */
    private TextView totalMoneyTV;//可现金充值
    /**
     * Filled by resetUI once the server parameters arrive, showing the single-recharge cap that
     * recharge() and onItemClickListener enforce.
     */
    private TextView limitRechargeMoney;//最大现金充值额度提示

    /**
     * 返回按钮
     */
    private long exitTime = 0;
    private long jiesuanTime = 0;
    //是否可以打印
    private boolean isCanPrint = true;//判断是否打印结算单，控制不重复打印 //防止多次点击

    /*用户是否登录成功-start*/
    private String user_name;

    /*用户是否登录成功－end*/

    /*登录时的签到参数签到返回的操作员签到中心记录号字节数组的字符串形式－start*/
    private ManagerQianDaoParams managerQianDaoParams;
    /*登录时的签到参数签到返回的操作员签到中心记录号字节数组的字符串形式-end*/

    /*服务器参数及M1卡密钥－start*/
    private ServerParams serverParams = new ServerParams();
    public static final String keyM1 = "FFFFFFFFFFFF";
    private static final byte keyType = 0;
    private static final byte keyTypeB = 1;

    /*服务器参数及M1卡密钥－end*/

    /*当前M1卡第2块数据以及卡的应用参数－start*/
    byte[] blockData2Temp;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;
    /**
     * Parsed view of the eighteen data blocks from the latest M1 read. recharge_M1 treats a
     * non-zero serialNum here as the card identity for a retry tap, and each confirmed M1 load
     * replaces it with an empty instance so a later tap cannot match a finished transaction.
     */
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    /*当前M1卡第2块数据以及卡的应用参数－end*/
    /*--------------------充值所用数据的Temp数据－start---------------------*/
    byte[] blockData4Temp;
    /**
     * Pre-write images of the M1 data blocks, one per block number in the name, saved by
     * recharge_M1 right after its key B read. reRecharge_M1 rebuilds its write from these copies
     * unless BytesUtil.isZero reports blockData2Temp as zero, in which case it reads the card
     * again; confirmed M1 loads reset them to empty arrays.
     */
    byte[] blockData5Temp;
    byte[] blockData6Temp;
    byte[] blockData8Temp;
    byte[] blockData9Temp;
    byte[] blockData10Temp;
    byte[] blockData12Temp;
    byte[] blockData13Temp;
    byte[] blockData14Temp;
    byte[] blockData16Temp;
    byte[] blockData17Temp;
    byte[] blockData18Temp;
    byte[] blockData20Temp;
    byte[] blockData21Temp;
    byte[] blockData22Temp;
    byte[] blockData24Temp;
    byte[] blockData25Temp;
    /*--------------------充值所用数据的Temp数据－end---------------------*/

    private String pingzhenghao;
    /**
     * Shared transaction spinner. rechargeMoney shows it before a card transaction and
     * preparePrint while a receipt prints; worker paths dismiss it through runOnUiThread, often
     * next to a toast or dialog explaining the outcome.
     */
    private ProgressDialog progressDialog;
    /**
     * Spinner shown while an M1 retry waits for the card to be presented again; onCreate gives it
     * a cancel button that abandons the retry and returns the screen to a fresh load.
     */
    private ProgressDialog progressReChargeDialog;

    /**
     * Access to the local recharge table. Each load inserts a row with jiSuanStatus false, and
     * settle() empties the table once the server accepts the settlement, so rows survive until
     * then.
     */
    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    /**
     * Created on first use by getNeedReUploadRecords, so it stays null until a settlement is
     * attempted.
     */
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;
    /*-----------------------启动8583交易需要用的－start-----------------------------*/
    private String recharge_card_no = "";//充值时获取的卡号
    /**
     * Hex card number that recharge_M1 remembers just before its MAC2 request. When appInfoM1
     * holds no serial, a retry tap is matched against this value; it is cleared after a confirmed
     * M1 load.
     */
    private String recharge_card_no_temp = "";//重刷时获取的卡号
    /**
     * Terminal identity sent in MAC2 requests, credit initialisation and recharge records: "0000"
     * followed by RunParamsManager.terminal_number, decoded from hex, so an eight-digit terminal
     * number yields six bytes. recharge_M1 rebuilds it the same way before each MAC2 request.
     */
    private byte[] pasm_no;//由终端号生成 //PSAM卡号
    /**
     * Card balance before this load. Receipts print it and show the new balance as this value plus
     * rechargeMoney, not as a value read back from the card; processor failure confirmations also
     * send it.
     */
    private int recharge_old_balance = 0;
    /**
     * Server answer to the MAC2 request. Its mac2 bytes authorise the processor-card load and, on
     * M1 cards, feed every key B derivation; its mCardType text renames the card type. recharge_M1
     * keeps it across failures so a retry reuses the same answer, and both M1 paths clear it after
     * confirming.
     */
    private MAC2 mac2;
    /**
     * Verification value for the receipt: the hex TAC on processor cards, the decimal card
     * recharge counter on M1 cards.
     */
    private String printTac;
    /**
     * Worker that runs one card transaction. recharge() and rechargeMoney both refuse to start
     * another while it is alive, so two loads do not overlap through these entry points and the
     * shared transaction fields are not rewritten mid-load.
     */
    private Thread recharegeParasThread;
    private Thread settleThread;
    /**
     * Time format used on receipts and on the settlement slip.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    //管理员账号的byte[]
    private byte[] managerID;//账号
    private Thread settlementSellTicketThread;//售票结算线程
    private Thread serverParasThread;//查询服务器参数线程
    /*-----------------------启动8583交易需要用的－end-----------------------------*/

    private int current_total_recharge_money = 0;
    /**
     * Snapshots that settle() fills just before the settlement request, so startPrintSettlement
     * prints the figures that were actually settled even though it clears the stored counters
     * right after printing.
     */
    private int current_total_recharge_money_temp = 0;
    private int current_total_refund_money_temp;
    private int recharge_count_temp = 0;
    private int refund_count_temp = 0;
    private int cashSellTotalPriceTemp = 0;
    private int qrSellTotalPriceTemp = 0;
    private int cashSellTotalCountTemp = 0;
    private int qrSellTotalCountTemp = 0;
    /**
     * Card recharge counter after this load. M1 loads take the two-byte counter from block 8 plus
     * one; processor loads take the counter from the credit-initialise reply plus one. It goes
     * into the recharge record, and a processor retry requests the TAC for this value plus one.
     */
    private int cardRechargeCount_int;
    /**
     * Amount of the current load in hundredths of a yuan, set by recharge() from the amount text;
     * "12.5" becomes 1250. Card writes, limit checks, records and server messages all use this
     * unit, and it persists after a load until the next recharge() call replaces it.
     */
    private int rechargeMoney;//充值金额
    /**
     * Timestamp of the load, taken when the card data is built. recharge_M1 keeps a clone in
     * rechargeDateTemp so a retry writes and reports the same time as the failed attempt.
     */
    private Date rechargeDate; //充值时间  //充值日期
    private Date rechargeDateTemp;
    /**
     * Time of the last accepted tap on the recharge button, for the two-second debounce at the top
     * of recharge().
     */
    private long lastRechargeTimeMillis = 0;

    /*读卡设备相关－start*/
    private DriverManager mDriverManager;
    /**
     * Reader, card, beeper and printer handles obtained synchronously in initZ90Device, so they
     * are set before the first search can start; onPause and onDestroy null-check mCardReadManager
     * before using it.
     */
    private CardReaderManager mCardReadManager;
    private RfCard mRfCard;
    private Beeper mBeeper;
    private Printer mPrinter;
    //智能POS机器
    private Sys mSys;
    /**
     * Card type text for records and receipts. A non-empty type name returned with MAC2 replaces
     * whatever was chosen from the card data.
     */
    private String mCardType;
    /**
     * Consume key derived in recharge_M1 from RunParamsManager.consumeKey and workKey; it is the
     * first input to the sector 2 key A derivation, and a null result aborts the load.
     */
    private byte[] mConsumeKey;
    private String mPrintTitle;
    /**
     * Which copy of the receipt is printing, from 1 up to RunParamsManager.printerNum.
     * QueryPrintThread advances it, recharge() resets it to 1 when the previous batch ended on the
     * final copy, and startPrintSettlement sets it to printerNum so the settlement slip prints
     * once.
     */
    private int printerIndex = 1;  //打印计数
    /*读卡设备相关－end*/

    private AlertDialog rechargeDialog;
    /**
     * Retry prompt shown by rechare_2 when the load command got no usable transport answer; its
     * cancel button drops the retry and stops the search.
     */
    private AlertDialog reSwipeCardDialog;
    //充值成功后再次寻卡标志
    private boolean reswipeCardisRechargeSuccess;//重刷充值是否成功
    /**
     * Set when recharge_M1's key B block read throws; cancelling the retry spinner then raises
     * RunParamsManager.count by one, matching the decrement recharge_M1 made on that error.
     */
    private boolean isM1Error = false;
    /**
     * False between onPause and onResume; searchCard starts no search while it is false, so a
     * hidden screen does not keep the reader busy.
     */
    private boolean isCanSearCard = true;
    /**
     * Budget of reader restarts in findCardExistAfterReSwipeCard. Each failed restart spends one,
     * and nothing in this class refills it, so the budget covers the whole life of the activity.
     */
    private int reStartWaitCardTimes = 3;
    /**
     * recharge_M1 takes its success branch when this is non-zero. It starts at 1, and the only
     * other write is the increment in the failure branch.
     */
    private int testParams = 1;

    /**
     * Ticket records waiting for upload, refilled by getNeedReUploadRecords before each settlement
     * and walked in order by shouldReUploadRecords.
     */
    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<>();
    /**
     * Query builder for those records, created once on the first settlement and reused by
     * getNeedReUploadRecords.
     */
    private QueryBuilder queryBuilder = null;

    private String driverName;
    private TextView tvQh;
    private RecyclerView rvStation;
    /**
     * Loading dialog created by queryServerParas and reused by settle() and the upload and
     * settlement failure paths; settle() only shows it when it exists.
     */
    private LoadingDialog dialog;
    //餐补快收模式

    private GridView gvCashPrice;

    /**
     * Adapter for the fixed-amount grid. It is created only in Api.version 6, which is why
     * onResume calls updateFixedPrices only in that mode.
     */
    private CashPriceAdapter lsAdapter;

    /**
     * Fixed amounts offered in the grid as plain number strings; a chosen one is prefixed with
     * Constant.CurrencySymbol and written to textAmount. updateFixedPrices refills this same list
     * in place.
     */
    private List<String> mList = new ArrayList<>();
    /**
     * Builds the screen and refuses to run without a session: it finishes when the intent lacks
     * managerQianDaoParams or no user_name is saved. It then starts the server-parameter fetch,
     * opens the recharge DAO, prepares both spinners and powers up the card device. Until
     * queryServerParas finishes, serverParams is a default-constructed instance, though its
     * loading dialog blocks the screen meanwhile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = MainNewActivity.this;
        setTitle(getString(R.string.cash_recharge));
        isShowBackButton(false);
        List<ToolBarMenu> menus = new ArrayList<>();
        ToolBarMenu menu = new ToolBarMenu(getString(R.string.setting), R.drawable.ic_setting);
        menus.add(menu);
        setShowMenuLogo(true);//显示菜单栏icon
        setMenus(menus);
        // The toolbar carries one menu entry, so index 0 opens SettingsActivity and any other
        // index is ignored.
        setMenuChooseListener(new ToolBarActivity.ToolBarListener() {
            @Override
            public void MenuChoose(int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        startActivity(new Intent(MainNewActivity.this, SettingsActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });
        virtualKeyboardView = (VirtualKeyboardView) findViewById(R.id.virtualKeyboardView);
        gridView = virtualKeyboardView.getGridView();
        gridView.setOnItemClickListener(onItemClickListener);
        valueList = virtualKeyboardView.getValueList();
        textAmount = findViewById(R.id.get_money_tv_show_money);//显示充值金额
        textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
        totalMoneyTV = findViewById(R.id.total_recharge_money);
        totalMoneyTV.setText(getString(R.string.all_account)+Constant.CurrencySymbol + getString(R.string.init_money_input));

        limitRechargeMoney = (TextView) findViewById(R.id.limit_recharge_money);

        // Fixed-amount mode: the keyboard is hidden and the amounts saved through SPHelper are
        // offered as a grid. The first one is preselected and written to textAmount, so recharge()
        // works without any tap on the grid.
        if (6 == Api.version) {
            // 快收餐补模式
            virtualKeyboardView.setVisibility(View.GONE);

            List<String> fixedList = SPHelper.getInstance().getRechargeFixedAmount();
            mList.addAll(fixedList);
            // The cast holds because mList is declared and created as an ArrayList.
            lsAdapter = new CashPriceAdapter(getApplicationContext(), (ArrayList<String>) mList, new CashPriceAdapter.ItemOnClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // Copies the chosen amount into textAmount; the try block only guards the list
                    // lookup against a stale position.
                    try {
                        textAmount.setText(Constant.CurrencySymbol + mList.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            gvCashPrice = (GridView) findViewById(R.id.gv_cash_price);
            gvCashPrice.setVisibility(View.VISIBLE);
            gvCashPrice.setAdapter(lsAdapter);
            // Preselecting the first entry keeps the highlighted item and textAmount in agreement
            // from the start.
            if (mList != null && mList.size() > 0) {
                lsAdapter.setSelect(0);
                lsAdapter.notifyDataSetChanged();
                textAmount.setText(Constant.CurrencySymbol + mList.get(0));
            }
        }

        // Switches to MainActivity, handing over the sign-in parameters, and closes this screen.
        // The extra is read at click time, after onCreate has filled managerQianDaoParams.
        tvQh = (TextView) findViewById(R.id.tv_qiehuan);
        tvQh.setText("新版本");
        tvQh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 传入登录参数
                Intent intent = new Intent(MainNewActivity.this, MainActivity.class);
                intent.putExtra("managerQianDaoParams", managerQianDaoParams);
                startActivity(intent);
                finish();
            }
        });
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        // A missing sign-in record ends the screen before any device, database or network work
        // starts.
        if (managerQianDaoParams == null) {
            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_operaton_sign_error));
            finish();
            return;
        }

        Log.d("MainActivity1", "getMac2 0x9F1F:" + HexUtil.bytesToHexString(managerQianDaoParams.getKey_center_count_str().getBytes()));

        // The saved operator name becomes managerID. Both M1 paths later copy three bytes into its
        // start, so a name shorter than three bytes makes those copies throw and the M1 load fails
        // with M1RechargeException.
        try {
            user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (user_name.isEmpty()) {
                MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
                finish();
                return;
            }

            managerID = user_name.getBytes();

        } catch (Exception e) {
            MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
            finish();
            return;
        }

        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            MyToastUtil.showToast(this, getString(R.string.fail_to_get_operator_account));
            finish();
            return;
        }

        // Computed here because processor-card loads use pasm_no without rebuilding it; only
        // recharge_M1 refreshes it.
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);


        // Asynchronous; its non-cancelable loading dialog covers the screen until the server
        // answers, and a failure finishes the activity.
        queryServerParas();

        // Opened before any load can run, since all three load paths insert their records through
        // it.
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);



        Log.d(TAG, "RunParamsManager.count:" + RunParamsManager.count);
        Log.d(TAG, "RunParamsManager.consume_count:" + RunParamsManager.consume_count);
        // Keeps the batch counter at least 1, so the first batch prints as 000001 on receipts and
        // slips and is not sent as zero in messages.
        if (RunParamsManager.center_count <= 0)
            RunParamsManager.center_count++;

        BaseAppManager.getInstance().addActivity(this);//加入Activity管理

        //获取ProgressDialog实例化对象
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false); //点击空白处ProgressDialog不消失
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));

        //显示重刷充值ProgressDialog
        progressReChargeDialog = new ProgressDialog(this);
        progressReChargeDialog.setCancelable(false); //点击空白处ProgressDialog不消失
        progressReChargeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressReChargeDialog.setMessage(getString(R.string.recharing_again));
        //点击取消，则不走其他业务流程，直接进入下一次读卡充值状态
        progressReChargeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_recharge), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != progressReChargeDialog && progressReChargeDialog.isShowing()) {
                    reswipeCardisRechargeSuccess = false;
                    progressReChargeDialog.dismiss();
                    if (isM1Error)
                        RunParamsManager.count++;
                }
            }
        });
        // Grabs the device handles now and initialises the SDK in the background; checkVersion
        // follows.
        initZ90Device();
        checkVersion();


        // 接收重登录和Event事件
        if (6 == Api.version) {
            MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
                @Override
                public void onEventReceived() {
                    MyApplication.getInstance().showReSignDialog(MainNewActivity.this);
                }

                @Override
                public void onReLogin() {
                    MyApplication.getInstance().exitApp();
                    Intent intent = new Intent(MainNewActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * 寻卡回调：M1卡走M1读卡流程，其他射频卡走CPU卡流程
     */
    OnSearchCardListener mListener = new OnSearchCardListener() {
        // Reader callbacks may arrive off the UI thread, so onCardInfo moves to it first. A card
        // outside the RF slot is refused and closes the tap prompt; an RF card is routed by
        // rfCardType to readM1Card or dealCard, both of which end in rechargeMoney.
        @Override
        public void onCardInfo(final CardInfoEntity cardInfoEntity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cardInfoEntity.getCardExistslot() != CardReaderTypeEnum.RF_CARD) {
                        Log.d(TAG, "Search card fail, unknown card type!");
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_error_04));
                        if (rechargeDialog != null && rechargeDialog.isShowing()) {
                            rechargeDialog.dismiss();
                        }
                        return;
                    }
                    byte[] uid = cardInfoEntity.getRFuid();
                    Log.d(TAG, "csn：" + HexUtil.bytesToHexString(uid));
                    byte rfCardType = cardInfoEntity.getRfCardType();
                    // Type 4 is the value the logs label M1; every other RF type goes through the
                    // processor-card APDU path.
                    if (rfCardType == 4) {
                        Log.d(TAG, "card type :" + rfCardType + " M1 Card");
                        readM1Card(uid);
                    } else {
                        Log.d(TAG, "card type :" + rfCardType + " CPU Card");
                        dealCard(uid);
                    }
                }
            });
        }

        // A failed search closes the tap prompt; when a retry is pending it searches again at once
        // so the operator can present the same card.
        @Override
        public void onError(int errorCode) {
            Log.d("MainActivity", "SEARCH ERROR - " + getErrorDescription(errorCode));
            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.search_card_failed) + "Code: 03");
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
            }
            if (reswipeCardisRechargeSuccess) {
                findCardExistAfterReSwipeCard();
            }
        }

        @Override
        public void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean isExist) {
        }
    };

    /**
     * 设置界面刷新金额数量
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        // Edits the amount one key at a time and re-applies the single-recharge cap after each
        // key. Trace from the placeholder: "." gives "0.", "5" gives "0.5", another "5" gives
        // "0.55", and a further digit is ignored because two decimals are already present. Delete
        // drops the last character, and an empty result shows "0.00".
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
            // 第一表示输入字符串，第二个字符串是截取用的
            // 两个总共同时构成结果。
            String firstLast = "";
            String first = textAmount.getText().toString();
            // The zero placeholder counts as empty, so the first key starts a new number instead
            // of appending to 0.00.
            if (first.equals("" + Constant.CurrencySymbol + "0.00"))
                first = "";
            if (first.startsWith(Constant.CurrencySymbol))
                first = first.substring(Constant.CurrencySymbol.length(), first.length());

            // 索引小于11为数字或小数点，索引11为删除
            if (position < 11) {
                if (!first.contains(".")) {
                    if (first.isEmpty() && ".".equals(valueList.get(position).get("name"))) {

                        // Integer part: a leading "." becomes "0.", a second "0" after a lone zero
                        // is ignored, and a non-zero digit replaces a lone zero, so "0" then "7"
                        // gives "7", not "07".
                        first = "0.";
                    } else if (first.startsWith("0") && "0".equals(valueList.get(position).get("name"))) {
                    } else {
                        if (".".equals(valueList.get(position).get("name"))) {
                            first = first + valueList.get(position).get("name");
                        } else if (first.startsWith("0") && !"0".equals(valueList.get(position).get("name"))) {
                            first = valueList.get(position).get("name");
                        } else {
                            first = first + valueList.get(position).get("name");
                        }
                    }

                } else {
                    // Fraction part: a second "." is ignored and digits stop after two decimals,
                    // which keeps recharge()'s multiply-by-100 exact.
                    if (!".".equals(valueList.get(position).get("name"))) {
                        String[] strArrays = first.split("\\.");
                        // 说明此时是0.0的形式，可以继续输入
                        if (strArrays.length == 1) {
                            first = first + valueList.get(position).get("name");
                        } else if (strArrays.length == 2) {
                            if (strArrays[1].length() < 2) {
                                first = first + valueList.get(position).get("name");
                            }
                        }
                    }
                }
            } else if (position == 11) {
                // Delete removes one character; on an empty string nothing changes and the
                // fallback below restores "0.00".
                if (first.length() > 0) {
                    firstLast = first;
                    first = firstLast.substring(0, firstLast.length() - 1);

                }
            }
            if (first.isEmpty())
                first = "0.00";
            if (first.length() > 0) {
                // The cap is serverParams.rechargeMoneyOnly divided by 100 and compared in yuan; a
                // key that pushes past it is undone by dropping the last character. With a cap of
                // 50000, "500" is kept and typing another "0" is undone back to "500".
                if (Float.parseFloat(first) > serverParams.rechargeMoneyOnly / 100) {
                    first = first.substring(0, first.length() - 1);
                }
            }
            // The symbol goes back on so recharge() and the next key press see the same format.
            if (!first.startsWith(Constant.CurrencySymbol))
                first = Constant.CurrencySymbol + first;

            textAmount.setText(first);
        }
    };

    /**
     * 更新餐补快收模式下的固定收费项数字
     */
    private void updateFixedPrices() {
        // Reloads the fixed amounts saved through SPHelper, called from onResume in fixed-amount
        // mode. When the stored list is empty or differs from mList, the grid is rebuilt and its
        // first entry preselected and copied to textAmount; an empty list restores the placeholder
        // amount. An unchanged list leaves the operator's current choice alone.
        List<String> fixedList = SPHelper.getInstance().getRechargeFixedAmount();
        boolean priceChanged = !(fixedList != null && fixedList.size() > 0 && mList.equals(fixedList));
        if (priceChanged) {
            mList.clear();
            mList.addAll(fixedList);
            lsAdapter.notifyDataSetChanged();
            if (mList.size() > 0) {
                lsAdapter.setSelect(0);
                textAmount.setText(Constant.CurrencySymbol + mList.get(0));
            } else {
                textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
            }
        }
    }


	/**
	 * Signals an aborted M1 load. rechargeMoney catches it on the worker thread and, when the
	 * retry flag is set, shows the retry spinner and starts another search; its message is only
	 * logged.
	 */
	public static class M1RechargeException extends Exception {
		private static final long serialVersionUID = 1L;

		public M1RechargeException(String s) {
			super(s);
		}
	}


	private void checkVersion(){
		RequestVersionListener listener;
		listener = new RequestVersionListener() {

			@Override
			public UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result) {

				return null;
			}

			@Override
			public void onRequestVersionFailure(String message) {

			}

		};

		AllenVersionChecker
				.getInstance()
				.requestVersion()
				.setRequestMethod(HttpRequestMethod.POST)
				.setRequestUrl("")
				.request(listener);
	}

	/**
	 * Fetches the reader, printer and beeper handles synchronously so they are set before any card
	 * search, then powers up and initialises the SDK on the driver's single-thread executor,
	 * reporting success or failure by toast from the UI thread.
	 */
	private void initZ90Device(){
		mDriverManager = CardReader.getInstance().getDriverManager();
		mSys = mDriverManager.getBaseSysDevice();
		mCardReadManager = mDriverManager.getCardReadManager();
		mRfCard = mCardReadManager.getRFCard();
		mPrinter = mDriverManager.getPrinter();
		mBeeper = mDriverManager.getBeeper();

		mDriverManager.getSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					//先检测一遍是否已初始化
					String[] versionInfo = new String[1];
					// A non-zero answer to the firmware query is taken as an unpowered device: it
					// is powered on and given one second before sdkInit runs.
					int checkrand = mSys.getFirmwareVer(versionInfo);
					if (checkrand !=0) {
						checkrand = mSys.sysPowerOn();
						Log.i(TAG, "sysPowerOn: " + checkrand);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					//初始化SDK服务
					int state = mSys.sdkInit();
					if (state == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this,getResources().getString(R.string.z90_init_success));
							}
						});
					}else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this,getResources().getString(R.string.z90_init_error));
							}
						});
					}

				}catch (Exception e){
                    e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyToastUtil.showToast(MainNewActivity.this, "初始化失败");
						}
					});

				}
			}
		});


	}


	/**
	 * Back key outside fixed-amount mode: the first press shows a hint and records the time, and a
	 * second press within 2000 ms starts settle(); presses at 0 and 1500 ms settle, at 0 and 2500
	 * ms the second only shows the hint again. The event is consumed, so back never closes the
	 * screen there; in Api.version 6 the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理按键事件
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (6 != Api.version) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					MyToastUtil.showToast(this, getString(R.string.exit_recharge));
					exitTime = System.currentTimeMillis();
				} else {
					settle();
				}
			}
			if (6 != Api.version)
				return true;
			else
				return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}


    /**
     * 查询服务器参数（充值交易限额）
     */
    private void queryServerParas(){

		// Guard against a second concurrent fetch; a call while the thread runs returns without
		// another loading dialog.
		if (serverParasThread != null  && serverParasThread.isAlive()) {
			Log.d("WelcomeActivity","qianDaoThread is alive");
			return;
		}

		dialog = new LoadingDialog();
		dialog.showLoading(this,getString(R.string.get_parameters));
		dialog.setCancelable(false);

       // The fetch runs on its own thread because runParaFromServer returns its result
       // synchronously from the server. On success the per-operator total limit is stored and the
       // cap label refreshed on the UI thread.
       serverParasThread = new Thread(new Runnable() {
		   @Override
		   public void run() {
			   ComIso8583 iso = new ComIso8583(MainNewActivity.this);
			   try {
				   serverParams = iso.runParaFromServer();
				   Log.d(TAG,"serverParams: "+serverParams.toString());

				   // recharge() reads the total limit from this stored value rather than from
				   // serverParams, keyed by the operator name.
				   ServerParamsManager.saveTotalRechargeMoney(MainNewActivity.this,user_name, serverParams.totalRechargeMoney);

				   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
						   dialog.cancel();
						   resetUI();
					   }
				   });
			   } catch (ComIso8583Exception e) {
				   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
						   if(dialog!=null){
							   dialog.cancel();
						   }
						   MyToastUtil.showToast(MainNewActivity.this, e.getMessage());

						   // Without parameters the limits are unknown, so OK and any cancel both
						   // finish the activity.
						   new AlertDialog.Builder(MainNewActivity.this)
								   .setTitle(R.string.prompt)
								   .setMessage(R.string.failed_to_get_the_necessary_parameters)
								   .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int which) {
										   MainNewActivity.this.finish();
									   }
								   })
								   .setCancelable(false)
								   .setOnCancelListener(new DialogInterface.OnCancelListener()
								   {
									   public void onCancel(DialogInterface arg0)
									   {
										   MainNewActivity.this.finish();
									   }
								   })
								   .show();
					   }
				   });

			   }
		   }
	   });
       serverParasThread.start();

    }


	/**
	 * Shows the single-recharge cap from serverParams.rechargeMoneyOnly; it runs on the UI thread
	 * after the parameters arrive.
	 */
	void resetUI() {
		//充值限额
		limitRechargeMoney.setText(getString(R.string.recharge_limit)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.rechargeMoneyOnly)));

	}

	/**
	 * 充值
	 * @param view
	 */
	public void recharge(View view) {


		// Taps less than 2000 ms after the previous one are dropped. The timestamp is updated
		// before any other check, so even a rejected tap restarts the window.
		if(System.currentTimeMillis() - lastRechargeTimeMillis < 2000){
			return;
		}
		lastRechargeTimeMillis = System.currentTimeMillis();
		// While a receipt is printing isCanPrint is false, and no new load may start until
		// QueryPrintThread or a printer error reopens it.
		if(!isCanPrint){
			return;
		}
		// When ServerParamsManager says this operator must settle, the load is refused; OK and
		// cancel both start settle(). The message shows the server total limit and the local
		// running total.
		if (ServerParamsManager.posIsJieSuan(this,user_name)) {

			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.must_be_settled)+"\n"+getString(R.string.settlement_amount)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))+"\n"+getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(current_total_recharge_money)))
					.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							settle();
						}
					})
					.setCancelable(false)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
							settle();
						}
					})
					.show();
			return;
		}

		//验证金额
		String money = textAmount.getText().toString();
		// Amount parse: the symbol is stripped and the yuan text multiplied by 100 in BigDecimal
		// before truncating to int, so "12.34" becomes exactly 1234 without float rounding; a zero
		// result is refused below.
		if (money.startsWith(Constant.CurrencySymbol)) {
			money = money.substring(Constant.CurrencySymbol.length(), money.length());
		}
		if (money.isEmpty()) {
			MyToastUtil.showToast(this, getString(R.string.amount_is_0_input_again));
			return;
		}
		int iMoney = new BigDecimal(money).multiply(new BigDecimal(Float.toString(100))).intValue();
        Log.d(TAG, "money:" + iMoney);
        if (iMoney == 0) {
            MyToastUtil.showToast(this,getString(R.string.amount_is_0_input_again));
            return;
        }
		rechargeMoney = iMoney;
		// Single-load cap in the same hundredths: with rechargeMoneyOnly 50000, 500.01 (50001) is
		// refused and 500.00 passes.
		if (iMoney > serverParams.rechargeMoneyOnly) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.not_recharge_single_limit)+ MoneyUtil.intToMoneyFormat(serverParams.rechargeMoneyOnly))
					.setCancelable(false)
					.setPositiveButton(R.string.determine, (dialog, which) -> {
						dialog.dismiss();
					})
					.show();
			return;
		}

		// Running-total cap: the total so far plus this load must not exceed the stored total
		// limit. With a limit of 100000 and 95000 already loaded, 5000 passes and 5001 is refused.
		int total = ServerParamsManager.getTotalRechargeMoney(MainNewActivity.this, user_name);
		if ((current_total_recharge_money + rechargeMoney) > total) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.not_recharge_total_limit)+ MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))
					.setCancelable(false)
					.setPositiveButton(R.string.determine, (dialog, which) -> {
						dialog.dismiss();
					})
					.show();
			return;
		}


		//上一笔写卡是否正常
        Log.d(TAG,"recharegeParasThread != null:"+(recharegeParasThread!=null));
        if(recharegeParasThread!= null)
            Log.d(TAG,"recharegeParasThread.isAlive():"+recharegeParasThread.isAlive());

        // Only one transaction worker may exist; a tap while the previous load is still running is
        // refused with a toast.
        if (recharegeParasThread!= null    && recharegeParasThread.isAlive()) {
            MyToastUtil.showToast(this, getString(R.string.wait_is_excute_pre_transation));
            return;
        }

		//打印机不是第一个默认回到默认1
        if(RunParamsManager.printerNum == printerIndex){
            // Copy numbering restarts at 1 when the previous receipt batch ran to its last copy.
            printerIndex = 1;
        }


		// 提示对话框
		rechargeDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.recharge_prompt)
						.setMessage(getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(iMoney))+"\n"+getString(R.string.recharing))
                .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reswipeCardisRechargeSuccess = false;
						mCardReadManager.cancelSearchCard();
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mCardReadManager.cancelSearchCard();
					}
				})
				.setCancelable(false)
						.create();
		// Cancel on this prompt drops any pending retry and stops the search; the prompt cannot be
		// dismissed by touching outside, so the operator must tap a card or cancel.
		rechargeDialog.show();

		// 寻卡
		searchCard();
	}


	/**
	 * Cancels any running search before starting one, so only one search with mListener is active.
	 * After onPause nothing new starts until onResume sets isCanSearCard again.
	 */
	public void searchCard() {
   		mCardReadManager.cancelSearchCard();

		if (isCanSearCard)  {
			mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG, "开始寻卡2");
		}
	}

	private void toast(String string) {
		MyToastUtil.showToast(this, string);
	}

	/**
	 * 处理CPU卡片
	 */
	public void dealCard(byte[] uid){

		//重置卡片状态
		int state = mRfCard.rfReset();
		Log.d(TAG,"重置卡片状态");

		// Only a card that answers the reset with state 0 goes on to rechargeMoney with type 0.
		// Otherwise the tap prompt closes and, if a retry is pending, the search restarts so the
		// card can be presented again.
		if (state == 0) {
			//充值
			rechargeMoney(uid,0);
		}else {
			Log.d(TAG,"重置卡片状态："+state);
			MyToastUtil.showToast(this,getString(R.string.activate_card_failed)+" Code: 06");

			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}
	}


	/**
	 * M1卡充值
	 */
	private void readM1Card(byte[] uid) {
		//充值
		rechargeMoney(uid,1);
	}



	/**
	 * Stops the search and blocks new ones while the screen is hidden; onResume lifts the block
	 * and restarts a search if the tap prompt or a retry is still pending.
	 */
	@Override
	protected void onPause() {
		isCanSearCard = false;
		if (mCardReadManager != null) {
			mCardReadManager.cancelSearchCard();
		}
        super.onPause();
	}


	/**
	 * Closes the card field and hands the running total to RunParamsManager.total_recharge_money
	 * before teardown.
	 */
	@Override
	protected void onDestroy() {
		if (mCardReadManager != null) {
			mCardReadManager.closeCard();
		}
		RunParamsManager.total_recharge_money = current_total_recharge_money;
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * Shared entry for both card kinds. It refuses while a worker is alive or when no amount was
	 * set, swaps the tap prompt for the transaction spinner, then runs rechare_2 (type 0) or
	 * recharge_M1 (type 1) on a new recharegeParasThread. Only RequestException and
	 * M1RechargeException are caught; on either, a pending retry restarts the card search.
	 */
	private void rechargeMoney(final byte[] csn,final int type) {
		Log.d(TAG,"rechargeMoney 1");
		if (recharegeParasThread!=null && recharegeParasThread.isAlive()) {
			Log.d(TAG,"recharegeParasThread is alive");
			MyToastUtil.showToast(this, getString(R.string.please_wait));
			return;
		}
		Log.d(TAG,"rechargeMoney 2");
		// A zero amount means recharge() has not accepted one yet, so the tap is rejected without
		// touching the card.
		if(rechargeMoney==0){
			MyToastUtil.showToast(this, getString(R.string.recharge_00));
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			return;
		}
		Log.d(TAG,"rechargeMoney 3");

		if(rechargeDialog!=null && rechargeDialog.isShowing()){
			rechargeDialog.dismiss();
		}
		if(progressDialog!=null){
			progressDialog.setMessage(getString(R.string.transcationing));
			progressDialog.setCancelable(false);
			if (mContext != null)
				progressDialog.show();
		}
		Log.d(TAG,"rechargeMoney 4");
		recharegeParasThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"rechargeMoney 6");
				// Type 0 comes from dealCard (processor cards), type 1 from readM1Card.
				if (type==0){
					try {
						// Only the reader SDK's RequestException is caught here; on it, a pending
						// retry searches again for the card.
						rechare_2(csn);
					} catch (RequestException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error));
							}
						});
						if (reswipeCardisRechargeSuccess) {
							findCardExistAfterReSwipeCard();
						}
					}
				}else {
					try {
						recharge_M1(csn);

					} catch (M1RechargeException e) {
						Log.d(TAG,"M1RechargeException "+e.getMessage());
						if (reswipeCardisRechargeSuccess) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progressReChargeDialog!=null && progressReChargeDialog.isShowing()){
										progressReChargeDialog.dismiss();
									}
									if(progressReChargeDialog!=null)
										progressReChargeDialog.show();
								}
							});
							findCardExistAfterReSwipeCard();
						}
					}
				}
			}
		});
		Log.d(TAG,"rechargeMoney 5");
		recharegeParasThread.start();
	}

	/**
	 * Closes the transaction spinner and shows tips, or the generic recharge error when tips is
	 * null or empty. It can be called from the worker because the UI work is posted with
	 * runOnUiThread.
	 */
	void cancelRecharge_M1(final String tips) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (tips != null && tips.length() > 0)
					MyToastUtil.showToast(MainNewActivity.this, tips);
				else
					MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error_title));
			}
		});
	}

    /**
     * Performs one M1 load on the worker. It checks the card with key A (status, expiry, card
     * code, number, balance ceiling), asks for MAC2 unless a retry kept one, derives key B for
     * sectors 0, 1, 2, 3 and 6 from MAC2, reads eighteen blocks, rewrites balance, counters and
     * history, writes them back, rereads block 9 and confirms. A retry tap of the same card goes
     * to reRecharge_M1 instead. readM1Card(sector, index) names block sector×4+index, so (2, 1) is
     * block 9.
     */
    private void recharge_M1(byte[] SAMSCard_no) throws M1RechargeException {
        //M1卡读卡失败标记
        isM1Error = false;
        // Cleared with isM1Error above; cardMoney holds the four-byte operator field written later
        // into block 8, not a money value.
        byte[] cardMoney = new byte[4];//操作员账号字节
        try {
            //充值用户名
            String userName = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (userName.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                        finish();
                    }
                });

                throw new M1RechargeException("error");
            }
            // Operator field for block 8: the first three bytes of the user name plus a zero byte,
            // so "abc" gives 'a', 'b', 'c', 0. A name under three bytes throws inside this try and
            // ends the load.
            byte[] mUserNameByte = userName.getBytes();
            byte[] mUserNameByteTemp = new byte[4];
            System.arraycopy(mUserNameByte, 0, mUserNameByteTemp, 0, 3);
            System.arraycopy(new byte[]{0}, 0, mUserNameByteTemp, 3, 1);
            System.arraycopy(mUserNameByteTemp, 0, cardMoney, 0, 4);

            // managerID receives the same three bytes in place; its length stays that of the name
            // read in onCreate.
            System.arraycopy(mUserNameByte, 0, managerID, 0, 3);

        } catch (Exception e) {
            e.printStackTrace();
            throw new M1RechargeException("error");
        }

        // Without the consume key from RunParamsManager no sector key can be derived, so the load
        // stops before touching the card further.
        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new M1RechargeException("error");
        }
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new M1RechargeException("error");
        }
        // Key A for the first reads is the four uid bytes followed by the first two again: uid 11
        // 22 33 44 gives 11 22 33 44 11 22. reRecharge_M1 builds the same key.
        byte[] KeyA = new byte[6];
        System.arraycopy(SAMSCard_no, 0, KeyA, 0, 4);
        System.arraycopy(SAMSCard_no, 0, KeyA, 4, 2);

        try {
            // Blocks 4 and 5 (sector 1, indexes 0 and 1) read with that key A; all-zero data in
            // either is rejected as an invalid card.
            byte[] info = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(KeyA), (byte) 0);
            byte[] m1_Psam_no = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(KeyA), (byte) 0);

            Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(info));
            Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(m1_Psam_no));
            if (BytesUtil.isZero(info) || BytesUtil.isZero(m1_Psam_no)) {
                cancelRecharge_M1(getString(R.string.invalid_card));
                throw new M1RechargeException("error");
            }

            //状态（2=启用，1、4=未启用，其它=停用）
            byte[] lock_status = new byte[2];
            // Only the first of the two status bytes at block 4 offset 11 is judged; value 3 and
            // any unknown value both end as a disabled card.
            System.arraycopy(info, 11, lock_status, 0, 2);

            if (lock_status[0] == 2) {
                //启用
            } else if (lock_status[0] == 1 || lock_status[0] == 4) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new M1RechargeException("error");
            } else if (lock_status[0] == 3) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("error");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("error");
            }
            byte[] m1CardValidityDate = new byte[4];
            // Expiry sits at block 5 bytes 4 to 7 and is read as hex digits. Both sides are
            // eight-digit year-month-day strings, so string order is date order, and a card
            // expiring today still passes.
            System.arraycopy(m1_Psam_no, 4, m1CardValidityDate, 0, 4);
            Log.d(TAG, "读取卡片有效日期:" + StringUtils.convertBytesToHex(m1CardValidityDate));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String s = dateFormat.format(new Date());
            String validityDateStamp = HexUtil.bytesToHexString(m1CardValidityDate);
            if (s.compareTo(validityDateStamp) > 0) {
                cancelRecharge_M1(getString(R.string.card_expired));
                throw new M1RechargeException("" + validityDateStamp);
            }
        } catch (M1CardUtils.M1OperationException e) {
            // A failed read at this stage is reported as a blank card and ends the load without
            // touching the serial counter.
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.blank_card));
            throw new M1RechargeException("error");
        }

        //执行到此处，说明卡已启用且在有效期内

        if (reswipeCardisRechargeSuccess) {
            // On a retry the normal spinner gives way to the retry spinner that rechargeMoney
            // showed after the previous failure.
            Log.d(TAG, "progressDialog.isShowing():" + progressDialog.isShowing());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // Merchant credit check before anything is written: with 5000 left and a 6000 load the
        // difference is negative and the load is refused. rechargeSuccess lowers merchAbleMoney
        // after each load.
        Log.d(TAG, "serverParams.merchAbleMoney:" + serverParams.merchAbleMoney);
        //判断可用金额
        if (serverParams.merchAbleMoney - rechargeMoney < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(MainNewActivity.this)
                            .setTitle(R.string.recharge_error_title)
                            .setMessage(getString(R.string.current_available_not_enough) + "" + getString(R.string.current_available)
                                    + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.merchAbleMoney)))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            throw new M1RechargeException("error");
        }
        M1_CARD_PUBLIC_APP_INFO M1CardInfo = new M1_CARD_PUBLIC_APP_INFO();
        //M1扇区和块10进制
        int fDecimalism = 3;
        // The (3, 0) verification is the one reRecharge_M1 logs as partition 0; blocks 1 and 2 are
        // read after it.
        int bDecimalism = 0;
        byte[] fourFPassWord = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        //校验扇区3的密钥
        int readBuff1 = mRfCard.m1VerifyKey((byte) fDecimalism, (byte) bDecimalism, fourFPassWord);

        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        byte[] block1Code_4 = new byte[4];
        byte[] buff = new byte[16];
        int readBuffSPCode = mRfCard.m1ReadBlock((byte) 0x01, buff);
        if (0 != readBuffSPCode) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(buff, 8, block1Code_4, 0, 4);
        BytesUtil.bcd2Str(block1Code_4).getBytes();

        //读取块2
        buff = new byte[16];
        byte[] cardCode_8 = new byte[8];
        // Block 2 holds the card code in bytes 0 to 7 and the industry code in bytes 8 to 15. The
        // hex card code must contain RunParamsManager.cardCode, otherwise the card is rejected as
        // illegal.
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x02, buff);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(buff, 0, cardCode_8, 0, 8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardCode_8));
        //卡代码不匹配则为非法卡
        if (!StringUtils.convertBytesToHex(cardCode_8).contains(RunParamsManager.cardCode)) {
            cancelRecharge_M1(getString(R.string.illegal_card));
            throw new M1RechargeException("error");
        }
        byte[] industryCode_8 = new byte[8];
        System.arraycopy(buff, 8, industryCode_8, 0, 8);
        Log.d(TAG, "读取行业代码:" + StringUtils.convertBytesToHex(industryCode_8));
        // The industry code is turned into text with bcd2Str and sent as bytes with the MAC2
        // request.
        byte[] jsonCode = BytesUtil.bcd2Str(industryCode_8).getBytes();

        // Key A again for (7, 0), the check reRecharge_M1 logs as partition 1, before block 4 is
        // read.
        readBuff1 = mRfCard.m1VerifyKey((byte) 7, (byte) 0, KeyA);
        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        //读取块4：卡号及卡类型
        byte[] SPCode_8 = new byte[8];
        byte[] cardBuff = new byte[16];
        // Block 4: bytes 0 to 7 are the card number, kept as hex in recharge_card_no and as
        // bcd2Str text for MAC2; bytes 12 and 13 hold the card type.
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x04, cardBuff);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }
        System.arraycopy(cardBuff, 0, SPCode_8, 0, 8);
        recharge_card_no = StringUtils.convertBytesToHex(SPCode_8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_8));
        byte[] cardNoBytes = BytesUtil.bcd2Str(SPCode_8).getBytes();
        byte[] four12 = new byte[2];
        System.arraycopy(cardBuff, 12, four12, 0, 2);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(four12));

        // Initial type name for records and receipts; a non-empty type returned with MAC2 later
        // replaces it.
        if (AppUtil.isVersionGeneral()) {
            if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.disable_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card_bhutan);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.driver_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        } else {

            if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.counting_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card);
            } else if (Arrays.equals(four12, new byte[]{})) {
                mCardType = getResources().getString(R.string.staff_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }

        }

        // Key A for (3, 0) again, because block 1 is read once more after the sector 1
        // verification.
        readBuff1 = mRfCard.m1VerifyKey((byte) fDecimalism, (byte) bDecimalism, fourFPassWord);

        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }

        byte[] big14_4_s = new byte[2];
        // The last two card-number bytes (offsets 6 and 7) feed every sector key derivation below
        // and in reRecharge_M1.
        System.arraycopy(SPCode_8, 6, big14_4_s, 0, 2);
        byte[] SPCode_4 = new byte[4];//卡内代码
        byte[] SPCode_info = new byte[4];//卡内信息
        byte[] bufferDate = new byte[16];
        readBuff1 = mRfCard.m1ReadBlock((byte) 0x01, bufferDate);
        if (0 != readBuff1) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");
        }

        // Block 1's first word is what reRecharge_M1 calls the key A certification code and its
        // second word the key B code; only their first bytes are used, in the key A and key B
        // derivations.
        System.arraycopy(bufferDate, 0, SPCode_4, 0, 4);//卡内代码
        System.arraycopy(bufferDate, 4, SPCode_info, 0, 4);//卡内信息
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_4));
        Log.d(TAG, "" + StringUtils.convertBytesToHex(SPCode_info));

        byte[] four01 = new byte[1];
        System.arraycopy(SPCode_4, 0, four01, 0, 1);
        // Sector 2 key A comes from the consume key, uid, card-number tail, first byte of block 1
        // and sector number 2; only its first six bytes are used. No serial has been taken yet, so
        // this exit needs no counter rollback.
        byte[] read_key_a_t = new byte[6];
        //计算扇区2的密钥A
        byte[] read_IC_sector = ConsumeKey.getM1SensorKeyA(mConsumeKey, SAMSCard_no, big14_4_s, four01, new byte[]{0x02});
        if (read_IC_sector == null) {
            Log.d(TAG, "");
            dismissDialog();
            throw new M1RechargeException("error");
        }
        System.arraycopy(read_IC_sector, 0, read_key_a_t, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_a_t));

        byte[] ballData = new byte[4];
        byte[] ballDataP = new byte[4];


        byte[] ballDataReadBlock8 = null;
        byte[] ballDataReadBlock9 = null;
        byte[] six2s0s;
        try {
            // Blocks 8 and 9 with the derived key A: block 8 supplies the counter and totals,
            // block 9 the balance; all-zero data in either stops the load.
            ballDataReadBlock8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(read_key_a_t), (byte) 0);
            Log.d("block 8", HexUtil.bytesToHexString(ballDataReadBlock8));
            ballDataReadBlock9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_a_t), (byte) 0);
            Log.d("block 9", HexUtil.bytesToHexString(ballDataReadBlock9));
            if (BytesUtil.isZero(ballDataReadBlock8) || BytesUtil.isZero(ballDataReadBlock9)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new M1RechargeException("error");
            }

            //充值次数+1
            byte[] six2s0 = new byte[2];
            // Card recharge counter at block 8 offsets 10 and 11, two bytes big-endian, plus one;
            // a counter of 42 becomes 43 and goes into the MAC2 data.
            System.arraycopy(ballDataReadBlock8, 10, six2s0, 0, 2);
            six2s0s = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(six2s0) + 1);
            Log.d(TAG, "" + BytesUtil.twoBytesOfBigEndianToInt(six2s0));

            // Block 8 bytes 2 to 5 hold the total loaded so far, and block 9 bytes 0 to 3 the
            // balance, both read as little-endian.
            System.arraycopy(ballDataReadBlock8, 2, ballData, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballData));

            System.arraycopy(ballDataReadBlock9, 0, ballDataP, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballDataP));

            // Card ceiling: with balance 9500, a 1000 load and cardMaxBalance 10000, the sum 10500
            // exceeds the ceiling and the load is refused before MAC2 is requested.
            if (BytesUtil.fourBytesOfLittleEndianToInt(ballDataP) + rechargeMoney > serverParams.cardMaxBalance) {
                dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String mCardMaxBalance = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(mCardMaxBalance)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                throw new M1RechargeException("error");
            }

        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new M1RechargeException("error");

        }
        // Identity for a retry: the serial from the last parsed card data when it is non-zero,
        // otherwise the card number saved before the last MAC2 request.
        String cardNo_temp = "";
        if (appInfoM1 != null && !BytesUtil.isZero(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))) {
            cardNo_temp = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        } else if (recharge_card_no_temp != null && recharge_card_no_temp.length() > 0) {
            cardNo_temp = recharge_card_no_temp;
        }
        // Retry of the same card: the serial is raised here and reRecharge_M1 lowers it again on
        // most of its failures. After a successful retry an M1RechargeException is still thrown to
        // end the worker, but the flag is already cleared, so rechargeMoney does nothing further.
        if (reswipeCardisRechargeSuccess) {
            //确认重刷的卡和充值时的卡是同一张卡
            if (cardNo_temp.length() > 0 && cardNo_temp.equals(recharge_card_no)) {
                Log.e(TAG, "" + cardNo_temp);
                RunParamsManager.count = RunParamsManager.count + 1;
                Log.e(TAG, "" + RunParamsManager.count);
                try {
                    reRecharge_M1(SAMSCard_no);
                    runOnUiThread(()->{
                        if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                            progressReChargeDialog.dismiss();
                        }
                    });


                } catch (M1RechargeException e) {
                    e.printStackTrace();
                    throw new M1RechargeException(e.toString());
                }
                throw new M1RechargeException("error");
            } else {
                // A different card keeps the retry flag set, so rechargeMoney shows the retry
                // spinner and waits for the right card.
                cancelRecharge_M1(getString(R.string.not_the_same_card));
                throw new M1RechargeException("");
            }
        } else
            Log.e(TAG, "" + cardNo_temp);
        //校验扇区7的密钥A

        readBuff1 = mRfCard.m1VerifyKey((byte) 7, (byte) 0, KeyA);
        // Sector 1 key A again before building the MAC2 data; failing here ends the load without
        // touching the counter.
        if (0 != readBuff1) {
            Log.d(TAG, "" + "");
            dismissDialog();
            throw new M1RechargeException("error");
        }
        byte[] ballData2 = new byte[4];
        byte[] ballData2P = new byte[4];
        // ballData2P is the block 9 balance with its four bytes reversed, turning the
        // little-endian card value into big-endian order for the MAC2 data.
        System.arraycopy(ballDataReadBlock9, 0, ballData2, 0, 4);

        System.arraycopy(ballData2, 3, ballData2P, 0, 1);//电子钱包余额
        System.arraycopy(ballData2, 2, ballData2P, 1, 1);//电子钱包余额
        System.arraycopy(ballData2, 1, ballData2P, 2, 1);//电子钱包余额
        System.arraycopy(ballData2, 0, ballData2P, 3, 1);//电子钱包余额

        // The balance before this load, kept for the receipt and the recharge record.
        recharge_old_balance = BytesUtil.fourBytesOfLittleEndianToInt(ballData2);
        Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(ballData2));

        //充值金额
        byte[] rechargeMoneyByte = new byte[4];
        // The amount as four big-endian bytes for the MAC2 data.
        byte[] rechargeMoneyByteTemp = BytesUtil.intToFourBytesOfBigEndian(rechargeMoney);
        System.arraycopy(rechargeMoneyByteTemp, 0, rechargeMoneyByte, 0, 4);

        Log.d(TAG, "" + BytesUtil.fourBytesOfBigEndianToInt(rechargeMoneyByteTemp));


        //终端机编号
        byte[] recharge_POS = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        // pasm_no is rebuilt from the current terminal number before being sent with MAC2.
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);

        byte[] RechargeUtilCode = new byte[8];
        // Only the first four of the eight bytes are filled, from block 8 bytes 12 to 15 (the
        // operator field); the rest stay zero.
        System.arraycopy(ballDataReadBlock8, 12, RechargeUtilCode, 0, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(RechargeUtilCode));

        //充值日期和时间
        rechargeDate = new Date();
        // The load time is fixed once and cloned, so a retry writes the same time into block 6 and
        // the history entry and reports it in the confirmation.
        rechargeDateTemp = (Date) rechargeDate.clone();
        // The fourteen date-time digits are decoded from hex into seven bytes for the MAC2 data.
        byte[] date_Time = new byte[7];
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String dataSuccess = format.format(rechargeDate);
        byte[] dataSuccessBytes = HexUtil.hexStringToBytes(dataSuccess);
        System.arraycopy(dataSuccessBytes, 0, date_Time, 0, 7);
        // The serial for this load is taken here; most failure exits after this point lower it
        // again before giving up.
        RunParamsManager.count = RunParamsManager.count + 1;

        // The auto-choose flag goes as 0x01 and the repeat flag as a zero byte into the MAC2
        // request.
        byte[] auto_choose_flag = new byte[1];
        byte[] recharge_repeat_flag_byte = new byte[]{0x01};
        System.arraycopy(recharge_repeat_flag_byte, 0, auto_choose_flag, 0, 1);

        byte[] recharge_repeat_flag = new byte[1];
        // Remembered so a retry can match the card even when appInfoM1 holds no serial.
        this.recharge_card_no_temp = StringUtils.convertBytesToHex(SPCode_8);

        byte[] macII = null;
        Log.e("", "" + RunParamsManager.count);
        // MAC2 is requested for a fresh load or when none was kept; a retry that reaches here with
        // a kept mac2 reuses it.
        if (!reswipeCardisRechargeSuccess || mac2 == null) {
            ComIso8583 iso = new ComIso8583(this);
            // Serial, batch number and amount are encoded by BcdUtil.intToBcd into four, three and
            // four bytes.
            byte[] mMerchantCount = BcdUtil.intToBcd(RunParamsManager.count, 4);
            byte[] keyCenterCountBCD = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
            byte[] amountBCD = BcdUtil.intToBcd(rechargeMoney, 4);
            macII = Field48Util.getMac2(cardNoBytes, mMerchantCount, managerID, keyCenterCountBCD,
                    jsonCode,
                    amountBCD, CardUtils.getInstance().GET_FOR_9F28_M1(cardCode_8, industryCode_8, SPCode_8, four12, SPCode_info, six2s0s, ballData, ballData2P, rechargeMoneyByte, recharge_POS, RechargeUtilCode, date_Time, auto_choose_flag),
                    four12, pasm_no, SAMSCard_no, auto_choose_flag, recharge_repeat_flag);
            try {
                // The second argument is 1 for M1 loads; the processor path passes 0.
                mac2 = iso.getMac2(macII, 1);
            } catch (final ComIso8583Exception e) {
                // A refused MAC2 gives back the serial before the error is reported.
                RunParamsManager.count = RunParamsManager.count - 1;
                e.printStackTrace();
                // FIELD_39_9A ends the session through a dialog that returns to WelcomeActivity;
                // FIELD_34_31 is reported as a lost card; other errors show the server message.
                if (e.getErrorEvent().equals("FIELD_39_9A")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(R.string.operator_error)
                                    .setCancelable(false)
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    })
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    })
                                    .show();
                        }
                    });

                    throw new M1RechargeException("error");
                } else if (e.getErrorEvent().equals("FIELD_34_31")) {
                    //挂失卡
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.loss_of_card));
                        }
                    });
                    throw new M1RechargeException("error");
                } else {
                    cancelRecharge_M1(e.getMessage());
                    throw new M1RechargeException("error");
                }
            }
        }
        String tempCardType = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (tempCardType.length() > 0) {
            mCardType = tempCardType;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        // The local mac2 shadows the field; these bytes are the first input to every key B below.
        byte[] mac2 = this.mac2.mac2;

        byte[] four00 = new byte[1];
        System.arraycopy(SPCode_info, 0, four00, 0, 1);
        StringUtils.convertHexToBytes("");
        // Each key B takes the MAC2 bytes, uid, card-number tail, the first byte of block 1's
        // second word and the sector number; only the first six result bytes are used.
        byte[] read_key_b = new byte[6];
        //扇区0的密钥B
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x00});
        System.arraycopy(read_IC_sector, 0, read_key_b, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b));

        //扇区1的密钥B
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x01});
        byte[] read_key_b1 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b1, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b1));

        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x02});
        byte[] read_key_b2 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b2, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b2));


        //扇区3的密钥B（扇区3~5共用）
        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x03});
        byte[] read_key_b3 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b3, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b3));

        read_IC_sector = ConsumeKey.getM1SensorKeyB(mac2, SAMSCard_no, big14_4_s, four00, new byte[]{0x06});
        byte[] read_key_b6 = new byte[6];
        System.arraycopy(read_IC_sector, 0, read_key_b6, 0, 6);
        Log.d(TAG, "" + HexUtil.bytesToHexString(read_key_b6));


        // Reads eighteen blocks with key B (mode 1): sectors 0 to 2 for card data, balance and
        // counters, sectors 3 to 5 for the nine history slots, and sector 6 for the slot pointer
        // and its copy.
        byte[] readBuff2_2 = null;
        byte[] readBuff2_4 = null;
        byte[] readBuff2_6 = null;
        byte[] readBuff2_9 = null;
        byte[] readBuff2_10 = null;
        byte[] readBuff2_11 = null;

        byte[] readBuff3_0 = null;
        byte[] readBuff3_1 = null;
        byte[] readBuff3_2 = null;
        byte[] readBuff3_4 = null;
        byte[] readBuff3_5 = null;
        byte[] readBuff3_6 = null;
        byte[] readBuff3_8 = null;
        byte[] readBuff3_9 = null;
        byte[] readBuff3_10 = null;
        byte[] readBuff2_12 = null;
        byte[] readBuff2_8 = null;
        byte[] readBuff2_5 = null;
        try {
            readBuff2_2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(read_key_b), (byte) 1);
            Log.d("block 2", HexUtil.bytesToHexString(readBuff2_2));

            readBuff2_4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 4", HexUtil.bytesToHexString(readBuff2_4));
            readBuff2_5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 5", HexUtil.bytesToHexString(readBuff2_5));
            readBuff2_6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1);
            Log.d("block 6", HexUtil.bytesToHexString(readBuff2_6));
            readBuff2_8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 8", HexUtil.bytesToHexString(readBuff2_8));
            readBuff2_9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 9", HexUtil.bytesToHexString(readBuff2_9));

            readBuff2_10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
            Log.d("block 10", HexUtil.bytesToHexString(readBuff2_10));


            readBuff3_0 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 12", HexUtil.bytesToHexString(readBuff3_0));

            readBuff3_1 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 13", HexUtil.bytesToHexString(readBuff3_1));
            readBuff3_2 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 14", HexUtil.bytesToHexString(readBuff3_2));

            readBuff3_4 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 16", HexUtil.bytesToHexString(readBuff3_4));
            readBuff3_5 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 17", HexUtil.bytesToHexString(readBuff3_5));
            readBuff3_6 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 18", HexUtil.bytesToHexString(readBuff3_6));

            readBuff3_8 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 20", HexUtil.bytesToHexString(readBuff3_8));

            readBuff3_9 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 21", HexUtil.bytesToHexString(readBuff3_9));

            readBuff3_10 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1);
            Log.d("block 22", HexUtil.bytesToHexString(readBuff3_10));

            readBuff2_11 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1);
            Log.d("block 24", HexUtil.bytesToHexString(readBuff2_11));

            readBuff2_12 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1);
            Log.d("block 25", HexUtil.bytesToHexString(readBuff2_12));
            // Eight of the blocks must be non-zero; block 6 and the history blocks may be blank. A
            // failure rolls back the serial and sets the retry flag, so the next tap goes through
            // the retry branch with the kept MAC2.
            if (BytesUtil.isZero(readBuff2_2) || BytesUtil.isZero(readBuff2_4)
                    || BytesUtil.isZero(readBuff2_5) || BytesUtil.isZero(readBuff2_8)
                    || BytesUtil.isZero(readBuff2_9) || BytesUtil.isZero(readBuff2_10)
                    || BytesUtil.isZero(readBuff2_11) || BytesUtil.isZero(readBuff2_12)) {
                RunParamsManager.count = RunParamsManager.count - 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException("");
            }

        } catch (M1CardUtils.M1OperationException e) {
            // A read error also sets isM1Error, which the retry spinner's cancel button uses to
            // restore the serial.
            RunParamsManager.count = RunParamsManager.count - 1;
            isM1Error = true;
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            reswipeCardisRechargeSuccess = true;
            throw new M1RechargeException(e.toString());
        }


        // The copies below save the pre-write images, all sized like block 2, so a retry can
        // rebuild the write without rereading the card.
        Log.e("", "");
        //备份读取的区块数据
        blockData2Temp = new byte[readBuff2_2.length];


        blockData4Temp = new byte[readBuff2_2.length];
        blockData5Temp = new byte[readBuff2_2.length];
        blockData6Temp = new byte[readBuff2_2.length];

        blockData8Temp = new byte[readBuff2_2.length];
        blockData9Temp = new byte[readBuff2_2.length];
        blockData10Temp = new byte[readBuff2_2.length];

        blockData12Temp = new byte[readBuff2_2.length];
        blockData13Temp = new byte[readBuff2_2.length];
        blockData14Temp = new byte[readBuff2_2.length];

        blockData16Temp = new byte[readBuff2_2.length];
        blockData17Temp = new byte[readBuff2_2.length];
        blockData18Temp = new byte[readBuff2_2.length];

        blockData20Temp = new byte[readBuff2_2.length];
        blockData21Temp = new byte[readBuff2_2.length];
        blockData22Temp = new byte[readBuff2_2.length];

        blockData24Temp = new byte[readBuff2_2.length];
        blockData25Temp = new byte[readBuff2_2.length];
        System.arraycopy(readBuff2_2, 0, blockData2Temp, 0, readBuff2_2.length);


        System.arraycopy(readBuff2_4, 0, blockData4Temp, 0, readBuff2_4.length);

        System.arraycopy(readBuff2_5, 0, blockData5Temp, 0, readBuff2_5.length);

        System.arraycopy(readBuff2_6, 0, blockData6Temp, 0, readBuff2_6.length);

        System.arraycopy(readBuff2_8, 0, blockData8Temp, 0, readBuff2_8.length);

        System.arraycopy(readBuff2_9, 0, blockData9Temp, 0, readBuff2_9.length);

        System.arraycopy(readBuff2_10, 0, blockData10Temp, 0, readBuff2_10.length);

        System.arraycopy(readBuff3_0, 0, blockData12Temp, 0, readBuff3_0.length);

        System.arraycopy(readBuff3_1, 0, blockData13Temp, 0, readBuff3_1.length);

        System.arraycopy(readBuff3_2, 0, blockData14Temp, 0, readBuff3_2.length);

        System.arraycopy(readBuff3_4, 0, blockData16Temp, 0, readBuff3_4.length);

        System.arraycopy(readBuff3_5, 0, blockData17Temp, 0, readBuff3_5.length);

        System.arraycopy(readBuff3_6, 0, blockData18Temp, 0, readBuff3_6.length);

        System.arraycopy(readBuff3_8, 0, blockData20Temp, 0, readBuff3_8.length);

        System.arraycopy(readBuff3_9, 0, blockData21Temp, 0, readBuff3_9.length);

        System.arraycopy(readBuff3_10, 0, blockData22Temp, 0, readBuff3_10.length);

        System.arraycopy(readBuff2_11, 0, blockData24Temp, 0, readBuff2_11.length);

        System.arraycopy(readBuff2_12, 0, blockData25Temp, 0, readBuff2_12.length);


        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
        // Concatenation order is 2, 4, 5, 6, 8, 9, 10, 24, 25, then 12 to 22.
        // M1_CARD_PUBLIC_APP_INFO.putData parses by position, and reRecharge_M1 builds its image
        // in the same order.
        byte[] data =
                BytesUtil.concatArrays(readBuff2_2, readBuff2_4, readBuff2_5, readBuff2_6, readBuff2_8,
                        readBuff2_9, readBuff2_10, readBuff2_11, readBuff2_12, readBuff3_0, readBuff3_1, readBuff3_2,
                        readBuff3_4, readBuff3_5, readBuff3_6, readBuff3_8, readBuff3_9, readBuff3_10);
        appInfoM1.putData(data);
        appInfoM1Temp.putData(data);
        //保存卡数据到本地
        String dataStrbt = HexUtil.bytesToHexString(data);
        // The pre-write image is saved under the card number plus "00"; the written image goes
        // under the same number plus "01".
        SharedPreferencesUtil.saveData(MainNewActivity.this, StringUtils.convertBytesToHex(SPCode_8) + "00", dataStrbt);

        // The load proceeds if either the main or the backup wallet area passes validWalletMoney;
        // both calls read appInfoM1, which holds both areas.
        boolean isValiduiateBlockData =
                validWalletMoney(appInfoM1, false);
        boolean isValiduiateBlockDataTemp =
                validWalletMoney(appInfoM1, true);
        // Both areas invalid: the serial is rolled back and the method returns instead of
        // throwing, so no search restarts here, yet the set flag routes the next tap into the
        // retry branch.
        if (!isValiduiateBlockData && !isValiduiateBlockDataTemp) {
            //流水号回退
            RunParamsManager.count = RunParamsManager.count - 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_error));
                }
            });
            reswipeCardisRechargeSuccess = true;
            return;
        }

        if (!Arrays.equals(readBuff2_9, readBuff2_10)) {
            int money = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyBackup = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        // Next history slot from logCount: below 9 it advances by one, otherwise it wraps to 1, so
        // a log count of 3 writes slot 4 and 9 writes slot 1. Slots 1 to 9 map to blocks 12 to 14,
        // 16 to 18 and 20 to 22.
        byte fourBytes = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "" + fourBytes);
        //        记录序号
        int TAC_count;
        if (fourBytes < 9) {
            TAC_count = fourBytes + 1;
        } else {
            TAC_count = 0x01;
        }
        Log.d(TAG, "" + TAC_count);

        //        修改扇区块5：写入终端机编号
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_5));
        byte[] terminal_no = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        // Block 5 bytes 12 to 15 take the terminal number, which must decode to at least four
        // bytes.
        writeBytes(readBuff2_5, terminal_no, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_5));

        //        修改扇区块6：充值时间
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_6));
        // Block 6 records this load: bytes 0 to 5 the yyMMddHHmmss time, 6 to 8 the newMoney
        // value, 9 to 11 the amount and 12 to 14 their sum, each three bytes little-endian. With
        // newMoney 2000 and a 500 load, 2000, 500 and 2500 are written.
        String dateStr = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(rechargeDate);
        writeBytes(readBuff2_6, HexUtil.hexStringToBytes(dateStr), 0, 6);
        //        修改扇区块6：钱包余额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney))), 6, 3);
        //        修改扇区块6：充值金额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(rechargeMoney), 9, 3);
        //        修改扇区块6：充值后金额
        writeBytes(readBuff2_6, BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)) + rechargeMoney), 12, 3);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_6));


        //        修改扇区块8
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_8));

        // Block 8's total loaded (bytes 2 to 5) grows by the amount; 30000 stored and a 500 load
        // give 30500.
        byte[] tranCode2 = StructUtil.Unsigned8ToBytes(appInfoM1.totalRecharge);

        int total_recharge_int = BytesUtil.fourBytesOfLittleEndianToInt(tranCode2);

        //累计充值金额
        writeBytes(readBuff2_8,
                BytesUtil.intToFourBytesOfLittleEndian(total_recharge_int + rechargeMoney), 2, 4);

        //        充值次数+1
        tranCode2 = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeCount);
        int count2_single;
        byte[] count2_double;
        // The counter written to the card comes from the parsed data, and cardRechargeCount_int
        // keeps it for the record and the confirmation.
        count2_single = BytesUtil.twoBytesOfBigEndianToInt(tranCode2) + 1;
        count2_double = BytesUtil.intToTwoBytesOfBigEndian(count2_single);
        writeBytes(readBuff2_8, count2_double, 10, 2);

        cardRechargeCount_int = count2_single;


//        操作人员账号 4字节
        user_name = (String) SharedPreferencesUtil.obtainData(MainNewActivity.this, "user_name", "");
        // A missing user name ends the load by returning, with the retry flag set.
        if (user_name.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                    finish();
                }
            });
            reswipeCardisRechargeSuccess = true;
            return;
        }
        // Operator field into block 8 bytes 12 to 15.
        writeBytes(readBuff2_8, cardMoney, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_8));


        //              扇区块9
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_9));

        // Block 9 becomes balance, bitwise complement, balance; with 2000 stored and 500 loaded it
        // holds 2500, ~2500 (-2501) and 2500, which compareMoney accepts on the next read.
        int temp_all_Money = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money)) + rechargeMoney;

        //        修改扇区块9电子钱包余额信息：余额、余额取反、余额
        byte[] moneyTempBCDByte = BytesUtil.intToFourBytesOfLittleEndian(temp_all_Money);
        writeBytes(readBuff2_9, moneyTempBCDByte, 0, 4);
        byte[] moneyTempByte = BytesUtil.intToFourBytesOfLittleEndian(~temp_all_Money);
        writeBytes(readBuff2_9, moneyTempByte, 4, 4);

        boolean result = compareMoney(moneyTempBCDByte, moneyTempByte);
        writeBytes(readBuff2_9, moneyTempBCDByte, 8, 4);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_9));


        //        扇区块10为块9的备份
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_10));
        // Block 10 is a full copy of block 9, the backup wallet area.
        writeBytes(readBuff2_10, readBuff2_9, 0, 16);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_10));


        //        充值记录：月日时分、原余额、充值金额、标识、终端机编号
        byte[] block13_data = new byte[16];
        // History entry: bytes 0 to 3 month, day, hour and minute from the time string, 4 to 7 the
        // newMoney value, 8 to 10 the low three bytes of the amount, byte 11 set to 1, and 12 to
        // 15 the terminal number.
        System.arraycopy(HexUtil.hexStringToBytes(dateStr.substring(4, 12)), 0, block13_data, 0, 4);
        byte[] ballDataFour = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)));
        System.arraycopy(ballDataFour, 0, block13_data, 4, 4);
        byte[] money_total = BytesUtil.intToFourBytesOfLittleEndian(rechargeMoney);
        System.arraycopy(money_total, 0, block13_data, 8, 3);
        System.arraycopy(new byte[]{0x01}, 0, block13_data, 11, 1);
        System.arraycopy(terminal_no, 0, block13_data, 12, 4);
        Log.d(TAG, "" + HexUtil.bytesToHexString(block13_data));

        byte[] block13_data_temp = new byte[1];
        // Only the block of the chosen slot changes, and block13_data_temp records the slot number
        // for block 24.
        switch (TAC_count) {
            case 1:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_0));
                writeBytes(readBuff3_0, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_0));
                byte[] NUM_temp_0x12 = new byte[]{0x01};
                System.arraycopy(NUM_temp_0x12, 0, block13_data_temp, 0, 1);
                break;

            case 2:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_1));
                writeBytes(readBuff3_1, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_1));
                byte[] NUM_temp_0x13 = new byte[]{0x02};
                System.arraycopy(NUM_temp_0x13, 0, block13_data_temp, 0, 1);
                break;

            case 3:

                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_2));
                writeBytes(readBuff3_2, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_2));
                byte[] NUM_temp_0x14 = new byte[]{0x03};
                System.arraycopy(NUM_temp_0x14, 0, block13_data_temp, 0, 1);
                break;

            case 4:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_4));
                writeBytes(readBuff3_4, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_4));
                byte[] NUM_temp_0x15 = new byte[]{0x04};
                System.arraycopy(NUM_temp_0x15, 0, block13_data_temp, 0, 1);
                break;

            case 5:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_5));
                writeBytes(readBuff3_5, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_5));
                byte[] NUM_temp_0x16 = new byte[]{0x05};
                System.arraycopy(NUM_temp_0x16, 0, block13_data_temp, 0, 1);
                break;

            case 6:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_6));
                writeBytes(readBuff3_6, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_6));
                byte[] NUM_temp_0x17 = new byte[]{0x06};
                System.arraycopy(NUM_temp_0x17, 0, block13_data_temp, 0, 1);
                break;

            case 7:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_8));
                writeBytes(readBuff3_8, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_8));
                byte[] NUM_temp_0x18 = new byte[]{0x07};
                System.arraycopy(NUM_temp_0x18, 0, block13_data_temp, 0, 1);
                break;

            case 8:
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_9));
                writeBytes(readBuff3_9, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_9));
                byte[] NUM_temp_0x19 = new byte[]{0x08};
                System.arraycopy(NUM_temp_0x19, 0, block13_data_temp, 0, 1);
                break;

            case 9:

                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_10));
                writeBytes(readBuff3_10, block13_data, 0, 16);
                Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff3_10));
                byte[] NUM_temp_0x1A = new byte[]{0x09};
                System.arraycopy(NUM_temp_0x1A, 0, block13_data_temp, 0, 1);
                break;
        }

        //重新赋值block 24
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_11));
        // Block 24: byte 0 gets the slot number and byte 3 the value 1 while the write is under
        // way.
        writeBytes(readBuff2_11, block13_data_temp, 0, 1);
        writeBytes(readBuff2_11, new byte[]{0x01}, 3, 1);
        //异或校验字节

        byte[] crc124_temp = new byte[1];

        // Byte 15 becomes the XOR of all sixteen bytes as they stand, including the previous byte
        // 15.
        crc124_temp[0] = (byte) (readBuff2_11[0] ^
                readBuff2_11[1] ^
                readBuff2_11[2] ^
                readBuff2_11[3] ^
                readBuff2_11[4] ^
                readBuff2_11[5] ^
                readBuff2_11[6] ^
                readBuff2_11[7] ^
                readBuff2_11[8] ^
                readBuff2_11[9] ^
                readBuff2_11[10] ^
                readBuff2_11[11] ^
                readBuff2_11[12] ^
                readBuff2_11[13] ^
                readBuff2_11[14] ^
                readBuff2_11[15]);
        writeBytes(readBuff2_11, crc124_temp, 15, 1);

        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_11));


        //              扇区块25
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_12));
        //        block 25 为 block 24 的备份
        writeBytes(readBuff2_12, readBuff2_11, 0, 16);
        Log.d(TAG, "" + HexUtil.bytesToHexString(readBuff2_12));


        // From here appInfoM1 describes the image about to be written, that image is saved under
        // the "01" key, and both images are parsed back only for logging.
        byte[] data2 = StructUtil.Unsigned8ToBytes(appInfoM1.money2Copy);
        M1_CARD_PUBLIC_APP_INFO mCardPublicAppInfo = new M1_CARD_PUBLIC_APP_INFO();
        data = BytesUtil.concatArrays(readBuff2_2, readBuff2_4, readBuff2_5, readBuff2_6, readBuff2_8,
                readBuff2_9, readBuff2_10, readBuff2_11, readBuff2_12, readBuff3_0, readBuff3_1, readBuff3_2,
                readBuff3_4, readBuff3_5, readBuff3_6, readBuff3_8, readBuff3_9, readBuff3_10);
        appInfoM1.putData(data);
        String dataStrtxm = HexUtil.bytesToHexString(data);
        SharedPreferencesUtil.saveData(MainNewActivity.this, StringUtils.convertBytesToHex(SPCode_8) + "01", dataStrtxm);

        byte[] old_tempBuffer = HexUtil.hexStringToBytes(dataStrbt);
        byte[] current_data = HexUtil.hexStringToBytes(dataStrtxm);
        M1_CARD_PUBLIC_APP_INFO appInfo_new = new M1_CARD_PUBLIC_APP_INFO();
        appInfo_new.putData(old_tempBuffer);
        Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo_new.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfo_new.money)));
        M1_CARD_PUBLIC_APP_INFO appInfo_new_twice = new M1_CARD_PUBLIC_APP_INFO();
        appInfo_new_twice.putData(current_data);
        Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo_new_twice.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfo_new_twice.money)));


        try {
            // Write order: blocks 24 and 25 first with byte 3 at 1, then blocks 5, 6, 8, 9, 10 and
            // the history block, and only then 24 and 25 again with byte 3 at 2, so a write that
            // stops midway leaves byte 3 at 1.
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_11);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_12);

            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1, readBuff2_5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(read_key_b1), (byte) 1, readBuff2_6);


            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1, readBuff2_10);
            switch (TAC_count) {
                case 1:
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_0);
                    break;
                case 2:
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_1);
                    break;
                case 3:
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_2);
                    break;
                case 4:
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_4);
                    break;
                case 5:
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_5);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_6);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_8);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_9);
                    break;
                case 9:
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(read_key_b3), (byte) 1, readBuff3_10);
                    break;
            }

            //  写卡完成，block 24/25 标识置为 2
            writeBytes(readBuff2_11, new byte[]{0x02}, 3, 1);

            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_11);

            System.arraycopy(readBuff2_11, 0, readBuff2_12, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(read_key_b6), (byte) 1, readBuff2_12);


        } catch (M1CardUtils.M1OperationException e) {
            // A failed write rolls back the serial and sets the retry flag; the blockData*Temp
            // copies still hold the pre-write images for reRecharge_M1.
            RunParamsManager.count = RunParamsManager.count - 1;
            e.printStackTrace();
            dismissDialog();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new M1RechargeException(e.toString());
        }
        // Success branch while testParams is non-zero, which it is from its initial value.
        if (testParams != 0) {
            //M1卡余额查询,二次读取确认块9余额
            byte[] rbalanceLittleWrite = new byte[4];
            byte[] rbalanceLittle;

            try {
                // Block 9 is read back so the confirmation and the success dialog report the
                // balance actually on the card.
                rbalanceLittle = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(read_key_b2), (byte) 1);
                if (BytesUtil.isZero(rbalanceLittle)) {
                    RunParamsManager.count = RunParamsManager.count - 1;

                    cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                    reswipeCardisRechargeSuccess = true;
                    throw new M1RechargeException("M1 card recharge fail");
                }
            } catch (M1CardUtils.M1OperationException e) {
                RunParamsManager.count = RunParamsManager.count - 1;
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException("M1 card recharge fail");
            }
            Log.d(TAG, "读取block: 9:" + StringUtils.convertBytesToHex(rbalanceLittle));
            System.arraycopy(rbalanceLittle, 0, rbalanceLittleWrite, 0, 4);
            Log.d(TAG, "" + BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite));

            //存储充值记录
            RechargeRecord rechargeRecord = new RechargeRecord();
            // jiSuanStatus false marks the record as not yet settled; settle() clears the table
            // after a successful settlement.
            rechargeRecord.jiSuanStatus = false;
            rechargeRecord.tranType = "0";
            rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
            rechargeRecord.csn = HexUtil.bytesToHexString(SAMSCard_no);
            rechargeRecord.keyCenterId = RunParamsManager.psamNo;
            rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
            rechargeRecord.managerId = user_name;
            rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase();
            rechargeRecord.chooseFlag = "0";
            rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate));
            rechargeRecord.beforeBalance = "" + recharge_old_balance;
            rechargeRecord.rhargeCount = "" + cardRechargeCount_int;
            Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))));
            rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)));
            rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
            rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
            // The record's TAC is the card counter as four digits, 43 giving "0043".
            rechargeRecord.tac = String.format(Locale.getDefault(), "%04d", cardRechargeCount_int);
            rechargeRecord.cardTypeName = mCardType;
            rechargeRecord.merchant = RunParamsManager.mMerchant;
            rechargeRecord.dot = RunParamsManager.mDot;
            rechargeRecord.printTitle = RunParamsManager.title;
            rechargeRecord.windows = RunParamsManager.mWindow;

            printTac = String.valueOf(BytesUtil.twoBytesOfBigEndianToInt(count2_double));
            // otherInfo is eight digits of serial, "4001", eight digits of amount, twenty-four
            // zeros and "01"; serial 123 with amount 1250 gives "00000123", "4001", "00001250",
            // the zeros and "01", 46 characters in all.
            int mMerchantCountInt = (Integer) (RunParamsManager.count);//：第几笔交易
            String mMerchantCount = String.format(Locale.getDefault(), "%08d", mMerchantCountInt);
            String keyCenterCount = mMerchantCount + "";
            int amountInt = rechargeMoney;
            String str_Reserve = String.format(Locale.getDefault(), "4001%08d", amountInt);
            String strRechargeTemp = keyCenterCount + str_Reserve;
            String last4Zero = strRechargeTemp + "00000000";
            String last8Zero = last4Zero + "00000000";
            String last12Zero = last8Zero + "00000000";
            rechargeRecord.otherInfo = last12Zero + "01";
            Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
            try {
                // A database error is shown but the confirmation still goes out; the card has
                // already been written at this point.
                rechargeRecordDaoUtils.insertData(rechargeRecord);
            } catch (SQLException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.save_recharge));
                    }
                });

            }

            mBeeper.beep(50);

            //确认充值
            int tacInt = BytesUtil.twoBytesOfBigEndianToInt(count2_double);
            // The confirmation's four-byte verification field is the new card counter in
            // big-endian order.
            byte[] macII_success = BytesUtil.intToFourBytesOfBigEndian(tacInt);
            Log.e(TAG, "重刷充值1上报记录" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)) + "" + tacInt + "" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "" + rechargeMoney + "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase() + RunParamsManager.count + "" + RunParamsManager.center_count + "" + user_name + "" + BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite));
            ComIso8583 iso;
            iso = new ComIso8583(this);
            byte[] sure_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes();
            byte[] sure_date = HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
            byte[] sure_amount = BcdUtil.intToBcd(rechargeMoney, 4);
            byte[] sure_card_id = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes();
            byte[] sure_system_flow = BcdUtil.intToBcd(RunParamsManager.count, 4);//系统流水号
            byte[] sure_center = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
            byte[] sure_account = managerID;
            byte[] sure_auto_choose = null;
            byte[] sure_money = BcdUtil.intToBcd(BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite), 4);
            byte[] sureRechargePack = Field48Util.sureRehcrge(sure_card_no, macII_success, (byte) 0x00, sure_date,
                    sure_amount, sure_card_id, sure_system_flow, sure_center,
                    sure_account, SAMSCard_no, sure_auto_choose, sure_money);
            //网络错误时重发确认报文
            boolean isNetError;
            // Resends immediately while the error event is NET_ERROR; any other result ends the
            // loop, logged but not shown to the operator.
            do {
                isNetError = false;
                try {
                    iso.sureRecharge(sureRechargePack);
                } catch (ComIso8583Exception e) {
                    Log.e(TAG, "充值成功，确认充值报文失败");
                    if (e.getErrorEvent().equals("NET_ERROR")) {
                        isNetError = true;
                    }
                }
            } while (isNetError);

            // Retry state is reset so the next tap starts a fresh load.
            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            recharge_card_no_temp = "";
            reswipeCardisRechargeSuccess = false;
            this.mac2 = null;
            blockData2Temp = new byte[0];
            //进入充值成功的阶段
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Outside fixed-amount mode the amount returns to the placeholder; in
                            // mode 6 the chosen fixed amount stays for the next card.
                            if (Api.version != 6) {
                                textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(getString(R.string.recharge_success))
                                    .setMessage(getString(R.string.recharge_success_n) + "\n" +
                                            getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "\n" +
                                            getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfLittleEndianToInt(rbalanceLittleWrite))))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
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

            });
            // Runs on the worker: saves the serial, prints the receipt and updates the totals.
            rechargeSuccess();

        } else {
            dismissDialog();
            testParams++;
            RunParamsManager.count = RunParamsManager.count - 1;
            reswipeCardisRechargeSuccess = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            throw new M1RechargeException("M1 card recharge fail");
        }
    }

    // 重刷充值：用缓存的或重新读出的块数据再次写卡，保存充值记录并上报确认
    private boolean reRecharge_M1(byte[] csn) throws M1RechargeException {
        //操作员账号(自使用)
        byte[] operatorId = new byte[4];
        // Operator field as in recharge_M1: three name bytes plus a zero. With no saved name it
        // stays zero-filled, but the user name check below throws before it is written.
        byte[] operatorIdTemp = new byte[4];
        try {
            //设置为自己的manager userName
            String userName = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (!userName.isEmpty()) {
                byte[] userNameBytes = userName.getBytes();
                System.arraycopy(userNameBytes, 0, operatorIdTemp, 0, 3);
                byte[] padding = new byte[]{0};
                System.arraycopy(padding, 0, operatorIdTemp, 3, 1);
                System.arraycopy(operatorIdTemp, 0, operatorId, 0, 4);
                System.arraycopy(userNameBytes, 0, managerID, 0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new M1RechargeException("重刷失败");
        }

        // Uses the mac2 kept from the failed attempt; recharge_M1 sets the retry flag only after
        // MAC2 was obtained.
        String cardType = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (cardType.length() > 0) {
            mCardType = cardType;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        // Same six-byte key A as recharge_M1: the four uid bytes followed by the first two again.
        byte[] passWordMy = new byte[6];
        System.arraycopy(csn, 0, passWordMy, 0, 4);
        byte[] pwd3 = new byte[2];
        System.arraycopy(csn, 0, pwd3, 0, 2);
        System.arraycopy(pwd3, 0, passWordMy, 4, 2);

        byte[] keyA = mac2.mac2;
        int ret = mRfCard.m1VerifyKey((byte) 7, (byte) 0, passWordMy);
        if (ret != 0) {
            Log.d(TAG, "M1卡第1分区验证失败");
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }

        byte[] cardNo = new byte[8];
        byte[] cardNoBlock = new byte[16];
        // Block 4 is reread so recharge_card_no reflects the card now in the field.
        ret = mRfCard.m1ReadBlock((byte) 4, cardNoBlock);
        if (ret == 0) {
            System.arraycopy(cardNoBlock, 0, cardNo, 0, 8);
            recharge_card_no = StringUtils.convertBytesToHex(cardNo);
            Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(cardNo));
        } else {
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }
        BytesUtil.bcd2Str(cardNo).getBytes();

        byte[] pwd_zero = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        ret = mRfCard.m1VerifyKey((byte) 3, (byte) 0, pwd_zero);
        if (ret != 0) {
            Log.d(TAG, "M1卡第0分区验证失败");
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }

        //卡号末两字节，参与计算分区keyB
        byte[] cardNoSuffix = new byte[2];
        System.arraycopy(cardNo, 6, cardNoSuffix, 0, 2);
        //keyA认证码，KeyB认证码
        byte[] key_A_certification = new byte[4];
        byte[] key_B_certification = new byte[4];
        byte[] block_1 = new byte[16];
        // Block 1's two words are read; only the first byte of the second word is used below, as
        // four00 is in recharge_M1.
        ret = mRfCard.m1ReadBlock((byte) 1, block_1);
        if (ret == 0) {
            System.arraycopy(block_1, 0, key_A_certification, 0, 4);
            System.arraycopy(block_1, 4, key_B_certification, 0, 4);
            Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(key_A_certification));
            Log.d(TAG, "读取KeyB认证码:" + StringUtils.convertBytesToHex(key_B_certification));
        } else {
            RunParamsManager.count--;
            dismissDialog();
            throw new M1RechargeException("重刷失败");
        }
        byte[] dataForKeyB = new byte[1];
        System.arraycopy(key_B_certification, 0, dataForKeyB, 0, 1);
        pwd_zero = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        byte[] block0KeyB = new byte[6];
        // Key B for sectors 0, 1, 2, 3 and 6 from the kept MAC2 bytes with the same inputs
        // recharge_M1 uses, so the retry writes with the keys of the first attempt.
        byte[] block0KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 0});
        System.arraycopy(block0KeyData, 0, block0KeyB, 0, 6);
        Log.d(TAG, "读取分区0keyB");
        byte[] block1KeyB = new byte[6];
        byte[] block1KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 1});
        System.arraycopy(block1KeyData, 0, block1KeyB, 0, 6);
        Log.d(TAG, "读取分区1keyB");
        byte[] block2KeyB = new byte[6];
        byte[] block2KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 2});
        System.arraycopy(block2KeyData, 0, block2KeyB, 0, 6);
        Log.d(TAG, "读取分区2keyB");
        byte[] block3KeyB = new byte[6];
        byte[] block3KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 3});
        System.arraycopy(block3KeyData, 0, block3KeyB, 0, 6);
        Log.d(TAG, "读取分区3keyB");
        byte[] block6KeyB = new byte[6];
        byte[] block6KeyData = ConsumeKey.getM1SensorKeyB(keyA, csn, cardNoSuffix, dataForKeyB, new byte[]{(byte) 6});
        System.arraycopy(block6KeyData, 0, block6KeyB, 0, 6);
        Log.d(TAG, "读取分区6keyB");

        byte[] block_2;
        byte[] block_4;
        byte[] block_5;
        byte[] block_6;
        byte[] block_8;
        byte[] block_9;
        byte[] block_10;
        byte[] block_12;
        byte[] block_13;
        byte[] block_14;
        byte[] block_16;
        byte[] block_17;
        byte[] block_18;
        byte[] block_20;
        byte[] block_21;
        byte[] block_22;
        byte[] block_24;
        byte[] block_25;
        // With no cached image (BytesUtil.isZero on block 2's copy) all eighteen blocks are read
        // again with key B and cached; otherwise the cached pre-write images from the failed
        // attempt are copied.
        if (BytesUtil.isZero(blockData2Temp)) {
            Log.e(TAG, "重刷充值1未缓存");
            if (mac2.mac2 == null) {
                throw new M1RechargeException("重刷失败");
            }
            try {
                block_2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(block0KeyB), (byte) 1);
                Log.d("block 2", HexUtil.bytesToHexString(block_2));
                block_4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 4", HexUtil.bytesToHexString(block_4));
                block_5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 5", HexUtil.bytesToHexString(block_5));
                block_6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1);
                Log.d("block 6", HexUtil.bytesToHexString(block_6));
                block_8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 8", HexUtil.bytesToHexString(block_8));
                block_9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 9", HexUtil.bytesToHexString(block_9));
                block_10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
                Log.d("block 10", HexUtil.bytesToHexString(block_10));
                block_12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 12", HexUtil.bytesToHexString(block_12));
                block_13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 13", HexUtil.bytesToHexString(block_13));
                block_14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 14", HexUtil.bytesToHexString(block_14));
                block_16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 16", HexUtil.bytesToHexString(block_16));
                block_17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 17", HexUtil.bytesToHexString(block_17));
                block_18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 18", HexUtil.bytesToHexString(block_18));
                block_20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 20", HexUtil.bytesToHexString(block_20));
                block_21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 21", HexUtil.bytesToHexString(block_21));
                block_22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1);
                Log.d("block 22", HexUtil.bytesToHexString(block_22));
                block_24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1);
                Log.d("block 24", HexUtil.bytesToHexString(block_24));
                block_25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1);
                Log.d("block 25", HexUtil.bytesToHexString(block_25));
                // Same non-zero requirement on eight blocks as recharge_M1; a failure keeps the
                // retry flag set.
                if (BytesUtil.isZero(block_2) || BytesUtil.isZero(block_4) || BytesUtil.isZero(block_5) ||
                        BytesUtil.isZero(block_8) || BytesUtil.isZero(block_9) || BytesUtil.isZero(block_10) ||
                        BytesUtil.isZero(block_24) || BytesUtil.isZero(block_25)) {
                    RunParamsManager.count--;
                    runOnUiThread(() -> {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new M1RechargeException("读卡异常");
                }
            } catch (M1CardUtils.M1OperationException e) {
                RunParamsManager.count--;
                e.printStackTrace();
                dismissDialog();
                runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
                reswipeCardisRechargeSuccess = true;
                throw new M1RechargeException(e.toString());
            }
            blockData2Temp = new byte[block_2.length];
            blockData4Temp = new byte[block_2.length];
            blockData5Temp = new byte[block_2.length];
            blockData6Temp = new byte[block_2.length];
            blockData8Temp = new byte[block_2.length];
            blockData9Temp = new byte[block_2.length];
            blockData10Temp = new byte[block_2.length];
            blockData12Temp = new byte[block_2.length];
            blockData13Temp = new byte[block_2.length];
            blockData14Temp = new byte[block_2.length];
            blockData16Temp = new byte[block_2.length];
            blockData17Temp = new byte[block_2.length];
            blockData18Temp = new byte[block_2.length];
            blockData20Temp = new byte[block_2.length];
            blockData21Temp = new byte[block_2.length];
            blockData22Temp = new byte[block_2.length];
            blockData24Temp = new byte[block_2.length];
            blockData25Temp = new byte[block_2.length];
            System.arraycopy(block_2, 0, blockData2Temp, 0, block_2.length);
            System.arraycopy(block_4, 0, blockData4Temp, 0, block_4.length);
            System.arraycopy(block_5, 0, blockData5Temp, 0, block_5.length);
            System.arraycopy(block_6, 0, blockData6Temp, 0, block_6.length);
            System.arraycopy(block_8, 0, blockData8Temp, 0, block_8.length);
            System.arraycopy(block_9, 0, blockData9Temp, 0, block_9.length);
            System.arraycopy(block_10, 0, blockData10Temp, 0, block_10.length);
            System.arraycopy(block_12, 0, blockData12Temp, 0, block_12.length);
            System.arraycopy(block_13, 0, blockData13Temp, 0, block_13.length);
            System.arraycopy(block_14, 0, blockData14Temp, 0, block_14.length);
            System.arraycopy(block_16, 0, blockData16Temp, 0, block_16.length);
            System.arraycopy(block_17, 0, blockData17Temp, 0, block_17.length);
            System.arraycopy(block_18, 0, blockData18Temp, 0, block_18.length);
            System.arraycopy(block_20, 0, blockData20Temp, 0, block_20.length);
            System.arraycopy(block_21, 0, blockData21Temp, 0, block_21.length);
            System.arraycopy(block_22, 0, blockData22Temp, 0, block_22.length);
            System.arraycopy(block_24, 0, blockData24Temp, 0, block_24.length);
            System.arraycopy(block_25, 0, blockData25Temp, 0, block_25.length);

            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            // Same block order as recharge_M1, which putData relies on.
            byte[] data = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);

            appInfoM1.putData(data);
            appInfoM1Temp.putData(data);
        } else {
            Log.e(TAG, "重刷充值1有缓存");
            block_2 = new byte[blockData2Temp.length];
            block_4 = new byte[this.blockData4Temp.length];
            block_5 = new byte[this.blockData5Temp.length];
            block_6 = new byte[this.blockData6Temp.length];
            block_8 = new byte[this.blockData8Temp.length];
            block_9 = new byte[this.blockData9Temp.length];
            block_10 = new byte[this.blockData10Temp.length];
            block_12 = new byte[this.blockData12Temp.length];
            block_13 = new byte[this.blockData13Temp.length];
            block_14 = new byte[this.blockData14Temp.length];
            block_16 = new byte[this.blockData16Temp.length];
            block_17 = new byte[this.blockData17Temp.length];
            block_18 = new byte[this.blockData18Temp.length];
            block_20 = new byte[this.blockData20Temp.length];
            block_21 = new byte[this.blockData21Temp.length];
            block_22 = new byte[this.blockData22Temp.length];
            block_24 = new byte[this.blockData24Temp.length];
            block_25 = new byte[this.blockData25Temp.length];
            System.arraycopy(blockData2Temp, 0, block_2, 0, blockData2Temp.length);
            System.arraycopy(blockData4Temp, 0, block_4, 0, blockData4Temp.length);
            System.arraycopy(blockData5Temp, 0, block_5, 0, blockData5Temp.length);
            System.arraycopy(blockData6Temp, 0, block_6, 0, blockData6Temp.length);
            System.arraycopy(blockData8Temp, 0, block_8, 0, blockData8Temp.length);
            System.arraycopy(blockData9Temp, 0, block_9, 0, blockData9Temp.length);
            System.arraycopy(blockData10Temp, 0, block_10, 0, blockData10Temp.length);
            System.arraycopy(blockData12Temp, 0, block_12, 0, blockData12Temp.length);
            System.arraycopy(blockData13Temp, 0, block_13, 0, blockData13Temp.length);
            System.arraycopy(blockData14Temp, 0, block_14, 0, blockData14Temp.length);
            System.arraycopy(blockData16Temp, 0, block_16, 0, blockData16Temp.length);
            System.arraycopy(blockData17Temp, 0, block_17, 0, blockData17Temp.length);
            System.arraycopy(blockData18Temp, 0, block_18, 0, blockData18Temp.length);
            System.arraycopy(blockData20Temp, 0, block_20, 0, blockData20Temp.length);
            System.arraycopy(blockData21Temp, 0, block_21, 0, blockData21Temp.length);
            System.arraycopy(blockData22Temp, 0, block_22, 0, blockData22Temp.length);
            System.arraycopy(blockData24Temp, 0, block_24, 0, blockData24Temp.length);
            System.arraycopy(blockData25Temp, 0, block_25, 0, blockData25Temp.length);
        }
        byte[] blockData = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);
        appInfoM1.putData(blockData);
        // Restores the first attempt's time so both writes and the confirmation carry one
        // timestamp.
        rechargeDate = (Date) rechargeDateTemp.clone();
        boolean isValidWalletMoney_A = validWalletMoney(appInfoM1, false);
        boolean isValidWalletMoney_B = validWalletMoney(appInfoM1, true);
        if (!isValidWalletMoney_A && !isValidWalletMoney_B) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_error));
            });
            throw new M1RechargeException("重刷失败");
        }
        if (!Arrays.equals(block_9, block_10)) {
            int moneyTemp_1 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyTemp_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        // Expiry check against the parsed endDate as an eight-digit hex string; a card that
        // expired between attempts is refused.
        if (currentDate.compareTo(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate))) > 0) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
            });
            throw new M1RechargeException("重刷失败");
        }
        // Ceiling check against the balance in the image being rewritten.
        if ((BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money)) + rechargeMoney) > serverParams.cardMaxBalance) {
            RunParamsManager.count--;
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                String s = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.prompt)
                        .setMessage(s)
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show();
            });
            throw new M1RechargeException("重刷失败");
        }
        // Status byte must be 2 as in recharge_M1; 1 and 4 mean not in use, 3 and others disabled,
        // each after rolling back the serial.
        if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] != (byte) 0x02) {
            RunParamsManager.count--;
            if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x01 || StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x04) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new M1RechargeException("重刷失败");
            } else if (StructUtil.Unsigned8ToBytes(appInfoM1.status)[0] == (byte) 0x03) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("重刷失败");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new M1RechargeException("重刷失败");
            }
        }
        // Same slot rule as recharge_M1: a log count of 9 or more wraps to slot 1.
        byte logRecode = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "修改前 计算充值记录位置:" + logRecode);
        int logRecode_int;
        if (logRecode < (byte) 0x09) {
            logRecode_int = logRecode + 1;
        } else {
            logRecode_int = 1;
        }
        Log.d(TAG, "修改后 计算充值记录位置:" + logRecode_int);
        Log.d(TAG, "修改前 block5:" + HexUtil.bytesToHexString(block_5));
        byte[] terminal_no = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        writeBytes(block_5, terminal_no, 12, 4);
        Log.d(TAG, "修改后 block5:" + HexUtil.bytesToHexString(block_5));

        Log.d(TAG, "修改前 block6:" + HexUtil.bytesToHexString(block_6));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String dateString = simpleDateFormat.format(rechargeDate);
        writeBytes(block_6, HexUtil.hexStringToBytes(dateString), 0, 6);
        byte[] txAfterAmount = BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)));
        writeBytes(block_6, txAfterAmount, 6, 3);
        byte[] txBeforeDeposit = BytesUtil.intToThreeBytesOfLittleEndian(rechargeMoney);
        writeBytes(block_6, txBeforeDeposit, 9, 3);
        byte[] txAfterDeposit = BytesUtil.intToThreeBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney)) + rechargeMoney);
        writeBytes(block_6, txAfterDeposit, 12, 3);
        Log.d(TAG, "修改后 block6:" + HexUtil.bytesToHexString(block_6));

        //累计充值 充值次数 操作员
        Log.d(TAG, "修改前 block8:" + HexUtil.bytesToHexString(block_8));
        byte[] total_money = StructUtil.Unsigned8ToBytes(appInfoM1.totalRecharge);
        byte[] total_money_byte = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.fourBytesOfLittleEndianToInt(total_money) + rechargeMoney);
        writeBytes(block_8, total_money_byte, 2, 4);
        byte[] rechargeCount = StructUtil.Unsigned8ToBytes(appInfoM1.rechargeCount);
        int rechargeCount_int = BytesUtil.twoBytesOfBigEndianToInt(rechargeCount) + 1;
        byte[] rechargeCount_byte = BytesUtil.intToTwoBytesOfBigEndian(rechargeCount_int);
        writeBytes(block_8, rechargeCount_byte, 10, 2);
        cardRechargeCount_int = rechargeCount_int;
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.fail_to_get_operator_account));
                finish();
            });
            throw new M1RechargeException("重刷失败");
        }
        writeBytes(block_8, operatorId, 12, 4);
        Log.d(TAG, "修改后 block8:" + HexUtil.bytesToHexString(block_8));

        //余额 余额取反 余额
        Log.d(TAG, "修改前 block9:" + HexUtil.bytesToHexString(block_9));
        // With cached blocks this is the balance before the failed attempt, so the result written
        // is that balance plus one load; with freshly read blocks it is whatever the card now
        // holds.
        int moneyTemp = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
        byte[] block9_money = BytesUtil.intToFourBytesOfLittleEndian(moneyTemp + rechargeMoney);
        writeBytes(block_9, block9_money, 0, 4);
        byte[] blance_money_byte_reverse = BytesUtil.intToFourBytesOfLittleEndian(~(moneyTemp + rechargeMoney));
        writeBytes(block_9, blance_money_byte_reverse, 4, 4);
        compareMoney(block9_money, blance_money_byte_reverse);
        writeBytes(block_9, block9_money, 8, 4);
        Log.d(TAG, "修改后 block9:" + HexUtil.bytesToHexString(block_9));

        Log.d(TAG, "修改前 block10:" + HexUtil.bytesToHexString(block_10));
        writeBytes(block_10, block_9, 0, 16);
        Log.d(TAG, "修改后 block10:" + HexUtil.bytesToHexString(block_10));

        //定义交易流水log
        byte[] logArray = new byte[16];
        // History entry with the same layout as recharge_M1's.
        System.arraycopy(HexUtil.hexStringToBytes(dateString.substring(4, 12)), 0, logArray, 0, 4);
        System.arraycopy(BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.newMoney))), 0, logArray, 4, 4);
        byte[] rechargeMoney_bytes = BytesUtil.intToFourBytesOfLittleEndian(rechargeMoney);
        System.arraycopy(rechargeMoney_bytes, 0, logArray, 8, 3);
        byte[] status_write = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, status_write, 0, 1);
        System.arraycopy(status_write, 0, logArray, 11, 1);
        System.arraycopy(terminal_no, 0, logArray, 12, 4);
        Log.d(TAG, "准备修改 block history:" + HexUtil.bytesToHexString(logArray));

        byte[] historyBlock = new byte[1];
        switch (logRecode_int) {
            case 1://写入12块
                Log.d(TAG, "修改前 block12:" + HexUtil.bytesToHexString(block_12));
                writeBytes(block_12, logArray, 0, 16);
                Log.d(TAG, "修改后 block12:" + HexUtil.bytesToHexString(block_12));
                byte[] status_block_history_12 = new byte[1];
                System.arraycopy(new byte[]{0x01}, 0, status_block_history_12, 0, 1);
                System.arraycopy(status_block_history_12, 0, historyBlock, 0, 1);
                break;
            case 2://写入13块
                Log.d(TAG, "修改前 block13:" + HexUtil.bytesToHexString(block_13));
                writeBytes(block_13, logArray, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(block_13));
                byte[] status_block_history_13 = new byte[1];
                System.arraycopy(new byte[]{0x02}, 0, status_block_history_13, 0, 1);
                System.arraycopy(status_block_history_13, 0, historyBlock, 0, 1);
                break;
            case 3://写入14块
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(block_14));
                writeBytes(block_14, logArray, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(block_14));
                byte[] status_block_history_14 = new byte[1];
                System.arraycopy(new byte[]{0x03}, 0, status_block_history_14, 0, 1);
                System.arraycopy(status_block_history_14, 0, historyBlock, 0, 1);
                break;
            case 4://写入16块
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(block_16));
                writeBytes(block_16, logArray, 0, 16);
                Log.d(TAG, "修改后 block16:" + HexUtil.bytesToHexString(block_16));
                byte[] status_block_history_16 = new byte[1];
                System.arraycopy(new byte[]{0x04}, 0, status_block_history_16, 0, 1);
                System.arraycopy(status_block_history_16, 0, historyBlock, 0, 1);
                break;
            case 5://写入17块
                Log.d(TAG, "修改前 block17:" + HexUtil.bytesToHexString(block_17));
                writeBytes(block_17, logArray, 0, 16);
                Log.d(TAG, "修改后 block17:" + HexUtil.bytesToHexString(block_17));
                byte[] status_block_history_17 = new byte[1];
                System.arraycopy(new byte[]{0x05}, 0, status_block_history_17, 0, 1);
                System.arraycopy(status_block_history_17, 0, historyBlock, 0, 1);
                break;
            case 6://写入18块
                Log.d(TAG, "修改前 block18:" + HexUtil.bytesToHexString(block_18));
                writeBytes(block_18, logArray, 0, 16);
                Log.d(TAG, "修改后 block18:" + HexUtil.bytesToHexString(block_18));
                byte[] status_block_history_18 = new byte[1];
                System.arraycopy(new byte[]{0x06}, 0, status_block_history_18, 0, 1);
                System.arraycopy(status_block_history_18, 0, historyBlock, 0, 1);
                break;
            case 7://写入20块
                Log.d(TAG, "修改前 block20:" + HexUtil.bytesToHexString(block_20));
                writeBytes(block_20, logArray, 0, 16);
                Log.d(TAG, "修改后 block20:" + HexUtil.bytesToHexString(block_20));
                byte[] status_block_history_20 = new byte[1];
                System.arraycopy(new byte[]{0x07}, 0, status_block_history_20, 0, 1);
                System.arraycopy(status_block_history_20, 0, historyBlock, 0, 1);
                break;
            case 8://写入21块
                Log.d(TAG, "修改前 block21:" + HexUtil.bytesToHexString(block_21));
                writeBytes(block_21, logArray, 0, 16);
                Log.d(TAG, "修改后 block21:" + HexUtil.bytesToHexString(block_21));
                byte[] status_block_history_21 = new byte[1];
                System.arraycopy(new byte[]{(byte) 0x08}, 0, status_block_history_21, 0, 1);
                System.arraycopy(status_block_history_21, 0, historyBlock, 0, 1);
                break;
            case 9://写入22块
                Log.d(TAG, "修改前 block22:" + HexUtil.bytesToHexString(block_22));
                writeBytes(block_22, logArray, 0, 16);
                Log.d(TAG, "修改后 block22:" + HexUtil.bytesToHexString(block_22));
                byte[] status_block_history_22 = new byte[1];
                System.arraycopy(new byte[]{(byte) 0x09}, 0, status_block_history_22, 0, 1);
                System.arraycopy(status_block_history_22, 0, historyBlock, 0, 1);
                break;
            default:
                break;
        }

        //block24: 流水位置、标识位和异或校验
        Log.d(TAG, "修改前 block24:" + HexUtil.bytesToHexString(block_24));
        // Block 24 pointer, in-progress value 1 and XOR byte as in recharge_M1; block 25 copies
        // it.
        writeBytes(block_24, historyBlock, 0, 1);
        writeBytes(block_24, new byte[]{0x01}, 3, 1);
        byte[] block_24_check = new byte[1];
        block_24_check[0] = (byte) (block_24[0] ^ block_24[1] ^ block_24[2] ^ block_24[3] ^ block_24[4] ^ block_24[5] ^ block_24[6] ^ block_24[7] ^ block_24[8] ^ block_24[9] ^ block_24[10] ^ block_24[11] ^ block_24[12] ^ block_24[13] ^ block_24[14] ^ block_24[15]);
        writeBytes(block_24, block_24_check, 15, 1);
        Log.d(TAG, "修改后 block24:" + HexUtil.bytesToHexString(block_24));

        Log.d(TAG, "修改前 block25:" + HexUtil.bytesToHexString(block_25));
        writeBytes(block_25, block_24, 0, 16);
        Log.d(TAG, "修改后 block25:" + HexUtil.bytesToHexString(block_25));

        StructUtil.Unsigned8ToBytes(appInfoM1.money2Copy);
        byte[] newBlockData = BytesUtil.concatArrays(block_2, block_4, block_5, block_6, block_8, block_9, block_10, block_24, block_25, block_12, block_13, block_14, block_16, block_17, block_18, block_20, block_21, block_22);
        appInfoM1.putData(blockData);
        //按卡号缓存修改后的块数据
        String newBlockDataHex = HexUtil.bytesToHexString(newBlockData);
        // Saves the rewritten image under the card number plus "01" and reads the "00" image back
        // only for a log line.
        SharedPreferencesUtil.saveData(this, StringUtils.convertBytesToHex(cardNo) + "01", newBlockDataHex);
        byte[] savedBlockData = HexUtil.hexStringToBytes((String) SharedPreferencesUtil.obtainData(this,
                StringUtils.convertBytesToHex(cardNo) + "00", ""));
        byte[] newBlockDataCopy = HexUtil.hexStringToBytes(newBlockDataHex);
        M1_CARD_PUBLIC_APP_INFO savedInfo = new M1_CARD_PUBLIC_APP_INFO();
        savedInfo.putData(savedBlockData);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(savedInfo.mCardId)) + ":"
                + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(savedInfo.money)));
        M1_CARD_PUBLIC_APP_INFO newInfo = new M1_CARD_PUBLIC_APP_INFO();
        newInfo.putData(newBlockDataCopy);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(newInfo.mCardId)) + ":"
                + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(newInfo.money)));

        try {
            // Same write order as recharge_M1, ending with byte 3 of blocks 24 and 25 set to 2.
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_24);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_25);
            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1, block_5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(block1KeyB), (byte) 1, block_6);
            //累计充值 充值次数 操作员
            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1, block_10);
            switch (logRecode_int) {
                case 1:
                    //充值流水log
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_12);
                    break;
                case 2:
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_13);
                    break;
                case 3:
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_14);
                    break;
                case 4:
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_16);
                    break;
                case 5:
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_17);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_18);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_20);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_21);
                    break;
                case 9:
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(block3KeyB), (byte) 1, block_22);
                    break;
                default:
                    break;
            }
            //正常标识
            writeBytes(block_24, new byte[]{0x02}, 3, 1);
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_24);
            System.arraycopy(block_24, 0, block_25, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(block6KeyB), (byte) 1, block_25);
        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count--;
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
            throw new M1RechargeException(e.toString());
        }

        byte[] money = new byte[4];
        byte[] block9_read;
        try {
            // Block 9 is read back for the confirmation balance and the success dialog.
            block9_read = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(block2KeyB), (byte) 1);
            if (BytesUtil.isZero(block9_read)) {
                RunParamsManager.count--;
                runOnUiThread(() -> {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct));
                });
                throw new M1RechargeException("重刷失败");
            }
        } catch (M1CardUtils.M1OperationException e) {
            RunParamsManager.count--;
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(() -> MyToastUtil.showToast(MainNewActivity.this, getString(R.string.please_swipe_the_card_correct)));
            throw new M1RechargeException(e.toString());
        }
        Log.d(TAG, "读取block: 9:" + StringUtils.convertBytesToHex(block9_read));
        System.arraycopy(block9_read, 0, money, 0, 4);
        Log.d(TAG, "读取余额:" + BytesUtil.fourBytesOfLittleEndianToInt(money));

        // Same record fields as recharge_M1's success branch, with csn taken from this call's
        // argument.
        RechargeRecord rechargeRecord = new RechargeRecord();
        rechargeRecord.jiSuanStatus = false;
        rechargeRecord.tranType = "0";
        rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        rechargeRecord.csn = HexUtil.bytesToHexString(csn);
        rechargeRecord.keyCenterId = RunParamsManager.psamNo;
        rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
        rechargeRecord.managerId = user_name;
        rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase();//内码的值
        rechargeRecord.chooseFlag = "0";
        rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.endDate));
        rechargeRecord.beforeBalance = recharge_old_balance + "";
        rechargeRecord.rhargeCount = cardRechargeCount_int + "";
        Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))));
        rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)));
        rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
        rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecord.tac = String.format(Locale.getDefault(), "%04d", cardRechargeCount_int);
        rechargeRecord.cardTypeName = mCardType;
        rechargeRecord.merchant = RunParamsManager.mMerchant;
        rechargeRecord.dot = RunParamsManager.mDot;
        rechargeRecord.printTitle = RunParamsManager.title;
        rechargeRecord.windows = RunParamsManager.mWindow;
        printTac = String.valueOf(BytesUtil.twoBytesOfBigEndianToInt(rechargeCount_byte));
        String temp = "";
        // otherInfo built piecewise to the same 46-character layout as recharge_M1's.
        temp = String.format(Locale.getDefault(), "%08d", RunParamsManager.count);
        temp += "4001";
        temp += String.format(Locale.getDefault(), "%08d", rechargeMoney);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += String.format(Locale.getDefault(), "%08d", 0);
        temp += "01";
        rechargeRecord.otherInfo = temp;
        Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecord);
        } catch (SQLException e) {
            runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                MyToastUtil.showToast(MainNewActivity.this, getString(R.string.save_recharge));
            });
            throw new M1RechargeException("重刷失败");
        }
        mBeeper.beep(50);
        // Verification field for the confirmation: the new card counter as four big-endian bytes.
        int txCountInt = BytesUtil.twoBytesOfBigEndianToInt(rechargeCount_byte);
        byte[] TxCount = BytesUtil.intToFourBytesOfBigEndian(txCountInt);
        ComIso8583 comIso8583 = new ComIso8583(this);
        StringBuilder sb = new StringBuilder();
        sb.append("重刷充值1上报记录").append(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))).append("\n");
        sb.append(txCountInt).append("\n");
        sb.append("0").append("\n");
        sb.append(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)).append("\n");
        sb.append(rechargeMoney).append("\n");
        sb.append(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase()).append(RunParamsManager.count).append("\n");
        sb.append(RunParamsManager.center_count).append("\n");
        sb.append(user_name).append("\n");
        sb.append(BytesUtil.fourBytesOfLittleEndianToInt(money));
        Log.e(TAG, sb.toString());
        byte[] Serial = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes();
        byte[] chargeDate = HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
        byte[] chargeAmount = BcdUtil.intToBcd(rechargeMoney, 4);
        byte[] issuingCardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes();
        byte[] batchNo = BcdUtil.intToBcd(RunParamsManager.count, 4);
        byte[] merchantNo = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
        byte[] opID = managerID;
        byte[] balance = BcdUtil.intToBcd(BytesUtil.fourBytesOfLittleEndianToInt(money), 4);
        byte[] chargeInformation = Field48Util.sureRehcrge(Serial, TxCount, (byte) 0, chargeDate, chargeAmount, issuingCardNo, batchNo, merchantNo, opID, csn, null, balance);
        // Inside the loop, continue jumps to the while test, where the flag is still false, so a
        // NET_ERROR resends; any other outcome sets the flag and leaves.
        boolean sureRechargeFlag = false;
        //网络错误时重发确认充值报文
        do {
            try {
                comIso8583.sureRecharge(chargeInformation);
            } catch (ComIso8583Exception e) {
                Log.e(TAG, "充值成功，确认充值报文失败");
                if (e.getErrorEvent().equals("NET_ERROR")) {
                    continue;
                }
            }
            sureRechargeFlag = true;
        } while (!sureRechargeFlag);

        // Clears every retry cache and the kept MAC2 so a later tap starts a fresh load and cannot
        // reuse these images.
        reswipeCardisRechargeSuccess = false;
        recharge_card_no_temp = "";
        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
        mac2 = null;
        blockData2Temp = new byte[0];
        blockData4Temp = new byte[0];
        blockData5Temp = new byte[0];
        blockData6Temp = new byte[0];
        blockData8Temp = new byte[0];
        blockData9Temp = new byte[0];
        blockData10Temp = new byte[0];
        blockData12Temp = new byte[0];
        blockData13Temp = new byte[0];
        blockData14Temp = new byte[0];
        blockData16Temp = new byte[0];
        blockData17Temp = new byte[0];
        blockData18Temp = new byte[0];
        blockData20Temp = new byte[0];
        blockData21Temp = new byte[0];
        blockData22Temp = new byte[0];
        blockData24Temp = new byte[0];
        blockData25Temp = new byte[0];

        runOnUiThread(() -> {
            runOnUiThread(() -> {
                        if (Api.version != 6) {
                            textAmount.setText(Constant.CurrencySymbol + (getString(R.string.init_money_input)));
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                            progressReChargeDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.recharge_success))
                                .setMessage(getString(R.string.recharge_success_n)
                                        + "\n" + getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney))
                                        + "\n" + getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(BytesUtil.fourBytesOfLittleEndianToInt(money))))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
            );
        });
        rechargeSuccess();
        // recharge_M1 then throws to end the worker, with the retry flag already false.
        return true;
    }

  /**
   * Reads both arrays as little-endian ints and checks that the second is the bitwise complement
   * of the first; 2500 matches -2501.
   */
  private boolean compareMoney(byte[] sources, byte[] caches) {
    //金额按小端转为 int，按位取反后须与反码区的值一致
    int sourcesInt = BytesUtil.fourBytesOfLittleEndianToInt(sources);
    int cachesInt = BytesUtil.fourBytesOfLittleEndianToInt(caches);
    Log.d(TAG, "原码:" + sourcesInt);
    int inverseInt = ~sourcesInt;
    Log.d(TAG, "反码:" + inverseInt);
    Log.d(TAG, "反码校验:" + cachesInt);
    return inverseInt == cachesInt;
  }

  /**
   * 把 _new 的前 size 个字节写入 _old 从 inBytes 开始的位置
   *
   * @param _old 目标数组
   * @param _new 源数组
   * @param inBytes 目标起始位置
   * @param size 写入长度
   * @return 写入后的目标数组
   */
  private byte[] writeBytes(
          byte[] _old, byte[] _new, int inBytes, int size) {
    // Writes in place: the returned array is _old itself, so callers rely on the side effect. It
    // needs _new.length at least size and _old.length at least inBytes plus size, or it throws
    // ArrayIndexOutOfBoundsException. writeBytes(b, {2}, 3, 1) changes b[3] only.
    byte[] tudezi = _old;
    for (int i = inBytes; i < inBytes + size; i++) {
      tudezi[i] = _new[i - inBytes];
    }
    return tudezi;
  }

  /**
   * Posts the spinner dismissal to the UI thread, so worker paths call it directly.
   */
  public void dismissDialog() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    });
  }

  /**
   * 验 证 钱 包 金 额 的 正 确 有 效
   *
   * @param in 卡片公共应用信息
   * @param isNext 为 true 时校验备份区
   * @return 是否有效
   */
  private boolean validWalletMoney(M1_CARD_PUBLIC_APP_INFO in, boolean isNext) {
    // The main area (isNext false) needs money equal to money2, inverseMoney equal to its bitwise
    // complement, and place2 reading as "09f609f6"; the backup area checks the Copy fields the
    // same way. Callers continue when either area passes.
    if (isNext) {
      if (Arrays.equals(StructUtil.Unsigned8ToBytes(in.moneyCopy),
              StructUtil.Unsigned8ToBytes(in.money2Copy))) {
        if (compareMoney(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.inverseMoneyCopy))) {
          byte[] place = StructUtil.Unsigned8ToBytes(in.place2Copy);
          String placeS = HexUtil.bytesToHexString(place);
          if (placeS.equals("09f609f6")) {
            return true;
          }
        }
      }
    } else {
      byte[] b1 = StructUtil.Unsigned8ToBytes(in.money);
      byte[] b2 = StructUtil.Unsigned8ToBytes(in.money2);
      boolean organicBoolean = Arrays.equals(b1, b2);
      if (organicBoolean) {
        if (compareMoney(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.inverseMoney))) {
          byte[] place = StructUtil.Unsigned8ToBytes(in.place2);
          String placeS = HexUtil.bytesToHexString(place);
          if (placeS.equals("09f609f6")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * 验 证 公 共 数 据 信 息
   *
   * @param in 卡片公共应用信息
   * @param isNext 为 true 时校验备份区
   * @return 是否有效
   */
  private boolean validPublicInfo(M1_CARD_PUBLIC_APP_INFO in, boolean isNext) {
    boolean isValid = false;
    if (isNext) {
      isValid = (

              Arrays.equals(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.money2Copy))
                      && compareMoney(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.inverseMoneyCopy))
                      && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(in.place2Copy)).equals("09F609F6"));
    } else {
      isValid = (

              ( Arrays.equals(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.money2)))
                      && compareMoney(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.inverseMoney))
                      && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(in.place2)).equals("09F609F6"));
    }
    return isValid;
  }

    /**
     * Processor-card load on the worker. With no retry pending it checks merchant credit, card
     * code, balance ceiling, expiry and status, then selects the application, checks the access
     * code, initialises the credit, obtains MAC2, sends the load command and confirms with the
     * returned TAC. With a retry pending it uses the balance to decide whether the lost load took
     * effect, then confirms success with the TAC or confirms failure.
     */
    private void rechare_2(byte[] csn) throws RequestException {
        Log.d(TAG, "rechare_2  1  "+reswipeCardisRechargeSuccess);
        // Retry branch: the card must answer, its serial must match recharge_card_no, and the
        // balance decides the outcome.
        if (reswipeCardisRechargeSuccess){
            Log.d(TAG,"progressDialog.isShowing():"+progressDialog.isShowing());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Replies land in a 300-byte buffer and dealByte cuts them to responseLen, leaving the
            // two status bytes at the end.
            byte[] responseApdu = new byte[300];
            int[] responseLen = new int[1];
            int ApduResult;
            byte[] sendApdu;
            // 1. 选主目录
            sendApdu = HexUtil.hexStringToBytes("00A40000023F01");
            ApduResult = mRfCard.rfExchangeAPDU(sendApdu, responseApdu, responseLen);

            // The silent check is used here, and a failure restarts the search so the operator can
            // present the card again.
            if (!isCmdSuccess0f9000NoNote(ApduResult, dealByte(responseApdu, responseLen))) {
                findCardExistAfterReSwipeCard();
                return;
            }
            //获取余额
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
            final byte[] responseBalance = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000NoNote(ApduResult, responseBalance)) {
                findCardExistAfterReSwipeCard();
                return;
            }
            // Balance is the first four reply bytes, big-endian.
            int now_balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(responseBalance, 0, 4));
            // 2. select MF
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                findCardExistAfterReSwipeCard();
                return;
            }
            //读公共区 0015文件

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), responseApdu, responseLen);
            final byte[] responseCPU = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000NoNote(ApduResult, responseCPU)) {
                findCardExistAfterReSwipeCard();
                return;
            }

            CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
            appInfo.putData(responseCPU);

            // A different card leaves the retry pending and searches again.
            if (!HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum)).equals(recharge_card_no)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.not_the_same_card));
                    }
                });
                findCardExistAfterReSwipeCard();
                return;
            }

            // Balance test: with old balance 2000 and a 500 load, 2500 or more means the load
            // landed; 2000 means it did not.
            if (now_balance >= recharge_old_balance + rechargeMoney) {
                // 1. 选主目录

                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
                byte[] responseSelectMainDir = dealByte(responseApdu, responseLen);
                if (!isCmdSuccess0f9000(ApduResult, responseSelectMainDir)) {
                    findCardExistAfterReSwipeCard();
                    return;
                }

                // 2. 获取TAC
                sendApdu = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805A000202"), BytesUtil.intToTwoBytesOfBigEndian(cardRechargeCount_int + 1), new byte[1]);
                // The TAC request carries cardRechargeCount_int plus one as two big-endian bytes
                // and a zero byte; the TAC is bytes 4 to 7 of the reply, so at least eight bytes
                // are required.
                ApduResult = mRfCard.rfExchangeAPDU(sendApdu, responseApdu, responseLen);
                byte[] responseTac = dealByte(responseApdu, responseLen);

                Log.d(TAG, "重刷 ApduResult:" + HexUtil.bytesToHexStringWithSpace(sendApdu));
                if (!isCmdSuccess0f9000NoNote(ApduResult, responseTac)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_tac_error));
                        }
                    });
                    findCardExistAfterReSwipeCard();
                    return;
                }
                if (responseTac.length < 8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_tac_error_8));
                        }
                    });
                    findCardExistAfterReSwipeCard();
                    return;
                }
                byte[] tac = BytesUtil.subBytes(responseTac, 4, 4);
                Log.d(TAG, "重刷TAC:" + HexUtil.bytesToHexStringWithSpace(tac));
                //提交充值
                reswipeCardisRechargeSuccess = false;
                // The retry flag was cleared just before this confirmation, so a later tap starts
                // fresh even if the confirmation fails.
                byte[] rechargeBytes = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                        StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                        tac, (byte) 0,
                        HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                        BcdUtil.intToBcd(rechargeMoney, 4),
                        HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                        BcdUtil.intToBcd(RunParamsManager.count, 4),
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                        managerID, csn, null, BcdUtil.intToBcd(now_balance, 4)
                );
                ComIso8583 net = new ComIso8583(MainNewActivity.this);
                // 网络错误时重发
                do {
                    try {
                        net.sureRecharge(rechargeBytes);
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值成功，确认充值报文失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);
                //充值成功，打印信息存入到数据中
                //写入数据库，以便打印
                RechargeRecord rechargeRecord = new RechargeRecord();
                rechargeRecord.jiSuanStatus = false;
                rechargeRecord.tranType = "0";
                rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                rechargeRecord.csn = HexUtil.bytesToHexString(csn);
                rechargeRecord.keyCenterId = RunParamsManager.psamNo;
                rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
                rechargeRecord.managerId = user_name;
                rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase();
                rechargeRecord.chooseFlag = "0";
                rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));//卡片有效期
                rechargeRecord.beforeBalance = recharge_old_balance + "";
                rechargeRecord.rhargeCount = cardRechargeCount_int + "";//充值次数
                Log.d(TAG, "cardType == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType))));
                rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)));
                rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
                rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
                rechargeRecord.tac = HexUtil.bytesToHexString(tac);
                rechargeRecord.cardTypeName = mCardType;
                rechargeRecord.merchant = RunParamsManager.mMerchant;
                rechargeRecord.dot = RunParamsManager.mDot;
                rechargeRecord.printTitle = RunParamsManager.title;
                rechargeRecord.windows = RunParamsManager.mWindow;
                printTac = HexUtil.bytesToHexString(tac);
                String ortherInfo = String.format(Locale.getDefault(), "%08d", RunParamsManager.count) + "4001";
                ortherInfo += String.format(Locale.getDefault(), "%08d", rechargeMoney);
                ortherInfo += "00000000";
                ortherInfo += "00000000";
                ortherInfo += "00000000";
                ortherInfo += "00";
                rechargeRecord.otherInfo = ortherInfo;
                Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
                try {
                    rechargeRecordDaoUtils.insertData(rechargeRecord);
                } catch (SQLException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.save_recharge));
                        }
                    });
                }

                // Remembers the card last loaded in RunParamsManager.mRechargeCard.
                RunParamsManager.mRechargeCard = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (6 != Api.version)
                            textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                        if (reSwipeCardDialog != null && reSwipeCardDialog.isShowing()) {
                            reSwipeCardDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_success)
                                .setMessage(getString(R.string.recharge_success) + "\n" +
                                        getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "\n" +
                                        getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(now_balance)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }

                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });

                rechargeSuccess();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reSwipeCardDialog != null && reSwipeCardDialog.isShowing()) {
                            reSwipeCardDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_error_title)
                                .setMessage(getString(R.string.confirm_recharge_again) + "," + getString(R.string.current_amount_card) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(now_balance)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
                reswipeCardisRechargeSuccess = false;
                // Failure confirmation: verification field FF FF FF FF and flag 1, with the
                // current card balance.
                byte[] rechargeBytes = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                        StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                        new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, (byte) 1,
                        HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                        BcdUtil.intToBcd(rechargeMoney, 4),
                        HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                        BcdUtil.intToBcd(RunParamsManager.count, 4),
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                        managerID, csn, null, BcdUtil.intToBcd(now_balance, 4)
                );
                ComIso8583 net = new ComIso8583(MainNewActivity.this);
                // 网络错误时重发
                do {
                    try {
                        net.sureRecharge(rechargeBytes);
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值失败，确认充值报文失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);

            }
        } else {
            Log.d(TAG, "serverParams.merchAbleMoney:" + serverParams.merchAbleMoney);
            // Merchant credit check, same rule as recharge_M1.
            if (serverParams.merchAbleMoney - rechargeMoney < 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_error_title)
                                .setMessage(getString(R.string.current_available_not_enough) + "\n" +
                                        getString(R.string.current_available) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.merchAbleMoney)))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }
            byte[] responseApdu = new byte[300];
            int[] responseLen = new int[1];
            int ApduResult;
            // select MF
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            byte[] responseCode = dealByte(responseApdu, responseLen);
            Log.d(TAG, "cardCode 1："+HexUtil.bytesToHexString(responseCode));
            if (!isCmdSuccess0f9000(ApduResult, responseCode)) {
                return;
            }

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0860000"), responseApdu, responseLen);
            byte[] responseCode2 = dealByte(responseApdu, responseLen);
            Log.d(TAG, "cardCode 2："+HexUtil.bytesToHexString(responseCode2));
            byte[] cardCode = new byte[4];
            // The reply's last two bytes are its status; 6a82 leads to the blank-card dialog, and
            // any other non-9000 answer uses four zero bytes as the code for the comparison below.
            if (responseCode2.length >= 2 && HexUtil.bytesToHexString(BytesUtil.subBytes(responseCode2, responseCode2.length-2,2)).equals("6a82")){
                runOnUiThread(() -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(MainNewActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.blank_card)
                            .setCancelable(false)
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setOnCancelListener((dialog) -> dialog.dismiss())
                            .show();

                });
                return;
            }
            if (!isCmdSuccessFalse(ApduResult, responseCode2)) {
                for (int i=0;i<4;i++){
                    cardCode[i] = 0x00;
                }
            }else {
                System.arraycopy(responseCode2,0,cardCode,0,4);
            }
            Log.d(TAG, "cardCode :" + HexUtil.bytesToHexString(cardCode)+"  cardCode1: "+RunParamsManager.cardCode);
            // The card code must equal RunParamsManager.cardCode exactly, unlike the substring
            // test on M1 cards.
            if (!RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(cardCode))){
                Log.d(TAG,"===============判断卡片是否在允许的商户内");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.illegal_card)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }

            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
            byte[] responseSelectMainDir = dealByte(responseApdu, responseLen);
            Log.d(TAG, "读卡操作 ==  读取余额  == " + HexUtil.bytesToHexString(responseSelectMainDir) + "  ApduResult:" + ApduResult);
            if (!isCmdSuccess0f9000(ApduResult, responseSelectMainDir)) {
                return;
            }
            Log.d(TAG, "读卡操作 == isCmdSuccess0f9000 ");
            // get balance
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
            final byte[] responseBalance = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseBalance)) {
                return;
            }

            final int balance = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(responseBalance, 0, 4));

            // Balance ceiling: balance plus amount must not exceed cardMaxBalance.
            if (balance + rechargeMoney > serverParams.cardMaxBalance) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String msg = getResources().getString(R.string.not_recharge) + MoneyUtil.intToMoneyFormat(serverParams.cardMaxBalance);
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(msg)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
                return;
            }
            // Expiry comes from three bytes at offset 22 of the reply, prefixed "20" into an
            // eight-digit date; any exception in this block is printed and the flow continues.
            try {
                // 读取有效期
                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00b095000000"), responseApdu, responseLen);
                final byte[] responseEndDate = dealByte(responseApdu, responseLen);
                if (!isCmdSuccess0f9000(ApduResult, responseEndDate)) {
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String systemDate = simpleDateFormat.format(new Date());
                String cardEndDate = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(responseEndDate, 22, 3));
                if (systemDate.compareTo(cardEndDate) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 读公共区 0015文件
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023f00"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00B0850000"), responseApdu, responseLen);
            byte[] responseCPU = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseCPU)) {
                return;
            }

            Log.d(TAG, "responseApdu.getData:" + HexUtil.bytesToHexString(responseCPU));
            CARD_PUBLIC_APP_INFO appInfo = new CARD_PUBLIC_APP_INFO();
            appInfo.putData(responseCPU);
            Log.d(TAG, "appInfo.mCityId:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCityId)));
            Log.d(TAG, "appInfo.orgVersion.get():" + appInfo.orgVersion.get());
            // orgVersion serves as the status here: only 2 continues; 1 and 4 mean not in use, 3
            // and others disabled.
            if (appInfo.orgVersion.get() != 2) {
                if (appInfo.orgVersion.get() == 1 || appInfo.orgVersion.get() == 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_not_use));
                        }
                    });
                    return;
                } else if (appInfo.orgVersion.get() == 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_disable));
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_disable));
                    }
                });
                return;
            } else {
                // Start and end dates from the public file, both as "20" plus hex; today before
                // the start counts as not in use, after the end as expired.
                String startDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.startDate));
                String endDate = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));
                Log.d(TAG, "startDate:" + startDate);
                Log.d(TAG, "endDate:" + endDate);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String systemDate = simpleDateFormat.format(new Date());
                if (systemDate.compareTo(startDate) < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_not_use));
                        }
                    });
                    return;
                } else if (systemDate.compareTo(endDate) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_expired));
                        }
                    });
                    return;
                }
            }
            // Card number and pre-load balance are fixed here for the retry check, receipt and
            // confirmations.
            recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
            recharge_old_balance = balance;

            // 选中主目录
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("00A40000023F01"), responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }

            // 校验口令
            ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("0020000006123456ffffff"), responseApdu, responseLen);
            // Access code check, required before the credit initialisation; a failure returns
            // after a toast from isCmdSuccess0f9000.
            if (!isCmdSuccess0f9000(ApduResult, dealByte(responseApdu, responseLen))) {
                return;
            }

            //充值初始化
            ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().CREDIT_FOR_INIT(pasm_no, BytesUtil.intToFourBytesOfBigEndian(rechargeMoney)), responseApdu, responseLen);
            // Credit initialisation with the terminal id and the amount as four big-endian bytes;
            // the reply must have at least sixteen bytes.
            byte[] responseInit = dealByte(responseApdu, responseLen);
            if (!isCmdSuccess0f9000(ApduResult, responseInit)) {
                return;
            }
            if (responseInit.length < 16) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.card_module_initialization_failed));
                    }
                });
                return;
            }
            // Reply fields used for the MAC2 data: bytes 0 to 3 systemNo, 4 and 5 the card's
            // recharge counter, 8 to 11 cardKey and 12 to 15 tac.
            byte[] systemNo = new byte[4];
            System.arraycopy(responseInit, 0, systemNo, 0, 4);
            byte[] cardRechargeCount = new byte[2];
            System.arraycopy(responseInit, 4, cardRechargeCount, 0, 2);
            Log.e(TAG, "cardRechargeCount1: " + HexUtil.bytesToHexString(cardRechargeCount));
            // The counter after this load is the card's counter plus one, stored in the record.
            cardRechargeCount_int = BytesUtil.twoBytesOfBigEndianToInt(cardRechargeCount) + 1;
            byte[] cardRandom = new byte[2];
            System.arraycopy(responseInit, 6, cardRandom, 0, 2);
            byte[] cardKey = new byte[4];
            System.arraycopy(responseInit, 8, cardKey, 0, 4);
            byte[] tac = new byte[4];
            System.arraycopy(responseInit, 12, tac, 0, 4);
            byte[] transFlag = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

            SimpleDateFormat simpleDateForma = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            rechargeDate = new Date();
            String sysDate = simpleDateForma.format(rechargeDate);

            // The fourteen load-time digits go to the card in BCD form and into the record and
            // confirmation.
            byte[] sysDateBcd = BcdUtil.stringToBcd(sysDate);

            pingzhenghao = DateUtil.obtainDateOfyyyyMMddHHmmssType(new Date());

            // Serial for this load; rolled back if MAC2 fails.
            RunParamsManager.count = RunParamsManager.count + 1;

            final byte[] stateRes = new byte[1];
            final byte[] auth = new byte[1];
            ComIso8583 net = new ComIso8583(MainNewActivity.this);
            //请求MAC2
            byte[] load_request = Field48Util.getMac2(
                    HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),//卡号
                    BcdUtil.intToBcd(RunParamsManager.count, 4),//计数
                    this.managerID,//操作员
                    BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                    HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                    BcdUtil.intToBcd(rechargeMoney, 4),//充值金额
                    CardUtils.getInstance().GET_FOR_9F28(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum),
                            cardKey,
                            cardRechargeCount,
                            transFlag,
                            tac,
                            systemNo,
                            BcdUtil.intToByteArray(rechargeMoney),
                            pasm_no,
                            sysDateBcd),
                    BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)),//卡类型标识
                    pasm_no,
                    csn,
                    stateRes, auth);

            try {
                mac2 = net.getMac2(load_request, 0);
            } catch (ComIso8583Exception e) {
                // Same error handling as the M1 path, except FIELD_34_31 is shown as a locked
                // card.
                RunParamsManager.count = RunParamsManager.count - 1;
                if (e.getErrorEvent().equals("FIELD_39_9A")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this).
                                    setTitle(R.string.operator_error).setCancelable(false).
                                    setMessage(e.getMessage()).
                                    setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            finish();
                                            startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                        }
                                    }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                    startActivity(new Intent(MainNewActivity.this, WelcomeActivity.class));
                                }
                            }).show();
                        }
                    });
                } else if (e.getErrorEvent().equals("FIELD_34_31")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_card_lock));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, e.getMessage());
                        }
                    });
                }
                return;
            }
            try {
                mCardType = new String(mac2.mCardType, "UTF-8").trim();
                Log.d(TAG, "mCardType:" + ApduResult);
                Log.d(TAG, "mPrintTitle:" + ApduResult);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 充值
            reswipeCardisRechargeSuccess = false;
            // The retry flag follows the transport result: a non-zero ApduResult or an exception
            // sets it, so the next tap checks the balance; a zero result with a non-9000 status is
            // a definite failure.
            boolean rechargeResponseState = false;
            try {
                // Load command carrying the BCD load time and the MAC2 bytes from the server.
                ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().CREDIT_FOR_LOAD(sysDateBcd, mac2.mac2), responseApdu, responseLen);
                responseInit = dealByte(responseApdu, responseLen);
                Log.d(TAG, "ApduResult:" + ApduResult);
                reswipeCardisRechargeSuccess = ApduResult != 0;
                if (!reswipeCardisRechargeSuccess) {
                    rechargeResponseState = isCmdSuccess0f9000(ApduResult, responseInit);
                }
            } catch (Exception e) {
                Log.d(TAG, "充值时发生异常");
                reswipeCardisRechargeSuccess = true;
            }
            if (reswipeCardisRechargeSuccess){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d(TAG,"progressDialog.isShowing():"+progressDialog.isShowing());
                        reSwipeCardDialog = new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.recharge_exceptiong)
                                .setMessage(R.string.re_swipe)
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    reswipeCardisRechargeSuccess = false;
                                    mCardReadManager.cancelSearchCard();
                                })
                                .setCancelable(false)
                                .create();
                        reSwipeCardDialog.show();
                    }
                });
                findCardExistAfterReSwipeCard();
                return;
            }
                // Definite failure: the server gets a failure confirmation with FF FF FF FF, flag
                // 1 and the old balance.
                if (!rechargeResponseState) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_failed));
                        }
                    });

                    byte[] rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, (byte) 1,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, null, BcdUtil.intToBcd(recharge_old_balance, 4)
                    );
                    // 网络错误时重发
                    do {
                        try {
                            net.sureRecharge(rechargeRequest);
                            break;
                        } catch (ComIso8583Exception e) {
                            Log.e(TAG, "充值成功，确认充值报文失败");
                            if (e.getErrorEvent() != "NET_ERROR") {
                                break;
                            }
                        }
                    } while (true);
                    return;
                }

                // TAC from the first four bytes of the load reply, kept for the record and the
                // receipt.
                byte[] tac_2 = BytesUtil.subBytes(responseInit, 0, 4);

                // 取随机数
                ApduResult = mRfCard.rfExchangeAPDU(HexUtil.hexStringToBytes("0084000004"), responseApdu, responseLen);
                byte[] responseRandom = dealByte(responseApdu, responseLen);
                boolean randomState = isCmdSuccess0f9000NoNote(ApduResult, responseRandom);
                byte[] rechargeRequest;
                if (randomState) {
                    rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            tac_2, (byte) 0,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)),
                            BcdUtil.intToBcd(recharge_old_balance + rechargeMoney, 4)
                    );
                } else {
                    rechargeRequest = Field48Util.sureRehcrge(HexUtil.bytesToHexString(
                            StructUtil.Unsigned8ToBytes(appInfo.serialNum)).getBytes(),
                            tac_2, (byte) 0,
                            HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                            BcdUtil.intToBcd(rechargeMoney, 4),
                            HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase().getBytes(),
                            BcdUtil.intToBcd(RunParamsManager.count, 4),
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                            managerID, csn, null,
                            BcdUtil.intToBcd(recharge_old_balance + rechargeMoney, 4)
                    );
                }

                // A non-empty server reply is sent to the card as a command, but only when the
                // random number was obtained; one reply ends the loop (a network error resends).
                byte[] rechargeResult = null;
                do {
                    try {
                        rechargeResult = net.sureRecharge(rechargeRequest);
                        if (rechargeResult != null && rechargeResult.length > 0) {
                            //增加余额到有效合作商家信息
                            if (!randomState) {
                                break;
                            }
                            int ApduResult_2;
                            try {
                                ApduResult_2 = mRfCard.rfExchangeAPDU(rechargeResult, responseApdu, responseLen);
                                responseSelectMainDir = dealByte(responseApdu, responseLen);
                                boolean responseEndateState = isCmdSuccess0f9000NoNote(ApduResult_2, responseSelectMainDir);
                                Log.d(TAG, "修改有效期指令是否成功：" + responseEndateState);
                                break;
                            } catch (Exception e) {
                                Log.e(TAG, "修改有效期指令 -- 通信失败");
                            }
                        }
                        break;
                    } catch (ComIso8583Exception e) {
                        Log.e(TAG, "充值成功，确认充值失败");
                        if (e.getErrorEvent() != "NET_ERROR") {
                            break;
                        }
                    }
                } while (true);

            // Record built after the confirmation, with the hex TAC and otherInfo ending in "00".
            RechargeRecord rechargeRecord = new RechargeRecord();
            rechargeRecord.jiSuanStatus = false;
            rechargeRecord.tranType = "0";
            rechargeRecord.cardNo = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
            rechargeRecord.csn = HexUtil.bytesToHexString(csn);
            rechargeRecord.keyCenterId = RunParamsManager.psamNo;
            rechargeRecord.keyCenterCount = HexUtil.bytesToHexString(BcdUtil.intToBcd(RunParamsManager.center_count, 3));
            rechargeRecord.managerId = user_name;
            rechargeRecord.issuingCardID = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.mCardId)).toUpperCase();
            rechargeRecord.chooseFlag = "0";
            rechargeRecord.endDate = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.endDate));//卡片有效期
            rechargeRecord.beforeBalance = recharge_old_balance + "";
            rechargeRecord.rhargeCount = cardRechargeCount_int + "";//充值次数
            Log.d(TAG, "cardType1 == :" + HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType))));
            rechargeRecord.cardType = HexUtil.bytesToHexString(BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfo.mCardType)));
            rechargeRecord.PSAM = HexUtil.bytesToHexString(pasm_no);
            rechargeRecord.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
            rechargeRecord.tac = HexUtil.bytesToHexString(tac_2);
            rechargeRecord.cardTypeName = mCardType;
            rechargeRecord.merchant = RunParamsManager.mMerchant;
            rechargeRecord.dot = RunParamsManager.mDot;
            rechargeRecord.printTitle = RunParamsManager.title;
            rechargeRecord.windows = RunParamsManager.mWindow;
            printTac = HexUtil.bytesToHexString(tac_2);
            String ortherInfo = String.format(Locale.getDefault(), "%08d", RunParamsManager.count) + "4001";
            ortherInfo += String.format(Locale.getDefault(), "%08d", rechargeMoney);
            ortherInfo += "00000000";
            ortherInfo += "00000000";
            ortherInfo += "00000000";
            ortherInfo += "00";
            rechargeRecord.otherInfo = ortherInfo;
            Log.d(TAG, "rechargeRecord:" + rechargeRecord.toString());
            try {
                rechargeRecordDaoUtils.insertData(rechargeRecord);
            } catch (SQLException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.save_failed)
                                .setMessage(getString(R.string.save_recharge)).
                                setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            }

            mBeeper.beep(50);
            boolean isGetCurrentBalance = false;
            byte[] moneyCurrent = null;
            try {
                RunParamsManager.mRechargeCard = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfo.serialNum));
                ApduResult = mRfCard.rfExchangeAPDU(CardUtils.getInstance().GET_BALANCE, responseApdu, responseLen);
                moneyCurrent = dealByte(responseApdu, responseLen);
                isGetCurrentBalance = isCmdSuccess0f9000NoNote(ApduResult, moneyCurrent);
            } catch (Exception e) {
            }
            Log.d(TAG, "是否获取到当前余额：" + isGetCurrentBalance);
            // Shows the balance read back when the card answers, otherwise old balance plus
            // amount; 2000 and a 500 load give 2500.
            final int currentBalance = isGetCurrentBalance ? BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(moneyCurrent, 0, 4)) : recharge_old_balance + rechargeMoney;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (6 != Api.version)
                                textAmount.setText(Constant.CurrencySymbol + getString(R.string.init_money_input));
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(MainNewActivity.this)
                                    .setTitle(getString(R.string.recharge_success))
                                    .setMessage(getString(R.string.recharge_success_n) + "\n" +
                                            getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)) + "\n" +
                                            getString(R.string.current_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(currentBalance)))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
                }
            });

            rechargeSuccess();
        }
    }

    /**
     * Copies the first offset[0] bytes of the reply buffer, status bytes included, so a six-byte
     * reply ending 90 00 yields all six bytes.
     */
    private byte[] dealByte(byte[] buffer, int[] offset)
    {
        byte[] bytes = new byte[offset[0]]  ;
        System.arraycopy(buffer, 0, bytes, 0, offset[0]);
        return bytes  ;
    }

    /**
     * Shared success tail of all load paths, run on the worker. It saves the serial, starts the
     * receipt print, lowers the merchant credit, adds to and saves the running total, counts the
     * load, and forces settlement when ServerParamsManager says it is due.
     */
    private void rechargeSuccess()     // 充值成功
    {
        // The serial is saved so a restart continues numbering from this load.
        SharedPreferencesUtil.saveData(this, "count", RunParamsManager.count);

        preparePrint(1)  ;

        // Merchant credit shrinks locally by each load, so later checks in this session use the
        // reduced figure until parameters are fetched again.
        serverParams.merchAbleMoney -= rechargeMoney    ;

        current_total_recharge_money += rechargeMoney  ;   // 本机充值总金额 用于计算是否需要结算
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalMoneyTV.setText(getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)));
            }
        });

        ServerParamsManager.saveCurrentTotalRechargeMoney(this,user_name,current_total_recharge_money) ;

        // Counts loads; settle() reads this count for the settlement request.
        ServerParamsManager.addRechargeBiShu(this)  ;

        // When settlement is due, OK and cancel both start settle().
        if(ServerParamsManager.posIsJieSuan(this,user_name))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_prompt)
                            .setMessage(getString(R.string.must_be_settled)+"\n"+getString(R.string.settlement_amount)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))+"\n"+ getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss()  ;
                                    settle();
                                }
                            }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss()  ;
                            settle();
                        }
                    }).show();
                }
            });

        }

    }

    /**
     * Restarts the card search on a new thread so the same card can be presented again. On an
     * exception the device service is rebound and the restart repeated, up to reStartWaitCardTimes
     * over the activity's life; after that the operator is told to remove the card.
     */
    public void findCardExistAfterReSwipeCard()         // 查询卡是否移除
    {
        Log.d(TAG, "重刷 -- 判断卡是否存在") ;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A finishing activity starts no new search.
                    if(! MainNewActivity.this.isFinishing()) {
                        mCardReadManager.cancelSearchCard();
                        mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
                        Log.d(TAG, "开始寻卡1") ;
                    }
                } catch (Exception e) {
                    if(reStartWaitCardTimes > 0)
                    {
                        bindDeviceService()  ;
                        reStartWaitCardTimes -- ;
                        findCardExistAfterReSwipeCard() ;
                    } else runOnUiThread(() -> {
                        if(reSwipeCardDialog!=null && reSwipeCardDialog.isShowing())
                        {
                            reSwipeCardDialog.dismiss()  ;
                        }
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.wait_move_card)
                                .setMessage(R.string.wait_move_card_unable_remove)
                                .setCancelable(false)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    });
                }
            }
        }).start()  ;
    }

    /**
     * Refreshes fixed amounts in mode 6, allows searching again, restores the running total, and
     * resumes the search if the tap prompt is still up or a retry is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();


        if(6 == Api.version)
        {
            updateFixedPrices()  ;   // 更新 固定金额选项
        }

        isCanSearCard = true ;

        current_total_recharge_money = ServerParamsManager.getCurrentTotalRechargeMoney(this, user_name);
        totalMoneyTV.setText(getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(current_total_recharge_money)));

        if(rechargeDialog!=null && rechargeDialog.isShowing())
        {
            searchCard() ;
        }

        if(reswipeCardisRechargeSuccess)
        {
            findCardExistAfterReSwipeCard()  ;
        }
    }


    /**
     * True when no ticket records are waiting or all of them uploaded.
     */
    private boolean reUploadConsume()
    {
        int records = getNeedReUploadRecords()  ;
        if(records > 0)
        {
            return  shouldReUploadRecords()  ;
        }
        return true  ;
    }


    /**
     * Ticket-side close after a successful settlement: the loading dialog goes away, a success
     * dialog offers the return to login, and the settlement slip prints on a new thread.
     */
    private void posSellTicketSettlement() {
        // 开始结算
        runOnUiThread(()->
        {
            if(dialog!=null && dialog.isShowing())
            {
                dialog.cancel()  ;
            }
        });



        // Confirming or cancelling the dialog opens UserLoginActivity, sets
        // RunParamsManager.userIsLogig false and closes this screen.
        settlementSellTicketThread = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(()->
                {
                    dialog.cancel()  ;

                    new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_success)
                            .setMessage(getString(R.string.relogin))
                            .setPositiveButton(R.string.determine, (dialog, which) ->
                            {
                                dialog.dismiss();
                                startActivity(new Intent(MainNewActivity.this, UserLoginActivity.class));
                                RunParamsManager.userIsLogig = false;
                                finish();
                            }).setOnCancelListener(dialog->
                    {
                        dialog.dismiss()  ;
                        startActivity(new Intent(MainNewActivity.this, UserLoginActivity.class));
                        RunParamsManager.userIsLogig = false;
                        finish();
                    }).setCancelable(false)
                            .show();
                });



                // Type 2 selects the settlement slip in QueryPrintThread.
                preparePrint(2);
            }
        });
        settlementSellTicketThread.start() ;
    }

    /**
     * Prints the settlement slip, then clears the stored recharge and consumption figures and
     * saves the next batch number.
     */
    private void startPrintSettlement()
    {

        // Setting the copy index to printerNum makes QueryPrintThread stop after this one slip.
        printerIndex = RunParamsManager.printerNum  ;

        // Slip layout: title and merchant header, merchant details, ticket sales (cash, QR,
        // totals), recharge count and amount, sign-in and settlement times.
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


        mPrinter.setPrintAppendString(getString(R.string.merchant_name_lem)+ RunParamsManager.mMerchant, format);

        mPrinter.setPrintAppendString(getString(R.string.net_number_lem)+ RunParamsManager.mDot, format);

        mPrinter.setPrintAppendString(getString(R.string.terminal_non_lem)+ RunParamsManager.terminal_number, format);

        mPrinter.setPrintAppendString(getString(R.string.operrator_no_lem)+ user_name, format);

        mPrinter.setPrintAppendString(getString(R.string.batch_number_lem)+ String.format("%06d",RunParamsManager.center_count), format);


        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.ticket_sales_summary), format);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_count)+ cashSellTotalCountTemp, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_cash_price)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(cashSellTotalPriceTemp)), format);

        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);

        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_count)+ qrSellTotalCountTemp, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_qr_amount)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(qrSellTotalPriceTemp)), format);


        // Ticket totals add the cash and QR figures snapshotted by settle().
        int totalMoney = cashSellTotalPriceTemp + qrSellTotalPriceTemp ;
        int totalCount = cashSellTotalCountTemp + qrSellTotalCountTemp;


        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_count)+ totalCount, format);
        mPrinter.setPrintAppendString(getString(R.string.print_sell_sum_price)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(totalMoney)), format);


        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);

        mPrinter.setPrintAppendString(getString(R.string.recharge_summary), format);

        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);



        mPrinter.setPrintAppendString(getString(R.string.recharge_number_lem)+ recharge_count_temp, format);

        format.setTextSize(32);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(getString(R.string.recharge_amount_lem)+ String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(current_total_recharge_money_temp)), format);


        format.setTextSize(25);
        format.setStyle(PrnTextStyle.NORMAL);


        mPrinter.setPrintAppendString(getString(R.string.sign_time)+ RunParamsManager.mSignTime, format);

        mPrinter.setPrintAppendString(getString(R.string.settlement_time)+ dateFormat.format(new Date()), format);


        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);


        mPrinter.setPrintStart();


      LogUtil.d(TAG, "startPrintSettlement");

        // The stored figures are cleared and the next batch number saved to preferences;
        // RunParamsManager.center_count itself is left unchanged here.
        ServerParamsManager.cleanRechargeInfo(this) ;
        RunParamsManager.total_recharge_money  =0;
        ServerParamsManager.cleanConsumeInfo(this)  ;

        SharedPreferencesUtil.saveData(this, "center_count", RunParamsManager.center_count+1);
    }

    /**
     * Uploads waiting ticket records one by one and stops at the first failure. Without a network
     * it reports a settlement failure and restarts the card search; an exception also reports
     * failure.
     */
    private boolean shouldReUploadRecords()
    {
        Log.d(TAG, "开始补传流水号1") ;

        try {
            if(isNeedReUploadRecords.size()>0)
            {
                if(AppUtil.isNetworkConnected(MainNewActivity.this))
                {
                    Log.d(TAG, "开始补传流水号2") ;

                    // Records are uploaded oldest first, the order getNeedReUploadRecords queried
                    // them in.
                    for(BuyTicketRecord record : isNeedReUploadRecords)
                    {
                        if(reUploadRecord(record))
                        {
                           //补传成功
                        } else {
                            return false ;
                        }
                    }

                } else {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) +getString(R.string.net_error_get_data_failed))
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss()  ;
                                        searchCard() ;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss()  ;
                                searchCard() ;
                            }
                        }).setCancelable(false)
                                .show();
                    });
                    return false ;
                }
            }

        } catch (Exception e) {
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(MainNewActivity.this).setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) +getString(R.string.net_error_get_data_failed))
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss()  ;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss()  ;
                    }
                }).setCancelable(false)
                        .show();
            });
            return false ;
        }

        return true  ;
    }

    private boolean reUploadRecord(BuyTicketRecord recordItem) {
        Log.e(TAG, "reUploadRecord: " + recordItem.orderNo);
        try {
            // Fields are fixed-width strings from replenishZero and BcdUtil values in the order
            // Field48Util.batchDelivery expects; a malformed strPrice, stationNo or direction
            // throws from Integer.parseInt and reaches shouldReUploadRecords' general handler.
            byte[] field48 = Field48Util.batchDelivery(
                    "0",                    //文件标识
                    com.alrato.changdu.utils.StringUtils.replenishZero(
                            recordItem.serialNumber                      //流水号
                            , 8),
                    recordItem.deptNo,                   //交易机构号
                    com.alrato.changdu.utils.StringUtils.replenishZero(recordItem.boardLine
                            , 10),  //班次
                    com.alrato.changdu.utils.StringUtils.replenishZero(recordItem.plateNo
                            , 10),   //车牌号
                    recordItem.termID,
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 20),   //保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),  //源流水号
                    com.alrato.changdu.utils.StringUtils.replenishZero(recordItem.batchNo, 6),   //批次号
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),  //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 20),   //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 2),  //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 2),   //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),  //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),  //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),   //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 6),  //支付保留
                    com.alrato.changdu.utils.StringUtils.replenishZero("" + recordItem.serialNumber, 10),
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),
                    com.alrato.changdu.utils.StringUtils.replenishZero("" + recordItem.basePrice, 8),   //票价
                    com.alrato.changdu.utils.StringUtils.replenishZero("" + recordItem.basePrice, 8),
                    recordItem.transTime,
                    recordItem.transType,     //交易类型
                    "04",
                    com.alrato.changdu.utils.StringUtils.replenishZero("0", 4),
                    com.alrato.changdu.utils.StringUtils.replenishZero(recordItem.stationCnt, 4),
                    com.alrato.changdu.utils.StringUtils.replenishZero(recordItem.direction, 2),
                    com.alrato.changdu.utils.StringUtils.replenishZero("" + recordItem.termID, 12),
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),
                    "00",   //保留
                    "00",    //保留
                    "0",    //保留状态
                    "00000000",
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 8),    //保留
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 2),
                    com.alrato.changdu.utils.StringUtils.replenishZero(null, 4),

                    BcdUtil.intToBcd(0, 1),                            //子域标识
                    BcdUtil.intToBcd(0, 2),                        //子域代码
                    BcdUtil.intToBcd(0, 1),                            //子域长度
                    BcdUtil.intToBcd(0, 6),                                //卡号
                    BcdUtil.intToBcd(0, 4),                                         //卡内余额
                    BcdUtil.intToBcd(0, 7),                    //卡交易流水
                    BcdUtil.intToBcd(0, 2),                                //卡类型
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.strPrice), 4),                            //交易金额
                    BcdUtil.stringToBcd(recordItem.transTime),                    //交易发生时间
                    BcdUtil.intToBcd(0, 8),                //PSAM卡号
                    BcdUtil.stringToBcd(recordItem.termID),
                    BcdUtil.intToBcd(0, 10),                    //TAC
                    BcdUtil.intToBcd(0, 4),                                 //管理卡操作员
                    BcdUtil.stringToBcd(recordItem.lineNo),                        //线路号
                    BcdUtil.intToBcd(0, 5),
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.stationNo), 2),                            //站点
                    BcdUtil.intToBcd(Integer.parseInt(recordItem.direction), 1),                            //方向
                    BcdUtil.intToBcd(0, 3),                            //地理位置
                    BcdUtil.intToBcd(0, 3),                            //地理位置
                    BcdUtil.intToBcd(0, 8), recordItem.orderNo.getBytes(), "\n");
            Log.e(TAG, "reUploadRecord: " + HexUtil.bytesToHexString(field48));
            ComIso8583 comIso8583 = new ComIso8583(this);
            // Transaction type 27 also sends the record's QR data as ASCII.
            if (recordItem.transType.equals("27")) {
                comIso8583.batchDelivery(field48, recordItem.qrCodeData.getBytes(StandardCharsets.US_ASCII));
            } else {
                comIso8583.batchDelivery(field48);
            }

            Log.d(TAG, "补传流水号更新：" + recordItem.serialNumber);
            // The record is unflagged only after the server accepted it, so a failure leaves it
            // for the next settlement.
            recordItem.isNeedReUpload = false;
            recordItem.jiSuanStatus = false;
            ticketRecordDaoUtils.updateData(recordItem);//修改数据库

            RunParamsManager.consume_count++;//传流水加1
            return true;
        } catch (ComIso8583Exception | SQLException e) {
            // A rejected upload is shown and ends the settlement attempt.
            Log.e(TAG, "补传失败: " + recordItem.serialNumber,e);
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_two) + e.getMessage())
                        .setPositiveButton(R.string.determine, (di, i) -> di.dismiss())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .setCancelable(false)
                        .show();
            });
            return false;
        }
    }

    /**
     * Reloads this terminal's flagged ticket records, oldest first by transTime. A database error
     * returns 0, which reUploadConsume treats as nothing to upload.
     */
    private int getNeedReUploadRecords() {
        isNeedReUploadRecords.clear();
        if (ticketRecordDaoUtils == null)
            ticketRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        try {
            if (queryBuilder == null)
                queryBuilder = ticketRecordDaoUtils.getDao().queryBuilder();
            queryBuilder.where().eq("termID", RunParamsManager.terminal_number).
                    and()
                    .eq("isNeedReUpload", true);
            queryBuilder.orderBy("transTime", true);
            List<BuyTicketRecord> records = queryBuilder.query();
            isNeedReUploadRecords.addAll(records);
        } catch (SQLException e) {
            return 0;
        }
        return isNeedReUploadRecords.size();
    }

    private boolean reUploadRecharge() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("jiSuanStatus", false);
            List<RechargeRecord> rechargeRecords = rechargeRecordDaoUtils.getDataEqByClause(map);
            Log.d(TAG, "rechargeRecords.size():" + rechargeRecords.size());
            ComIso8583 comIso8583 = new ComIso8583(this);
            for (int i = 0; i < rechargeRecords.size(); i++) {
                comIso8583.posJieSuanDetails(Field48Util.posJieSuanDetails(rechargeRecords.get(i), i != rechargeRecords.size() - 1 ? 1 : 0));
            }
            return true;
        } catch (ComIso8583Exception | SQLException e) {
            runOnUiThread(() -> {
                dialog.cancel();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settlement_failure)
                        .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                        .setPositiveButton(R.string.determine, (di, witch) -> {
                            di.dismiss();
                        })
                        .setOnCancelListener(di -> {
                            di.dismiss();
                        })
                        .setCancelable(false)
                        .show();
            });
            return false;
        }
    }

    /**
     * Settlement entry from the back key, the forced-settlement dialogs and recharge(). On its own
     * thread it uploads waiting ticket records, snapshots the totals, and sends the settlement
     * with mode 1, falling back to mode 2 when refused. Acceptance empties the recharge table and
     * hands over to posSellTicketSettlement; failures are shown in dialogs.
     */
    private void settle() {
        if (dialog != null) {
            dialog.showLoading(this, getString(R.string.in_settlement));
            dialog.setCancelable(false);
        }
        // The loading dialog is shown before this guard, so a repeat call during a running
        // settlement only re-shows it.
        if (settleThread != null && settleThread.isAlive()) {
            Log.d(TAG, "jieSuanThread is alive");
            return;
        }
        // A failed ticket upload stops the settlement before anything is sent.
        settleThread = new Thread(() -> {
            if (!reUploadConsume()) {
                dialog.cancel();
                return;
            }
            // Snapshots totals and counts for the request and the printed slip.
            RunParamsManager.total_recharge_money = current_total_recharge_money;
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            recharge_count_temp = ServerParamsManager.getRechargeBiShu(this);
            current_total_refund_money_temp = RunParamsManager.total_refund_money;
            refund_count_temp = ServerParamsManager.getRefundBiShu(this);
            cashSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeMoney(this, user_name);
            cashSellTotalCountTemp = ServerParamsManager.getConsumeBiShu(this);
            qrSellTotalCountTemp = ServerParamsManager.getConsumeByQR(this);
            qrSellTotalPriceTemp = ServerParamsManager.getCurrentTotalConsumeQR(this, user_name);
            current_total_recharge_money_temp = RunParamsManager.total_recharge_money;
            current_total_refund_money_temp = RunParamsManager.total_refund_money;

            boolean result1;
            try {
                Log.d(TAG, "结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                Log.d(TAG, "结算 笔数 ==== > " + recharge_count_temp);
                Log.d(TAG, "充值结算 money ==== > " + current_total_recharge_money_temp);
                Log.d(TAG, "充值结算 笔数 ==== > " + current_total_refund_money_temp);
                Log.d(TAG, "消费结算 money ==== > " + cashSellTotalPriceTemp);
                Log.d(TAG, "消费结算 笔数 ==== > " + cashSellTotalCountTemp);
                // First attempt (mode 1) sends operator, batch, recharge count and total,
                // consumption count and total, plus the transaction and consume counters.
                result1 = new ComIso8583(this).posJieSuan(Field48Util.settle(
                        managerID,                                                       //操作员号
                        BcdUtil.intToBcd(RunParamsManager.center_count, 3),     //白名单交易总笔数
                        BcdUtil.intToBcd(recharge_count_temp, 4),               //充值总笔数
                        BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4),                   //充值总金额
                        1,
                        BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),                    //系统消费总笔数
                        BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4),                                //系统消费总金额
                        RunParamsManager.count, RunParamsManager.consume_count));
                System.out.println("结算2 == >结果1： " + result1);
            } catch (ComIso8583Exception e) {
                runOnUiThread(() -> {
                    dialog.cancel();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.settlement_failure)
                            .setMessage(getString(R.string.settlement_failure_one) + e.getMessage())
                            .setPositiveButton(R.string.determine, (di, witch) -> {
                                di.dismiss();
                            })
                            .setOnCancelListener(di -> {
                                di.dismiss();
                            })
                            .setCancelable(false)
                            .show();
                });
                return;
            }
            // Accepted: the local recharge table is emptied and the ticket side closed, which
            // prints the slip and leads back to login.
            if (result1) {
                try {
                    rechargeRecordDaoUtils.cleanTable("recharge_record");//清除本地充值流水
                    posSellTicketSettlement();
                } catch (SQLException e) {
                    Log.d(TAG, "清空本地充值数据失败");
                }
            } else {
                try {
                    ComIso8583 comIso8583 = new ComIso8583(MainNewActivity.this);
                    Log.d(TAG, "2次结算 menoy ==== > " + RunParamsManager.total_recharge_money);
                    Log.d(TAG, "2次结算 笔数 ==== > " + recharge_count_temp);
                    // Rejected: a second request with mode 2 and without the counters; only its
                    // failure is shown to the operator.
                    boolean result2 = comIso8583.posJieSuan(Field48Util.settle(
                            managerID,                                                       //操作员号
                            BcdUtil.intToBcd(RunParamsManager.center_count, 3),     //白名单交易总笔数
                            BcdUtil.intToBcd(recharge_count_temp, 4),               //充值总笔数
                            BcdUtil.intToBcd(RunParamsManager.total_recharge_money, 4),                   //充值总金额
                            2,
                            BcdUtil.intToBcd(cashSellTotalCountTemp + qrSellTotalCountTemp, 4),                    //系统消费总笔数
                            BcdUtil.intToBcd(cashSellTotalPriceTemp + qrSellTotalPriceTemp, 4)));                                 //系统消费总金额
                    System.out.println("结算2 == >结果2： " + result2);
                    if (result2) {
                        try {
                            rechargeRecordDaoUtils.cleanTable("recharge_record");//清除本地充值流水
                            posSellTicketSettlement();
                        } catch (SQLException e) {
                            Log.d(TAG, "清空本地充值数据失败");
                        }
                    } else {
                        runOnUiThread(() -> {
                            dialog.cancel();
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.settlement_failure)
                                    .setMessage(getString(R.string.settlement_failure_two))
                                    .setPositiveButton(R.string.determine, (di, witch) -> {
                                        di.dismiss();
                                    })
                                    .setOnCancelListener(di -> {
                                        di.dismiss();
                                    })
                                    .setCancelable(false)
                                    .show();
                        });
                    }
                } catch (ComIso8583Exception e) {
                    runOnUiThread(() -> {
                        dialog.cancel();
                        new AlertDialog.Builder(MainNewActivity.this)
                                .setTitle(R.string.settlement_failure)
                                .setMessage(getString(R.string.settlement_failure_two) + e.getMessage())
                                .setPositiveButton(R.string.determine, (dialog, which) -> dialog.dismiss())
                                .setOnCancelListener(dialog -> dialog.dismiss())
                                .setCancelable(false)
                                .show();
                    });
                }
            }
        });
        settleThread.start();
    }


    /**
     * Status check with feedback. A non-zero transport code gives a lock or retry toast; with code
     * 0 the reply must end in 9000, other statuses go to dealError, and a reply under two bytes
     * gives the retry toast. The spinner is dismissed on every failure.
     */
    private boolean isCmdSuccess0f9000(int code, byte[] res) {
        if (code != 0) {
            if ((res != null && res.length > 2) && HexUtil.bytesToHexString(BytesUtil.subBytes(res, res.length - 2, 2)).equals("6a81")) {     //命令执行后返回数据的状态码（帧尾前2个字节）为0x6a81时，表示卡片被锁死。
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_card_lock));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_recharge_try_again));
                    }
                });
            }
            return false;
        } else {
            if (res != null && res.length >= 2) {
                byte[] statusbyte = BytesUtil.subBytes(res, res.length - 2, 2);
                String status = HexUtil.bytesToHexString(statusbyte);
                if (status.equals("9000")) {
                    return true;
                } else {
                    dealError(status);
                    return false;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_recharge_try_again));
                    }
                });
                return false;
            }
        }
    }

    /**
     * 6a81 is shown as a locked card; any other status is shown with its hex code appended to the
     * error text.
     */
    private void dealError(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s.equals("6a81")) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.failed_to_card_lock));
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error_code) + s);
                }
            }
        });
    }

    /**
     * Silent status check: true only for transport code 0 and a reply ending in 9000.
     */
    private boolean isCmdSuccessFalse(int v, byte[] Data) {
        if (v == 0) {
            if (Data != null && Data.length >= 2) {
                String s = HexUtil.bytesToHexString(BytesUtil.subBytes(Data,
                        Data.length - 2, 2));
                return s.equals("9000");
            }
        }
        return false;
    }

    /**
     * Same silent test, used where a failure restarts the search or picks a fallback instead of
     * raising a toast.
     */
    private boolean isCmdSuccess0f9000NoNote(int v, byte[] Data) {
        if (v == 0) {
            if (Data != null && Data.length >= 2) {
                String s = HexUtil.bytesToHexString(BytesUtil.subBytes(Data,
                        Data.length - 2, 2));
                return s.equals("9000");
            }
        }
        return false;
    }

    /**
     * Gate for printing: a second call while a print runs is dropped. Status 0 shows the spinner
     * and starts QueryPrintThread; any other status except -1406 reopens the gate and offers a
     * reprint dialog.
     */
    private void preparePrint(final int type) {
        if (!isCanPrint) {
            Log.e(TAG, "重复多次点击拦截");
            return;
        }
        isCanPrint = false;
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
            QueryPrintThread thread = new QueryPrintThread();
            thread.setType(type);
            thread.start();
        } else if (status == -1406) {
            // The gate stays closed and nothing new is queued while the printer reports this
            // status.
            Log.d(TAG, "打印机打印中...");
        } else {
            isCanPrint = true;
            // 检查打印机状态出错
            String msg = getString(R.string.print_failed) + getErrorDescription(status);
            Log.d(TAG, msg);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // 打印机状态为非0，弹出提醒对话框
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String msg = getString(R.string.receipt_printing_failed);
                    // 打印失败提示
                    Log.d("MainActivity", msg);
                    new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint(type);
                                }
                            })
                            .setCancelable(false)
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
     * Out-of-paper and overheat get their own text; any other code is prefixed to the generic
     * text, so -1500 gives "-1500-" followed by it.
     */
    private String getErrorDescription(int errorCode) {
        String msg = getString(R.string.z90_pos_other_error);
        switch (errorCode) {
            case -1403: // 缺纸
                msg = getString(R.string.out_of_paper);
                break;
            case -1404: // 过热
                msg = getString(R.string.z90_print_too_heat);
                break;
            default:
                msg = errorCode + "-" + msg;
                break;
        }
        return msg;
    }

    /**
     * Queues one receipt copy and starts printing. The new balance shown is old balance plus
     * amount.
     */
    private void startPrint(int type) {
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        format.setStyle(PrnTextStyle.NORMAL);
        // Copy number such as "1/2" appears except in Api.version 2.
        if(Api.version != 2)
            mPrinter.setPrintAppendString(printerIndex + "/"+RunParamsManager.printerNum, format);

        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        // Three layouts: general builds outside version 2 print the full slip without a
        // verification code, version 2 a short slip, other builds the full slip plus printTac.
        if (AppUtil.isVersionGeneral() && Api.version != 2) {
            mPrinter.setPrintAppendString(String.format("%s%s", getString(R.string.merchant_name), RunParamsManager.mMerchant), format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name), format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.cash_recharge), format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", (RunParamsManager.count)), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);

            mPrinter.setPrintAppendString(" ", format);
            // Type 3 adds the error line above the check line.
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);

        } else if(Api.version == 2){  //版本2只打印部分内容
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name),format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        }else {

            mPrinter.setPrintAppendString(String.format("%s%s", getString(R.string.merchant_name), RunParamsManager.mMerchant), format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);

            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + (user_name), format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + (mCardType), format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.cash_recharge), format);

            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(rechargeMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol + getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + rechargeMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format(Locale.getDefault(),"%06d", (RunParamsManager.center_count)), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(),"%08d", (RunParamsManager.count)), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);

        }
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint");
    }

    /**
     * Prints one receipt or settlement slip and then polls the printer, repeating receipt copies
     * until printerNum is reached.
     */
    private class QueryPrintThread extends Thread {
        /**
         * 1 means receipt and 2 settlement slip; any other value goes through startPrint.
         */
        private int type = 1;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            if (type == 2) {//结算
                mBeeper.beep(50);
                startPrintSettlement();
            } else {
                startPrint(type);
            }
            // Polls once a second: status 0 ends a copy, -1406 keeps waiting, anything else
            // reports an error and stops.
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                if(mPrinter == null){
                    runOnUiThread(() -> {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    });
                    break;
                }
                int status = mPrinter.getPrinterStatus();
                Log.d(TAG, "打印状态：" + status);
                // With printerNum 2: copy 1 finishes, index 1 is below 2, so after three seconds
                // the index becomes 2 and the receipt prints again; when that finishes the index
                // equals printerNum and the thread ends.
                if (status == 0) {
                    isCanPrint = true;
                    if (RunParamsManager.printerNum == printerIndex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        return;
                    } else {
                        if (RunParamsManager.printerNum > printerIndex) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            printerIndex++;
                            startPrint(type);//再次打印
                        }
                    }
                } else if (status != -1406) {
                    isCanPrint = true;
                    // A printer error reopens the gate and offers a reprint that calls
                    // preparePrint with the same type.
                    String msg = getString(R.string.print_failed) + getErrorDescription(status);
                    Log.d(TAG, msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            final String msg = getString(R.string.receipt_printing_failed);
                            // 打印失败提示
                            Log.d("MainActivity", msg);
                            new AlertDialog.Builder(MainNewActivity.this).setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n" + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            preparePrint(type);
                                        }
                                    })
                                    .setCancelable(false)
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
                    break;
                }
            }

        }
    }
}
