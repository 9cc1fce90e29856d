/*
 * Lets the logged-in operator change their password. onCreate shows the account name stored under
 * "user_name" and masks both password fields. A tap on the confirm button checks that both fields
 * are filled, shows a loading dialog and calls mangerModifyPassword. That method encodes the
 * account and both passwords with Field48Util on a worker thread, then sends them through
 * ComIso8583. Each outcome is posted back to the UI thread, where the dialog is closed. Success
 * also closes this screen.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.ToolBarActivity;

/**
 * 修改密码
 */
public class ManagerModifyPasswordActivity extends ToolBarActivity implements View.OnClickListener {

    private TextView tv_account;
    private EditText et_old_password;
    private EditText et_new_password;
    private Button bt_sure;
    /**
     * Keeps the last started change request so a second tap cannot start another while one is
     * still running.
     */
    Thread mangerModifyPasswordThread;
    /**
     * Created in onClick just before the request, and closed by the runnables that the worker
     * posts.
     */
    LoadingDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_modify_password);
        isShowBackButton(true);
        setTitle(getString(R.string.operator_change_password));
        tv_account = findViewById(R.id.tv_account);
        et_old_password = findViewById(R.id.et_old_password);
        // The default typeface is set together with a password transformation, so the masked text
        // keeps the regular font.
        et_old_password.setTypeface(Typeface.DEFAULT);
        et_old_password.setTransformationMethod(new PasswordTransformationMethod());
        et_new_password = findViewById(R.id.et_new_password);
        et_new_password.setTypeface(Typeface.DEFAULT);
        et_new_password.setTransformationMethod(new PasswordTransformationMethod());
        bt_sure = findViewById(R.id.bt_sure);
        // The name comes from shared preferences with "" as the default, and is shown after the
        // operator label and a full-width colon.
        tv_account.setText(getString(R.string.operator)+"："+SharedPreferencesUtil.obtainData(this, "user_name", ""));
        bt_sure.setOnClickListener(this);
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(ManagerModifyPasswordActivity.this);

            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(ManagerModifyPasswordActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is handled. Any other view id does nothing.
        switch (view.getId()) {
            case R.id.bt_sure:
                // Both values are trimmed, so surrounding spaces are dropped and an entry of only
                // spaces counts as empty.
                String oldPassword = et_old_password.getText().toString().trim();
                final String newPassword = et_new_password.getText().toString().trim();
                if (oldPassword.isEmpty()) {
                    MyToastUtil.showToast(this, getString(R.string.old_pwd_not_empty));
                    return;
                }
                if (newPassword.isEmpty()) {
                    MyToastUtil.showToast(this, getString(R.string.new_pwd_not_empty));
                    return;
                }
                // The account is read again from preferences, not from the text view. It is "" if
                // the key is missing.
                final String account = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
                // The dialog is created and shown here, before the request method is called.
                dialog = new LoadingDialog();
                dialog.setCancelable(false);
                dialog.showLoading(this, getString(R.string.revising));
                mangerModifyPassword(account, oldPassword, newPassword);
                break;
        }
    }

    public void mangerModifyPassword(final String account, final String oldPassword, final String newPassword) {
        // If an earlier request is still running, this returns without sending anything.
        if (mangerModifyPasswordThread != null && mangerModifyPasswordThread.isAlive()) {
            Log.d("WelcomeActivity", "qianDaoThread is alive");
            return;
        }
        mangerModifyPasswordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ComIso8583 iso = new ComIso8583(ManagerModifyPasswordActivity.this);
                byte[] param48;
                try {
                    // The passwords are encoded before anything is sent. Any exception here ends
                    // the thread with an encryption-failed toast, and no request goes out.
                    param48 = Field48Util.managerModifyPassword(account, oldPassword, newPassword);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(ManagerModifyPasswordActivity.this, getString(R.string.password_encryption_failed));
                        }
                    });
                    return;
                }
                try {
                    // Success means no ComIso8583Exception was thrown. The posted runnable then
                    // shows a toast and finishes the activity.
                    iso.managerModifyPassword(param48);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(ManagerModifyPasswordActivity.this, getString(R.string.update_pwd_success));
                            finish();
                        }
                    });

                } catch (final ComIso8583Exception e) {

                    // On failure the dialog closes and the exception message is shown. The screen
                    // stays open so the user can try again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            MyToastUtil.showToast(ManagerModifyPasswordActivity.this, e.getMessage());
                        }
                    });

                }
            }
        });

        mangerModifyPasswordThread.start();
    }
}
