/*
 * Gates the settings screen behind a password and lets that password be changed. The intent extra
 * "data" picks the mode: 1 hides the password-entry row and titles the screen for changing the
 * password, while any other value (0 by default) shows the entry row that leads to
 * SettingsActivity. Both paths check input against the in-memory RunParamsManager.password, and a
 * change writes the new value to SharedPreferences under "password" as well as to that field. An
 * app-level listener set in onCreate shows a re-sign dialog on events and reopens WelcomeActivity
 * on re-login.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import alrato.com.toolbar.ToolBarActivity;

//修改密码和登录
public class AdminPasswordActivity extends ToolBarActivity implements View.OnClickListener {
    LinearLayout ll_input_password;
    EditText et_input_password, et_old_password, et_new_password;
    Button bt_sure_pwd, bt_sure;
    private int admin;//0开发者登录，1管理员登录
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_password);
        admin = getIntent().getIntExtra("data", 0);
        mToolbar = findViewById(R.id.toolbar);
        et_input_password = findViewById(R.id.et_input_password);
        //设置输入密码样式为系统默认样式
        et_input_password.setTypeface(Typeface.DEFAULT);
        et_input_password.setTransformationMethod(new PasswordTransformationMethod());
        et_old_password = findViewById(R.id.et_old_password);
        et_old_password.setTypeface(Typeface.DEFAULT);
        et_old_password.setTransformationMethod(new PasswordTransformationMethod());
        et_new_password = findViewById(R.id.et_new_password);
        et_new_password.setTypeface(Typeface.DEFAULT);
        et_new_password.setTransformationMethod(new PasswordTransformationMethod());
        bt_sure_pwd = findViewById(R.id.bt_sure_pwd);
        bt_sure = findViewById(R.id.bt_sure);
        ll_input_password = findViewById(R.id.ll_input_password);
        // Only the value 1 selects the change-password layout; 0 and every other value fall to the
        // developer branch below.
        if (admin == 1) {//管理员登录
            setTitle(getString(R.string.administrator_change_password));
            ll_input_password.setVisibility(View.GONE);
        } else {//开发者登录
            setTitle(getResources().getString(R.string.parameter_settings));
        }

        bt_sure_pwd.setOnClickListener(this);
        bt_sure.setOnClickListener(this);
        //设置左侧箭头返回
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Set on each onCreate: onEventReceived shows the re-sign dialog over this activity, and
        // onReLogin exits the app and then starts WelcomeActivity from this activity's context.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(AdminPasswordActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(AdminPasswordActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_sure_pwd:
                // Exact string match against the password held in memory; on success the settings
                // screen replaces this one, and on failure the field is cleared for another try.
                if (et_input_password.getText().toString().equals(RunParamsManager.password)) {
                    Intent intent = new Intent(AdminPasswordActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    MyToastUtil.showToast(this, getString(R.string.pwd_is_error));
                    et_input_password.setText("");
                }
                break;
            case R.id.bt_sure:
                // Both lengths are checked before the old password is compared, so each field must
                // be exactly 8 characters; e.g. a 7-character old password shows error_pwd_not_8
                // and stops here.
                if (et_old_password.getText().length() != 8) {
                    MyToastUtil.showToast(this, getString(R.string.error_pwd_not_8));
                    return;
                }
                if (et_new_password.getText().length() != 8) {
                    MyToastUtil.showToast(this, getString(R.string.error_new_pwd_not_8));
                    return;
                }
                if (et_old_password.getText().toString().equals(RunParamsManager.password)) {
                    // Saved to SharedPreferences under "password" first and then mirrored into
                    // RunParamsManager.password, so later checks in this process use the new value
                    // at once.
                    SharedPreferencesUtil.saveData(this, "password", et_new_password.getText().toString());
                    RunParamsManager.password = et_new_password.getText().toString();
                    MyToastUtil.showToast(this, getString(R.string.update_pwd_success));
                    finish();
                } else {
                    MyToastUtil.showToast(this, getString(R.string.old_pwd_error));
                }
                break;
        }
    }

}
