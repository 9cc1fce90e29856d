/*
 * Runs the operator sign-in screen. onCreate sets up the toolbar, restores the last account name,
 * picks the currency symbol into Constant, seeds default fixed amounts on first run and starts
 * getSql, which loads the error-code table into RunParamsManager.listMsgCode on a worker thread.
 * onStart sends the user to settings while run parameters can't be loaded. onClick checks the
 * input, shows the shared loading dialog and calls managerLogin, whose worker thread builds field
 * 48, calls ComIso8583 and then hands control back to the UI thread. There it either opens the
 * next screen or turns the failure status into a message through getErrCode, which reads the table
 * getSql loaded.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;
import alrato.com.toolbar.ToolBarMenu;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class UserLoginActivity extends ToolBarActivity implements
        View.OnClickListener {

    private EditText mAccountET;
    private EditText mPasswordET;
    private Button mLoginBT;

    private DaoUtils<MsgErrorCode> rechargeRecordDaoUtils;

    /**
     * Maps each currency to a locale that uses it, so a symbol can be shown in that currency's own
     * locale rather than in the device locale.
     */
    static class Utils {

        /**
         * Keyed by ISO currency code through the comparator below; when several locales share a
         * currency, put keeps the key and the locale seen last wins.
         */
        public static SortedMap<Currency, Locale> currencyLocaleMap;
        static {
            currencyLocaleMap = new TreeMap<Currency, Locale>(new Comparator<Currency>() {
                public int compare(Currency c1, Currency c2) {
                    return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
                }});
            // Locales whose currency can't be resolved throw inside the try, and the empty catch
            // skips them, so the map only holds locales that resolved.
            for (Locale locale : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(locale);
                    currencyLocaleMap.put(currency, locale);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Currency.getInstance throws for an unknown code; the caller in onCreate catches that.
         * The symbol is rendered with the mapped locale, so USD can come back as "US$", which
         * onCreate rewrites to "$".
         */
        public static String getCurrencySymbol(String currencyCode){
            Currency currency = Currency.getInstance(currencyCode);
            System.out.println("货币代码："+currencyCode+"-----货币符号："+currency.getSymbol(currencyLocaleMap.get(currency)));
            return currency.getSymbol(currencyLocaleMap.get(currency));
        }
    }

    /**
     * Order matters: getSql starts first so the error table may be ready before a sign-in fails,
     * and the saved user name from the last successful sign-in is put back into the account field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        setTitle(getString(R.string.operator_sign_in));
        getSql();
        List<ToolBarMenu> menuList = new ArrayList<>();
        menuList.add(new ToolBarMenu(getString(R.string.settings), R.drawable.ic_setting));
        setShowMenuLogo(true);
        setMenus(menuList);
        // Index 0 is the only menu entry added above, the settings item, which opens
        // AdminPasswordActivity.
        setMenuChooseListener(new ToolBarListener() {
            @Override
            public void MenuChoose(int choose) {
                if (choose == 0) {
                    startActivity(new Intent(UserLoginActivity.this, AdminPasswordActivity.class));
                }
            }
        });

        mAccountET = (EditText) findViewById(R.id.user_login_et_account);
        mPasswordET = (EditText) findViewById(R.id.user_login_et_password);
        // Resetting the typeface keeps the masked field in the same font as the account field.
        mPasswordET.setTypeface(Typeface.DEFAULT);
        mPasswordET.setTransformationMethod(new PasswordTransformationMethod());// 设置不可见
        mLoginBT = (Button) findViewById(R.id.user_login_bt_login);
        mLoginBT.setOnClickListener(this);
        mAccountET.setText((String) SharedPreferencesUtil.obtainData(this, "user_name", ""));

        //设置显示的货币符号
        try {
            // Api.version values 3 to 7 fix the symbol directly; any other value derives it from
            // the default locale.
            if (3 == Api.version) {
                Constant.CurrencySymbol = "LYD";
            } else if (4 == Api.version) {
                Constant.CurrencySymbol = "\u20a6";
            } else if (5 == Api.version) {
                Constant.CurrencySymbol = "GNF";
            } else if (6 == Api.version) {
                Constant.CurrencySymbol = "THB";
            } else if (7 == Api.version) {
                Constant.CurrencySymbol = "Kz";
            }else {
                Locale locale = Locale.getDefault();
                Constant.curLanguage = locale.toString();
                // Throws when the default locale has no country; the catch then leaves
                // Constant.CurrencySymbol as it was.
                Currency currency = Currency.getInstance(locale);
                String code = currency.getCurrencyCode();
                String symbol = Utils.getCurrencySymbol(code);
                // An empty or null symbol clears Constant.CurrencySymbol instead of keeping a
                // stale value.
                if (symbol != null && !TextUtils.isEmpty(symbol)) {
                    if (symbol.equals("US$")) {
                        Constant.CurrencySymbol = "$";
                    } else {
                        Constant.CurrencySymbol = symbol;
                    }
                } else {
                    Constant.CurrencySymbol = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The flag is cleared before the amounts 50, 100, 200 and 300 are saved, so they are
        // seeded just once per install.
        if (SPHelper.getInstance().isFirstInstallFixedAmount()) {
            SPHelper.getInstance().saveFirstInstallFixedAmount(false);
            SPHelper.getInstance().saveRechargeFixedAmount(new ArrayList<String>() {{
                add("50");
                add("100");
                add("200");
                add("300");
            }});// 首次打开软件
        }

        // The is_killed flag is reset right after AppUtil.loginByStatus runs, so that call happens
        // once for each time the flag is set.
        if ((boolean) SharedPreferencesUtil.obtainData(MyApplication.getInstance(), "is_killed", false)) {
            AppUtil.loginByStatus(MyApplication.getInstance(), 1);
            SharedPreferencesUtil.saveData(MyApplication.getInstance(), "is_killed", false);
        }
    }

    /**
     * Runs on every start, so coming back from SettingsActivity checks the parameters again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!RunParamsManager.loadParams(this)) {
            MyToastUtil.showToast(UserLoginActivity.this, UserLoginActivity.this.getString(R.string.set_the_parameters));
            startActivity(new Intent(UserLoginActivity.this, SettingsActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_login_bt_login) {
            String account = mAccountET.getText().toString().trim();
            String password = mPasswordET.getText().toString().trim();
            // Empty input returns before the dialog is created, so no spinner is left open.
            if (account.isEmpty() || password.isEmpty()) {
                MyToastUtil.showToast(this, getString(R.string.input_account_password));
                return;
            }
            dialog = new LoadingDialog();
            // The dialog can't be dismissed by the user; every outcome in managerLogin's worker
            // thread cancels it on the UI thread.
            dialog.setCancelable(false);
            dialog.showLoading(this, getString(R.string.singing_in));
            managerLogin(account, password);
        }
    }

    /**
     * Held so managerLogin can refuse a second sign-in while one is still running.
     */
    Thread qianDaoThread;
    /**
     * Shared between onClick, which creates it, and the worker thread's UI callbacks, which cancel
     * it.
     */
    LoadingDialog dialog;

    public void managerLogin(final String account, final String password) {
        // A second tap while the thread is alive returns here without starting another request.
        if (qianDaoThread != null && qianDaoThread.isAlive()) {
            Log.d("WelcomeActivity", "qianDaoThread is alive");
            return;
        }
        qianDaoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] field48 = null;
                ComIso8583 comIso8583 = new ComIso8583(UserLoginActivity.this);
                try {
                    // Encoding errors stop the attempt here with a toast, before ComIso8583 is
                    // contacted.
                    field48 = Field48Util.managerQiandao(account, password, 0);
                    // field 48 carries the encrypted password, so only its length is logged
                    Log.e("Chigo", "managerQiandao: " + (field48 == null ? 0 : field48.length) + " bytes");
                } catch (Exception e1) {
                    UserLoginActivity.this.runOnUiThread(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     dialog.cancel();
                                                                     MyToastUtil.showToast(UserLoginActivity.this, UserLoginActivity.this.getString(R.string.password_encryption_failed));
                                                                 }
                                                             }
                    );
                    return;
                }
                try {

                    // Returns the sign-in parameters or throws; ComIso8583Exception carries a
                    // status used below for the message.
                    final ManagerQianDaoParams managerQianDaoParams = comIso8583.managerQiandao(field48);
                    Log.d("MainActivity", "managerQianDaoParams:" + managerQianDaoParams.toString());
                    UserLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            // Marks the operator as signed in for other screens before leaving
                            // this one.
                            RunParamsManager.userIsLogig = true;
                            MyToastUtil.showToast(UserLoginActivity.this, UserLoginActivity.this.getString(R.string.operator_sign_in_successfully));
                            Log.d("MainActivity", "=getMac2 0x9F1F:" + HexUtil.bytesToHexString(managerQianDaoParams.getKey_center_count_str().getBytes()));
                            // Api.version 7 opens MenuOldActivity, 6 EmployeeSignActivity, 8
                            // MenuBulgariaActivity and any other value MainNewActivity; the
                            // parameters travel as the managerQianDaoParams extra.
                            startActivity(new Intent(UserLoginActivity.this, 7 == Api.version ? MenuOldActivity.class : 6 == Api.version ? EmployeeSignActivity.class : 8 == Api.version ? MenuBulgariaActivity.class : MainNewActivity.class).putExtra("managerQianDaoParams", managerQianDaoParams));
                            UserLoginActivity.this.finish();
                            // Saved only on success, so onCreate refills the field with the last
                            // account that signed in.
                            SharedPreferencesUtil.saveData(UserLoginActivity.this, "user_name", account);
                        }
                    });
                } catch (final ComIso8583Exception e) {
                    UserLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            Log.d("MainActivity", "= e.getStatus():" + e.getStatus());
                            try {
                                // A status made only of digits is read as hex bytes and then as
                                // text: "3535" becomes bytes 0x35 0x35, which is "55" and goes to
                                // getErrCode. A status such as "3A" fails the check and shows the
                                // exception message.
                                if (e.getStatus() != null && isNumericZidai(e.getStatus())) {
                                    MyToastUtil.showToast(UserLoginActivity.this, getErrCode(new String(HexUtil.hexStringToBytes(e.getStatus()))));
                                } else {
                                    MyToastUtil.showToast(UserLoginActivity.this, e.getMessage());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } catch (final Exception e2) {
                    // Any other failure shows the exception text itself.
                    e2.printStackTrace();
                    UserLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(UserLoginActivity.this, e2.toString());
                        }
                    });
                }

            }
        });
        qianDaoThread.start();
    }

    private void getSql() {

        // Accesses MsgErrorCode rows through the app's shared database helper.
        rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), MsgErrorCode.class);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ORMLite orderBy with false sorts by id descending. Until this finishes,
                    // listMsgCode may be null, and getErrCode then uses its fixed mapping.
                    RunParamsManager.listMsgCode = rechargeRecordDaoUtils.getDao().queryBuilder().orderBy("id", false).query();
                } catch (Exception e) {
                    Log.d("RrcharegeRecordAdapter", getString(R.string.query_data_failed) + e);
                    // Skips the toast when the activity is already closing.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(UserLoginActivity.this, getString(R.string.query_data_failed));
                            }
                        });
                    }
                }
            }
        }).start();
    }
/**
 * Returns true for an empty string. Character.isDigit also accepts non-ASCII digits.
 */
public boolean isNumericZidai(String str) {
    for (int i = 0; i < str.length(); i++) {
        if (!Character.isDigit(str.charAt(i))) {
            return false;
        }
    }
    return true;
}

    /**
     * Falls back to sign_in_pwd_error when nothing matches, and on any exception it returns
     * whatever message was chosen so far.
     */
    private String getErrCode(String code) {
        String errCode = getString(R.string.sign_in_pwd_error);
        try {
            // With the table loaded, 56 and 57 get preset messages, a matching table entry
            // overrides them, and 54 and 55 come only from the table.
            if (RunParamsManager.listMsgCode != null && RunParamsManager.listMsgCode.size() > 0) {
                if (code.equals("56")) {
                    errCode = getString(R.string.sign_in_account_stop);
                } else if (code.equals("57")) {
                    errCode = getString(R.string.login_other_device);
                }
                // Codes are compared after trimming, and the first matching row wins because of
                // the break.
                for (MsgErrorCode codes : RunParamsManager.listMsgCode) {
                    if (codes.mCode.trim().equals(code)) {
                        errCode = codes.msg_error;
                        break;
                    }
                }
            } else {
                // Without the table, the fixed mapping covers 54 to 57; for example, "55" gives
                // sign_in_pin_error.
                if (code.equals("55")) {
                    errCode = getString(R.string.sign_in_pin_error);
                } else if (code.equals("54")) {
                    errCode = getString(R.string.sign_in_user_error);
                } else if (code.equals("56")) {
                    errCode = getString(R.string.sign_in_account_stop);
                } else if (code.equals("57")) {
                    errCode = getString(R.string.login_other_device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCode;
    }
}
