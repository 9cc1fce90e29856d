/*
 * Runs the app's start-up sign-in. onStart makes sure both listed permissions are granted, asking
 * for them if needed. It then loads the saved parameters and runs signIn on a single-thread
 * executor, or opens the settings screen. signIn sends the app and line versions through
 * ComIso8583, unpacks the TLV reply into static fields of RunParamsManager and the
 * RemoteVersionInfo singleton, and then does one of two things: it starts an APK download and
 * install through OkHttpUtils and FileProvider, or it refreshes the local message table and opens
 * the login screen. Failures from the worker thread or from download callbacks go through
 * errorNote, which posts a dialog to the UI thread.
 */
package com.alrato.changdu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alrato.changdu.core.RemoteVersionInfo;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.encrypt.DataConver;
import com.alrato.changdu.service.ClearFromRecentService;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.DatabaseBackupUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyFileUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVException;
import com.alrato.iso8583.tlv.TLVFile;
import com.alrato.iso8583.tlv.TLVUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class WelcomeActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Rebuilt in each initSign call and used on the worker thread by signIn and dealMsgInfo, so
     * initSign must run before either.
     */
    private ComIso8583 comIso8583;
    ProgressBar pb;
    TextView noteTv;
    /**
     * Null until the first signIn. It is shut down in onDestroy and by the admin-password button,
     * and signIn reads its termination state to decide whether a new attempt may start.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Built once in onCreate and shown only while the APK download runs. Its horizontal bar takes
     * values from 0 to 100.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned inside dealMsgInfo each time messages are refreshed, not in onCreate.
     */
    private DaoUtils<MsgErrorCode> msgErrorCodeDaoUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mContext = this;

        // 设置为非登录
        RunParamsManager.userIsLogig = false;

        pb = findViewById(R.id.activity_welcome_pb);
        noteTv = findViewById(R.id.activity_welcome_tv_checkself);

        // Not cancellable, so the user cannot dismiss the bar while an upgrade download is writing
        // the APK.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.application_upgrading));

        // Runs on the main thread at every creation, before onStart checks any permission.
        DatabaseBackupUtil.copyDatabaseToSDCard(this,"bjgjqrcode.db","db/");
    }


    @Override
    protected void onDestroy() {
        // progressDialog always exists after onCreate, so no null check is needed. Dismissing it
        // here keeps a dialog still showing from outliving the window.
        progressDialog.dismiss();
        // Null when sign-in never started, for example when permissions or parameters were
        // missing. shutdown lets a running task finish but accepts no new task.
        if (null != singleThreadExecutor) {
            singleThreadExecutor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * 初始化各项参数
     */
    private void initSign() {
        // When loadParams fails, SettingsActivity opens without finishing this screen. On return,
        // onStart runs again and calls initSign once more, so sign-in is retried.
        noteTv.setText(R.string.device_sign_in);
        comIso8583 = new ComIso8583(this);
        if (!RunParamsManager.loadParams(this)) {
            MyToastUtil.showToast(this, getString(R.string.please_set_the_parameters_first));
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            signIn();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so this path can run many times. The
        // executor guard in signIn decides whether a new attempt actually starts.
        if (hasAllPermissions()) {
            // 有权限来做初始化
            initSign();
            // Computed on the main thread just after initSign has queued the sign-in task.
            RunParamsManager.m_imei = getUniqueDeviceId(this);
        } else {
            // 没有权限，申请权限
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    /**
     * 检查是否有所有权限
     */
    private boolean hasAllPermissions() {
        // Stops at the first permission not granted. Granting is all-or-nothing for sign-in.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the request sent from onStart with code 100.
        if (requestCode == 100) {
            if (hasAllPermissions()) {
                initSign();
                // 获取设备标识
                RunParamsManager.m_imei = getUniqueDeviceId(this);
            } else if (canRequestAgain(permissions)) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            } else {
                finish();
            }
        }
    }

    /**
     * Returns false as soon as one permission is denied and shouldShowRequestPermissionRationale
     * is false for it, which the platform reports after the user picks "don't ask again".
     * Permissions already granted are skipped.
     */
    private boolean canRequestAgain(String[] perms) {
        for (String permission : perms) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 签到
     */
    private void signIn() {
        // Once an executor exists, later calls return at once until it has been shut down and its
        // task has ended. For example, after the admin-password button calls shutdown, the next
        // onStart can start a fresh attempt.
        if (null != singleThreadExecutor &&  !singleThreadExecutor.isTerminated()) {
            return;
        }
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("WelcomeActivity","签到中");
                // 获取当前应用版本号
                String currentVersionStr = getString(R.string.version);

                // The version resource uses the dotted pattern. It is rewritten as 14 plain
                // digits, so hexStringToBytes packs two digits per byte, giving 7 bytes.
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
                SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMddHHmmss");
                byte[] versionNameBS = null;
                byte[] lineVersionBS = null;
                try {
                    Date date = format1.parse(currentVersionStr);
                    String dateStr = format2.format(date);
                    versionNameBS = HexUtil.hexStringToBytes(dateStr);
                    // 获取当前线路版本号
                    lineVersionBS = HexUtil.hexStringToBytes(SPHelper.getInstance().getBusLineVersion());
                    RunParamsManager.versionNameBS = versionNameBS;
                    RunParamsManager.lineVersionBS = lineVersionBS;

                } catch (ParseException e) {
                    errorNote(getString(R.string.failed_to_get_application_version));
                    return;
                }
                Log.d("WelcomeActivity","当前应用版本：" + HexUtil.bytesToHexString(versionNameBS));
                Log.d("WelcomeActivity","当前线路版本：" + HexUtil.bytesToHexString(lineVersionBS));

                try {
                    // qianDao returns the reply's field 55 bytes or throws ComIso8583Exception,
                    // which is handled by the dialog at the bottom of this task.
                    byte[] field55 = comIso8583.qianDao(Field48Util.qianDao(versionNameBS,lineVersionBS));
                    Log.d("WelcomeActivity","签到成功:" + HexUtil.bytesToHexString(field55));
                    List<TLV> tlvList = null;
                    try {
                         tlvList = TLVUtil.unPackTLVData(field55);
                    } catch (TLVException e) {
                        errorNote(getString(R.string.check_in_data_error) + " 01");
                        return;
                    }
                    String apkUrl = null;
                    // Each known tag writes one shared value and unknown tags are ignored. The
                    // numeric suffix in each error message (01 to 05) shows which step failed; a
                    // failure here skips the update check and the login screen.
                    for (Iterator iterator = tlvList.iterator(); iterator.hasNext();) {
                        TLV tlv = (TLV)iterator.next();
                        Log.i("ljw_tlv", HexUtil.bytesToHexString(tlv.getValue()));
                        switch (tlv.getTag()) {
                            case 0x9F10:
                                // 营运菜单状态
                                RunParamsManager.menuStatus = BcdUtil.bytesToBcdString(tlv.getValue());
                                break;
                            case 0x9F11:
                                // 小票打印联数
                                try {
                                    // Only the first byte is read. The & 0xff keeps it unsigned,
                                    // so 0xFF gives 255 rather than -1.
                                    RunParamsManager.printerNum = BytesUtil.subBytes(tlv.getValue(), 0, 1)[0] & 0xff;
                                    Log.d("WelcomeActivity","小票打印联数:" + RunParamsManager.printerNum);
                                } catch (Exception e) {
                                    errorNote(getString(R.string.check_in_data_error) + " 04");
                                    return;
                                }
                                break;
                            case 0x9F12:
                                // 平台版本
                                try {
                                    byte[] serverType = BytesUtil.subBytes(tlv.getValue(), 0, 1);
                                    // Same single-byte unsigned read as the print count; any
                                    // exception maps to code 05.
                                    RunParamsManager.serverType = serverType[0] & 0xff;
                                    Log.d("WelcomeActivity","平台版本:" + HexUtil.bytesToHexString(serverType));
                                } catch (Exception e) {
                                    errorNote(getString(R.string.check_in_data_error) + " 05");
                                    return;
                                }
                                break;
                            case 0x9F6E:
                                // APK下载地址
                                try {
                                    byte[] apkUrlBS = tlv.getValue();
                                    // Decoded with the platform default charset. The URL stays
                                    // local and is only passed to checkAppUpdate; if the tag is
                                    // missing it stays null and the upgrade is skipped.
                                    apkUrl = new String(apkUrlBS);
                                    Log.d("WelcomeActivity", "loadPath:" + apkUrl);
                                } catch (Exception e) {
                                    errorNote(getString(R.string.check_in_data_error) + " 03");
                                    return;
                                }
                                break;
                            case 0x9F83:
                                // 编码形式
                                try {
                                    byte[] encodedForms = tlv.getValue();
                                    // Unlike the other tags, a failure here is only logged and
                                    // sign-in continues.
                                    RunParamsManager.encodingType = new String(encodedForms);
                                    Log.d("WelcomeActivity","编码形式:" + RunParamsManager.encodingType);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 0x9FE0:
                                // 版本信息
                                try {
                                    // Fills RemoteVersionInfo, which checkAppUpdate and the
                                    // message-version check read after this loop.
                                    parseVersion(tlv);
                                } catch (Exception e) {
                                    errorNote(getString(R.string.check_in_data_error) + " 02");
                                    return;
                                }
                                break;
                            case 0x9FE1:
                                try {
                                    // The tag value is decrypted with triple DES in ECB mode
                                    // without padding, using the hex key in workKeyValue. Any
                                    // failure ends sign-in with the generic message and no suffix.
                                    RunParamsManager.workKey = DESHelper.tripleDesDecrypt(tlv.getValue(), DataConver.hexStringToByte(RunParamsManager.workKeyValue), DESHelper.CipherMode.ECB_NOPADDING, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorNote(getString(R.string.check_in_data_error));
                                    return;
                                }
                                break;
                            case 0x9FE5:
                                try {
                                    // Stored as received, without the decryption applied to the
                                    // work key.
                                    RunParamsManager.consumeKey = tlv.getValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // 检测更新APK
                    byte[] apkVersionBS = RemoteVersionInfo.getInstance().getAppVersion();
                    // True when a download has started or the server version could not be parsed.
                    // In both cases the download callbacks or the error dialog take over, and the
                    // login screen is not opened here.
                    if (checkAppUpdate(apkUrl, apkVersionBS)) {
                        // 需要下载最新的APK
                        return;
                    }


                    String msgVersionStr = RemoteVersionInfo.getInstance().getMsgVersionString();
                    // 获取本地消息版本，不一致时更新消息
                    String msgVersion = SPHelper.getInstance().getMsgVersion();
                    // Messages are fetched only when the stored version string differs.
                    // dealMsgInfo handles its own errors, so sign-in always goes on past this
                    // point.
                    if (!msgVersion.equals(msgVersionStr)) {
                        dealMsgInfo(msgVersion, msgVersionStr);
                    }

                    // Keeps a second login screen from being stacked when one is already open.
                    if (!MyApplication.getInstance().containUserLoginActivity()) {
                        Log.d(TAG,"创建UserLoginActivity");
                        Intent intent = new Intent(WelcomeActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                    }

                    startService(new Intent(getBaseContext(), ClearFromRecentService.class));
                    // The toast and finish are posted to the UI thread because this code runs on
                    // the executor thread.
                    runOnUiThread(() -> {

                        MyToastUtil.showToast(WelcomeActivity.this, getString(R.string.device_sign_successful));
                        finish();
                    });

                } catch (ComIso8583Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(WelcomeActivity.this, e.getMessage());
                            new AlertDialog.Builder(WelcomeActivity.this)
                                    .setTitle(getResources().getString(R.string.prompt))
                                    .setMessage(R.string.sign_in_failed_begin_setting)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Shutting the executor down here lets the sign-in
                                            // guard pass once this task has returned, so the next
                                            // onStart can try again.
                                            singleThreadExecutor.shutdown();
                                            startActivity(new Intent(WelcomeActivity.this, AdminPasswordActivity.class));
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 解析版本信息
     * @param tlv
     */
    private void parseVersion(TLV tlv) {
        // Reads fields at fixed byte offsets in the 0x9FE0 value. Each version is 7 bytes and each
        // size 4 bytes, and some bytes between fields are skipped; for example, ticket 1 uses
        // 60–66 and 67–70, byte 71 is skipped, and ticket 2 starts at 72. The last field ends at
        // byte 119, so a shorter value throws, which signIn reports as code 02.
        RemoteVersionInfo remoteVersionInfo = RemoteVersionInfo.getInstance();
        // 应用版本
        byte[] dateStr = BytesUtil.subBytes(tlv.getValue(), 36, 7);
        remoteVersionInfo.addAppVersion(dateStr);
        byte[] cpuVersion = BytesUtil.subBytes(tlv.getValue(), 48, 7);
        // 票种1版本及大小
        byte[] dictVersion = BytesUtil.subBytes(tlv.getValue(), 60, 7);
        remoteVersionInfo.addTicket1Version(dictVersion);
        Log.d(TAG, "parseVersion: version1= "+remoteVersionInfo.getTicket1VersionString());

        byte[] yptDictLength = BytesUtil.subBytes(tlv.getValue(), 67, 4);
        remoteVersionInfo.addTicket1Size(yptDictLength);
        Log.d(TAG, "parseVersion: size1= "+remoteVersionInfo.getTicket1Size());

        // 票种2版本及大小
        byte[] zhuanYongDictVersion = BytesUtil.subBytes(tlv.getValue(), 72, 7);
        remoteVersionInfo.addTicket2Version(zhuanYongDictVersion);
        Log.d(TAG, "parseVersion: version2= "+remoteVersionInfo.getTicket2VersionString());

        byte[] zhuanYongDictLength = BytesUtil.subBytes(tlv.getValue(), 79, 4);
        remoteVersionInfo.addTicket2Size(zhuanYongDictLength);
        Log.d(TAG, "parseVersion: size2= "+remoteVersionInfo.getTicket2Size());

        // 消息版本
        byte[] msgVersionString = BytesUtil.subBytes(tlv.getValue(), 84, 7);
        remoteVersionInfo.addMsgVersion(msgVersionString);


        // 站点文件版本及大小
        byte[] stationVersion = BytesUtil.subBytes(tlv.getValue(), 96, 7);
        remoteVersionInfo.addStationVersion(stationVersion);

        byte[] stationLength = BytesUtil.subBytes(tlv.getValue(), 103, 4);
        remoteVersionInfo.addStationSize(stationLength);

        // 线路文件版本及大小
        byte[] lineFileVersion = BytesUtil.subBytes(tlv.getValue(), 108, 7);
        remoteVersionInfo.addLineVersion(lineFileVersion);

        byte[] lineFileLength = BytesUtil.subBytes(tlv.getValue(), 115, 4);
        remoteVersionInfo.addLineSize(lineFileLength);

        Log.i(TAG, remoteVersionInfo.toString());
    }

    /**
     * 处理消息
     * @param oldMsgVersionStr
     * @param msgVersionStr
     */
    private void dealMsgInfo(String oldMsgVersionStr,String msgVersionStr) {
        // Both version strings are turned into BCD for the request, which asks for packet number 0
        // with a packet size of 50.
        byte[] oldMsgVersionBs = BcdUtil.stringToBcd(oldMsgVersionStr);
        byte[] msgVersionBs = BcdUtil.stringToBcd(msgVersionStr);
        // 分包编号
        byte[] versionNo = BcdUtil.intToBcd(0,4);
        // 文件分包大小
        byte[] dataLength = BcdUtil.intToBcd(50,2);

        List<TLVFile> tlvFiles = null;
        byte[] field55_1ToMerge = Field48Util.msgVersion(oldMsgVersionBs,msgVersionBs,versionNo,dataLength);
        byte[] field55 = null;
        // A failed download is only logged. field55 then stays null, the table is left as it is,
        // and the local version is not saved, so the next sign-in tries again.
        try {
            field55 = comIso8583.downloadFile(field55_1ToMerge);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "run: 下载消息 " + e.getMessage());
        }
        if (null != field55) {
            try {
                tlvFiles = TLVUtil.unPackTLVFileData(field55);
            } catch (TLVException e) {
                Log.e(TAG, "消息TLV解包失败：" + e.getEXCEPTION_INFO());
            }
        }

        // 初始化
        try {
            msgErrorCodeDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), MsgErrorCode.class);
            // The table is cleared only when the reply unpacked into a list. An empty list still
            // clears it and saves the new version.
            if (null != tlvFiles) {
                // 清空消息
                msgErrorCodeDaoUtils.cleanTable("msg_file");
                for (int i = 0; i < tlvFiles.size(); i++)
                {
                    MsgErrorCode msgErrorCode = new MsgErrorCode();
                    msgErrorCode.code = tlvFiles.get(i).getCode();
                    msgErrorCode.msg_error = tlvFiles.get(i).getMsg();
                    msgErrorCode.mCode = tlvFiles.get(i).getmCode();
                    msgErrorCodeDaoUtils.insertData(msgErrorCode);
                    Log.d("ComIso8583", "ComIso8583 获取文件: " + msgErrorCode.toString());
                }
                // Saved only after every row is inserted. If an SQLException stops the loop, the
                // table stays partly filled and the old version remains, so the next sign-in
                // repeats the download.
                SPHelper.getInstance().saveMsgVersion(msgVersionStr);
            }

        } catch (SQLException e) {
            Log.e(TAG, "消息插入失败： " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 检测更新APK
     * @return 是否已处理（开始升级或版本解析失败）
     */
    private boolean checkAppUpdate(String downloadUrl, byte[] serverVersion) {
        //  对比更新APK
        // 获取当前应用版本号
        String currentVersionStr = getString(R.string.version);

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both the URL and the server version must be present; otherwise there is no upgrade and
        // sign-in goes on.
        if (null != serverVersion && null != downloadUrl) {
            try {
                // The 7 server bytes become 14 hex digits, parsed as yyyyMMddHHmmss; the local
                // version uses the dotted pattern.
                Date serverDate = format2.parse(HexUtil.bytesToHexString(serverVersion));
                Date currentDate = format1.parse(currentVersionStr);
                Log.d("WelcomeActivity","serverDate:" + serverDate.getTime() + " currentDate:" + currentDate.getTime());

                // Only a strictly newer server time starts an upgrade. Equal or older versions
                // return false.
                if (serverDate.getTime() > currentDate.getTime()) {
                    Log.d("WelcomeActivity","应用需要升级");
                    appUpgrade(downloadUrl);
                    return true;
                }
            } catch (ParseException e) {
                errorNote(getString(R.string.get_app_version_failed));
                return true;
            }
        }
        return false;
    }


    /**
     * Called from the executor thread and from download callbacks, so all view and dialog work is
     * posted to the UI thread. Confirm still opens the login screen despite the error; cancel only
     * closes this screen.
     */
    void errorNote(String noteStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MyToastUtil.showToast(WelcomeActivity.this, noteStr);
                // Colors the status text red and hides the spinner, so the screen shows the
                // failure behind the dialog.
                noteTv.setTextColor(getResources().getColor(R.color.accent_color_red));
                noteTv.setText(noteStr);
                pb.setVisibility(View.GONE);

                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(getResources().getString(R.string.prompt))
                        .setMessage(noteStr + getString(R.string.is_login))
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(WelcomeActivity.this, UserLoginActivity.class));
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
.show();
            }
        });
    }

    /**
     * 下载并安装APK
     *
     * @param downloadUrl
     */
    void appUpgrade(String downloadUrl) {
        // Posted to the UI thread because appUpgrade is called from the sign-in worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        String filePath = null;
        try {
            // installApp rebuilds this same folder plus update.apk, so both paths must change
            // together.
            filePath = MyFileUtil.obtainSDCardRootDirectory(mContext) + "/lingyi";
        } catch (Exception e) {
            e.printStackTrace();
            errorNote(getString(R.string.unable_get_external_storage_path));
            return;
        }

        OkHttpUtils
                .get()
                .url(downloadUrl)
                .build()
                .execute(new FileCallBack(filePath, "update.apk")
                {

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // The fraction from 0 to 1 is scaled for the bar; for example, 0.456
                        // becomes 45 after the int cast.
                        progressDialog.setProgress((int)(progress * 100));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        progressDialog.dismiss();
                        errorNote(getString(R.string.failed_download));
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        progressDialog.dismiss();
                        MyToastUtil.showToast(WelcomeActivity.this, getString(R.string.download_successfully_upgrading));
                        // Installation starts only after the whole file has been written, and the
                        // progress dialog is closed first.
                        installApp();
                    }
                });
    }

    /**
     * 安装APP
     */
    private void installApp() {
        String fileDirPath = null;
        try {
            fileDirPath = MyFileUtil.obtainSDCardRootDirectory(mContext) + "/lingyi";
        } catch (Exception e) {
            e.printStackTrace();
            errorNote(getString(R.string.unable_get_external_storage_path));
            return;
        }
        String filePath = fileDirPath + "/update.apk";
        Log.d("WelcomeActivity","filePath:" + filePath);
        File file = new File(filePath);

        // When the file is missing, only a toast is shown and this screen stays open with no
        // sign-in.
        if (!file.exists()) {
            MyToastUtil.showToast(this, getString(R.string.upgrade_file_not_found));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the installer is started as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file);
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Older releases accept a plain file URI.
            apkUri = Uri.parse("file://" + file);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
        // This screen closes once the installer is launched, so sign-in does not go on past the
        // upgrade.
        finish();
    }

    /**
     * Both must be granted before any sign-in. The same array is used for the check and for the
     * request.
     */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * 获取设备唯一标识符
     * @param context Context
     * @return 设备唯一标识符
     */
    public String getUniqueDeviceId(Context context) {
        // Joins ANDROID_ID with six Build fields and hashes them with SHA-256, so the same device
        // and settings always give the same value. A null ANDROID_ID becomes the text "null" in
        // the join.
        try {
            // 尝试获取Android ID
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // 添加设备特定信息以增加唯一性
            String deviceInfo =
                    Build.BOARD + Build.BRAND + Build.DEVICE +
                            Build.HARDWARE + Build.MODEL + Build.PRODUCT;

            // 组合信息并生成哈希
            String combinedInfo = androidId + deviceInfo;

            // 使用SHA-256哈希算法
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(combinedInfo.getBytes());

            // 转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // The & 0xff and the zero padding keep two characters per byte; 0x0A gives "a",
                // which becomes "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            // 返回32字节的唯一标识符
            return hexString.toString().substring(0, 32);

        } catch (Exception e) {
            e.printStackTrace();

            // 备用方案：如果上述方法失败，生成随机UUID
            return generateFallbackId();
        }
    }

    /**
     * 生成备用ID（如果上述方法全部失败）
     * @return 32字节的随机ID
     */
    private String generateFallbackId() {
        // A UUID without dashes is exactly 32 hex characters, so substring keeps all of them.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return uuid.substring(0, 32);
    }

    public String getIMEI(Context context){
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, including the SecurityException the platform raises without
            // phone-state permission, is caught below and the 32-digit constant is returned.
            String deviceId = telephonyManager.getDeviceId();
            if(!TextUtils.isEmpty(deviceId)){
                Log.d("IMEI",deviceId);
                // The padded form is only logged; the raw identifier is returned. A 15-character
                // id gains 17 spaces to reach 32, then "X" makes 33, and %1$-32s leaves 33
                // characters unchanged.
                String tempimei = replenishZeroAfter(deviceId, 32);
                tempimei = tempimei + "X";
                tempimei = String.format("%1$-32s", tempimei);
                Log.d("IMEI = 32", tempimei);
                return deviceId;
            }else{
                Log.d("IMEI","null");
            }
            deviceId = "00000000000000000000000000000000";
            return deviceId;
        }catch(Exception e){
            e.printStackTrace();
            Log.d("IMEI","exception");
        }
        return "00000000000000000000000000000000";
    }

    /**
     * 将字符串后补空格至指定长度
     * @param str
     * @param length
     * @return 补齐后的字符串，超过指定长度时原样返回
     */
    private String replenishZeroAfter(String str,int length){
        // Null is treated as empty, so a request for 32 gives 32 spaces.
        if (str == null) {
            str = "";
        }
        // Strings already at the target length or longer come back unchanged; shorter ones get
        // spaces appended until they reach it.
        if (str != null && str.length() != length) {
            if (str.length() <= length) {
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                for (int i = 0; i < (length - str.length()); i++) {
                    sb.append(" ");
                }
                return sb.toString();
            }
        }
        return str;
    }
}
