/*
 * Shows and edits the terminal's connection parameters (merchant, terminal, dot and window
 * numbers, IP and port), which are kept in SharedPreferences, and links to manager screens.
 * onCreate binds the views and hides entries based on Api.version and login state. It then calls
 * loadParams to fill the six String fields and saveOriginParams to snapshot them. Each parameter
 * click opens a numeric input dialog that validates, saves and reloads the values. onStop compares
 * the snapshot with the current fields and sends the user back to WelcomeActivity when they
 * differ.
 */
package com.alrato.changdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.IPUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import alrato.com.toolbar.ToolBarActivity;

/**
 * Implements View.OnClickListener itself, so a single onClick dispatches every row tap by view id.
 */
public class SettingsActivity extends ToolBarActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
     * the first press always shows the toast rather than exiting.
     */
    private long exitTime = 0;
    /**
     * Shared by inputSomeThingDialog and its button handlers. It is overwritten by each new input
     * dialog, so the handlers act on whichever dialog was created last.
     */
    AlertDialog mDialog; //该Dialog用于重写onClick接口

    /**
     * Current parameter values. loadParams fills them from SharedPreferences, falling back to the
     * Unset string, and the dialog handlers assign them directly. The toolbar check and
     * hasModifyParams both read them.
     */
    String merchant, terminal, dot, window, ip, port;
    /**
     * Copies of the parameter fields taken once in onCreate. hasModifyParams compares them with
     * the live fields when the page stops.
     */
    String merchantTemp, terminalTemp, dotTemp, windowTemp, ipTemp, portTemp;
    TextView merchant_number, terminal_number, dot_number, window_number, ip_number, port_number,
            version, build_time;
    TextView manager_modify_password, manager_info, cash_ticketing_settings, recharge_amount_settings,
            recharge_record, manager_admin_password, manager_query_balance,
            manager_query_card_record, manager_recharge_cancel, manager_query_crash_ticket_record;

    /**
     * Layout block that is made visible for every Api.version except 3.
     */
    LinearLayout ll_libya_hidden;

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(getResources().getString(R.string.parameter_settings));
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        merchant_number = (TextView) findViewById(R.id.merchant_number);
        terminal_number = (TextView) findViewById(R.id.terminal_number);
        dot_number = (TextView) findViewById(R.id.dot_number);
        window_number = (TextView) findViewById(R.id.window_number);
        ip_number = (TextView) findViewById(R.id.ip);
        port_number = (TextView) findViewById(R.id.port);
        version = (TextView) findViewById(R.id.version);
        build_time = (TextView) findViewById(R.id.build_time);
        manager_modify_password = (TextView) findViewById(R.id.manager_modify_password);
        manager_info = (TextView) findViewById(R.id.manager_info);
        recharge_amount_settings = (TextView) findViewById(R.id.recharge_amount_settings);
        // The recharge amount entry is kept only when Api.version is 6.
        if (6 != Api.version){
            recharge_amount_settings.setVisibility(View.GONE);
        }
        cash_ticketing_settings = (TextView) findViewById(R.id.cash_ticketing_settings);
        // Cash ticketing stays hidden in every case, although a click listener is still attached
        // to it below.
        cash_ticketing_settings.setVisibility(View.GONE);
        recharge_record = (TextView) findViewById(R.id.recharge_record);
        manager_admin_password = (TextView) findViewById(R.id.manager_admin_password);
        manager_query_balance = (TextView) findViewById(R.id.manager_query_balance);
        manager_query_card_record = (TextView) findViewById(R.id.manager_query_card_record);
        manager_recharge_cancel = (TextView) findViewById(R.id.manager_recharge_cancel);
        manager_query_crash_ticket_record = (TextView) findViewById(R.id.manager_query_crash_ticket_record);
        View lineView = findViewById(R.id.manager_query_crash_ticket_record_divider);
        // The cash ticket record row and its divider are hidden together, so no orphan separator
        // line is left in the list.
        manager_query_crash_ticket_record.setVisibility(View.GONE); //隐藏售票查询
        lineView.setVisibility(View.GONE); //隐藏分割线

        ll_libya_hidden = findViewById(R.id.ll_libya_hidden);
        if (3 != Api.version) {
            ll_libya_hidden.setVisibility(View.VISIBLE);
        }

        // Listeners are attached before loadParams runs. setOnClickListener makes a view clickable
        // again, so loadParams must come afterwards to keep the parameter rows disabled when a
        // user is logged in.
        merchant_number.setOnClickListener(this);
        terminal_number.setOnClickListener(this);
        dot_number.setOnClickListener(this);
        window_number.setOnClickListener(this);
        ip_number.setOnClickListener(this);
        port_number.setOnClickListener(this);
        manager_modify_password.setOnClickListener(this);
        manager_info.setOnClickListener(this);
        cash_ticketing_settings.setOnClickListener(this);
        recharge_amount_settings.setOnClickListener(this);
        recharge_record.setOnClickListener(this);
        manager_admin_password.setOnClickListener(this);
        manager_query_balance.setOnClickListener(this);
        manager_query_card_record.setOnClickListener(this);
        manager_recharge_cancel.setOnClickListener(this);
        manager_query_crash_ticket_record.setOnClickListener(this);

        // With no logged-in user the whole settings block is hidden. With a logged-in user only
        // the password reset entry is hidden.
        if (!RunParamsManager.userIsLogig) {
            //无用户登录，隐藏设置
            findViewById(R.id.setting_linear_set).setVisibility(View.GONE);
        } else {
            //有用户登陆，有密码，隐藏重置
            manager_admin_password.setVisibility(View.GONE);
        }

        // Version 8 overrides the login-based choice above: the settings block is hidden and the
        // reset entry is shown whatever the login state.
        if (8 == Api.version){
            //隐藏设置
            findViewById(R.id.setting_linear_set).setVisibility(View.GONE);

            //显示密码重置
            manager_admin_password.setVisibility(View.VISIBLE);
        }

        // loadParams must run before saveOriginParams so the snapshot holds the values read from
        // storage, not nulls.
        loadParams();
        saveOriginParams();

        //版本信息
        version.setText(getString(R.string.application_version) + "1.0.6" + ".250526");

        //编译时间
        build_time.setText(getString(R.string.compilation_time) + getString(R.string.version));

        // The up arrow is enabled only when an action bar exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the toolbar is allowed only when the merchant number has 15
                // characters and the terminal, dot and window numbers have 8 each. For example, a
                // 7-character terminal number shows the 8-digit toast and the page stays open. IP
                // and port are not checked here.
                if (merchant.length() != 15) {
                    MyToastUtil.showToast(SettingsActivity.this, getString(R.string.number_is_less_than_15));
                } else if (terminal.length() != 8) {
                    MyToastUtil.showToast(SettingsActivity.this, getString(R.string.number_is_less_than_8));
                } else if (dot.length() != 8) {
                    MyToastUtil.showToast(SettingsActivity.this, getString(R.string.dot_number_is_less_than_8));
                } else if (window.length() != 8) {
                    MyToastUtil.showToast(SettingsActivity.this, getString(R.string.window_number_is_less_than_8));
                } else {
                    finish();
                }
            }
        });

        // Registers this activity as the application's event target. A received event shows the
        // re-sign dialog over this page, and a re-login request exits the app and then starts
        // WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(SettingsActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent mIntent = new Intent(SettingsActivity.this, WelcomeActivity.class);
                startActivity(mIntent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down action is intercepted. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Once parameters are loaded, back behaves normally. Otherwise a double press is
            // needed.
            if (RunParamsManager.isLoad()) {
                //如果参数加载完成，正常返回
                return super.onKeyDown(keyCode, event);
            } else {
                //参数未加载完成
                if (System.currentTimeMillis() - exitTime > 2000) {
                    MyToastUtil.showToast(this, getString(R.string.exit_app));
                    exitTime = System.currentTimeMillis();
                } else {
                    //强制退出程序
                    MyApplication.getInstance().exitApp();
                }
            }
            // Consumes the back event so the activity is not finished by the default handling
            // while parameters are unloaded.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // A change made during this visit forces a new sign-in. If WelcomeActivity is already
        // present, as after the userChangeSetting dialog started it, no second one is launched.
        if (hasModifyParams()) {
            if (MyApplication.getInstance().containWelcomeActivity()) {
                Log.d(TAG, "已包含用户登录页面");
            } else {
                Log.d(TAG, "未包含用户登录页面");
                reSignIn();
            }
        } else {
            Log.d(TAG, "参数未改变");
        }
    }

    /**
     * 加载参数（商户号，终端号，网点号，窗口号，IP，端口号）
     */
    void loadParams() {
        // When a user is logged in, the six parameter rows are greyed and made unclickable so they
        // cannot be edited. Because this method runs again after every save, the lock is reapplied
        // each time.
        if (RunParamsManager.userIsLogig) {
            merchant_number.setTextColor(getResources().getColor(R.color.secondary_text));
            merchant_number.setClickable(false);
            terminal_number.setTextColor(getResources().getColor(R.color.secondary_text));
            terminal_number.setClickable(false);
            dot_number.setTextColor(getResources().getColor(R.color.secondary_text));
            dot_number.setClickable(false);
            window_number.setTextColor(getResources().getColor(R.color.secondary_text));
            window_number.setClickable(false);
            ip_number.setTextColor(getResources().getColor(R.color.secondary_text));
            ip_number.setClickable(false);
            port_number.setTextColor(getResources().getColor(R.color.secondary_text));
            port_number.setClickable(false);
            version.setClickable(false);
            build_time.setClickable(false);
        }

        // Each value falls back to the localized Unset text when the key is missing. onClick
        // compares against that text to decide whether to prefill the input.
        merchant = (String) SharedPreferencesUtil.obtainData(this, "merchant_number", getString(R.string.Unset));
        terminal = (String) SharedPreferencesUtil.obtainData(this, "terminal_number", getString(R.string.Unset));
        dot = (String) SharedPreferencesUtil.obtainData(this, "dot_number", getString(R.string.Unset));
        window = (String) SharedPreferencesUtil.obtainData(this, "window_number", getString(R.string.Unset));
        ip = (String) SharedPreferencesUtil.obtainData(this, "ip", getString(R.string.Unset));
        port = (String) SharedPreferencesUtil.obtainData(this, "port", getString(R.string.Unset));
        // Each row's text is its label followed by the value, so the view always shows what is
        // currently stored.
        merchant_number.setText(getString(R.string.merchant_number) + merchant);
        terminal_number.setText(getString(R.string.terminal_no) + terminal);
        dot_number.setText(getString(R.string.branch_no) + dot);
        window_number.setText(getString(R.string.counter_no) + window);
        ip_number.setText(getString(R.string.ip_address) + ip);
        port_number.setText(getString(R.string.part_no) + port);
    }

    /**
     * 保存进入设置页面时的原始参数，以便在退出页面时判断是否修改设置
     */
    private void saveOriginParams() {
        // Copies the six live fields into the Temp fields. Later edits replace the live fields
        // with new String objects, so the Temp copies keep the values seen on entry.
        merchantTemp = String.valueOf(merchant);
        terminalTemp = String.valueOf(terminal);
        dotTemp = String.valueOf(dot);
        windowTemp = String.valueOf(window);
        ipTemp = String.valueOf(ip);
        portTemp = String.valueOf(port);
    }

    /**
     * 判断参数是否发生改变
     *
     * @return true：改变 false：未改变
     */
    private boolean hasModifyParams() {
        // Any one of the six parameters differing from its snapshot counts as a change. Blank and
        // null values are treated as equal by isEqualsString.
        if (!isEqualsString(merchantTemp, merchant)
                || !isEqualsString(terminalTemp, terminal)
                || !isEqualsString(dotTemp, dot)
                || !isEqualsString(windowTemp, window)
                || !isEqualsString(ipTemp, ip)
                || !isEqualsString(portTemp, port)
        ) {
            return true;
        }
        return false;
    }

    /**
     * 参数修改后，关闭页面并返回登录页面重新登录
     */
    private void reSignIn() {
        // Finishes this page, opens WelcomeActivity and then calls BaseAppManager's clearAll, in
        // that order.
        finish();
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        BaseAppManager.getInstance().clearAll();
    }

    /**
     * 判断两个字符串是否相等，相同都为空也相等
     */
    public boolean isEqualsString(String a, String b) {
        // If either side is blank, the two are equal only when both are blank. For example, null
        // and "  " are equal, while "123" and null are not. Otherwise the strings are compared
        // exactly, so "123" and " 123" differ.
        if (isEmptyString(a) || isEmptyString(b)) {
            return (isEmptyString(a) && isEmptyString(b));
        }
        return a.equals(b);
    }

    /**
     * 判断字符串是否为空:null或者去除首尾空白后长度为0
     */
    public boolean isEmptyString(String s) {
        // Whitespace-only strings count as empty, so "   " returns true.
        if (s == null || s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A fresh EditText is built for each tap. Number input type and a 20-character limit are
        // the defaults, and the IP and port cases keep that limit.
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);//限制为数字
        et.setMaxLines(1);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});//限制输入长度
        // Used only by the branches that open another screen. The parameter branches leave it
        // unset.
        Intent mIntent;
        switch (v.getId()) {
            case R.id.merchant_number:
                //商户号
                if (merchant != null && !merchant.equals(getString(R.string.Unset))) {
                    et.setText(merchant);
                    et.setSelection(merchant.length());
                }
                // setFilters replaces the whole filter array, so this 15-character limit takes the
                // place of the default 20.
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_merchant_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on every confirm press while the dialog stays open. An empty input
                        // or a length other than 15 shows a toast and keeps the dialog, while a
                        // valid value is stored, the dialog closed and the rows refreshed.
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else if (numberFromSet.length() != 15) {
                            MyToastUtil.showToast(SettingsActivity.this, getResources().getString(R.string.number_is_less_than_15));
                        } else {
                            dialog.dismiss();
                            merchant = numberFromSet;
                            SharedPreferencesUtil.saveData(SettingsActivity.this, "merchant_number", merchant);
                            // Reloading rereads all six values from SharedPreferences, which also
                            // reapplies the disabled state for a logged-in user.
                            loadParams();

                            //用户操作时，弹出，需要重新登录
                            userChangeSetting();
                        }
                    }
                });
                break;
            case R.id.terminal_number:
                //终端号
                if (terminal != null && !terminal.equals(getString(R.string.Unset))) {
                    et.setText(terminal);
                    et.setSelection(terminal.length());
                }
                // The terminal number is limited to 8 characters here, and confirm accepts exactly
                // 8.
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_terminal_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty input or any length other than 8 shows its own toast and leaves
                        // the dialog open, so the user can correct the value.
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else if (numberFromSet.length() != 8) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.number_is_less_than_8));
                        } else {
                            dialog.dismiss();
                            terminal = numberFromSet;
                            SharedPreferencesUtil.saveData(SettingsActivity.this, "terminal_number", terminal);
                            loadParams();

                            //用户操作时，弹出，需要重新登录
                            userChangeSetting();
                        }
                    }
                });
                break;
            case R.id.dot_number:
                //支行号

                if (dot != null && !dot.equals(getString(R.string.Unset))) {
                    et.setText(dot);
                    et.setSelection(dot.length());
                }
                // The dot number follows the same 8-character rule as the terminal number.
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_branch_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else if (numberFromSet.length() != 8) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.dot_number_is_less_than_8));
                        } else {
                            dialog.dismiss();
                            // The field is set before saving so hasModifyParams sees the new value
                            // even before loadParams reads it back.
                            dot = numberFromSet;

                            SharedPreferencesUtil.saveData(SettingsActivity.this, "dot_number", dot);
                            loadParams();

                            //用户操作时，弹出，需要重新登录
                            userChangeSetting();
                        }
                    }
                });
                break;
            case R.id.window_number:
                //柜台号
                if (window != null && !window.equals(getString(R.string.Unset))) {
                    et.setText(window);
                    et.setSelection(window.length());
                }
                // The window number is also limited to 8 characters and must be exactly 8 on
                // confirm.
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_window_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else if (numberFromSet.length() != 8) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.window_number_is_less_than_8));
                        } else {
                            dialog.dismiss();
                            window = numberFromSet;
                            SharedPreferencesUtil.saveData(SettingsActivity.this, "window_number", window);
                            loadParams();

                            //用户操作时，弹出，需要重新登录
                            userChangeSetting();
                        }
                    }
                });
                break;
            case R.id.ip:
                //IP地址
                if (ip != null && !ip.equals(getString(R.string.Unset))) {
                    et.setText(ip);
                    et.setSelection(ip.length());
                }
                //允许输入.
                et.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_ip_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else if (!IPUtil.isIpv4(numberFromSet)) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.invalid_ip_address));
                        } else {
                            dialog.dismiss();
                            // Unlike the number fields, ip is not assigned here. loadParams
                            // rereads it from storage, and no re-login prompt is shown for this
                            // change.
                            SharedPreferencesUtil.saveData(SettingsActivity.this, "ip", numberFromSet);
                            loadParams();
                        }
                    }
                });
                break;
            case R.id.port:
                //网络端口号
                if (port != null && !port.equals(getString(R.string.Unset))) {
                    et.setText(port);
                    et.setSelection(port.length());
                }

                //确认按钮按下时，由业务端处理事件，防止数据为空时，窗口关闭
                inputSomeThingDialog(et, getString(R.string.set_port_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String numberFromSet = et.getText().toString();
                        if (numberFromSet.isEmpty()) {
                            MyToastUtil.showToast(SettingsActivity.this, getString(R.string.data_is_empty));
                        } else {
                            dialog.dismiss();
                            // Saved and reloaded like the IP, with no userChangeSetting call
                            // afterwards.
                            SharedPreferencesUtil.saveData(SettingsActivity.this, "port", numberFromSet);
                            loadParams();
                        }
                    }
                });
                break;
            case R.id.manager_modify_password:
                //管理员密码
                mIntent = new Intent(this, ManagerModifyPasswordActivity.class);
                startActivity(mIntent);
                break;
            case R.id.manager_info:
                //管理员信息
                mIntent = new Intent(this, ManagerInfoActivity.class);
                startActivity(mIntent);
                break;
            case R.id.cash_ticketing_settings:
                //现金售票参数
                mIntent = new Intent(this, CashTicketingSettingActivity.class);
                startActivity(mIntent);
                break;
            case R.id.recharge_amount_settings:
                //充值金额设置
                mIntent = new Intent(this, RechargeAmountSettingActivity.class);
                startActivity(mIntent);
                break;
            case R.id.recharge_record:
                //在线充值记录
                mIntent = new Intent(this, QueryRechargeRecordActivity.class);
                startActivity(mIntent);
                break;
            case R.id.manager_admin_password:
                //管理员密码重置
                mIntent = new Intent(this, AdminPasswordActivity.class);
                // 携带值1
                mIntent.putExtra("data", 1);
                startActivity(mIntent);
                break;
            case R.id.manager_query_balance:
                //余额查询
                mIntent = new Intent(this, QueryBalanceNewActivity.class);
                startActivity(mIntent);
                break;
            case R.id.manager_query_card_record:
                //卡记录查询
                mIntent = new Intent(this, CardRechargeRecordZ90Activity.class);
                startActivity(mIntent);
                break;
            case R.id.manager_recharge_cancel:
                //卡圈存撤销
                mIntent = new Intent(this, RechargeCancelZ90Activity.class);
                startActivity(mIntent);
                break;
            case R.id.manager_query_crash_ticket_record:
                //现金售票
                mIntent = new Intent(this, SellTicketRecordActivity.class);
                startActivity(mIntent);
                break;
            default:
                break;
        }
    }

    /**
     * 适用于输入某样东西时的Dialog显示。
     *
     * @param et                EditText   在Dialog上的输入内容控件
     * @param title             String     Dialog的标题
     * @param sureClickListener 确认按钮监听实现接口
     */
    private void inputSomeThingDialog(final EditText et, String title, final DialogInterface.OnClickListener sureClickListener) {
        // Both buttons are created with null listeners. Real handlers are attached in onShow,
        // which keeps AlertDialog from dismissing on every press so confirm can reject bad input.
        mDialog = new AlertDialog.Builder(this).setTitle(title).setView(et)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the buttons once the dialog has been shown, which is why
                // they are wired inside the show callback.
                Button positiveButton = ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sureClickListener != null) {
                            // Hands mDialog and 0 to the caller's listener. The listener alone
                            // decides whether to dismiss, which it does only after validation
                            // passes.
                            sureClickListener.onClick(mDialog, 0);
                        }
                    }
                });
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel simply closes the dialog without touching any stored value.
                        mDialog.dismiss();
                    }
                });

            }
        });

        // Showing the dialog triggers onShow above, which installs the button handlers.
        mDialog.show();//初始化并显示Dialog
    }

    /**
     * 用户修改设置时，通知重新登录
     */
    private void userChangeSetting() {
        // Only acts when a user is logged in. It shows a non-cancelable confirmation whose button,
        // and its cancel path, both finish this page, start WelcomeActivity and call
        // BaseAppManager's clearAll.
        if (RunParamsManager.userIsLogig) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_success).setCancelable(false)
                    .setMessage(R.string.login_again)
                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                            startActivity(new Intent(SettingsActivity.this, WelcomeActivity.class));
                            BaseAppManager.getInstance().clearAll();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            finish();
                            startActivity(new Intent(SettingsActivity.this, WelcomeActivity.class));
                            BaseAppManager.getInstance().clearAll();
                        }
                    }).show();
        }
    }
}
