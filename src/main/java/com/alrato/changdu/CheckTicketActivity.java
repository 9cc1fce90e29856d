/*
 * Checks a ticket from a 32-character hex code that the operator either types in or scans with the
 * camera screen. Scanning needs the camera and vibrate permissions first. queryTicket runs on a
 * worker thread: it decrypts the code with the key built in initData, slices out the terminal,
 * line, vehicle and driver-card fields, and sends them with a numbered check serial through
 * ComIso8583. The TLV reply becomes a CheckTicketResult, whose boarding and alighting indexes are
 * matched against stored stations for that line and direction. The result then goes to
 * CheckTicketResultActivity, and every dialog change from the worker is posted to the UI thread.
 */
package com.alrato.changdu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.CheckTicketResult;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.StationInfo;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVException;
import com.alrato.iso8583.tlv.TLVUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/**
 * 鉴票功能
 */
public class CheckTicketActivity extends ToolBarActivity implements View.OnClickListener {
    private static final String TAG = "CheckTicketActivity";
    /**
     * Built in initData and used by queryTicket's worker thread to send the check request.
     */
    private ComIso8583 comIso8583;
    /**
     * Derived once in initData from the run parameters; queryTicket uses it to decrypt every code,
     * and a null value ends the screen at startup.
     */
    private byte[] mConsumeKey;

    private EditText etQrCode;
    private ImageView ivQrCode;
    private Button btnCheck;
    private ProgressDialog progressDialog;   //判卷的等待框
    private DaoUtils<StationInfo> stationInfoDaoUtils;

    private Beeper mBeeper;
    private DriverManager mDriverManager;

    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE
    };
    /**
     * Rebuilt on each initPermission call with only the permissions not yet granted; it is used
     * only to decide whether a request is needed.
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private final int mRequestCode = 100;//权限请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_ticket);
        initView();
        initData();
        // Registers this screen with the application: an event shows the re-sign dialog over this
        // screen, and a re-login exits the app and opens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                //显示重新签到对话框
                MyApplication.getInstance().showReSignDialog(CheckTicketActivity.this);
            }

            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CheckTicketActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from the scan icon. If any permission is missing, the full permissions array is
     * requested and the flow continues in onRequestPermissionsResult. Otherwise the scanner opens
     * at once with request code 1, which onActivityResult matches.
     */
    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            //说明权限已经通过
            Intent intent = new Intent(CheckTicketActivity.this, CaptureActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant result of -1 (PERMISSION_DENIED) blocks the scanner. An empty result array,
        // or a request code other than mRequestCode, leaves the flag false, so the scanner opens.
        boolean hasPermissionDismiss = false;
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == -1) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            MyToastUtil.showToast(this, getString(R.string.permission_err));
        } else {
            Intent intent = new Intent(CheckTicketActivity.this, CaptureActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * finish() does not return from this method, so the ISO 8583 channel and station DAO are still
     * created when the key is null.
     */
    private void initData() {
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            MyToastUtil.showToast(this, getString(R.string.revocation_unable_work));
            finish();
        }
        comIso8583 = new ComIso8583(this);
        stationInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), StationInfo.class);
    }

    private void initView() {
        setTitle(getString(R.string.title_check_ticket));
        isShowBackButton(true);
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etQrCode = (EditText) findViewById(R.id.et_check_ticket_qrCode);
        ivQrCode = (ImageView) findViewById(R.id.iv_check_ticket_qrcode);
        btnCheck = (Button) findViewById(R.id.btn_check_ticket_send);
        ivQrCode.setOnClickListener(this);
        btnCheck.setOnClickListener(this);

        // Cancelable, so the operator can close the spinner; the worker thread keeps running and
        // later calls dismissWaitDialog regardless.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));

        //声音播放
        mDriverManager = DriverManager.getInstance();
        // The beeper is used in onActivityResult to confirm a successful scan.
        mBeeper = mDriverManager.getBeeper();
    }

    /**
     * 显示等待框
     *
     * @param msg 提示信息
     */
    private void showDialog(final String msg) {
        // Posts to the UI thread so the worker thread in queryTicket can call this too.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * 消除等待框
     */
    private void dismissWaitDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing check makes repeated calls harmless, for example after the user
                // has already cancelled the dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_check_ticket_qrcode) {
            initPermission();
        } else if (id == R.id.btn_check_ticket_send) {
            // The same trimmed text is validated and sent; a rejected value has already shown its
            // toast inside isCanQuery.
            if (isCanQuery(etQrCode.getText().toString().trim())) {
                queryTicket(etQrCode.getText().toString().trim());
            }
        }
    }

    /**
     * Empty or null input gets one message, and any length other than 32 gets another. For
     * example, 31 characters are rejected, while 32 hex characters decode to the 16 bytes that
     * queryTicket slices.
     */
    private boolean isCanQuery(String orderNo) {
        if (orderNo == null || orderNo.equals("")) {
            MyToastUtil.showToast(this, getString(R.string.please_input_orderNo));
            return false;
        } else if (orderNo.length() != 32) {
            MyToastUtil.showToast(this, getString(R.string.Please_enter_legal_order_number));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 验票
     *
     * @param data 二维码内容
     */
    private void queryTicket(final String data) {
        // The spinner shows before the thread starts; every exit path of the worker, including the
        // short-reply return, dismisses it.
        showDialog(getString(R.string.transcationing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                //解码二维码
                byte[] order = HexUtil.hexStringToBytes(data);
                // The decrypted block must hold at least 16 bytes, because the copies below read
                // up to offset 15.
                byte[] lineId_code = ConsumeKey.getOrderNo(order, mConsumeKey);

                // 控制盒号
                byte[] terminalId = new byte[3];
                // 线路编号
                byte[] lineId = new byte[5];
                // 车辆编号
                byte[] vehicleId = new byte[4];
                // 司机卡的逻辑卡号 3字节
                byte[] driverCardIdBcd = new byte[3];

                // Offsets: bytes 0–2 terminal, 3–7 line, 8–11 vehicle, 13–15 driver card.
                System.arraycopy(lineId_code, 0, terminalId, 0, 3);
                System.arraycopy(lineId_code, 3, lineId, 0, 5);
                System.arraycopy(lineId_code, 8, vehicleId, 0, 4);
                System.arraycopy(lineId_code, 13, driverCardIdBcd, 0, 3);

                // The serial advances before sending. It is saved to preferences only after a
                // reply and rolled back only on ComIso8583Exception, so TLV or database failures
                // leave it advanced.
                RunParamsManager.checkCount++;

                // The serial goes out as 3 BCD bytes alongside the sliced fields.
                byte[] field48Data = Field48Util.queryOrder(lineId, vehicleId,
                        driverCardIdBcd, terminalId, BcdUtil.intToBcd(RunParamsManager.checkCount, 3));

                Log.d(TAG, "请求的验票流水号：" + RunParamsManager.checkCount);
                byte[] checkRec;
                try {
                    checkRec = comIso8583.checkOrder(field48Data);
                    Log.d(TAG, "检票返回成功:" + HexUtil.bytesToHexString(checkRec));
                    SharedPreferencesUtil.saveData(CheckTicketActivity.this, "check_count", RunParamsManager.checkCount);
                    List<TLV> tlvs = TLVUtil.unPackTLVData(checkRec);
                    // A reply with fewer than 8 TLV entries is treated as a failed check and
                    // nothing is shown beyond the error dialog.
                    if (tlvs == null || tlvs.size() < 8) {
                        dismissWaitDialog();
                        showInfo(R.string.prompt, getString(R.string.check_ticket_error));
                        return;
                    }
                    //对返回的数据进行反编码
                    CheckTicketResult result = new CheckTicketResult();
                    result.setOrderNo(data);
                    // -1 stays when a station tag is missing; getStationFromIndex then finds no
                    // match unless a station has index -1, and the name becomes empty.
                    int upId = -1, downId = -1;
                    for (TLV tlv : tlvs) {
                        Log.i(TAG, "TLV_TAG:" + HexUtil.bytesToHexString(tlv.getValue()));
                        // Every value is BCD; numeric tags become ints and the time and card tags
                        // become digit strings. Unknown tags are ignored.
                        switch (tlv.getTag()) {
                            case 0x9F25: // 检票结果
                                result.setResultCode(BcdUtil.bcdToInt(tlv.getValue()));
                                break;
                            case 0x9F26: // 上车站点
                                upId = BcdUtil.bcdToInt(tlv.getValue());
                                break;
                            case 0x9F27: // 下车站点
                                downId = BcdUtil.bcdToInt(tlv.getValue());
                                break;
                            case 0x9F28: // 方向
                                result.setDirection(BcdUtil.bcdToInt(tlv.getValue()));
                                break;
                            case 0x9F29: // 时间
                                result.setDate(BcdUtil.bytesToBcdString(tlv.getValue()));
                                break;
                            case 0x9F30: // 检票次数
                                result.setCount(BcdUtil.bcdToInt(tlv.getValue()));
                                break;
                            case 0x9F31: // 价格
                                result.setPrice(BcdUtil.bcdToInt(tlv.getValue()));
                                break;
                            case 0x9F32: // 支付类型
                                result.setType(BcdUtil.bcdToInt(tlv.getValue()));
                                break;
                            case 0x9F33: // 卡号
                                byte[] carNo = tlv.getValue();
                                // Only a 10-byte value (20 BCD digits) is accepted as the card
                                // number; any other length is replaced with the "0000000000"
                                // placeholder.
                                if (carNo != null && carNo.length == 10) {
                                    result.setCardNo(BcdUtil.bytesToBcdString(carNo));
                                } else {
                                    result.setCardNo("0000000000");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Stations are looked up by the hex form of the line bytes and the direction
                    // decoded from tag 0x9F28 above, so the loop must finish before this query.
                    Map<String, Object> whereParams = new HashMap<String, Object>();
                    whereParams.put("lineId_code", HexUtil.bytesToHexString(lineId));
                    whereParams.put("direction", result.getDirection());
                    List<StationInfo> stationInfos = stationInfoDaoUtils.getDataEqByClause(whereParams);
                    StationInfo upStation = getStationFromIndex(upId, stationInfos);
                    StationInfo downStation = getStationFromIndex(downId, stationInfos);
                    result.setUpStationName(upStation == null ? "" : upStation.getName());
                    result.setDownStationName(downStation == null ? "" : downStation.getName());
                    // Starts the result screen when the decoded result passes isNotNull; otherwise
                    // it shows the check-ticket error.
                    setBuyTicketRecord(result);
                    dismissWaitDialog();
                } catch (ComIso8583Exception e) {
                    e.printStackTrace();
                    dismissWaitDialog();
                    showInfo(R.string.check_ticket_error, e.getMessage());
                    //失败需要被回退
                    RunParamsManager.checkCount--;
                } catch (TLVException e) {
                    e.printStackTrace();
                    dismissWaitDialog();
                    showInfo(R.string.check_ticket_error, e.getMessage());
                } catch (SQLException e) {
                    e.printStackTrace();
                    dismissWaitDialog();
                    showInfo(R.string.check_ticket_error, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 根据站点索引获取站点信息
     *
     * @param index    站点索引
     * @param stations 站点
     * @return 匹配的站点，找不到时为 null
     */
    private StationInfo getStationFromIndex(int index, List<StationInfo> stations) {
        // Linear scan returning the first station whose index equals the one from the reply; null
        // when none matches or the list is empty.
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getIndex() == index) {
                return stations.get(i);
            }
        }
        return null;
    }

    /**
     * title is a string resource id. Posted to the UI thread because callers include the worker
     * thread; nothing is shown once the screen is finishing.
     */
    private void showInfo(final int title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(CheckTicketActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The result travels as the Serializable "checkResult" extra, which CheckTicketResultActivity
     * reads back.
     */
    private void setBuyTicketRecord(CheckTicketResult costRecord) {
        if (costRecord.isNotNull()) {
            Intent intent = new Intent(this, CheckTicketResultActivity.class);
            intent.putExtra("checkResult", costRecord);
            startActivity(intent);
        } else {
            showInfo(R.string.prompt, getString(R.string.check_ticket_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by both scanner launches; a cancelled scan is ignored and leaves
        // the input unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                mBeeper.beep(50);
                // The scanned text is shown in the input box even when isCanQuery rejects it, so
                // the operator can correct it and press the send button.
                final String qrCode = data.getStringExtra("resultQrCode");
                etQrCode.setText(qrCode);
                if (isCanQuery(qrCode)) {
                    // The query is delayed 500 ms on this thread's Handler and then runs like a
                    // manual send.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            queryTicket(qrCode);
                        }
                    }, 500);
                }
            }
        }
    }
}
