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

/**
 * com.alrato.changdu
 * function : 主界面-现金充值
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
    private VirtualKeyboardView virtualKeyboardView;
    private ArrayList<Map<String, String>> valueList;
    private TextView textAmount;//提示输入金额
    private TextView totalMoneyTV;//可现金充值
    private TextView limitRechargeMoney;//最大现金充值额度提示

    /**
     * 返回按钮
     */
    private long exitTime = 0;
    private long jiesuanTime = 0;
    private boolean isCanPrint = true;//判断是否打印结算单，控制不重复打印

    /*用户是否登录成功-start*/
    private String user_name;

    /*用户是否登录成功－end*/

    /*登录时的签到参数签到返回的操作员签到中心记录号字节数组的字符串形式－start*/
    private ManagerQianDaoParams managerQianDaoParams;
    /*登录时的签到参数签到返回的操作员签到中心记录号字节数组的字符串形式-end*/

    /*服务器参数及M1卡密钥－start*/
    private ServerParams serverParams = new ServerParams();
    /**
     * The M1 sector key is 12 hex digits, which is 6 bytes.
     */
    public static final String keyM1 = "FFFFFFFFFFFF";
    private static final byte keyType = 0;
    private static final byte keyTypeB = 1;

    /*服务器参数及M1卡密钥－end*/

    /*当前M1卡第2块数据以及卡的应用参数－start*/
    byte[] blockData2Temp;
    M1_CARD_PUBLIC_APP_INFO appInfoM1Temp;
    M1_CARD_PUBLIC_APP_INFO appInfoM1;
    /*当前M1卡第2块数据以及卡的应用参数－end*/
    /*--------------------充值所用数据的Temp数据－start---------------------*/
    byte[] blockData4Temp;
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
    private ProgressDialog progressDialog;
    private ProgressDialog progressReChargeDialog;

    private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;
    private DaoUtils<BuyTicketRecord> ticketRecordDaoUtils;
    /*-----------------------启动8583交易需要用的－start-----------------------------*/
    private String recharge_card_no = "";
    private String recharge_card_no_temp = "";
    private byte[] pasm_no;//由终端号生成
    private int recharge_old_balance = 0;
    private MAC2 mac2;
    private String printTac;
    private Thread recharegeParasThread;
    private Thread settleThread;
    /**
     * Record times use the device's default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private byte[] managerID;
    private Thread settlementSellTicketThread;//售票结算线程
    private Thread serverParasThread;//查询服务器参数线程
    /*-----------------------启动8583交易需要用的－end-----------------------------*/

    private int current_total_recharge_money = 0;
    private int current_total_recharge_money_temp = 0;
    private int current_total_refund_money_temp;
    private int recharge_count_temp = 0;
    private int refund_count_temp = 0;
    private int cashSellTotalPriceTemp = 0;
    private int qrSellTotalPriceTemp = 0;
    private int cashSellTotalCountTemp = 0;
    private int qrSellTotalCountTemp = 0;
    private int cardRechargeCount_int;
    private int rechargeMoney;
    private Date rechargeDate;
    private Date rechargeDateTemp;
    private long lastRechargeTimeMillis = 0;

    /*读卡设备相关－start*/
    private DriverManager mDriverManager;
    private CardReaderManager mCardReadManager;
    private RfCard mRfCard;
    private Beeper mBeeper;
    private Printer mPrinter;
    private Sys mSys;
    private String mCardType;
    private byte[] mConsumeKey;
    private String mPrintTitle;
    private int printerIndex = 1;
    /*读卡设备相关－end*/

    private AlertDialog rechargeDialog;
    private AlertDialog reSwipeCardDialog;
    private boolean reswipeCardisRechargeSuccess;
    private boolean isM1Error = false;
    private boolean isCanSearCard = true;
    private int reStartWaitCardTimes = 3;
    private int testParams = 1;

    List<BuyTicketRecord> isNeedReUploadRecords = new ArrayList<>();
    private QueryBuilder queryBuilder = null;

    private String driverName;
    private TextView tvQh;
    private RecyclerView rvStation;
    private LoadingDialog dialog;
    //餐补快收模式

    private GridView gvCashPrice;

    private CashPriceAdapter lsAdapter;

    private List<String> mList = new ArrayList<>();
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

        // Version 6 is the fixed-amount mode. The keypad is hidden and the amount comes from the
        // stored fixed list, with the first entry preselected.
        if (6 == Api.version) {
            // 快收餐补模式
            virtualKeyboardView.setVisibility(View.GONE);

            List<String> fixedList = SPHelper.getInstance().getRechargeFixedAmount();
            mList.addAll(fixedList);
            // mList is an ArrayList and is passed in itself, so the adapter shows the same list
            // that updateFixedPrices later changes in place. Picking a fixed amount writes it
            // straight to the display, without the keypad's limit check.
            lsAdapter = new CashPriceAdapter(getApplicationContext(), (ArrayList<String>) mList, new CashPriceAdapter.ItemOnClickListener() {
                @Override
                public void onClick(View view, int position) {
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
            if (mList != null && mList.size() > 0) {
                lsAdapter.setSelect(0);
                lsAdapter.notifyDataSetChanged();
                textAmount.setText(Constant.CurrencySymbol + mList.get(0));
            }
        }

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
        // The sign-in parameters must come with the launching intent. Without them the screen
        // closes right away. The switch button above passes them on, and it can only be clicked
        // after this check.
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        if (managerQianDaoParams == null) {
            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.get_operaton_sign_error));
            finish();
            return;
        }

        Log.d("MainActivity1", "getMac2 0x9F1F:" + HexUtil.bytesToHexString(managerQianDaoParams.getKey_center_count_str().getBytes()));

        try {
            // The operator name from preferences becomes managerID as raw bytes. A missing or
            // empty name closes the screen.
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

        // Two zero bytes are put in front of the terminal number's hex digits. For example,
        // terminal "12345678" gives 00 00 12 34 56 78.
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);


        queryServerParas();

        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);



        Log.d(TAG, "RunParamsManager.count:" + RunParamsManager.count);
        Log.d(TAG, "RunParamsManager.consume_count:" + RunParamsManager.consume_count);
        // A counter that is not positive is raised by one, so 0 starts at 1.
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
                // Cancelling drops the pending re-swipe: the flag is cleared so a later search
                // error will not re-check the card. After an M1 error, RunParamsManager.count is
                // advanced by one.
                if (null != progressReChargeDialog && progressReChargeDialog.isShowing()) {
                    reswipeCardisRechargeSuccess = false;
                    progressReChargeDialog.dismiss();
                    if (isM1Error)
                        RunParamsManager.count++;
                }
            }
        });
        initZ90Device();
        checkVersion();


        // 接收重登录和Event事件
        if (6 == Api.version) {
            // Only in version 6: an event opens the re-sign dialog, and a re-login request exits
            // the app and restarts at the welcome screen.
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
        @Override
        public void onCardInfo(final CardInfoEntity cardInfoEntity) {
            // The card callback may arrive off the main thread. The toasts, dialogs and card
            // handling below run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a card in the RF slot is handled. Anything else is rejected and any
                    // open recharge dialog is closed.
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
                    // RF card type 4 goes to the M1 read path. Every other RF type goes to the CPU
                    // card path.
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

        @Override
        public void onError(int errorCode) {
            Log.d("MainActivity", "SEARCH ERROR - " + getErrorDescription(errorCode));
            MyToastUtil.showToast(MainNewActivity.this, getString(R.string.search_card_failed) + "Code: 03");
            if (rechargeDialog != null && rechargeDialog.isShowing()) {
                rechargeDialog.dismiss();
            }
            // After a failed search during a re-swipe recharge, this checks again whether the card
            // is still present. Cancelling the re-swipe dialog clears this flag, which stops the
            // check.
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

        // Builds the amount string one key at a time. The rules are: at most one decimal point, at
        // most two digits after it, no leading zeros, and the value is capped by the server limit.
        // Position 11 is delete; every lower position appends the key's "name".
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
            // 第一表示输入字符串，第二个字符串是截取用的
            // 两个总共同时构成结果。
            String firstLast = "";
            String first = textAmount.getText().toString();
            // The initial "0.00" display counts as empty, so the first key press replaces it
            // instead of appending to it.
            if (first.equals("" + Constant.CurrencySymbol + "0.00"))
                first = "";
            if (first.startsWith(Constant.CurrencySymbol))
                first = first.substring(Constant.CurrencySymbol.length(), first.length());

            // 索引小于11为数字或小数点，索引11为删除
            if (position < 11) {
                if (!first.contains(".")) {
                    if (first.isEmpty() && ".".equals(valueList.get(position).get("name"))) {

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
                    if (!".".equals(valueList.get(position).get("name"))) {
                        String[] strArrays = first.split("\\.");
                        // 说明此时是0.0的形式，可以继续输入
                        if (strArrays.length == 1) {
                            first = first + valueList.get(position).get("name");
                        } else if (strArrays.length == 2) {
                            // Two decimals is the cap. "12.34" followed by a digit leaves the text
                            // unchanged.
                            if (strArrays[1].length() < 2) {
                                first = first + valueList.get(position).get("name");
                            }
                        }
                    }
                }
            } else if (position == 11) {
                // Delete removes the last character, so "12.5" becomes "12.". Deleting from one
                // character leaves an empty string, which is shown as "0.00" below.
                if (first.length() > 0) {
                    firstLast = first;
                    first = firstLast.substring(0, firstLast.length() - 1);

                }
            }
            if (first.isEmpty())
                first = "0.00";
            if (first.length() > 0) {
                // rechargeMoneyOnly is divided by 100 before comparing, so this compares the
                // amount against that limit scaled down by 100. An over-limit entry is undone by
                // dropping only its last character.
                if (Float.parseFloat(first) > serverParams.rechargeMoneyOnly / 100) {
                    first = first.substring(0, first.length() - 1);
                }
            }
            if (!first.startsWith(Constant.CurrencySymbol))
                first = Constant.CurrencySymbol + first;

            textAmount.setText(first);
        }
    };

    /**
     * 更新餐补快收模式下的固定收费项数字
     */
    private void updateFixedPrices() {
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

}
